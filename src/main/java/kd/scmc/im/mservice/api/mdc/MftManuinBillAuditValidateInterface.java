/*
 * Validation hook whose default returns an empty set of Long ids.
 */
package kd.scmc.im.mservice.api.mdc;

import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;

/**
 * 生产入库单审核校验接口
 *
 */
public interface MftManuinBillAuditValidateInterface {

    //校验需要取消扫码的单据状态
    default Set<Long> notValOrderBizStatus(ExtendedDataEntity[] dataEntities) {
        // A new mutable set is created on each call.
        return new HashSet<>();
    }

}
