/*
 * Checks, when completed outsourced-manufacturing inbound bills are audited, that the materials
 * needed for each product received have actually been picked against its outsourced order. A first
 * pass over the bills requires an inventory scheme on most of them and gathers order and
 * order-entry ids from bills whose scheme direction is not "1". The orders, simulated pick
 * quantities and material stock rows are then loaded in bulk. A second pass adds up the received
 * base quantity per order entry and material and fills a shared message map with shortfalls. A
 * last pass turns those messages into warnings or errors according to each order's warehouse
 * control setting.
 */
package kd.scmc.im.opplugin.mdc.ommanuinbill.validate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;
import kd.scmc.im.common.mdc.helper.GetEntityNameHelper;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;
import kd.scmc.im.formplugin.mdc.mftouttpl.MftOrderCalMaterialUtils;

public class OmCmplInBillValidator extends AbstractValidator {
	/**
	 * Business type primary key, compared as a string, whose bills skip the inventory scheme
	 * requirement and the id collection below.
	 */
	private static final String BIZ_TYPE = "990500657985463296";


    @Override
    public void validate() {
        String operate = getOperateKey();

        // Only the "audit" key has a case, so every other operation passes with no checks.
        switch (operate) {
		
		case "audit":
            /*
            * 除指定业务类型外，需要要求“库存事务”值必填，否则无法审核。
              */
           Set<Long> manuBillIds = new HashSet<>(16);
           Set<Long> manuEntryIds = new HashSet<>(16);
           // Bills with model type "B" are skipped here and in both later loops, so they are never
           // checked.
           for (int i = 0; i < this.dataEntities.length; i++) {
               DynamicObject dataEntity = this.dataEntities[i].getDataEntity();
               String modeltype = dataEntity.getString("modeltype");
               // The biztype primary key is turned into a string with + "" so it can be compared
               // with the BIZ_TYPE string constant.
               if (!"B".equals(modeltype) && !BIZ_TYPE.equals(dataEntity.getDynamicObject("biztype").getPkValue() + "")) {
                   if (dataEntity.getDynamicObject("invscheme") == null) {
                       String msg = ResManager.loadKDString("请选择“库存事务”，以确保审核通过。", "OmCmplInBillValidator_0", "scmc-mm-mdc", new Object[0]);
                       this.addErrorMessage(this.dataEntities[i], msg);
                       // A bill with no inventory scheme gets the error and is left out of the id
                       // sets, so its entries find nothing to pick against later.
                       continue;
                   }

                   DynamicObject invscheme = dataEntity.getDynamicObject("invscheme");
                   boolean flag = "1".equals(invscheme.getString("bizdirection"));
                   if (!flag) { // 负向不再校验领用情况
                       // Each entry contributes both ids; the order ids drive the order and pick
                       // queries, and the entry ids drive the pick simulation and the stock query.
                       DynamicObjectCollection col = dataEntity.getDynamicObjectCollection("billentry");
                       for (DynamicObject dyObj : col) {
                           manuBillIds.add(dyObj.getLong("manubillid"));
                           manuEntryIds.add(dyObj.getLong("manuentryid"));
                       }
                   }
               }

           }

           // 查询委外订单信息
           Map<Long, Map<String, Object>> orderById = MftReqOutBillUtil.getOrderById(manuBillIds, "om_mftorder");
           // Running base quantity per order-entry-and-material key, summed over every bill in
           // this batch, not just the current one.
           Map<String, BigDecimal> qtyMap = new HashMap<String, BigDecimal>(8);
           // Maps order-entry-and-material key to messages keyed by replace group key or component
           // material number, so a repeated check on the same key overwrites its earlier message
           // instead of adding another.
           Map<String, Map<String, String>> errorInfoMap = new HashMap<String, Map<String, String>>(8);
           // Stays empty unless some entry passes needValid, because the stock query below runs
           // only on first need.
           Map<Long, List<Map<String, Object>>> orderEntryMap = new HashMap<Long, List<Map<String, Object>>>(16);
           /*初始化领用数量*/
           Map<String, BigDecimal> pickQtyMap = MftOrderCalMaterialUtils
                   .simulatePickPairsWithOprKey(manuBillIds.stream().map(String::valueOf).collect(Collectors.toSet()),manuEntryIds.stream().map(String::valueOf).collect(Collectors.toSet()),
                           GetEntityNameHelper.getModeType("C"),false);
           // Makes the stock query below run at most once per validation, and not at all when no
           // entry needs checking.
           boolean isfirst = true;
           // 第一次循环，记录入库产品明细，后续错误提示需要用
           for (ExtendedDataEntity dataEntity : this.dataEntities) {
               DynamicObject obj = dataEntity.getDataEntity();
               String modeltype = obj.getString("modeltype");
               if (!"B".equals(modeltype)) {
                   DynamicObjectCollection col = obj.getDynamicObjectCollection("billentry");
                   for (DynamicObject entryObj : col) {
                       // 订单信息为null或分录不需要校验时，不进行下一步校验
                       Map<String, Object> manuBill = orderById.get(entryObj.getLong("manuentryid"));
                       if (manuBill == null || !needValid(entryObj, manuBill)) {
                           continue;
                       }
                       String materialID = entryObj.getDynamicObject("material").getDynamicObject("masterid").getPkValue().toString();
                       // Same key format that checkPickByReplaceGroup builds, so the messages it
                       // stores are found again in the reporting loop.
                       String uniqueKey = entryObj.getLong("manuentryid") + "_" + materialID;
                       // Example: two product rows of 3 and 5 for the same order entry and
                       // material give curQTY 3 for the first check and 8 for the second, so later
                       // rows are checked against the batch total.
                       BigDecimal curQTY = entryObj.getBigDecimal("baseqty")
                               .add(qtyMap.getOrDefault(uniqueKey, BigDecimal.ZERO));
                       qtyMap.put(uniqueKey, curQTY);
                       // 首次需要时，批量查询订单分录对应的用料记录
                       if(isfirst){
                           isfirst = false;
                           // The query uses all collected order-entry ids, and its rows are
                           // grouped by their orderentryid value so each product entry can fetch
                           // its own material rows.
                           List<Map<String, Object>> list = MftReqOutBillUtil.getStockByOrderEntryIdV1(manuEntryIds, "om_mftstock");
                           orderEntryMap = list.stream().collect(Collectors.groupingBy(row -> (Long) row.get("orderentryid")));
                       }
                       // 没有对应的用料记录时，不进行下一步校验
                       List<Map<String, Object>> mapList = orderEntryMap.get(entryObj.getLong("manuentryid"));
                       // Each product entry is checked again with the larger running total, and
                       // the messages for its key are replaced each time.
                       if(mapList !=null){
                           // 按替代组校验领用情况
                           checkPickByReplaceGroup(mapList
                                   , pickQtyMap,entryObj, curQTY, manuBill, errorInfoMap);
                       }
                   }
               }
           }


           // 第二次循环，此时已经收集到所有入库产品和数量和错误
           for (ExtendedDataEntity dataEntity : this.dataEntities) {
               DynamicObject obj = dataEntity.getDataEntity();
               String modeltype = obj.getString("modeltype");
               if (!"B".equals(modeltype)) {
                   // 只校验提交，不校验暂存
                   if (!"B".equals(obj.get("billstatus"))) {
                       continue;    // 除提交外，其他状态就不校验了
                   }
                   DynamicObjectCollection col = obj.getDynamicObjectCollection("billentry");
                   for (DynamicObject entryObj : col) {
                       // 订单信息为null或分录不需要校验时，不进行下一步校验
                       Map<String, Object> manuBill = orderById.get(entryObj.getLong("manuentryid"));
                       if (manuBill == null || !needValid(entryObj, manuBill)) {
                           continue;
                       }
                       String materialID = entryObj.getDynamicObject("material").getDynamicObject("masterid").getPkValue().toString();
                       String uniqueKey = entryObj.getLong("manuentryid") + "_" + materialID;
                       // Messages were gathered per order entry and material, so every bill that
                       // has such an entry reports the same messages.
                       Map<String, String> msgMap = errorInfoMap.getOrDefault(uniqueKey, null);
                       // 有错误时，按照对应事务类型给与不同等级或者报错
                       if(null!=msgMap){
                           msgMap.values().forEach(msg -> {
                               // Warehouse control "A" gives a warning and "B" a blocking error;
                               // with any other value the shortfall is not reported.
                               if("A".equals(manuBill.get("transactiontype.warehouscontrol"))){
                                   this.addWarningMessage(dataEntity,msg);
                               }else if("B".equals(manuBill.get("transactiontype.warehouscontrol"))){
                                   this.addErrorMessage(dataEntity,msg);
                               }
                           });
                       }
                   }
               }
           }
           break;
		}
	}

    /**
     * Returns true only when the order's transaction type has warehousing pick enabled and the
     * entry's product type is "C".
     */
    private static boolean needValid(DynamicObject entryObj, Map<String, Object> manuBill) {
        Boolean isWarehousingPick = (Boolean) manuBill.get("transactiontype.iswarehousingpick");
        if (!isWarehousingPick) {
            return false; // 不是入库领用事务，则跳过。
        }
        if(!"C".equals(entryObj.getString("producttype"))){
            return false; // 不是产品行，则跳过。
        }
        return true;
    }

    /**
     * Decides from the transaction type's warehouse range whether a stock row must be picked
     * before receipt. Range "A" needs a non-bulk, backflush "A" row, "B" needs a key part, "C"
     * needs a non-bulk row, and in all three the issue mode must not be "C"; any other range gives
     * false.
     */
    private static Boolean isInRange(Map<String, Object> stockMap) {
        String warehousrang = (String) stockMap.get("transactiontypeid.warehousrang");
        String issuemode = (String) stockMap.get("stockentry.issuemode");
        String isbackflush = (String) stockMap.get("stockentry.isbackflush");
        Boolean isbulkmaterial = (Boolean) stockMap.get("stockentry.isbulkmaterial");
        boolean iskeypart = (Boolean) stockMap.get("stockentry.iskeypart");
        Boolean inRangeFlag = false;
        // 首先进行过滤
        switch (warehousrang) {
            case "A": // 非散料 且 isbackflush 为 A 且 issuemode 不为 C
                if (isbulkmaterial) {
                    break;
                }
                if (!"A".equals(isbackflush)) {
                    break;
                }
                if ("C".equals(issuemode)) {
                    break;
                }
                inRangeFlag = true;
                break;
            case "B": // 关键物料 且 issuemode 不为 C
                if (!iskeypart) {
                    break;
                }
                if ("C".equals(issuemode)) {
                    break;
                }
                inRangeFlag = true;
                break;
            case "C": //  非散料 且 issuemode 不为 C
                if (isbulkmaterial) {
                    break;
                }

                if ("C".equals(issuemode)) {
                    break;
                }
                inRangeFlag = true;
                break;

            default:
                break;
        }
        return inRangeFlag;
    }

    /**
     * Checks one product entry against its order's material rows. Rows with no stock entry id, or
     * outside the range check, are dropped. The rest are grouped by replace key. A replace group
     * with more than one row is checked as a whole against simulated pick sets; every other row is
     * checked by itself through qualityJudge. Shortfalls are written into errorInfoMap under the
     * entry's order-entry-and-material key.
     */
    private void checkPickByReplaceGroup(List<Map<String, Object>> mapList
                                         , Map<String, BigDecimal> pickQtyMap
                                         , DynamicObject entryObj
                                         , BigDecimal curQTY
                                         , Map<String, Object> manuBill
                                         , Map<String, Map<String, String>> errorInfoMap) {
        Long manuentryid = entryObj.getLong("manuentryid");
        String materialNumber = entryObj.getDynamicObject("material").getDynamicObject("masterid").getString("number");
        String materialName = entryObj.getDynamicObject("material").getDynamicObject("masterid").getString("name");
        String uniqueKey = manuentryid + "_" + entryObj.getDynamicObject("material").getDynamicObject("masterid").getPkValue();
        // Quantity already received on the order line: qualified, unqualified and scrap inbound
        // quantities added together; curQTY is added on top for this receipt.
        BigDecimal accQty = ((BigDecimal)manuBill.get("treeentryentity.quainwaqty"))
                .add((BigDecimal)manuBill.get("treeentryentity.unquainwaqty"))
                .add((BigDecimal)manuBill.get("treeentryentity.scrinwaqty"));
        Map<String, List<Map<String, Object>>> groupedEntries = new HashMap<String, List<Map<String, Object>>>(16);
        for (Map<String, Object> stockMap : mapList) {
            Long stockEntryId = (Long) stockMap.get("stockentry.id");
            // A zero or missing stock entry id means the row has no material line to check.
            if (stockEntryId == null || stockEntryId == 0) {
                continue;
            }
            if (!isInRange(stockMap)) {
                continue;
            }
            // Rows with no replace plan or group get a key of their own, so they always form a
            // group of one.
            String groupKey = buildReplaceGroupKey(stockMap);
            groupedEntries.computeIfAbsent(groupKey, k -> new ArrayList<Map<String, Object>>(4)).add(stockMap);
        }

        for (Map.Entry<String, List<Map<String, Object>>> groupEntry : groupedEntries.entrySet()) {
            String groupKey = groupEntry.getKey();
            List<Map<String, Object>> entries = groupEntry.getValue();
            // A replace key with only one row is checked like a plain row in the loop below.
            if (isReplaceKey(groupKey) && entries.size() > 1) {
                String compositeKey = manuentryid + "_" + groupKey;
                // Simulated pick sets are looked up by order entry id plus the group key; a group
                // with no entry counts as zero sets picked and fails whenever the total is above
                // zero.
                BigDecimal pickQty = pickQtyMap.getOrDefault(compositeKey, BigDecimal.ZERO);
                // Example: 10 already received plus 5 now gives 15 sets needed; a pick quantity of
                // 12 fails and 15 passes.
                BigDecimal totalQty = accQty.add(curQTY);
                if (pickQty.compareTo(totalQty) < 0) {
                    Set<String> replaceLabels = new LinkedHashSet<String>(4);
                    for (Map<String, Object> entry : entries) {
                        replaceLabels.add(buildReplaceLabel(entry));
                    }
                    String replaceLabel = String.join(", ", replaceLabels);
                    // The needed set count is the same total as the received quantity, so
                    // arguments 3 and 5 are the same value.
                    String message = String.format(
                            ResManager.loadKDString("存在未完全领料的物料替代关系/替代号：入库产品编码“%1$s” 产品名称“%2$s” 累计入库数量“%3$s”，替代关系/替代号“%4$s” 基本单位应领用套数“%5$s”，基本单位实际领用套数“%6$s”。", "OmCmplInBillValidator_6", "scmc-mm-mdc", new Object[0]),
                            materialNumber,
                            materialName,
                            totalQty.stripTrailingZeros().toPlainString(),
                            replaceLabel,
                            totalQty.stripTrailingZeros().toPlainString(),
                            pickQty.stripTrailingZeros().toPlainString());
                    Map<String, String> msgMap = errorInfoMap.computeIfAbsent(uniqueKey, f -> new HashMap<String, String>(8));
                    // Keyed by group key, so one message per group per product key.
                    msgMap.put(groupKey, message);
                }
                continue;
            }
            for (Map<String, Object> entry : entries) {
                // Unit precision and the rounding mode from getPrecisionaccount are used both for
                // the needed quantity and for formatting the message.
                int precision = ((Integer) entry.get("stockentry.materialunitid.precision"));
                String precisionaccount = (String) entry.get("stockentry.materialunitid.precisionaccount");
                int deal = MftReqOutBillUtil.getPrecisionaccount(precisionaccount);
                HashMap<String, Object> judgeParam = new HashMap<String, Object>(32);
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
                judgeParam.put("baseQty", entry.get("baseqty"));
                // Only the pick, return, feeding, scrap, demand and threshold fields of the stock
                // row, plus the receipt totals, feed the result.
                HashMap<String, Object> judgeResult = qualityJudge(judgeParam, precision, deal);
                boolean isPass = (Boolean) judgeResult.get("isPass");
                if (!isPass) {
                    String pNumber = ((String) entry.get("stockentry.materialid.masterid.number"));
                    String pName = ((String) entry.get("stockentry.materialid.masterid.name"));
                    BigDecimal qtyA = (BigDecimal) judgeResult.get("qualityA");
                    BigDecimal qtyB = (BigDecimal) judgeResult.get("qualityB");
                    BigDecimal qtyT = accQty.add(curQTY);
                    // A value equal to zero is printed through intValue as 0; any other value is
                    // rounded to the unit precision and printed without exponent.
                    String message = String.format(ResManager.loadKDString("存在未完全领料的物料：入库产品编码“%1$s”、产品名称“%2$s” 累计入库基本数量“%3$s”，物料编码“%4$s”、物料名称“%5$s”应领用“%6$s”，实际领用“%7$s”。", "OmCmplInBillValidator_5", "scmc-mm-mdc", new Object[0]),
                            materialNumber, materialName, qtyT.compareTo(BigDecimal.ZERO) == 0 ? qtyT.intValue() : qtyT.setScale(precision, deal).toPlainString(),
                            pNumber, pName, qtyB.compareTo(BigDecimal.ZERO) == 0 ? qtyB.intValue():qtyB.setScale(precision,deal).toPlainString(),
                            qtyA.compareTo(BigDecimal.ZERO)==0?qtyA.intValue(): qtyA.setScale(precision, deal).toPlainString());
                    Map<String, String> msgMap = errorInfoMap.computeIfAbsent(uniqueKey, f -> new HashMap<String, String>(8));
                    // Keyed by component material number, so two rows of the same material under
                    // one product key leave only the last message.
                    msgMap.put(pNumber, message);
                }
            }
        }
    }

    /**
     * Builds the grouping key. Example: plan 123 and group "G1" give "0123-G1", only plan 123
     * gives "0123", only group "G1" gives "0-G1"; with neither, "entry_" plus the stock entry id.
     */
    private static String buildReplaceGroupKey(Map<String, Object> stockMap) {
        Long replacePlanId = (Long) stockMap.get("stockentry.replaceplan");
        String replaceGroupId = (String) stockMap.get("stockentry.newreplacegroupid");
        boolean hasReplacePlan = replacePlanId != null && replacePlanId != 0;
        boolean hasReplaceGroupId = StringUtils.isNotEmpty(replaceGroupId);
        if (!hasReplacePlan && !hasReplaceGroupId) {
            return "entry_" + stockMap.get("stockentry.id");
        }
        // The leading "0" keeps replace keys from ever starting with "entry_", which isReplaceKey
        // depends on.
        StringBuilder sb = new StringBuilder("0");
        if (hasReplacePlan) {
            sb.append(replacePlanId);
        }
        if (hasReplaceGroupId) {
            sb.append("-").append(replaceGroupId);
        }
        return sb.toString();
    }

    private static boolean isReplaceKey(String key) {
        return !key.startsWith("entry_");
    }

    /**
     * Readable name for a replace row, for example "RP01(Plan A)/G1"; the plan name is shown only
     * when there is a plan number, and the slash only when both plan and group are present.
     */
    private static String buildReplaceLabel(Map<String, Object> stockMap) {
        String replacePlanNumber = (String) stockMap.get("stockentry.replaceplan.number");
        String replacePlanName = (String) stockMap.get("stockentry.replaceplan.name");
        String replaceGroupId = (String) stockMap.get("stockentry.newreplacegroupid");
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
     * 领用数量判断
     * @param judgeParam 收集基础信息统一参数传递
     * @param precision 计量单位精度
     * @param deal 舍入方式
     * @return 是否通过，未通过时包含实际领用数量 qualityA 与应领用数量 qualityB
     */
    private static HashMap<String, Object> qualityJudge(HashMap<String, Object> judgeParam,int precision, int deal) {
        // Both quantities start at zero, and they are put into the result only on failure.
        BigDecimal qualityA = BigDecimal.ZERO;
        BigDecimal qualityB = BigDecimal.ZERO;
        HashMap<String, Object> result = new HashMap<>();
        BigDecimal curQTY = (BigDecimal) judgeParam.get("curQTY");
        BigDecimal accQty =  (BigDecimal) judgeParam.get("accQty");
        BigDecimal baseQty = (BigDecimal) judgeParam.get("baseQty");
        //A的计算：前台实际领用 - 前台退料 + 超额领用
        qualityA = qualityA.add((BigDecimal) judgeParam.get("actissueqty")).subtract((BigDecimal) judgeParam.get("rejectedqty"))
                .add((BigDecimal) judgeParam.get("feedingqty"));

        /*B的计算：
        *投料类型为 A 或 C：（累计入库 + 本次入库）*（需求数量 - 固定损耗）*（1 - 欠料阈值%）/ 基本数量 + 固定损耗
        *其他投料类型：需求数量
        */

        String qtytype = (String) judgeParam.get("qtytype");
        // Example for types "A" and "C": 10 received plus 5 now, demand 32, fixed scrap 2,
        // threshold 10 and base quantity 10 give 15 times 30 times 0.9 divided by 10, plus 2,
        // which is 42.5 to be picked.
        if ("A".equals(qtytype) || "C".equals(qtytype)) {
            //累计入库（不含入库补录）
            qualityB = qualityB.add(accQty)
                    //累计入库需要加上本次入库数量
                    .add(curQTY);
            //固定损耗
            BigDecimal fixscrap = (BigDecimal) judgeParam.get("fixscrap");
            fixscrap = fixscrap == null ? BigDecimal.ZERO : fixscrap;
            //欠料阈值
            BigDecimal issinlowlimit = (BigDecimal) judgeParam.get("issinlowlimit");
            // Rounding mode 4 is ROUND_HALF_UP, so a threshold of 12.345 becomes 0.1235.
            BigDecimal issinlowlimitPercent = issinlowlimit == null ? BigDecimal.ZERO : issinlowlimit.divide(BigDecimal.valueOf(100L), 4, 4);
            //应领用数量
            qualityB = qualityB.multiply(((BigDecimal) judgeParam.get("demandqty")).subtract(fixscrap))
                    .multiply(BigDecimal.ONE.subtract(issinlowlimitPercent))
                    .divide(baseQty,precision,deal).add(fixscrap);
        } else {
            // For any other feeding type the full demand quantity must be picked, whatever has
            // been received.
            qualityB = ((BigDecimal)judgeParam.get("demandqty"));
        }
        boolean isPass;
        // Passing is inclusive: picking exactly the needed amount is enough.
        if(qualityA.compareTo(qualityB)>=0){
            isPass = true;
        }else {
            isPass = false;
            result.put("qualityA",qualityA);
            result.put("qualityB",qualityB);
        }

        result.put("isPass", isPass);
        return result;
    }
}
