package kd.scmc.im.opplugin.mdc.ext;

import java.util.Map;

import kd.scmc.im.opplugin.mdc.pojo.PropertiesPrepareBeforeArgs;

/**
 * Extension point POM_MFTMANUINBILL_ADDPROPERTIES_EXT: extra properties carried from the audited
 * completion in-bill to the process-outsourcing receipt pushed after the audit.
 */
public interface MftInBillAuditAutoPushPurOrderExt {

    /**
     * @param args 当前属性映射
     * @return 属性映射（完工入库单字段 -> 目标单字段）
     */
    Map<String, String> addPropertiesMapping(PropertiesPrepareBeforeArgs args);
}
