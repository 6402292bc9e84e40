/*
 * Checks manufacturing order, return, feed, inbound and return bills against process-cost
 * accounting. validate first runs two batch lookups over every bill being validated: which
 * referenced production orders have a process-type transaction type, and the bill number and
 * status of each referenced process-plan entry. Then, per bill, it resolves the settlement org of
 * the bill's production or business org and reads that org's process-cost switch. When the switch
 * is on, each entry that needs checking must point to a known process-plan entry, and for the mft
 * bills those plans must have status "C". The org and parameter caches are instance fields shared
 * by all bills in one validation run.
 */
package kd.scmc.im.opplugin.mdc.val;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mpscmm.msbd.business.helper.OrgHelper;

/**
 * 核算工序成本启用后验证校验器
 */
public class ProcessCostValidator extends AbstractValidator {
    /**
     * Only the bill types listed here get the process-plan status check in ckManFtechNotAudit; the
     * prop bills only need the process-plan reference to exist.
     */
    private static final List<String> mftBills = Arrays.asList("im_mdc_mftproorder", "im_mdc_mftreturnorder", "im_mdc_mftfeedorder", "im_mdc_mftmanuinbill", "im_mdc_mftreturnbill");
    private static final List<String> mftBillType = Arrays.asList("im_mdc_mftmanuinbill_BT_S", "im_mdc_mftreturnbill_BT_S", "im_mdc_mftproorder_BT_S", "im_mdc_mftfeedorder_BT_R", "im_mdc_mftreturnorder_BT_S_R");
    private static final List<String> propBillType = Arrays.asList("im_mdc_propmanuinbill_BT_S", "im_mdc_propreturnbill_BT_S", "im_mdc_propmftproorder_BT_S", "im_mdc_mftfeedorder_BT_P", "im_mdc_propmftreturnorder_BT_S");
    private static final List<String> propBills = Arrays.asList("im_mdc_propproorder", "im_mdc_propmftreturnorder", "im_mdc_propfeedorder", "im_mdc_propmanuinbill", "im_mdc_propreturnbill");

    /**
     * Settlement org id to process-cost switch. Orgs without an enabled parameter row are stored
     * as FALSE, so each org is queried at most once per validator instance.
     */
    private Map<Long, Boolean> orgIdIsProcessCostMapCache = new HashMap<>(16);
    /**
     * Production org id to settlement org id. An org whose company lookup yields no id is cached
     * as 0L, so it is not looked up again.
     */
    private Map<Long, Long> proOrgCalOrgIdMapCache = new HashMap<>(16);
    /**
     * Production org id to its "propcostctl" value. An empty string is cached when the app number
     * is neither "pom" nor "prop".
     */
    private Map<Long, String> orgIdPropCostCtrMap = new HashMap<>(16);


    @Override
    public Set<String> preparePropertys() {
        Set<String> selectors = new HashSet<>(4);
        String entityName = getValidateContext().getBillEntityType().getName();
        switch (entityName) {
            case "im_mdc_mftproorder":
            case "im_mdc_mftreturnorder":
            case "im_mdc_mftfeedorder":
            case "im_mdc_propproorder":
            case "im_mdc_propmftreturnorder":
            case "im_mdc_propfeedorder":
                selectors.add("bizorg");
                selectors.add("bookdate");
                selectors.add("billentry");
                selectors.add("billentry.manftechentryid");
                selectors.add("billentry.manftechentryid.entrybillno");
                break;
            case "im_mdc_mftmanuinbill":
            case "im_mdc_mftreturnbill":
            case "im_mdc_propmanuinbill":
            case "im_mdc_propreturnbill":
                selectors.add("productionorg");
                selectors.add("bookdate");
                selectors.add("billentry");
                selectors.add("billentry.manftechentryid");
                selectors.add("billentry.manftechentryid.entrybillno");
                break;
        }
        IDataEntityProperty manuBillIdProp = EntityMetadataCache.getDataEntityType(entityName).findProperty("manubillid");
        if (manuBillIdProp != null) {
            selectors.add("manubillid");
        }
        return selectors;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        Set<Long> enablePropManOrderBillIds = getEnablePropManOrderBillIds(dataEntities);
        Map<Long, Object[]> manFtechEIdBillNoStatusMap = getManFtechEIdBillNoStatusMap(dataEntities);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String entityName = dataEntity.getDataEntityType().getName();
            switch (entityName) {
                case "im_mdc_mftproorder":
                case "im_mdc_mftreturnorder":
                case "im_mdc_mftfeedorder":
                case "im_mdc_propproorder":
                case "im_mdc_propmftreturnorder":
                case "im_mdc_propfeedorder":
                    checkIsProcessCost("bizorg", entityName, extendedDataEntity, enablePropManOrderBillIds, manFtechEIdBillNoStatusMap);
                    break;
                case "im_mdc_mftmanuinbill":
                case "im_mdc_mftreturnbill":
                case "im_mdc_propmanuinbill":
                case "im_mdc_propreturnbill":
                    checkIsProcessCost("productionorg", entityName, extendedDataEntity, enablePropManOrderBillIds, manFtechEIdBillNoStatusMap);
                    break;
            }
        }
    }

    /**
     * Checks one bill, reading its org from the field named by orgName. The process-plan checks
     * run only when the settlement org has process cost enabled. Entries with a process-plan entry
     * found in manFtechEIdBillNoStatusMap are collected for the status check; the others get a row
     * error.
     */
    public void checkIsProcessCost(String orgName, String entityType, ExtendedDataEntity extendedDataEntity,
                                   Set<Long> enablePropManOrderBillIds, Map<Long, Object[]> manFtechEIdBillNoStatusMap) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();

        DynamicObject org = dataEntity.getDynamicObject(orgName);
        dataEntity.getDynamicObject("billtype");
        Long settleOrgId = getSettleOrgIdByMftOrg(org.getLong("id"));
        // 校验是否启用核算工序成本
        cacheOrgIdIsProcessCostMap(Collections.singletonList(settleOrgId));
        Boolean isProcessCost = orgIdIsProcessCostMapCache.get(settleOrgId);
        isProcessCost = isProcessCost == null ? Boolean.FALSE : isProcessCost;

        // 启用核算工序成本
        if (isProcessCost) {
            DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("billentry");
            // actIndex is raised before any entry is skipped, so the row number in a message is
            // the entry's 1-based position. For example, if the first two entries are skipped and
            // the third fails, the message says row 3.
            int actIndex = 0;
            Set<Long> auditManftIds = new HashSet<>(4);
            for (DynamicObject entry : entrys) {
                actIndex++;
                DynamicObject manftechentryid = entry.getDynamicObject("manftechentryid");
                boolean isNeedChk = isNeedCheck(enablePropManOrderBillIds, org, entry);
                if (!isNeedChk) {
                    continue;
                }
                // This fails both when the entry has no process-plan entry and when its id was not
                // found in either process-plan entity during the batch lookup.
                if (manftechentryid == null || !manFtechEIdBillNoStatusMap.containsKey(manftechentryid.getLong("id"))) {
                    String message = String.format(ResManager.loadKDString("启用核算工序成本且控制领料、入库业务必须到工序，第%1$s行工序信息不能为空。",
                            "ProcessCostValidator_0", "scmc-mm-mdc"), actIndex);
                    addErrorMessage(extendedDataEntity, message);
                } else {
                    auditManftIds.add(manftechentryid.getLong("id"));
                }
            }
            // 校验工序计划是否已审核
            ckManFtechNotAudit(entityType, extendedDataEntity, manFtechEIdBillNoStatusMap, auditManftIds);
        }
    }

    /**
     * 校验工序计划是否已审核
     * 启用核算工序成本
     * @param entityType 单据类型
     * @param dataEntity 单据实体
     * @param manFtechEIdBillNoStatusMap 工序计划单号集合
     * @param auditManftIds 工序计划ID集合
     */
    private void ckManFtechNotAudit(String entityType ,ExtendedDataEntity dataEntity,
                                    Map<Long, Object[]> manFtechEIdBillNoStatusMap, Set<Long> auditManftIds) {
        // Returns with no message when no entry passed the presence check or the bill is not one
        // of the mft bills.
        if (auditManftIds.isEmpty() || !mftBills.contains(entityType)) {
            return;
        }
        StringBuilder msgSb = new StringBuilder();
        for (Long auditManftId : auditManftIds) {
            Object[] notAuditFtechBillNo = manFtechEIdBillNoStatusMap.get(auditManftId);
            if (notAuditFtechBillNo != null) {
                Object billNo = notAuditFtechBillNo[0];
                Object billStatus = notAuditFtechBillNo[1];
                // Any status other than "C" counts as not audited, and its bill number is added to
                // the list.
                if (!"C".equals(billStatus)) {
                    msgSb.append(billNo).append(",");
                }
            }
        }
        if (msgSb.length() > 0) {
            // Drops the trailing comma. For example, "P1,P2," becomes "P1,P2", and the whole bill
            // gets one message naming every such plan.
            String billRes = msgSb.substring(0, msgSb.length() - 1);
            String message = String.format(ResManager.loadKDString("启用核算工序成本且控制领料、入库业务必须到工序，不存在工序计划或对应的工序计划（%1$s）未审核时，审核失败。",
                    "ProcessCostValidator_1", "scmc-mm-mdc"), billRes);
            addErrorMessage(dataEntity, message);
        }
    }

    /**
     * 获取生产组织对应的结算组织
     *
     * @param mftOrg 生产组织
     * @return {@link Long}
     */
    public Long getSettleOrgIdByMftOrg(long mftOrg) {
        // Cache first, then the company lookup through OrgHelper. The result stays in
        // proOrgCalOrgIdMapCache for later bills with the same org.
        Long settleOrgId = proOrgCalOrgIdMapCache.get(mftOrg);
        if (settleOrgId != null) {
            return settleOrgId;
        }
        Map<String, Object> companyByOrgAndCorporation = OrgHelper.getCompanyByOrgAndCorporation(mftOrg, false, true);
        settleOrgId = companyByOrgAndCorporation.get("id") == null ? 0L : (Long) companyByOrgAndCorporation.get("id");
        proOrgCalOrgIdMapCache.put(mftOrg, settleOrgId);
        return settleOrgId;
    }

    /**
     * 缓存每笔单据是否启用核算工序成本map
     *
     * @param settleOrgIds 结算组织
     * @return {@link Map}<{@link Long}, {@link Boolean}>
     */
    private Map<Long, Boolean> cacheOrgIdIsProcessCostMap(List<Long> settleOrgIds){
        // Only orgs not yet cached are queried. The filter keeps only parameter rows with
        // processcost true, so every returned org is marked TRUE. The loop at 211 marks the rest
        // FALSE. For example, with ids [5, 7] and 5 already cached, only 7 is queried; if no row
        // comes back, 7 is stored as FALSE. The cache itself is returned.
        List<Long> needQueryOrgIds = new ArrayList<>(settleOrgIds);
        needQueryOrgIds.removeAll(orgIdIsProcessCostMapCache.keySet());
        if (needQueryOrgIds.size() > 0) {
            QFilter processFilter = new QFilter("org", "in", needQueryOrgIds);
            processFilter.and("processcost", "=", Boolean.TRUE);
            DataSet startProcessCostDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cad_sysparam",
                    "org", processFilter.toArray(), null);
            for (Row row : startProcessCostDs) {
                orgIdIsProcessCostMapCache.put(row.getLong("org"), Boolean.TRUE);
            }
        }
        for (Long tmpOrgId : needQueryOrgIds) {
            if (!orgIdIsProcessCostMapCache.containsKey(tmpOrgId)) {
                orgIdIsProcessCostMapCache.put(tmpOrgId, Boolean.FALSE);
            }
        }
        return orgIdIsProcessCostMapCache;
    }

    /**
     * Adds field to the event's field keys only when the bill entity defines checkPropField.
     * checkPropField falls back to field when it is null.
     */
    private void addFieldKey(PreparePropertysEventArgs e, String field, String checkPropField) {
        checkPropField = checkPropField == null ? field : checkPropField;
        String entityName = getValidateContext().getBillEntityType().getName();
        IDataEntityProperty checkProp = EntityMetadataCache.getDataEntityType(entityName).findProperty(checkPropField);
        if (checkProp != null) {
            e.getFieldKeys().add(field);
        }
    }

    /**
     * 获取启用成本控制的工序生产订单
     *
     * @param dataEntities 待校验的单据
     * @return {@link Set}<{@link Long}>
     */
    private Set<Long> getEnablePropManOrderBillIds(ExtendedDataEntity[] dataEntities) {
        // Gathers "manubillid" from the entries of every bill whose entry type defines it. Both
        // production order entities are then queried with the same ids. The result keeps the ids
        // whose transaction type has isprocedure set. When no entry carries the field, an empty
        // set is returned with no query.
        Set<Long> enablePropManOrderBillIds = new HashSet<>(16);
        Set<Long> manOrderBillIds = new HashSet<>(16);
        getValidateContext().getBillEntityType().getName();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject billDyc = dataEntity.getDataEntity();
            DynamicObjectCollection entryDycs = billDyc.getDynamicObjectCollection("billentry");
            for (DynamicObject entryDyc : entryDycs) {
                IDataEntityProperty manuBillIdProp = (IDataEntityProperty) entryDyc.getDataEntityType().getProperties().get("manubillid");
                if (manuBillIdProp != null) {
                    manOrderBillIds.add(entryDyc.getLong("manubillid"));
                }

            }
        }
        if (manOrderBillIds.isEmpty()) {
            return enablePropManOrderBillIds;
        }
        // The AlgoContext in try-with-resources bounds the lifetime of the DataSets iterated
        // inside it.
        try (AlgoContext context = Algo.newContext()) {
            QFilter manOrderBillIdFilter = new QFilter("id", "in", manOrderBillIds.toArray());
            DataSet propOrderDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "prop_mftorder",
                    "id,transactiontype.isprocedure isprocedure", manOrderBillIdFilter.toArray(), null);
            DataSet pomOrderDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pom_mftorder",
                    "id,transactiontype.isprocedure isprocedure", manOrderBillIdFilter.toArray(), null);
            for (Row row : propOrderDs) {
                if (row.getBoolean("isprocedure")) {
                    enablePropManOrderBillIds.add(row.getLong("id"));
                }
            }
            for (Row row : pomOrderDs) {
                if (row.getBoolean("isprocedure")) {
                    enablePropManOrderBillIds.add(row.getLong("id"));
                }
            }
        }
        return enablePropManOrderBillIds;
    }

    /**
     * Reads "propcostctl" for the org's id from the app chosen by the "appnumber" option variable,
     * and caches the result per org. A null parameter becomes "A". Without that variable, appId
     * stays at its default literal, which is neither "pom" nor "prop", so the result is "".
     */
    private String getPropCostStrParam(DynamicObject org) {
        long manOrgId = org.getLong("id");
        String propCostCtrCache = orgIdPropCostCtrMap.get(manOrgId);
        if (propCostCtrCache != null) {
            return propCostCtrCache;
        }
        String propCostCtr = "";
        boolean isContainsAppNumber = this.getOption().containsVariable("appnumber");
        String appId = "064+TL0DU6T9";
        if (isContainsAppNumber) {
            appId = (String) this.getOption().getVariableValue("appnumber");
        }
        if ("pom".equals(appId) || "prop".equals(appId)) {
            appId = "pom".equals(appId) ? "064+TL0DU6T9" : "4+6BUQ6OXI8F";
            AppParam appParam = new AppParam(appId, manOrgId, 0L);
            propCostCtr = (String) SystemParamServiceHelper.loadAppParameterFromCache(appParam, "propcostctl");
            propCostCtr = propCostCtr == null ? "A" : propCostCtr;
        }
        orgIdPropCostCtrMap.put(manOrgId, propCostCtr);
        return propCostCtr;
    }

    /**
     * Decides per entry from the org's control mode. "B" checks every entry that has a production
     * order field. "A" checks only entries whose order is in enablePropManOrderBillIds. Any other
     * value, including "", checks nothing. For example, with "A" and manubillid 100 absent from
     * the set, the entry is skipped.
     */
    private boolean isNeedCheck(Set<Long> enablePropManOrderBillIds, DynamicObject org, DynamicObject entry) {
        // 分录没有生产订单字段时不校验
        boolean containsManBillId = entry.getDataEntityType().getProperties().containsKey("manubillid");
        if (!containsManBillId) {
            return false;
        }
        // 业务类型启用核算工序成本并且控制成本的工序生产订单
        long manuBillId = entry.getLong("manubillid");
        String propCostCtr = getPropCostStrParam(org);
        // 严格管控
        boolean isStrict = "B".equals(propCostCtr);
        // 非严格管控 且工序生产订单有启用核算成本
        boolean isNotStrict = "A".equals(propCostCtr) && enablePropManOrderBillIds.contains(manuBillId);
        boolean isNeedChk = isStrict || isNotStrict;
        return isNeedChk;
    }

    /**
     * 获取工序 -> 工序计划单号
     *
     * @return {@link Map}<{@link Long}, {@link Object[]}>
     */
    private Map<Long ,Object[]> getManFtechEIdBillNoStatusMap(ExtendedDataEntity[] dataEntities){
        // Collects the process-plan entry ids from every bill's entries and looks them up in both
        // process-plan entities. Each value is {billno, billstatus}. The prop_manftech rows are
        // put second, so they replace any sfc_manftech row with the same entry id. An empty id set
        // returns an empty map with no query.
        Map<Long ,Object[]> manFtechEIdBillNoStatusMap = new HashMap<>(16);
        Set<Long> manftechEIds = new HashSet<>(16);
        getValidateContext().getBillEntityType().getName();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject billDyc = dataEntity.getDataEntity();
            DynamicObjectCollection entryDycs = billDyc.getDynamicObjectCollection("billentry");
            for (DynamicObject entryDyc : entryDycs) {
                IDataEntityProperty prop = (IDataEntityProperty) entryDyc.getDataEntityType().getProperties().get("manftechentryid");
                if (prop != null) {
                    Long manFtechEId = getBaseId(entryDyc, "manftechentryid");
                    manftechEIds.add(manFtechEId);
                }

            }
        }

        if (manftechEIds.isEmpty()) {
            return manFtechEIdBillNoStatusMap;
        }
        try (AlgoContext context = Algo.newContext()) {
            QFilter qFilter = new QFilter("oprentryentity.id", "in", manftechEIds);
            DataSet sfcDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sfc_manftech",
                    "oprentryentity.id manftechentryid,billno,billstatus", qFilter.toArray(), null);
            DataSet pomDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "prop_manftech",
                    "oprentryentity.id manftechentryid,billno,billstatus", qFilter.toArray(), null);
            for (Row row : sfcDs) {
                manFtechEIdBillNoStatusMap.put(row.getLong("manftechentryid"), new Object[]{
                        row.getString("billno"), row.getString("billstatus")
                });
            }
            for (Row row : pomDs) {
                manFtechEIdBillNoStatusMap.put(row.getLong("manftechentryid"), new Object[]{
                        row.getString("billno"), row.getString("billstatus")
                });
            }
        }
        return manFtechEIdBillNoStatusMap;
    }

    /**
     * Starts from the "<key>_id" value and replaces it with the key's own value when that value is
     * a nonzero Long. For example, if info.get(key) is 0L or a DynamicObject, the "_id" value is
     * returned. If it is 42L, 42 is returned.
     */
    public static Long getBaseId(DynamicObject info, String baseIdKey) {
        Long baseId = info.getLong(baseIdKey + "_id");
        Object baseIdObj = info.get(baseIdKey);
        if (baseIdObj instanceof Long && !baseIdObj.equals(0L)) {
            baseId = (Long) baseIdObj;
        }
        return baseId;
    }

}
