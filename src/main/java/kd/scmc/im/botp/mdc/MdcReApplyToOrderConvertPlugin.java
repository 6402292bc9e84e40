/*
 * Post-processes bills pushed from a return application. afterConvert first fills each target
 * row's owner and keeper types from the bill's inventory scheme. Then, unless the target is
 * im_mdc_omreturnbill, it replaces each bill's entry rows with split rows that oneToMany builds
 * from the matching source entry's quantities. Each split row gets a return material type A, B or
 * C, a base quantity rounded by the base unit's precision, and stock and auxiliary quantities
 * derived from it through calculateQtyByBaseQty. setOutInvStatus then picks an out status for each
 * split row from the same scheme, and unit precisions looked up along the way stay in
 * unitPrecisionCache.
 */
package kd.scmc.im.botp.mdc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;
import kd.scmc.im.common.mdc.consts.PrecisionAccountEnum;

public class MdcReApplyToOrderConvertPlugin extends AbstractConvertPlugIn {

    /**
     * Maps a unit id to its decimal precision. getUnitPrecision fills it lazily, and it is shared
     * by every bill this plugin instance converts, since it is never cleared.
     */
    private Map<Long, Integer> unitPrecisionCache = new HashMap<>();

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        //目标单据主实体
        String tgtMainType = getTgtMainType().toString();
        // 下推目标数据包
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(tgtMainType);
        //设置物权类型
        setOutOwnerType(billDataEntitys);
        // Owner and keeper types have already been set above for every target type; only the row
        // splitting and status assignment are skipped for im_mdc_omreturnbill.
        if ("im_mdc_omreturnbill".equals(tgtMainType)) {
            return;
        }
        for (ExtendedDataEntity extendedDataEntity : billDataEntitys) {
            // Each bill's statuses and defaults come from its own scheme only.
            Map<String, DynamicObject> outInvStatusEntryMap = new HashMap<>(16);
            List<DynamicObject> defaultStatus = new ArrayList<>(16);
            DynamicObjectCollection rows = extendedDataEntity.getDataEntity().getDynamicObjectCollection("billentry");
            List<DynamicObject> tgtList = new ArrayList<>(rows.getRowCount());
            // New rows go into tgtList rather than into rows, which is being iterated. A row
            // without material, with source entry id 0, or whose source entry is not found adds
            // nothing.
            for (DynamicObject tgt : rows) {
                oneToMany(tgt, tgtList);
            }
            // When no row produced a split, the converted rows stay as they are. Otherwise all are
            // replaced, so a row that produced nothing is dropped: rows R1 (splitting into A and
            // B) and R2 (source entry id 0) end as two rows, both from R1.
            if (tgtList.size() > 0) {
                // 清空目标单数据
                rows.clear();
                // Clearing first loses nothing, because tgtList holds clones made from the
                // original rows, and statuses are set on those clones before they are added back.
                setOutInvStatus(outInvStatusEntryMap, defaultStatus, extendedDataEntity, tgtList);
                tgtList.forEach(tgt -> {
                    rows.add(tgt);
                });
            }
        }
    }

    /**
     * 设置物权类型
     *
     * @param billDataEntitys 目标单据数据包
     */
    private void setOutOwnerType(ExtendedDataEntity[] billDataEntitys) {
        List<Long> stockEntryIds = new ArrayList<>(16);
        Map<Long, String> stockEntryIdAndSupplyMode = new HashMap<>(16);
        // Keyed by scheme id and out type id joined with an underscore, so entries of different
        // schemes never collide.
        Map<String, Map<String, String>> invSchemeIdAndOutOwnerType = new HashMap<>(16);
        // Besides returning the scheme id of every bill, this call fills the two collections
        // passed in with source entry ids and their supply modes.
        List<Object> invSchemeIds = assSupplyMode(stockEntryIds, stockEntryIdAndSupplyMode, billDataEntitys);
        // Selecting entry fields returns one result row per out type entry, so a scheme appears
        // once per entry in the loop below.
        DynamicObjectCollection invSchemeDynColl = QueryServiceHelper.query("im_invscheme", "id,outinvtypeentry.outinvtype,outinvtypeentry.outownertype1,outinvtypeentry.outkeepertype1",
                new QFilter[]{new QFilter("id", "in", invSchemeIds)});
        // 方案id  _  出库类型id : {物权类型：xx}
        //{ 1_2001:{'outownertype1':'1', 'outkeepertype1':'2'}, 2_2008:{'outownertype1':'1', 'outkeepertype1':'1'}}
        for (DynamicObject invSchemeDyn : invSchemeDynColl) {
            Object invSchemeId = invSchemeDyn.get("id");
            Map<String, String> tmpMap = new HashMap<>(16);
            Object outinvtype = invSchemeDyn.get("outinvtypeentry.outinvtype");
            tmpMap.put("outownertype1", invSchemeDyn.getString("outinvtypeentry.outownertype1"));
            tmpMap.put("outkeepertype1", invSchemeDyn.getString("outinvtypeentry.outkeepertype1"));

            // The key must be built exactly as in the lookup further down, with ids from
            // getDyObjId on both sides.
            invSchemeIdAndOutOwnerType.put(invSchemeId + "_" + getDyObjId(outinvtype), tmpMap);
        }
        for (ExtendedDataEntity mftProOrder : billDataEntitys) {
            DynamicObject mftProOrderDyn = mftProOrder.getDataEntity();
            //出库方案
            DynamicObject invScheme = mftProOrderDyn.getDynamicObject("invscheme");
            // Bills without a scheme keep whatever owner and keeper types the conversion gave
            // their rows.
            if (invScheme != null) {
                Object invSchemeId = invScheme.get("id");
                DynamicObjectCollection billEntry = mftProOrderDyn.getDynamicObjectCollection("billentry");
                for (DynamicObject entry : billEntry) {
                    Object outinvType = entry.get("outinvtype");
                    Long outinvTypeId = getDyObjId(outinvType);
                    // Every out type entry of the scheme is checked for each row. Only the entry
                    // whose out type equals the row's, with both types non-empty, writes into the
                    // row.
                    DynamicObjectCollection outInvTypeEntry = invScheme.getDynamicObjectCollection("outinvtypeentry");
                    for (DynamicObject dyn : outInvTypeEntry) {
                        Object outinvtype = dyn.get("outinvtype");
                        Long dyObjId = getDyObjId(outinvtype);
                        Map<String, String> outInvTypeMap = invSchemeIdAndOutOwnerType.get(invSchemeId + "_" + dyObjId);
                        String outOwnerType = outInvTypeMap.get("outownertype1");
                        String outKeeperType = outInvTypeMap.get("outkeepertype1");
                        if (dyObjId != null && dyObjId.equals(outinvTypeId) && !"".equals(outOwnerType) && !"".equals(outKeeperType)) {
                            entry.set("outownertype", outOwnerType);
                            entry.set("outkeepertype", outKeeperType);
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks every target bill once. It adds each bill's scheme id (null when the bill has none) to
     * the returned list and each row's source entry id to stockEntryIds. It then queries the
     * return application bills holding those entries and maps each entry id to its supply mode in
     * stockEntryIdAndSupplyMode.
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
        QFilter qFilter = new QFilter("billentry.id", "in", stockEntryIds);
        DynamicObjectCollection mftStockDynColl = QueryServiceHelper.query("im_mdc_mftreturnapplybill", "billentry,billentry.id, billentry.supplymode", new QFilter[]{qFilter});
        for (DynamicObject mftStockDyn : mftStockDynColl) {
            Long stockEntryId = mftStockDyn.getLong("billentry.id");
            String supplyMode = mftStockDyn.getString("billentry.supplymode");
            stockEntryIdAndSupplyMode.put(stockEntryId, supplyMode);
        }
        return invSchemeIds;
    }

    /**
     * 取动态对象或Long值的id，其它类型返回null
     */
    public static Long getDyObjId(Object dyObj) {
        if (dyObj == null) {
            return null;
        }
        // Example: a DynamicObject whose id is 42 and a Long 42 both give 42, while an Integer 42
        // gives null.
        if (dyObj instanceof DynamicObject) {
            return ((DynamicObject) dyObj).getLong("id");
        } else if (dyObj instanceof Long) {
            return (Long) dyObj;
        }
        return null;
    }

    /**
     * Rows of type A get status number 110 and all other rows (B, C) get 115. When that number is
     * absent, the first default status is used. Without a default status, the row keeps the status
     * it was converted with.
     */
    private void setOutInvStatus(Map<String, DynamicObject> outInvStatusEntryMap, List<DynamicObject> defaultStatus, ExtendedDataEntity extendedDataEntity, List<DynamicObject> tgtList) {
        // The scheme is read from this bill, and the caller passes fresh, empty collections for
        // each bill, so every row of a bill draws on the same status list.
        DynamicObject invscheme = (DynamicObject) extendedDataEntity.getValue("invscheme");
        if (invscheme == null) {
            return;
        }
        DynamicObjectCollection outInvStatusEntry = invscheme.getDynamicObjectCollection("outinvstatusentry");
        // Default statuses are kept in scheme entry order, so defaultStatus.get(0) is the first
        // default entry. If two entries share a status number, the later one wins in the map.
        for (DynamicObject dyn : outInvStatusEntry) {
            DynamicObject outinvstatus = dyn.getDynamicObject("outinvstatus");
            Boolean outinvstatusisdefault = dyn.getBoolean("outinvstatusisdefault");
            if (outinvstatusisdefault) {
                defaultStatus.add(outinvstatus);
            }
            outInvStatusEntryMap.put(outinvstatus.getString("number"), outinvstatus);
        }
        for (DynamicObject tgt : tgtList) {
            String returnmaterialtype = tgt.getString("returnmaterialtype");
            if ("A".equals(returnmaterialtype)) {
                DynamicObject outStatus = outInvStatusEntryMap.get("110");
                if (outStatus != null) {
                    tgt.set("outinvstatus", outStatus);
                } else if (!defaultStatus.isEmpty()) {
                    tgt.set("outinvstatus", defaultStatus.get(0));
                }
            } else {
                DynamicObject outStatus = outInvStatusEntryMap.get("115");
                if (outStatus != null) {
                    tgt.set("outinvstatus", outStatus);
                } else if (!defaultStatus.isEmpty()) {
                    tgt.set("outinvstatus", defaultStatus.get(0));
                }
            }
        }

    }

    /**
     * Expands one converted row into up to three clones, driven by the source return application
     * entry it came from, and appends them to tgtList. Before any split, the original row's stock
     * unit, auxiliary unit and missing base unit are filled from the material, so every clone
     * carries them. Rows that return early, or whose entry yields no positive quantity, add
     * nothing.
     */
    private void oneToMany(DynamicObject inWareRow, List<DynamicObject> tgtList) {
        Long srcbillentryid = inWareRow.getLong("srcbillentryid");
        String sourcetype = inWareRow.getString("srcbillentity");
        DynamicObject masterId = inWareRow.getDynamicObject("material");
        if (masterId == null) {
            return;
        }
        DynamicObject material = masterId.getDynamicObject("masterid");
        // The stock unit always comes from the material's inventory unit, overriding the mapped
        // value; the auxiliary unit is only overwritten when the master has one.
        inWareRow.set("unit", masterId.getDynamicObject("inventoryunit"));
        if (material.getDynamicObject("auxptyunit") != null) {
            inWareRow.set("unit2nd", material.getDynamicObject("auxptyunit"));
        }
        DynamicObject unit = inWareRow.getDynamicObject("unit");
        DynamicObject baseunit = inWareRow.getDynamicObject("baseunit");
        DynamicObject unit2nd = inWareRow.getDynamicObject("unit2nd");
        if (baseunit == null) {
            baseunit = material.getDynamicObject("baseunit");
            inWareRow.set("baseunit", baseunit);
        }
        // Without a source entry id no quantities can be looked up, so the row contributes no
        // clone.
        if (0L == srcbillentryid.longValue()) {
            return;
        }

        QFilter qFilter = new QFilter("billentry.id", "=", srcbillentryid);
        // Loads the source bill holding this entry with the fields from getReApplySelectFields;
        // its entries are then scanned for the one whose id equals srcbillentryid.
        DynamicObject srcbillentry = BusinessDataServiceHelper.loadSingle("im_mdc_mftreturnapplybill", getReApplySelectFields(), new QFilter[]{qFilter});
        if (srcbillentry != null) {
            DynamicObjectCollection reportBillEntrys = srcbillentry.getDynamicObjectCollection("billentry");
            Long sumentryId;
            for (DynamicObject reportEntry : reportBillEntrys) {
                sumentryId = reportEntry.getLong("id");
                if (sumentryId.longValue() != 0L && srcbillentryid.equals(sumentryId)) {
                    boolean checkback = reportEntry.getBoolean("checkback");
                    BigDecimal auditbaseqty = reportEntry.getBigDecimal("auditbaseqty");
                    BigDecimal outbaseqty = reportEntry.getBigDecimal("outbaseqty");
                    // An entry not checked back yields a single type A row for auditbaseqty minus
                    // outbaseqty: audit 10 and out 4 give base quantity 6, before rounding by the
                    // base unit.
                    if (!checkback) {
                        DynamicObject tempRow = (DynamicObject) OrmUtils.clone(inWareRow, false, true);
                        tempRow.set("returnmaterialtype", "A");
                        BigDecimal bsqty = auditbaseqty.subtract(outbaseqty);
                        // The base quantity is rounded first and qty is derived from the rounded
                        // value, so qty and qtyunit2nd agree with what is stored in baseqty.
                        BigDecimal baseQty = processPrecision(bsqty, baseunit);
                        tempRow.set("baseqty", baseQty);
                        //更新 qty、qty2nd
                        BigDecimal qty = calculateQtyByBaseQty(baseQty, material.getLong("id"), unit.getLong("id"), baseunit.getLong("id"), unitPrecisionCache);
                        tempRow.set("qty", qty);
                        if (unit2nd != null) {
                            BigDecimal unit2ndQty = calculateQtyByBaseQty(baseQty, material.getLong("id"), unit2nd.getLong("id"), baseunit.getLong("id"), unitPrecisionCache);
                            tempRow.set("qtyunit2nd", unit2ndQty);
                        }

                        tgtList.add(tempRow);
                        continue;
                    }
                    // A checked-back entry splits by quantity field: gdbaseqty plus coaccpbaseqty
                    // gives type A, poincbaseqty gives B and poworkbaseqty gives C, each only when
                    // positive. Example: 2, 3, 0 and 1 give an A row of 5 and a C row of 1.
                    BigDecimal gdbaseqty = reportEntry.getBigDecimal("gdbaseqty");
                    BigDecimal coaccpbaseqty = reportEntry.getBigDecimal("coaccpbaseqty");
                    // Either quantity being positive is enough for the A row, which then carries
                    // their sum.
                    if (gdbaseqty.compareTo(BigDecimal.ZERO) > 0 || coaccpbaseqty.compareTo(BigDecimal.ZERO) > 0) {
                        DynamicObject tempRow = (DynamicObject) OrmUtils.clone(inWareRow, false, true);
                        BigDecimal bsqty = gdbaseqty.add(coaccpbaseqty);
                        BigDecimal baseQty = processPrecision(bsqty, baseunit);
                        tempRow.set("baseqty", baseQty);
                        BigDecimal qty = calculateQtyByBaseQty(baseQty, material.getLong("id"), unit.getLong("id"), baseunit.getLong("id"), unitPrecisionCache);
                        tempRow.set("qty", qty);
                        if (unit2nd != null) {
                            BigDecimal unit2ndQty = calculateQtyByBaseQty(baseQty, material.getLong("id"), unit2nd.getLong("id"), baseunit.getLong("id"), unitPrecisionCache);
                            tempRow.set("qtyunit2nd", unit2ndQty);
                        }
                        tempRow.set("returnmaterialtype", "A");
                        tgtList.add(tempRow);
                    }
                    BigDecimal poincbaseqty = reportEntry.getBigDecimal("poincbaseqty");
                    if (poincbaseqty.compareTo(BigDecimal.ZERO) > 0) {
                        DynamicObject tempRow = (DynamicObject) OrmUtils.clone(inWareRow, false, true);
                        BigDecimal baseQty = processPrecision(poincbaseqty, baseunit);
                        tempRow.set("baseqty", baseQty);
                        BigDecimal qty = calculateQtyByBaseQty(baseQty, material.getLong("id"), unit.getLong("id"), baseunit.getLong("id"), unitPrecisionCache);
                        tempRow.set("qty", qty);
                        if (unit2nd != null) {
                            BigDecimal unit2ndQty = calculateQtyByBaseQty(baseQty, material.getLong("id"), unit2nd.getLong("id"), baseunit.getLong("id"), unitPrecisionCache);
                            tempRow.set("qtyunit2nd", unit2ndQty);
                        }
                        tempRow.set("returnmaterialtype", "B");
                        tgtList.add(tempRow);
                    }
                    BigDecimal poworkbaseqty = reportEntry.getBigDecimal("poworkbaseqty");
                    if (poworkbaseqty.compareTo(BigDecimal.ZERO) > 0) {
                        DynamicObject tempRow = (DynamicObject) OrmUtils.clone(inWareRow, false, true);
                        BigDecimal baseQty = processPrecision(poworkbaseqty, baseunit);
                        tempRow.set("baseqty", processPrecision(poworkbaseqty, baseunit));
                        BigDecimal qty = calculateQtyByBaseQty(baseQty, material.getLong("id"), unit.getLong("id"), baseunit.getLong("id"), unitPrecisionCache);
                        tempRow.set("qty", qty);
                        if (unit2nd != null) {
                            BigDecimal unit2ndQty = calculateQtyByBaseQty(baseQty, material.getLong("id"), unit2nd.getLong("id"), baseunit.getLong("id"), unitPrecisionCache);
                            tempRow.set("qtyunit2nd", unit2ndQty);
                        }
                        tempRow.set("returnmaterialtype", "C");
                        tgtList.add(tempRow);
                    }
                }
            }
        }
    }

    /**
     * 通过基本数量计算其他数量。相当于计算器中的 *或/ 的意思
     *
     * @param matchBaseQty    匹配的基本数量，需要计算其他数量的基本数量
     * @param materialId      物料id
     * @param unitId          单位id
     * @param baseUnitId      基本单位id
     * @param unitPrecisionCache 单位精度缓存Map对象
     * @return 返回计算后的数量
     */
    public static BigDecimal calculateQtyByBaseQty(BigDecimal matchBaseQty, long materialId, long unitId, long baseUnitId, Map<Long, Integer> unitPrecisionCache) {
        int unitPrecision = getUnitPrecision(unitId, unitPrecisionCache);
        BigDecimal unitRate = BillUnitAndQtytHelper.getUnitRateConv(materialId, unitId, baseUnitId);
        // A zero rate would make divide throw, so the quantity falls back to zero instead.
        if (unitRate.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        // The scale always equals the target unit's precision, rounding half up: base quantity 12,
        // rate 5 and precision 2 give 2.40.
        return matchBaseQty.divide(unitRate, unitPrecision, RoundingMode.HALF_UP);
    }

    /**
     * 获取单位精度
     */
    public static int getUnitPrecision(Long unitId, Map<Long, Integer> unitPrecisionCache) {
        // A null unit id gets precision 10 without touching the cache.
        if (unitId == null) {
            return 10;
        }
        // Each unit is loaded at most once per cache; a unit that cannot be loaded is cached with
        // 10 so it is not queried again.
        if (!unitPrecisionCache.containsKey(unitId)) {
            DynamicObject unit = BusinessDataServiceHelper.loadSingleFromCache(unitId, "bd_measureunits", "precision");
            if (unit != null) {
                unitPrecisionCache.put(unitId, unit.getInt("precision"));
            } else {
                unitPrecisionCache.put(unitId, 10);
            }
        }
        return unitPrecisionCache.get(unitId);
    }


    /**
     * Field list for the loadSingle in oneToMany. Every entry field read there must be listed
     * here.
     */
    private String getReApplySelectFields() {
        StringBuilder sql = new StringBuilder();
        sql.append("billentry").append(',');
        sql.append("billentry.id").append(',');
        sql.append("billentry.checkback").append(',');
        sql.append("billentry.auditbaseqty").append(',');
        sql.append("billentry.outbaseqty").append(',');
        sql.append("billentry.gdbaseqty").append(',');
        sql.append("billentry.coaccpbaseqty").append(',');
        sql.append("billentry.poincbaseqty").append(',');
        sql.append("billentry.poworkbaseqty");
        return sql.toString();
    }

    /**
     * Converts a base quantity into the given unit for the material through UnitConvertHelper;
     * returns zero when the unit, base unit or material is null.
     */
    private BigDecimal getQtyByUnit(DynamicObject masterid, DynamicObject baseunit, DynamicObject unit, BigDecimal baseqty) {
        BigDecimal qty = BigDecimal.ZERO;
        if (unit != null && baseunit != null && masterid != null) {
            qty = UnitConvertHelper.calculateNewQty(baseqty, (Long) unit.getPkValue(), (Long) baseunit.getPkValue(), (Long) masterid.getPkValue(), new StringBuilder());
        }
        return qty;
    }

    /**
     * Sets the quantity's scale to the unit's precision, using the rounding mode
     * PrecisionAccountEnum maps from the unit's precisionaccount. A precisionaccount that is not
     * an integer string makes Integer.parseInt throw.
     */
    private BigDecimal processPrecision(BigDecimal qty, DynamicObject unit) {
        int precision = unit.getInt("precision");
        String precisionAccount = unit.getString("precisionaccount");
        return qty.setScale(precision, PrecisionAccountEnum.getEnumByVal(Integer.parseInt(precisionAccount)));
    }
}
