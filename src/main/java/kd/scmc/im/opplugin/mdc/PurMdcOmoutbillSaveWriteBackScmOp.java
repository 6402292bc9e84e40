/*
 * After the operation's transaction ends, writes downstream consumption data back to the purchase
 * module for the processed bills. buildWriteBackParam collects the bills' primary keys and bill
 * numbers and loads the msisv_unionpush_record rows whose tgtbillid is among them. It maps each
 * row's relentryid to the target bill id, number, entity and entry. endOperationTransaction sends
 * that map to the scm purchase service only when it is non-empty.
 */
package kd.scmc.im.opplugin.mdc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 事务结束后根据下推记录回写采购模块的下游消耗数据
 */
public class PurMdcOmoutbillSaveWriteBackScmOp extends AbstractOperationServicePlugIn {

    private static final String UNION_PUSH = "msisv_unionpush_record";

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        Map<Long,Map<String,Object>> param = buildWriteBackParam(e.getDataEntities());
        // When no push record matches, no remote call is made.
        if(!CollectionUtils.isEmpty(param)){
            DispatchServiceHelper.invokeBizService("scm", "pur", "IBillGenericService", "updatePurModuleConsumeDownStreamData", new Object[]{param});
        }
    }


    /**
     * 根据下推记录构建上游回写参数
     *
     * @param dataEntities 目标单据
     * @return  上游反写的参数数据结构：Map<源单分录id, Map<下游单据字段, 值>>
     */
    public static Map<Long, Map<String, Object>> buildWriteBackParam(DynamicObject[] dataEntities) {

        Set<Object> targetIdSet = new HashSet<>(16);
        // 目标单据和目标单据编号
        HashMap<Object, Object> billNoMap = new HashMap<>(16);

        for (DynamicObject dataEntity : dataEntities) {
            // 目标单据
            Object targetId = dataEntity.getPkValue();
            targetIdSet.add(targetId);

            Object billNo = dataEntity.get("billno");
            billNoMap.put(targetId, billNo);
        }
        //根据目标单据id查询下推记录
        QFilter qFilter = new QFilter("tgtbillid", "in", targetIdSet);
        DynamicObject[] unionPushList = BusinessDataServiceHelper.load(UNION_PUSH,
                "relentryid, tgtentity, tgtbillno, tgtbillid, tgtentryid", qFilter.toArray(), null);

        //构建回写参数
        Map<Long, Map<String, Object>> param = new HashMap<>(16);

        for (DynamicObject push : unionPushList) {

            Map<String, Object> map = new HashMap<>(16);

            Object targetId = push.get("tgtbillid");
            // The lookup uses tgtbillid as read from the record; if it equals no collected primary
            // key, the billno put is null.
            Object billNo = billNoMap.get(targetId);

            map.put("billno", billNo);
            map.put("billid", targetId);
            map.put("billtype", push.get("tgtentity"));
            map.put("entryid", push.get("tgtentryid"));

            // Keyed by relentryid; if two push records share one relentryid, the later one
            // replaces the earlier.
            param.put(push.getLong("relentryid"), map);
        }

        return param;
    }
}
