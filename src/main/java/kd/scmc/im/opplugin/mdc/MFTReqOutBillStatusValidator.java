/*
 * Rejects audit and unaudit of requisition-out bills when a referenced manufacturing order entry
 * does not have business status A. validate first collects, per bill, the order entry ids of
 * entries that have a main bill entry or are marked as added, grouped by mainbillentity.
 * getMftOrder then loads each group's order entries into one map keyed by order entry id, and
 * checkBizStatus compares each bill entry against it. Bills in domain A or E are left out when
 * their application parameter notallowlet is false. Bills that have the domain property with any
 * other value are skipped.
 */
package kd.scmc.im.opplugin.mdc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.opplugin.mdc.utils.MFTReqOutValidatorUtils;

public class MFTReqOutBillStatusValidator extends AbstractValidator {

    @Override
    public void validate() {

        // The trace span wraps the whole check and is closed by try-with-resources.
        try (TraceSpan span = Tracer.create("MFTReqOutBillStatusValidator", "validate")) {
            // 当前是哪种操作
            final String operate = this.getOperateKey();

            Map<String, Set<Long>> manuEntryIdByStockKey = new HashMap<>(16);
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject obj = dataEntity.getDataEntity();
                // Bills without a productiondomain property skip the parameter check, so all their
                // qualifying entries are collected.
                if (obj.containsProperty("productiondomain")) {
                    String productionDomain = obj.getString("productiondomain");
                    String AppID;
                    if ("A".equals(productionDomain)) {
                        AppID = "064+TL0DU6T9";
                    } else if ("E".equals(productionDomain)) {
                        AppID = "4+6BUQ6OXI8F";
                    } else {
                        continue;
                    }
                    // Reads the parameters of the domain's application for the bill's business
                    // organization.
                    AppParam appParam = new AppParam(AppID, (Long) obj.getDynamicObject("bizorg").getPkValue(),0L);
                    Map<String, Object> parameterMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
                    // A missing notallowlet keeps the check on; only an explicit false skips the
                    // bill.
                    if (parameterMap.get("notallowlet") != null) {
                        if (!(boolean) parameterMap.get("notallowlet")){
                            continue;
                        }
                    }
                }
                for (DynamicObject entry : obj.getDynamicObjectCollection("billentry")) {
                    if (entry.getLong("mainbillentryid") > 0 || entry.getBoolean("isadd")) {
                        // Entries are grouped by the order entity they are queried from.
                        manuEntryIdByStockKey.computeIfAbsent(entry.getString("mainbillentity"), k -> new HashSet<>(16))
                                .add(entry.getLong("manuentryid"));
                    }
                }
            }
            // An empty stockKey yields an empty map, so its entries are not checked.
            Map<String, Map<String, String>> mftOrder = new HashMap<>(256);
            // All groups merge into one map keyed by order entry id text, so checkBizStatus needs
            // no group information.
            for (Map.Entry<String, Set<Long>> group : manuEntryIdByStockKey.entrySet()) {
                mftOrder.putAll(getMftOrder(group.getValue(), MFTReqOutValidatorUtils.getOrderKeyByStockKey(group.getKey())));
            }

            // The order queries above run for any operation key, but only audit and unaudit
            // compare statuses.
            switch (operate) {
                case "audit":
                case "unaudit":
                    checkBizStatus(mftOrder, operate);
                    break;

                default:
                    break;

            }
        }

    }

    /**
     * Looks up each bill entry's order entry by manuentryid text and adds one error per entry
     * whose order entry status is not A; entries with no loaded order entry pass.
     */
    private void checkBizStatus(Map<String, Map<String, String>> mftOrder, String operate) {
        String localeName = EntityMetadataCache.getDataEntityType(this.getEntityKey()).getDisplayName().getLocaleValue();
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            for (DynamicObject entry : obj.getDynamicObjectCollection("billentry")) {
                Map<String, String> manuObj = mftOrder.get(entry.getString("manuentryid"));
                if (manuObj == null) {
                    continue;
                }
                if ("audit".equals(operate)) {
                    // On audit, virtual bills are exempt; unaudit has no such exemption.
                    if (!obj.getBoolean("isvirtualbill") && !StringUtils.equals("A", manuObj.get("bizstatus"))) {
                        // Message arguments in order: entity display name, bill number, entry seq,
                        // order bill number, order entry seq.
                        String format = String.format(ResManager.loadKDString(
                                "%1$s“%2$s”第%3$s行对应的工单“%4$s”第%5$s行业务状态需要为“正常”，审核失败。", "MFTReqOutBillStatusValidator_1", "scmc-mm-mdc",
                                new Object[0]), localeName, obj.get("billno"), entry.get("seq"), manuObj.get("billno"), manuObj.get("seq"));
                        addErrorMessage(dataEntity, format);
                    }
                } else if ("unaudit".equals(operate)) {
                    if (!StringUtils.equals("A", manuObj.get("bizstatus"))) {
                        String format = String.format(ResManager.loadKDString(
                                "%1$s“%2$s”第%3$s行对应的工单“%4$s”第%5$s行业务状态需要为“正常”，反审核失败。", "MFTReqOutBillStatusValidator_2", "scmc-mm-mdc",
                                new Object[0]), localeName, obj.get("billno"), entry.get("seq"), manuObj.get("billno"), manuObj.get("seq"));
                        addErrorMessage(dataEntity, format);
                    }
                }
            }
        }

    }
    /**
     * 获取工单信息
     */
    private Map<String, Map<String, String>> getMftOrder(Set<Long> manuEntryId, String entity) {
        // Reached when the stock key maps to no order entity, so that group adds nothing.
        if (StringUtils.isEmpty(entity)) {
            return new HashMap<>(0);
        }
        String algoKey = "queryMftOrder";
        String selectFields = "id,billno,treeentryentity.id,treeentryentity.bizstatus,treeentryentity.seq";
        Map<String, Map<String, String>> result = new HashMap<>(256);
        // Keys are order entry ids as strings to match the lookup in checkBizStatus; a repeated id
        // overwrites the earlier value.
        QFilter qFilter = new QFilter("treeentryentity.id", "in", manuEntryId);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entity, selectFields, new QFilter[]{qFilter}, "")) {
            while (dataSet.hasNext()) {
                // 遍历数据
                Row row = dataSet.next();
                Map<String, String> orderInfo = new HashMap<>(16);
                orderInfo.put("id", row.getString("id"));
                orderInfo.put("billno", row.getString("billno"));
                orderInfo.put("treeentryentity.id", row.getString("treeentryentity.id"));
                orderInfo.put("bizstatus", row.getString("treeentryentity.bizstatus"));
                orderInfo.put("seq", row.getString("treeentryentity.seq"));
                result.put(row.getString("treeentryentity.id"), orderInfo);
            }
        }

        // 返回结果
        return result;
    }

}
