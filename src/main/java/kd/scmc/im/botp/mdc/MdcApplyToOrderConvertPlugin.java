/*
 * Sets the outbound owner type and keeper type on each entry of a pushed production return bill
 * from the inventory scheme on its header. assSupplyMode first gathers the scheme id of each
 * target bill and records the source entries' supply modes. setOutOwnerType then loads every
 * out-inventory-type row of those schemes into a map keyed by scheme id and type id. Each target
 * entry finally copies the owner and keeper types of the scheme row whose out-inventory type
 * equals its own. getDyObjId turns reference values into Long ids for these keys and comparisons.
 */
package kd.scmc.im.botp.mdc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生产退料申请单到生产退料单的转换插件
 */
public class MdcApplyToOrderConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);

        String tgtMainType = this.getTgtMainType().toString();

        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(tgtMainType);

        setOutOwnerType(billDataEntitys);
    }

    /**
     * 目标单出库货主类型和保管者类型，都要取方案建议值
     */
    private void setOutOwnerType(ExtendedDataEntity[] billDataEntitys) {
        List<Long> stockEntryIds = new ArrayList<>(16);
        Map<Long, String> stockEntryIdAndSupplyMode = new HashMap<>(16);
        Map<String, Map<String, String>> invSchemeIdAndOutOwnerType = new HashMap<>(16);
        // Returns one scheme id per target bill in bill order; a bill without a scheme contributes
        // null.
        List<Object> invSchemeIds = assSupplyMode(stockEntryIds, stockEntryIdAndSupplyMode, billDataEntitys);

        DynamicObjectCollection invSchemeDynColl = QueryServiceHelper.query("im_invscheme",
                "id,outinvtypeentry.outinvtype,outinvtypeentry.outownertype1,outinvtypeentry.outkeepertype1",
                new QFilter[] {new QFilter("id", "in", invSchemeIds)});
        // The query returns one row per outinvtypeentry row, so a scheme with three outbound types
        // yields three rows and three map entries.
        for (DynamicObject invSchemeDyn : invSchemeDynColl) {
            Object invSchemeId = invSchemeDyn.get("id");
            Map<String, String> tmpMap = new HashMap<>(16);
            Object outinvtype = invSchemeDyn.get("outinvtypeentry.outinvtype");
            // 查询出来就是字符串
            tmpMap.put("outownertype1", invSchemeDyn.getString("outinvtypeentry.outownertype1"));
            tmpMap.put("outkeepertype1", invSchemeDyn.getString("outinvtypeentry.outkeepertype1"));
            // The key is scheme id, an underscore, then type id: scheme 300 with type 12 gives
            // 300_12, and a repeated pair overwrites the earlier map.
            invSchemeIdAndOutOwnerType.put(invSchemeId + "_" + getDyObjId(outinvtype), tmpMap);
        }
        for (ExtendedDataEntity mftProOrder : billDataEntitys) {
            DynamicObject mftProOrderDyn = mftProOrder.getDataEntity();
            DynamicObject invScheme = mftProOrderDyn.getDynamicObject("invscheme");
            // Bills without an inventory scheme keep the owner and keeper types produced by the
            // conversion.
            if (invScheme != null) {
                Object invSchemeId = invScheme.get("id");
                DynamicObjectCollection billEntry = mftProOrderDyn.getDynamicObjectCollection("billentry");
                for (DynamicObject entry : billEntry) {
                    Object outinvType = entry.get("outinvtype");
                    Long outinvTypeId = getDyObjId(outinvType);
                    // Every scheme row is visited for every entry, and the lookup key uses the
                    // scheme row's type rather than the entry's, so the match is decided by the
                    // comparison below.
                    DynamicObjectCollection outInvTypeEntry = invScheme.getDynamicObjectCollection("outinvtypeentry");
                    for (DynamicObject dyn : outInvTypeEntry) {
                        Object outinvtype = dyn.get("outinvtype");
                        Long dyObjId = getDyObjId(outinvtype);
                        Map<String, String> outInvTypeMap = invSchemeIdAndOutOwnerType.get(invSchemeId + "_" + dyObjId);
                        String outOwnerType = outInvTypeMap.get("outownertype1");
                        String outKeeperType = outInvTypeMap.get("outkeepertype1");
                        // A null scheme type never matches, which also keeps entries with no
                        // out-inventory type unchanged.
                        if (dyObjId != null && dyObjId.equals(outinvTypeId)) {
                            // Values are copied only when both types are non-empty strings;
                            // otherwise the entry keeps its converted values.
                            if (!"".equals(outOwnerType) && !"".equals(outKeeperType)) {
                                entry.set("outownertype", outOwnerType);
                                entry.set("outkeepertype", outKeeperType);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns one scheme id per target bill. Along the way it appends each entry's source entry id
     * to stockEntryIds and records the supply mode of each queried source entry in
     * stockEntryIdAndSupplyMode, keyed by that source entry id.
     */
    private List<Object> assSupplyMode(List<Long> stockEntryIds, Map<Long, String> stockEntryIdAndSupplyMode, ExtendedDataEntity[] mftProOrders) {
        List<Object> invSchemeIds = new ArrayList<>(16);
        for (ExtendedDataEntity mftStockOrder : mftProOrders) {
            DynamicObject mftStockOrderDyn = mftStockOrder.getDataEntity();
            Object invScheme = mftStockOrderDyn.get("invscheme");
            invSchemeIds.add(getDyObjId(invScheme));
            DynamicObjectCollection billentry = mftStockOrderDyn.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : billentry) {
                Long srcBillEntryid = entry.getLong("srcbillentryid");
                stockEntryIds.add(srcBillEntryid);
            }
        }
        // 源单是生产退料申请单
        QFilter qFilter = new QFilter("billentry.id", "in", stockEntryIds);
        DynamicObjectCollection mftStockDynColl = QueryServiceHelper.query("im_mdc_mftreturnapplybill",
                "billentry,billentry.id, billentry.supplymode", new QFilter[] {qFilter});
        for (DynamicObject mftStockDyn : mftStockDynColl) {
            Long stockEntryId = mftStockDyn.getLong("billentry.id");
            String supplyMode = mftStockDyn.getString("billentry.supplymode");
            stockEntryIdAndSupplyMode.put(stockEntryId, supplyMode);
        }
        return invSchemeIds;
    }

    /**
     * Returns the id of a DynamicObject and a Long unchanged; null and any other type give null.
     */
    public static Long getDyObjId(Object dyObj) {
        if (dyObj == null) {
            return null;
        } else {
            if (dyObj instanceof DynamicObject) {
                return ((DynamicObject)dyObj).getLong("id");
            } else {
                return dyObj instanceof Long ? (Long)dyObj : null;
            }
        }
    }
}
