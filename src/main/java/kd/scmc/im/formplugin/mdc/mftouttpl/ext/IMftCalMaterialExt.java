package kd.scmc.im.formplugin.mdc.mftouttpl.ext;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Extension point called after the standard pick status of an order entry is set when kit
 * quantities are calculated.
 */
public interface IMftCalMaterialExt {

    /**
     * 重新设置工单分录领料状态
     *
     * @param transactiontypeMap 事务类型
     * @param order 工单
     * @param stockCol 该分录的组件行
     * @param col 工单分录集合
     * @param entry 当前工单分录
     */
    void setMftOrderPickStatus(Map<String, DynamicObject> transactiontypeMap, DynamicObject order,
            List<Map<String, Object>> stockCol, DynamicObjectCollection col, DynamicObject entry);
}
