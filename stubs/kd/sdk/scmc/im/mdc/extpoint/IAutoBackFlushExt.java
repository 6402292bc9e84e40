// Stand-in for the host platform: extension point IM_INVAUTOBACKFLUSH_EXT of the backflush. Written from this project's calls.
package kd.sdk.scmc.im.mdc.extpoint;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;

public interface IAutoBackFlushExt {
    void beforeQueryStockExt(DynamicObjectCollection bills, String entityName, Set<Object> orderEntryIdSet, String stockEntityName);

    void beforeSaveHandTargetExt(DynamicObject mftStock, List<DynamicObject> targetBillObjs,
            HashMap<Object, BigDecimal> defaultQtyList, Map<String, Object> backFlushBillParam);

    String afterHandleMftProorder(DynamicObject mftStock, List<DynamicObject> needPushList,
            HashMap<Object, BigDecimal> defaultQtyList, Map<String, Object> backFlushBillParam, StringBuilder execErrorMsg,
            OperationResult saveResult, OperationResult submitResult, OperationResult auditResult);

    void afterBackFlushWriteLog(Map<DynamicObject, String> result, Long logid);
}
