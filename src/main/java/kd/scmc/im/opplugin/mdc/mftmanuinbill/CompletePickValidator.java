/*
 * Checks, when a finished-goods inbound bill is audited, that the materials behind each inbound
 * product have been issued in full. validate first sums the current base quantity per order entry
 * across all bills and gathers the order and order-entry ids. It then loads order data and
 * simulated pick-set quantities, and loads the order's stock rows lazily, only once some entry
 * needs checking. checkPickByReplaceGroup groups those stock rows by replace plan or group. Groups
 * with several rows are compared as picked sets; every other row is compared through qualityJudge.
 * Each shortfall becomes a warning or an error, depending on the transaction type's
 * warehouse-control value.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.scmc.im.common.mdc.helper.GetEntityNameHelper;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;
import kd.scmc.im.formplugin.mdc.mftouttpl.MftOrderCalMaterialUtils;

/**
 * Only the "audit" operation on entity "im_mdc_mftmanuinbill" does any work; every other operation
 * or entity passes without messages.
 */
public class CompletePickValidator extends AbstractValidator {
    public void validate() {
        try (TraceSpan span = Tracer.create("CompletePickValidator", "validate")) {
            // Both id sets are filled in the first pass over all bills and shared by the order
            // query, the pick simulation and the stock-row query, so every bill in the batch is
            // looked up together.
            Set<Long> manuBillIds = new HashSet(16);
            Set<Long> manuEntryIds = new HashSet(16);
            String operate = this.getOperateKey();
            switch (operate) {
                case "audit":
                    String entityKey = this.entityKey;
                    if ("im_mdc_mftmanuinbill".equals(entityKey)) {
                        // Keyed by order entry id, holding the sum of "baseqty" over every inbound
                        // line of every bill in the batch that points at that entry. For example,
                        // two lines of 3 and 5 for entry 7 give 7 -> 8.
                        Map<Long, BigDecimal> manuentryMap = new HashMap(16);

                        for (ExtendedDataEntity dataEntity : this.dataEntities) {
                            DynamicObject obj = dataEntity.getDataEntity();
                            DynamicObjectCollection col = obj.getDynamicObjectCollection("billentry");

                            for (DynamicObject dyObj : col) {
                                BigDecimal invqty = dyObj.getBigDecimal("baseqty");
                                Long manuentryid = dyObj.getLong("manuentryid");
                                // The first line for an entry stores its quantity; later lines for
                                // the same entry add to it.
                                if (manuentryMap.containsKey(manuentryid)) {
                                    BigDecimal bigDecimal = (BigDecimal)manuentryMap.get(manuentryid);
                                    manuentryMap.put(manuentryid, bigDecimal.add(invqty));
                                } else {
                                    manuentryMap.put(manuentryid, invqty);
                                }

                                manuBillIds.add(dyObj.getLong("manubillid"));
                                manuEntryIds.add(manuentryid);
                            }
                        }

                        // One batched query for all collected order ids; the result is read per
                        // inbound line below, and a line with no match is skipped.
                        Map<Long, Map<String, Object>> orderById = MftReqOutBillUtil.getOrderById(manuBillIds, GetEntityNameHelper.getOrderEntityName(this.dataEntities));
                        Map<Long, List<Map<String, Object>>> orderEntryMap = null;
                        // The production domain, and so the mode type, is read from the first bill
                        // only and applied to the whole batch.
                        String productiondomain = this.dataEntities[0].getDataEntity().getString("productiondomain");
                        String modeType = GetEntityNameHelper.getModeType(productiondomain);
                        Map<String, BigDecimal> pickQtyMap = MftOrderCalMaterialUtils.simulatePickPairsWithOprKey(
                                manuBillIds.stream().map(String::valueOf).collect(Collectors.toSet()),
                                manuEntryIds.stream().map(String::valueOf).collect(Collectors.toSet()),
                                modeType, false);

                        for (ExtendedDataEntity dataEntity : this.dataEntities) {
                            DynamicObject obj = dataEntity.getDataEntity();
                            DynamicObjectCollection col = obj.getDynamicObjectCollection("billentry");

                            for (DynamicObject entryObj : col) {
                                Long manuentryid = entryObj.getLong("manuentryid");
                                Map<String, Object> manuBill = (Map)orderById.get(manuentryid);
                                // A line is checked only when it has matching order data and
                                // needValid accepts it.
                                boolean needValid = manuBill != null && needValid(entryObj, manuBill);
                                if (!needValid) {
                                    continue;
                                }

                                // The stock rows are queried at most once and only when some line
                                // needs checking, so a batch with nothing to check makes no stock
                                // query.
                                if (orderEntryMap == null) {
                                    orderEntryMap = getOrderEntryMap(manuEntryIds, GetEntityNameHelper.getStockEntityName(this.dataEntities));
                                }

                                List<Map<String, Object>> mapList = (List)orderEntryMap.get(entryObj.getLong("manuentryid"));
                                // Lines whose order entry has no stock rows produce no message.
                                if (manuBill != null && mapList != null) {
                                    checkPickByReplaceGroup(mapList, pickQtyMap, entryObj, manuentryMap, manuBill, dataEntity);
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * True only when the order's transaction type has the warehousing-pick flag set and the
     * inbound line's product type is "C". The flag is unboxed, so it must be present in the order
     * data.
     */
    private static boolean needValid(DynamicObject entryObj, Map<String, Object> manuBill) {
        Boolean isWarehousingPick = (Boolean)manuBill.get("transactiontype.iswarehousingpick");
        if (!isWarehousingPick) {
            return false;
        } else {
            return "C".equals(entryObj.getString("producttype"));
        }
    }

    /**
     * Decides whether a stock row counts for the pick check, based on the transaction type's
     * warehousing range. "A" needs a non-bulk row with backflush "A"; "B" needs a key part; "C"
     * needs a non-bulk row. All three also need an issue mode other than "C", and any other range
     * value gives false. The range is used in a string switch, so it must not be null.
     */
    private static Boolean isInRange(Map<String, Object> stockMap) {
        String warehousrang = (String)stockMap.get("transactiontypeid.warehousrang");
        String issuemode = (String)stockMap.get("stockentry.issuemode");
        String isbackflush = (String)stockMap.get("stockentry.isbackflush");
        Boolean isbulkmaterial = (Boolean)stockMap.get("stockentry.isbulkmaterial");
        boolean iskeypart = (Boolean)stockMap.get("stockentry.iskeypart");
        Boolean inRangeFlag = false;
        switch (warehousrang) {
            case "A":
                if (!isbulkmaterial && "A".equals(isbackflush) && !"C".equals(issuemode)) {
                    inRangeFlag = true;
                }
                break;
            case "B":
                if (iskeypart && !"C".equals(issuemode)) {
                    inRangeFlag = true;
                }
                break;
            case "C":
                if (!isbulkmaterial && !"C".equals(issuemode)) {
                    inRangeFlag = true;
                }
                break;
            default:
                break;
        }

        return inRangeFlag;
    }

    /**
     * Compares what was issued (qualityA) with what should have been issued (qualityB) for one
     * stock row. qualityA is actual issue minus rejected plus feeding. The result always holds
     * "isPass"; qualityA and qualityB are added only when the check fails, for use in the message.
     */
    private static HashMap<String, Object> qualityJudge(HashMap<String, Object> judgeParam, int precision, int deal) {
        BigDecimal qualityA = BigDecimal.ZERO;
        BigDecimal qualityB = BigDecimal.ZERO;
        HashMap<String, Object> result = new HashMap();
        boolean isconsiderloss = (Boolean)judgeParam.get("isconsiderloss");
        BigDecimal curQTY = (BigDecimal)judgeParam.get("curQTY");
        BigDecimal accQty = (BigDecimal)judgeParam.get("accQty");
        BigDecimal baseQty = (BigDecimal)judgeParam.get("baseQty");
        qualityA = qualityA.add((BigDecimal)judgeParam.get("actissueqty"));
        qualityA = qualityA.subtract((BigDecimal)judgeParam.get("rejectedqty"));
        qualityA = qualityA.add((BigDecimal)judgeParam.get("feedingqty"));
        String qtytype = (String)judgeParam.get("qtytype");
        // For quantity types other than "A" and "C", the required amount is just the demand
        // quantity, with no scaling by inbound quantity.
        if (!"A".equals(qtytype) && !"C".equals(qtytype)) {
            qualityB = (BigDecimal)judgeParam.get("demandqty");
        } else {
            // Scales the requirement by inbound progress: (accQty + curQTY) * (demand - fixed
            // scrap) * (1 - lower limit / 100) / baseQty, then adds the fixed scrap back. For
            // example, acc 10, cur 5, demand 100, scrap 4, limit 10 %, base 50 and precision 2
            // give 15 * 96 * 0.9 / 50 + 4 = 29.92.
            qualityB = qualityB.add(accQty).add(curQTY);
            BigDecimal fixscrap = (BigDecimal)judgeParam.get("fixscrap");
            fixscrap = fixscrap == null ? BigDecimal.ZERO : fixscrap;
            BigDecimal issinlowlimit = (BigDecimal)judgeParam.get("issinlowlimit");
            // A null lower limit means no reduction. The percentage is kept to 4 places with
            // rounding mode 4 (half-up).
            BigDecimal issinlowlimitPercent = issinlowlimit == null ? BigDecimal.ZERO : issinlowlimit.divide(BigDecimal.valueOf(100L), 4, 4);
            qualityB = qualityB.multiply(((BigDecimal)judgeParam.get("demandqty")).subtract(fixscrap));
            qualityB = qualityB.multiply(BigDecimal.ONE.subtract(issinlowlimitPercent));
            // Only this division rounds, using the unit's precision and the rounding mode derived
            // from its precision setting; baseQty must be non-zero.
            qualityB = qualityB.divide(baseQty, precision, deal);
            qualityB = qualityB.add(fixscrap);
        }

        boolean isPass;
        // An equal amount passes, so issuing exactly the required quantity is enough.
        if (qualityA.compareTo(qualityB) >= 0) {
            isPass = true;
        } else {
            isPass = false;
            result.put("qualityA", qualityA);
            result.put("qualityB", qualityB);
        }

        result.put("isPass", isPass);
        return result;
    }

    /**
     * Checks the stock rows of one order entry for one inbound line. Rows sharing a replace key
     * with other rows are checked as a set against the simulated pick quantity; each other row is
     * checked alone through qualityJudge. Each failure adds a message to the bill.
     */
    private void checkPickByReplaceGroup(List<Map<String, Object>> mapList, Map<String, BigDecimal> pickQtyMap, DynamicObject entryObj, Map<Long, BigDecimal> manuentryMap, Map<String, Object> manuBill, ExtendedDataEntity dataEntity) {
        Long manuentryid = entryObj.getLong("manuentryid");
        String materialNumber = entryObj.getDynamicObject("material").getDynamicObject("masterid").getString("number");
        String materialName = entryObj.getDynamicObject("material").getDynamicObject("masterid").getString("name");
        // Already-received quantity on the order: qualified plus unqualified plus scrapped
        // inbound.
        BigDecimal accQty = ((BigDecimal)manuBill.get("treeentryentity.quainwaqty")).add((BigDecimal)manuBill.get("treeentryentity.unquainwaqty")).add((BigDecimal)manuBill.get("treeentryentity.scrinwaqty"));
        // The batch-wide sum for this order entry from validate, so several lines of the same
        // entry are checked against their combined quantity.
        BigDecimal curQTY = (BigDecimal)manuentryMap.getOrDefault(manuentryid, entryObj.getBigDecimal("baseqty"));
        Map<String, List<Map<String, Object>>> groupedEntries = new HashMap(16);

        for (Map<String, Object> stockMap : mapList) {
            Long stockEntryId = (Long)stockMap.get("stockentry.id");
            // Rows without a stock entry id (null or 0) or outside the warehousing range are left
            // out of every check.
            if (stockEntryId != null && stockEntryId != 0L && isInRange(stockMap)) {
                String groupKey = buildReplaceGroupKey(stockMap);
                ((List)groupedEntries.computeIfAbsent(groupKey, (k) -> {
                    return new ArrayList(4);
                })).add(stockMap);
            }
        }

        for (Map.Entry<String, List<Map<String, Object>>> groupEntry : groupedEntries.entrySet()) {
            String groupKey = groupEntry.getKey();
            List<Map<String, Object>> entries = groupEntry.getValue();
            // several entries sharing a replace plan or replace group are checked together by picked sets
            if (isReplaceKey(groupKey) && entries.size() > 1) {
                // Must match the key format of the simulated pick-set map; a missing key counts as
                // zero picked sets.
                String compositeKey = manuentryid + "_" + groupKey;
                BigDecimal pickQty = (BigDecimal)pickQtyMap.getOrDefault(compositeKey, BigDecimal.ZERO);
                // One set is expected per unit received so far plus the current inbound, so the
                // same total fills both the accumulated-inbound and the should-pick slots of the
                // message.
                BigDecimal totalQty = accQty.add(curQTY);
                if (pickQty.compareTo(totalQty) < 0) {
                    // Labels are collected in a set, so rows with the same plan and group appear
                    // once in the message.
                    Set<String> replaceLabels = new HashSet(4);

                    for (Map<String, Object> entry : entries) {
                        replaceLabels.add(buildReplaceLabel(entry));
                    }

                    String replaceLabel = String.join(", ", replaceLabels);
                    String message = String.format(ResManager.loadKDString("存在未完全领料的物料替代关系/替代号：入库产品编码“%1$s” 产品名称“%2$s” 累计入库数量“%3$s”，替代关系/替代号“%4$s” 基本单位应领用套数“%5$s”，基本单位实际领用套数“%6$s”。", "CompletePickValidator_1", "scmc-mm-mdc", new Object[0]), materialNumber, materialName, totalQty.stripTrailingZeros().toPlainString(), replaceLabel, totalQty.stripTrailingZeros().toPlainString(), pickQty.stripTrailingZeros().toPlainString());
                    // Warehouse control "A" only warns and "B" blocks the audit; any other value
                    // reports nothing.
                    if ("A".equals(manuBill.get("transactiontype.warehouscontrol"))) {
                        this.addWarningMessage(dataEntity, message);
                    } else if ("B".equals(manuBill.get("transactiontype.warehouscontrol"))) {
                        this.addErrorMessage(dataEntity, message);
                    }
                }
                continue;
            }

            // Reached for plain rows and for replace groups with a single row.
            for (Map<String, Object> entry : entries) {
                // Precision and rounding mode come from this row's material unit and are used both
                // for rounding the requirement and for formatting the message numbers.
                int precision = (Integer)entry.get("stockentry.materialunitid.precision");
                String precisionaccount = (String)entry.get("stockentry.materialunitid.precisionaccount");
                int deal = MftReqOutBillUtil.getPrecisionaccount(precisionaccount);
                HashMap<String, Object> judgeParam = new HashMap(32);
                judgeParam.put("actissueqty", entry.get("stockentry.actissueqty"));
                judgeParam.put("rejectedqty", entry.get("stockentry.rejectedqty"));
                judgeParam.put("feedingqty", entry.get("stockentry.feedingqty"));
                judgeParam.put("qtytype", entry.get("stockentry.qtytype"));
                judgeParam.put("overissuecontrl", entry.get("stockentry.overissuecontrl"));
                judgeParam.put("fixscrap", entry.get("stockentry.fixscrap"));
                judgeParam.put("demandqty", entry.get("stockentry.demandqty"));
                judgeParam.put("lackraitioqty", entry.get("stockentry.lackraitioqty"));
                judgeParam.put("issinlowlimit", entry.get("stockentry.issinlowlimit"));
                judgeParam.put("isconsiderloss", entry.get("transactiontypeid.isconsiderloss"));
                judgeParam.put("curQTY", curQTY);
                judgeParam.put("accQty", accQty);
                // The row's own base quantity is the divisor in the scaled requirement.
                judgeParam.put("baseQty", entry.get("baseqty"));
                HashMap<String, Object> judgeResult = qualityJudge(judgeParam, precision, deal);
                boolean isPass = (Boolean)judgeResult.get("isPass");
                if (!isPass) {
                    String pNumber = (String)entry.get("stockentry.materialid.masterid.number");
                    String pName = (String)entry.get("stockentry.materialid.masterid.name");
                    BigDecimal qtyA = (BigDecimal)judgeResult.get("qualityA");
                    BigDecimal qtyB = (BigDecimal)judgeResult.get("qualityB");
                    BigDecimal qtyT = accQty.add(curQTY);
                    // A zero value is printed as the integer 0; any other value is printed plainly
                    // at the unit's precision.
                    String message = String.format(ResManager.loadKDString("存在未完全领料的物料：入库产品编码“%1$s” 产品名称“%2$s” 累计入库基本数量“%3$s”，物料编码“%4$s” 物料名称“%5$s”应领用“%6$s”，实际领用“%7$s”。", "CompletePickValidator_0", "scmc-mm-mdc", new Object[0]), materialNumber, materialName,
                            qtyT.compareTo(BigDecimal.ZERO) == 0 ? qtyT.intValue() : qtyT.setScale(precision, deal).toPlainString(),
                            pNumber, pName,
                            qtyB.compareTo(BigDecimal.ZERO) == 0 ? qtyB.intValue() : qtyB.setScale(precision, deal).toPlainString(),
                            qtyA.compareTo(BigDecimal.ZERO) == 0 ? qtyA.intValue() : qtyA.setScale(precision, deal).toPlainString());
                    if ("A".equals(manuBill.get("transactiontype.warehouscontrol"))) {
                        this.addWarningMessage(dataEntity, message);
                    } else if ("B".equals(manuBill.get("transactiontype.warehouscontrol"))) {
                        this.addErrorMessage(dataEntity, message);
                    }
                }
            }
        }
    }

    /**
     * Builds the grouping key for a stock row. A replace plan id of 123 with group "G1" gives
     * "0123-G1", the plan alone gives "0123", and the group alone gives "0-G1". A row with neither
     * gets "entry_" plus its stock entry id, so it stays in a group of its own.
     */
    private static String buildReplaceGroupKey(Map<String, Object> stockMap) {
        Long replacePlanId = (Long)stockMap.get("stockentry.replaceplan");
        String replaceGroupId = (String)stockMap.get("stockentry.newreplacegroupid");
        boolean hasReplacePlan = replacePlanId != null && replacePlanId != 0L;
        boolean hasReplaceGroupId = StringUtils.isNotEmpty(replaceGroupId);
        if (!hasReplacePlan && !hasReplaceGroupId) {
            return "entry_" + stockMap.get("stockentry.id");
        } else {
            StringBuilder sb = new StringBuilder("0");
            if (hasReplacePlan) {
                sb.append(replacePlanId);
            }

            if (hasReplaceGroupId) {
                sb.append("-").append(replaceGroupId);
            }

            return sb.toString();
        }
    }

    /**
     * Every key from buildReplaceGroupKey that is not an "entry_" key comes from a replace plan or
     * replace group.
     */
    private static boolean isReplaceKey(String key) {
        return !key.startsWith("entry_");
    }

    /**
     * Readable label for the message, for example "P01(Name)/G1", "P01/G1" when the name is empty,
     * or just "G1"; it is empty when none of the three values are present.
     */
    private static String buildReplaceLabel(Map<String, Object> stockMap) {
        String replacePlanNumber = (String)stockMap.get("stockentry.replaceplan.number");
        String replacePlanName = (String)stockMap.get("stockentry.replaceplan.name");
        String replaceGroupId = (String)stockMap.get("stockentry.newreplacegroupid");
        StringBuilder label = new StringBuilder();
        if (StringUtils.isNotEmpty(replacePlanNumber)) {
            label.append(replacePlanNumber);
            if (StringUtils.isNotEmpty(replacePlanName)) {
                label.append("(").append(replacePlanName).append(")");
            }
        }

        if (StringUtils.isNotEmpty(replaceGroupId)) {
            if (label.length() > 0) {
                label.append("/");
            }

            label.append(replaceGroupId);
        }

        return label.toString();
    }

    /**
     * Loads the stock rows for the given order entries and groups them by "orderentryid", so each
     * inbound line finds its own rows.
     */
    private static Map<Long, List<Map<String, Object>>> getOrderEntryMap(Set<Long> manuEntryIds, String entityName) {
        List<Map<String, Object>> list = MftReqOutBillUtil.getStockByOrderEntryIdV1(manuEntryIds, entityName);
        Map<Long, List<Map<String, Object>>> orderEntryMap = (Map)list.stream().collect(Collectors.groupingBy((stockRow) -> {
            return (Long)stockRow.get("orderentryid");
        }));
        return orderEntryMap;
    }
}
