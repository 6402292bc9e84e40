/*
 * Stops the chargeagainst operation on a bill while any of its entries still has downstream
 * documents that are not charged off. validate first pools the primary keys of every entry in the
 * batch. It then runs two batch queries: one for im_mdc_omoutbill rows whose
 * billentry.srcbillentryid is one of those keys and whose ischargeoffed is false, and one for
 * om_processreport rows whose sumentry.manuinbillentryid matches a key with both charge-off flags
 * false. A second pass over the same entries reports each match against its owning bill and names
 * the row.
 */
package kd.scmc.im.opplugin.mdc.ommanuinbill.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 委外完工入库单冲销校验器：分录不能存在未全部冲销的倒冲领料单或未冲销的委外工序汇报单
 */
public class OmManuInChargeagainstValidator extends AbstractValidator {

    private final static Log logger = LogFactory.getLog(OmManuInChargeagainstValidator.class);

    @Override
    public void validate() {
        String operate = this.getOperateKey();
        final String backflushSub = "fromid";
        // When the operation option carries a variable named fromid, the validator returns at
        // once, so no query runs and no error is added.
        if (this.getOption().containsVariable(backflushSub)) {
            return;
        }
        // Only the chargeagainst key is checked; any other operate key leaves the bills without
        // errors.
        if ("chargeagainst".equals(operate)) {

            // Keys from all bills go into one set so that each of the two queries runs once for
            // the batch rather than once per bill.
            Set<Long> pkValueSet = new HashSet<>(16);
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject obj = dataEntity.getDataEntity();
                DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("billentry");
                for (int i = 0; i < entryCol.size(); i++) {
                    DynamicObject entryObj = entryCol.get(i);
                    Long pkValue = (Long) entryObj.getPkValue();
                    logger.info("chargeagainst:" + pkValue);
                    pkValueSet.add(pkValue);
                }
            }

            // Both maps serve only as key sets, with each key mapped to itself. When the batch has
            // no entries they stay empty and the second pass adds no error.
            Map<Long, Long> mapSrcId = new HashMap<>(16);
            Map<Long, Long> billMapping = new HashMap<>(16);
            if (!pkValueSet.isEmpty()&& pkValueSet.size() > 0) {
                ArrayList<QFilter> qfilterList = new ArrayList<>(16);
                // 过滤条件，倒冲领料单分录的来源分录主键在pkValueSet中
                QFilter qfilter = new QFilter("billentry.srcbillentryid", "in", pkValueSet);
                // Outbills already flagged ischargeoffed are left out, so only outbills not yet
                // charged off can block the charge-off.
                QFilter qfilter2 = new QFilter("ischargeoffed", "=", false);
                qfilterList.add(qfilter);
                qfilterList.add(qfilter2);
                // 调用查询算子，返回倒冲领料单分录的srcbillentryid
                try (DataSet srcDataSet = QueryServiceHelper.queryDataSet("query-im_mdc_omoutbill",
                        "im_mdc_omoutbill", "billentry.srcbillentryid",
                        qfilterList.toArray(new QFilter[qfilterList.size()]), null)) {
                    while (srcDataSet.hasNext()) {
                        Row row = srcDataSet.next();
                        // Several outbill rows that point at the same entry collapse into one key,
                        // so that entry still gets a single message.
                        mapSrcId.put(row.getLong("billentry.srcbillentryid"),
                                row.getLong("billentry.srcbillentryid"));
                    }
                }
                // The report filter is given the keys as strings; for example, key 1001 becomes
                // "1001" for the comparison against sumentry.manuinbillentryid.
                HashSet<String> ids = new HashSet<String>(16);
                pkValueSet.forEach(t -> ids.add(String.valueOf(t)));
                QFilter omprocessFiliter = new QFilter("sumentry.manuinbillentryid", "in", ids);
                // A report blocks only if both its summary row and its header are still not
                // charged off.
                omprocessFiliter.and(new QFilter("sumentry.ischargeoffed", "=", false));
                omprocessFiliter.and(new QFilter("ischargeoff", "=", false));
                try (DataSet billDataSet = QueryServiceHelper.queryDataSet("query-om_processreport",
                        "om_processreport", "sumentry.manuinbillentryid", omprocessFiliter.toArray(), null)) {
                    while (billDataSet.hasNext()) {
                        Row row = billDataSet.next();
                        billMapping.put(row.getLong("sumentry.manuinbillentryid"),
                                row.getLong("sumentry.manuinbillentryid"));
                    }
                }
            }
            logger.info("chargeagainst:" + mapSrcId);
            for (ExtendedDataEntity dataEntity : dataEntities) {
                // 遍历分录，行号为分录下标加 1
                DynamicObject obj = dataEntity.getDataEntity();
                DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("billentry");
                for (int i = 0; i < entryCol.size(); i++) {
                    DynamicObject entryObj = entryCol.get(i);
                    // 通过主键与 mapSrcId 比较，看是否有未全部冲销的倒冲领料单
                    Long pkid = (Long) entryObj.getPkValue();
                    logger.info("chargeagainst:" + pkid);
                    // The two checks are independent, so one entry can add both messages. Errors
                    // attach to the bill and the loop goes on to later rows.
                    if (mapSrcId.containsKey(pkid)) {
                        this.addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString(
                                        "冲销失败，第%1$d行分录的倒冲领料单未全部冲销。",
                                        "OmManuInChargeagainstValidator_0", "scmc-mm-mdc",
                                        new Object[0]), i + 1));
                    }
                    if (billMapping.containsKey(pkid)) {
                        this.addErrorMessage(dataEntity, String.format(ResManager
                                .loadKDString("冲销失败，第%s行分录下游存在未冲销的委外工序汇报单。",
                                        "OmManuInChargeagainstValidator_1", "scmc-mm-mdc",
                                        new Object[0]), i + 1));
                    }
                }
            }
        }
    }

}
