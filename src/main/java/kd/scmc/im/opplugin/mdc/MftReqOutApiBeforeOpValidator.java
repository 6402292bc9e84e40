/*
 * Fills in derived fields on bills that are saved through the web API, before the save runs. It
 * adds no error or warning messages, and it does nothing for other operations or for saves not
 * marked as API calls. It first builds three lookup maps for all bills in the batch: production
 * order entries, process (operation) rows, and stock records keyed by order entry. It then walks
 * every bill and entry and copies the matching values in. The stock map depends on the order-entry
 * map, so the order-entry map must be built first. At the end, references are loaded once for the
 * whole batch.
 */
package kd.scmc.im.opplugin.mdc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.business.helper.OrgHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 保存校验器
 *
 */
public class MftReqOutApiBeforeOpValidator extends AbstractValidator {

    /**
     * Declares every field that is read or written below, so that it is loaded into the data
     * entities. A field left out here would not be present when the entries are filled.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> selectors = new HashSet<>(8);
        selectors.add("billcretype");
        selectors.add("billentry.isadd");
        selectors.add("billentry.manuentryid");
        selectors.add("billentry.manubill");
        selectors.add("billentry.manuentry");
        selectors.add("billentry.manubillid");
        selectors.add("billentry.manftechentryid");
        selectors.add("billentry.manftechtype");
        selectors.add("billentry.processseq");
        selectors.add("billentry.oprno");
        selectors.add("billentry.operationdesc");
        selectors.add("billentry.oprworkcenter");
        selectors.add("billentry.workstation");
        selectors.add("billentry.machiningtype");
        selectors.add("billentry.mainbillid");
        selectors.add("billentry.mainbillentity");
        selectors.add("billentry.workprocedureid");
        selectors.add("billentry.srcbillid");
        selectors.add("billentry.srcbillnumber");
        selectors.add("billentry.srcbillentity");
        selectors.add("billentry.mainbillnumber");
        selectors.add("billentry.supplier");
        selectors.add("settleorg");
        selectors.add("bizorg");
        return selectors;
    }

    @Override
    public void validate() {
        dealData4SaveApi();
    }

    /**
     * Runs only when both gates pass: the operate key is "save" and the call is tagged as an API
     * call. The maps are built once for the whole batch, so each table is queried once rather than
     * once per entry.
     */
    private void dealData4SaveApi() {
        String operate = this.getOperateKey();
        if (!"save".equals(operate)) return;
        boolean isApi = this.isApiInvoke();
        if (!isApi) return;

        Map<Long, Object[]> manEntIdInfosMap = this.getManEntIdInfosMap(dataEntities);
        Map<Long, Object[]> manFetchEntIdInfosMap = this.getManFetchEntIdInfosMap(dataEntities);
        Map<Long, Object[]> manEIdStkInfoMap = this.getStockInfos(manEntIdInfosMap);

        Map<Long, DynamicObject> manOrgIdSettleOrgIdMap = new HashMap<>(8);//生产组织id：结算公司org对象 映射
        List<DynamicObject> billDycs = new ArrayList<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject billDyc = dataEntity.getDataEntity();
            billDycs.add(billDyc);
            // The settle org comes from the bizorg production org. Bills that share a production
            // org reuse a single company lookup through the map.
            this.setSettleOrgByCache(manOrgIdSettleOrgIdMap, billDyc);
            billDyc.set("billcretype", "3");//API生成
            DynamicObjectCollection entryDycs = billDyc.getDynamicObjectCollection("billentry");
            for (DynamicObject entryDyc : entryDycs) {//填充基础字段
                entryDyc.set("isadd", true);
                long manEntId = entryDyc.getLong("manuentryid");
                Object[] manInfos = manEntIdInfosMap.get(manEntId);
                // Entries whose manuentryid has no matching order entry keep their current
                // manubill, manuentry and manubillid values.
                if (manInfos != null) {
                    entryDyc.set("manubill", manInfos[0]);
                    entryDyc.set("manuentry", manInfos[1]);
                    entryDyc.set("manubillid", manInfos[2]);
                }
                // getBaseId is used here because manftechentryid can hold either a raw Long or a
                // base-data object.
                long manFetchEntId = getBaseId(entryDyc, "manftechentryid");
                Object[] manFetchInfos = manFetchEntIdInfosMap.get(manFetchEntId);
                if (manFetchInfos != null) {
                    entryDyc.set("processseq", manFetchInfos[0]);
                    entryDyc.set("oprno", manFetchInfos[1]);
                    entryDyc.set("operationdesc", manFetchInfos[2]);
                    // The reference fields are set through their _id keys with plain ids. The
                    // loadRefence call at the end then loads the referenced objects for all bills
                    // at once.
                    entryDyc.set("oprworkcenter_id", manFetchInfos[3]);
                    entryDyc.set("workstation_id", manFetchInfos[4]);
                    entryDyc.set("machiningtype", manFetchInfos[5]);
                    entryDyc.set("workprocedureid_id", manFetchInfos[6]);
                    entryDyc.set("supplier_id", manFetchInfos[7]);
                }

                // The stock map is keyed by the order entry id, so the same manuentryid used for
                // the order lookup also selects the stock record.
                Object[] stkInfos = manEIdStkInfoMap.get(manEntId);
                if (stkInfos != null) {
                    Object stkId = stkInfos[0];
                    Object stkNo = stkInfos[1];
                    entryDyc.set("mainbillid", stkId);
                    entryDyc.set("srcbillid", stkId);
                    entryDyc.set("srcbillnumber", stkNo);
                    entryDyc.set("mainbillnumber", stkNo);
                    entryDyc.set("mainbillentity", "pom_mftstock");
                    entryDyc.set("srcbillentity", "pom_mftstock");
                }

            }
        }
        // Guarded because the object type is taken from the first bill. An empty batch has no type
        // to pass.
        if (billDycs.size() > 0)
            BusinessDataServiceHelper.loadRefence(billDycs.toArray(), billDycs.get(0).getDynamicObjectType());
    }

    /**
     * A null entry is cached when no company is found, so that org is not looked up again and
     * settleorg is set to null. For example, two bills with bizorg 100 trigger one
     * getCompanyByOrgAndCorporation call, and the second bill reads the cached result.
     */
    private void setSettleOrgByCache(Map<Long, DynamicObject> manOrgIdSettleOrgIdMap, DynamicObject billDyc) {
        DynamicObject manOrgDyc = billDyc.getDynamicObject("bizorg");
        if (manOrgDyc != null) {
            Long manOrgId = (Long) manOrgDyc.getPkValue();
            DynamicObject settleOrgDyc = manOrgIdSettleOrgIdMap.get(manOrgId);
            if (!manOrgIdSettleOrgIdMap.containsKey(manOrgId)) {
                Map<String, Object> map = OrgHelper.getCompanyByOrgAndCorporation(manOrgId, Boolean.FALSE, Boolean.TRUE);
                if (map != null) {
                    Object settleOrgId = map.get("id");
                    settleOrgDyc = BusinessDataServiceHelper.loadSingleFromCache(settleOrgId, "bos_org");
                }
                manOrgIdSettleOrgIdMap.put(manOrgDyc.getLong("id"), settleOrgDyc);
            }
            billDyc.set("settleorg", settleOrgDyc);
        }
    }

    /**
     * Uses index 2 of each order-entry info (the order id) and the map keys (entry ids) to find
     * pom_mftstock rows. Rows are keyed by orderentryid, so when several stock rows share one
     * entry, the last row read wins.
     */
    private Map<Long, Object[]> getStockInfos(Map<Long, Object[]> manEntIdInfosMap) {
        Map<Long, Object[]> manEIdStkInfosMap = new HashMap<>(16);
        // With no order entries there is nothing to match, so no query is run.
        if (manEntIdInfosMap.isEmpty()) return manEIdStkInfosMap;

        Set<Long> manBillIds = new HashSet<>(16);
        Set<Long> manEntIds = manEntIdInfosMap.keySet();
        for (Object[] infos : manEntIdInfosMap.values()) {
            Long manBillId = (Long) infos[2];
            manBillIds.add(manBillId);
        }
        QFilter stkF = new QFilter("forderid", "in", manBillIds);
        stkF.and("orderentryid", "in", manEntIds);
        try (DataSet stkDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pom_mftstock", "id as stockid,orderentryid,billno", new QFilter[]{stkF}, null)) {
            for (Row row : stkDs) {
                long orderEntId = row.getLong("orderentryid");
                long stkId = row.getLong("stockid");
                String stkBillNo = row.getString("billno");
                manEIdStkInfosMap.put(orderEntId, new Object[]{stkId, stkBillNo});
            }
        }
        return manEIdStkInfosMap;
    }

    /**
     * Reads the data-source option variable. A missing variable defaults to "", which counts as
     * not an API call. Only the exact string "true" enables filling.
     */
    private boolean isApiInvoke() {
        String apiTag = this.getOption().getVariableValue("webapitag_of_datasource", "");
        boolean isApi = "true".equals(apiTag);
        return isApi;
    }

    /**
     * key:pom_mftorder	manuentryid标识的分录信息	id,billno,treeentryentity.id entid,treeentryentity.seq
     */
    private Map<Long, Object[]> getManEntIdInfosMap(ExtendedDataEntity[] dataEntities) {
        // Zero ids mean the field is unset and are skipped. For example, entries (manuentryid 500,
        // manubillid 10) and (501, 0) give entry ids {500, 501} and set missingBillId, so only the
        // entry-id filter is applied.
        Set<Long> manEntIds = new HashSet<>(16);
        Set<Long> manBillIds = new HashSet<>(16);
        boolean missingBillId = false;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject billDyc = dataEntity.getDataEntity();
            DynamicObjectCollection entryDycs = billDyc.getDynamicObjectCollection("billentry");
            for (DynamicObject entryDyc : entryDycs) {
                long manEntId = entryDyc.getLong("manuentryid");
                if (manEntId != 0L) manEntIds.add(manEntId);
                long manBillId = entryDyc.getLong("manubillid");
                if (manBillId != 0L) manBillIds.add(manBillId);
                else if (manEntId != 0L) missingBillId = true;
            }
        }
        Map<Long, Object[]> manEntIdInfosMap = new HashMap<>(16);
        // No entry references an order, so no query is run and an empty map is returned.
        if (manEntIds.isEmpty()) return manEntIdInfosMap;

        QFilter manBillF = new QFilter("treeentryentity.id", "in", manEntIds);
        // The bill id filter is added only when every entry with manuentryid carried manubillid;
        // otherwise entry ids alone decide.
        if (manBillIds.size() > 0 && !missingBillId) manBillF.and("id", "in", manBillIds);
        try (DataSet orderDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pom_mftorder", "id,billno,treeentryentity.id entid,treeentryentity.seq entryseq", manBillF.toArray(), null)) {
            for (Row row : orderDs) {
                // Info layout: [0] bill number, [1] entry sequence, [2] order id. The fill loop
                // and getStockInfos both read these positions.
                Object[] infos = new Object[]{row.getString("billno"), row.getInteger("entryseq"), row.getLong("id")};
                manEntIdInfosMap.put(row.getLong("entid"), infos);
            }
        }
        return manEntIdInfosMap;
    }

    /**
     * key:manftechentryid标识的工序信息	id,oprparent,oprno,oprdescription,oprworkcenter,workstation,machiningtype,oproperation,supplier
     */
    private Map<Long, Object[]> getManFetchEntIdInfosMap(ExtendedDataEntity[] dataEntities) {
        // The queried entity defaults to im_mdc_manftech_f7. The last non-empty manftechtype found
        // across all entries of all bills replaces it and is used for every id in the single
        // query.
        Set<Long> manFetchEntIds = new HashSet<>(16);
        String manEntityKey = "im_mdc_manftech_f7";
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject billDyc = dataEntity.getDataEntity();
            DynamicObjectCollection entryDycs = billDyc.getDynamicObjectCollection("billentry");
            for (DynamicObject entryDyc : entryDycs) {
                long manFetchEntId = getBaseId(entryDyc, "manftechentryid");
                if (manFetchEntId != 0L) manFetchEntIds.add(manFetchEntId);
                String manftechType = entryDyc.getString("manftechtype");
                if (StringUtils.isNotEmpty(manftechType)) manEntityKey = manftechType;
            }

        }
        Map<Long, Object[]> manFetchEntIdInfosMap = new HashMap<>(16);
        if (manFetchEntIds.isEmpty()) return manFetchEntIdInfosMap;

        QFilter manFetchF = new QFilter("id", "in", manFetchEntIds);
        try (DataSet manFetchDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), manEntityKey, "id,oprparent processseq,oprno,oprdescription operationdesc,oprworkcenter,workstation,machiningtype,oproperation,supplier", manFetchF.toArray(), null)) {
            for (Row row : manFetchDs) {
                // Info layout: [0] processseq, [1] oprno, [2] operationdesc, [3] oprworkcenter,
                // [4] workstation, [5] machiningtype, [6] oproperation, [7] supplier. The fill
                // loop copies these positions into the entry in the same order.
                Object[] infos = new Object[]{row.get("processseq"), row.get("oprno"), row.get("operationdesc"), row.get("oprworkcenter"), row.get("workstation"), row.get("machiningtype"), row.get("oproperation"), row.get("supplier")};
                manFetchEntIdInfosMap.put(row.getLong("id"), infos);
            }
        }
        return manFetchEntIdInfosMap;
    }

    /**
     * Starts from the key_id value and prefers the field itself when it holds a non-zero Long. For
     * example, manftechentryid = 1001L returns 1001, while a base-data object in manftechentryid
     * falls back to manftechentryid_id.
     */
    public static Long getBaseId(DynamicObject info, String baseIdKey) {
        Long baseId = info.getLong(baseIdKey + "_id");
        //如果是基础资料类型字段、则 对应的id字段值为0 这里取值需要特别注意. 需要从baseIdKey字段值取
        Object baseIdObj = info.get(baseIdKey);
        if (baseIdObj instanceof Long && !baseIdObj.equals(0L)) baseId = (Long) baseIdObj;
        return baseId;
    }
}
