/*
 * Audit-time checks for a receipt bill that is tied to outsourcing order lines (the header comment
 * calls it an outsourcing inbound bill), run only for the "audit" operation. validate first checks
 * each bill's inventory scheme and, for every entry, its order reference and order status. It also
 * flips the sign of each linked entry's qty to suit the scheme. For submitted bills it calls
 * completePickValid, which accumulates received quantities per order entry and material in maps
 * shared across the whole batch and records a shortage message per component through needValid,
 * isInRange and qualityJudge. A second pass then reports those messages as errors or warnings,
 * depending on what isStrictControl recorded for each order.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 委外入库单审核校验
 *
 */
public class OmInBillValidator extends AbstractValidator {

    // 委外订单单据标识
    private static final String ENTITYID_MANUFACTUREBILL = "pm_om_purorderbill";
    // 委外用料清单标识
    private static final String ENTITYID_STOCK = "om_componentlist";
    // 业务类型
    private static final String BIZ_TYPE = "990500657985463296";

    /**
     * Runs in two passes so that shortage checks see the quantities of every entry in the batch
     * before any message is emitted; any operation other than "audit" adds no messages.
     */
    @Override
    public void validate() {
        String operate = this.getOperateKey();
        switch (operate) {
            case "audit":
                // Maps received base quantity per "orderEntryId_materialMasterId" key; it is
                // filled by completePickValid and carried across all bills of the batch.
                Map<String, BigDecimal> qtyMap = new HashMap<>(8);
                // Holds, per the same key, shortage messages keyed by component number, so a later
                // check for the same component replaces the earlier message.
                Map<String, Map<String, String>> errorInfoMap = new HashMap<>(8);
                // Indexes of bills that reached the pick check; the set keeps insertion order and
                // stores a bill once even when several of its entries add it.
                Set<Integer> dataList = new LinkedHashSet<>(8);
                // Whether the order's transaction type blocks on shortage, keyed by order id;
                // orders that were never checked default to warning only.
                Map<Long, Boolean> isStrictControlMap = new HashMap<>(8);
                for (int i = 0; i < dataEntities.length; i++) {
                    DynamicObject dataEntity = dataEntities[i].getDataEntity();
                    // 非该业务类型时校验库存事务
                    if (!BIZ_TYPE.equals(dataEntity.getDynamicObject("biztype").getPkValue() + "")) {
                        DynamicObject invscheme = dataEntity.getDynamicObject("invscheme");
                        if (null == invscheme) {
                            String msg = ResManager.loadKDString("请选择“库存事务”，以确保审核通过。", "OmInBillValidator_0", "scmc-mm-mdc", new Object[0]);
                            this.addErrorMessage(dataEntities[i], msg);
                            continue;
                        } else {
                            String transceiver = invscheme.getString("transceiver");
                            String bizdirection = invscheme.getString("bizdirection");
                            // A scheme whose transceiver and bizdirection are "0"/"1" or "1"/"0"
                            // skips every entry check for this bill; other combinations fall
                            // through to the entry loop.
                            if ((StringUtils.equals("0", transceiver) && StringUtils.equals("1", bizdirection))
                                || (StringUtils.equals("1", transceiver) && StringUtils.equals("0", bizdirection))) {
                                continue;
                            }
                            // Selects which sign the entry qty is forced to further down; only a
                            // scheme whose number equals this literal uses the negative sign.
                            boolean isSpecialInvScheme = "1191".equals(invscheme.getString("number"));
                            for (int j = 0; j < dataEntity.getDynamicObjectCollection("billentry").size(); j++) {
                                DynamicObject entryObj = dataEntity.getDynamicObjectCollection("billentry").get(j);
                                // An entry without an order id fails only when it is not flagged
                                // ispresent; flagged entries pass with no further checks,
                                // including the pick check.
                                if (0 == entryObj.getLong("mainbillid")) {
                                    if (!entryObj.getBoolean("ispresent")) {
                                        // 第%s行分录委外订单为空，审核失败。
                                        this.addErrorMessage(dataEntities[i],
                                            String.format(ResManager.loadKDString("第%s行分录委外订单为空，审核失败。", "OmInBillValidator_1", "scmc-mm-mdc", new Object[0]), j + 1));
                                        continue;
                                    }
                                } else {
                                    String selectFields =
                                        "id,billno,billstatus,billentry.id,billentry.seq,billentry.producttype,billentry.material,billentry.bizstatus,billentry.iscontrolqty,transactiontype,billentry.invbaseqty,billentry.returnbaseqty";
                                    // The field list limits what is loaded for the order;
                                    // completePickValid later reads billentry, transactiontype and
                                    // invbaseqty from this object.
                                    DynamicObject manuBill = BusinessDataServiceHelper.loadSingle(entryObj.getLong("mainbillid"), ENTITYID_MANUFACTUREBILL, selectFields);
                                    if (null == manuBill) {
                                        String msg = String.format(
                                            ResManager.loadKDString("第%s行分录委外订单不存在，审核失败。", "OmInBillValidator_2", "scmc-mm-mdc", new Object[0]), j + 1);
                                        this.addErrorMessage(dataEntities[i], msg);
                                    }
                                    // 关联的委外订单必须为已审核状态
                                    if (manuBill != null && !"C".equals(manuBill.getString("billstatus"))) {
                                        String msg = String.format(
                                            ResManager.loadKDString("第%s行分录委外订单非审核状态，审核失败。", "OmInBillValidator_3", "scmc-mm-mdc", new Object[0]), j + 1);
                                        this.addErrorMessage(dataEntities[i], msg);
                                    }

                                    // For example, qty 5 under the special scheme becomes -5, and
                                    // qty -3 under any other scheme becomes 3; zero stays zero in
                                    // both branches.
                                    if (isSpecialInvScheme) {
                                        // 后台存储的数量为负数
                                        if (BigDecimal.ZERO.compareTo(entryObj.getBigDecimal("qty")) <= 0) {
                                            entryObj.set("qty", BigDecimal.ZERO.subtract(entryObj.getBigDecimal("qty")));
                                        }
                                    } else {
                                        if (BigDecimal.ZERO.compareTo(entryObj.getBigDecimal("qty")) >= 0) {
                                            entryObj.set("qty", BigDecimal.ZERO.subtract(entryObj.getBigDecimal("qty")));
                                        }
                                    }
                                    if (null != manuBill && null != manuBill.getDynamicObjectCollection("billentry")) {
                                    }
                                    // 已提交的单据校验领料情况
                                    if (null != manuBill && "B".equals(dataEntity.get("billstatus"))) {
                                        // Only bills whose own status is "B" and whose order was
                                        // found reach the pick check; a missing order still adds
                                        // its error but is skipped here.
                                        dataList.add(i);
                                        completePickValid(dataEntities[i], entryObj, manuBill, qtyMap, errorInfoMap, isStrictControlMap);
                                    }
                                }
                            }
                        }
                    }
                }
                // Walks every entry of each recorded bill, not only those that were checked, and
                // looks up messages by the same key that completePickValid used.
                for (Integer i : dataList) {
                    DynamicObject dataEntity = dataEntities[i].getDataEntity();
                    DynamicObjectCollection billentry = dataEntity.getDynamicObjectCollection("billentry");
                    for (DynamicObject entryObj : billentry) {
                        // 所有分录累计完成后再输出提示信息
                        long manuEntryId = entryObj.getLong("mainbillentryid");
                        // The material master id forms the second half of the key, so two
                        // materials on one order entry do not share a running quantity.
                        String materialID = entryObj.getDynamicObject("material").getDynamicObject("masterid").getPkValue().toString();
                        String uniqueKey = manuEntryId + "_" + materialID;
                        Map<String, String> msgMap = errorInfoMap.getOrDefault(uniqueKey, null);

                        // false报警不阻断 true报警且阻断
                        Boolean isStrictControl = isStrictControlMap.getOrDefault(entryObj.getLong("mainbillid"), false);

                        // Keys are shared across the batch, so every recorded bill holding an
                        // entry with a given key receives the same final messages, even if another
                        // bill's quantity triggered them.
                        if (null != msgMap) {
                            msgMap.values().forEach(msg -> {
                                // Strict orders turn each shortage into an error that fails the
                                // audit; other orders only add a warning.
                                if (isStrictControl) {
                                    this.addErrorMessage(dataEntities[i], msg);
                                } else {
                                    this.addWarningMessage(dataEntities[i], msg);
                                }
                            });
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Runs the pick-completeness check for one entry only when the order's transaction type
     * enables it. It adds the entry's base quantity to the running total for its key and compares,
     * for each in-range component on the matching component list, the quantity actually issued
     * with the quantity required by the total received so far.
     */
    private void completePickValid(ExtendedDataEntity edEntity, DynamicObject entryObj, DynamicObject manuBill, Map<String, BigDecimal> qtyMap,
        Map<String, Map<String, String>> errorInfoMap, Map<Long, Boolean> isStrictControlMap) {
        if (manuBill != null && needValid(manuBill)) {
            // The transaction type is loaded in full here even though needValid has already
            // queried it, because isconsiderloss, warehouscontrol and warehousrang are needed
            // below.
            Long id = manuBill.getLong("transactiontype");
            DynamicObject transactiontype = BusinessDataServiceHelper.loadSingle(id, "mpdm_transactout");
            // 1.判断检验是否阻断
            isStrictControlMap.put(entryObj.getLong("mainbillid"), isStrictControl(transactiontype));
            // 2. 是否考虑损耗
            boolean isconsiderloss = transactiontype.getBoolean("isconsiderloss");
            // 取单据详情QTY
            // 当前真实入库量
            BigDecimal curQTY = entryObj.getBigDecimal("baseqty");
            // 获取入库产品编码名称
            String materialNumber = entryObj.getDynamicObject("material").getDynamicObject("masterid").getString("number");
            String materialName = entryObj.getDynamicObject("material").getDynamicObject("masterid").getString("name");
            // 获取物料id 防止同一订单 不同物料之间的数量混淆
            String materialID = entryObj.getDynamicObject("material").getDynamicObject("masterid").getPkValue().toString();
            // 查询订单 及需满足的数量信息
            if (null != manuBill.getDynamicObjectCollection("billentry")) {
                // The running total is updated before the order entry is matched, so it grows even
                // when no component list exists.
                Long manuEntryId = entryObj.getLong("mainbillentryid");
                String uniqueKey = manuEntryId + "_" + materialID;
                BigDecimal tempQty = qtyMap.getOrDefault(uniqueKey, BigDecimal.ZERO);
                // For example, two entries with the same order entry and material and base
                // quantities 40 and 60 are checked with 40, then with 100.
                curQTY = curQTY.add(tempQty);
                qtyMap.put(uniqueKey, curQTY);
                for (int k = 0; k < manuBill.getDynamicObjectCollection("billentry").size(); k++) {
                    DynamicObject manuEntryObj = manuBill.getDynamicObjectCollection("billentry").get(k);
                    // 对应的订单分录
                    if (manuEntryId.equals(manuEntryObj.getPkValue())) {
                        // Component lists are matched by the order entry id; when none exists the
                        // entry passes with no check.
                        QFilter qfilter = new QFilter("orderentryid", "=", manuEntryObj.getPkValue());
                        boolean isExists = QueryServiceHelper.exists(ENTITYID_STOCK, new QFilter[] {qfilter});
                        if (isExists) {
                            // Quantity already received against the order entry; it is added to
                            // the running total when the required quantity is worked out.
                            BigDecimal accQty = BigDecimal.ZERO;
                            // 已累计入库数量
                            accQty = accQty.add(manuEntryObj.getBigDecimal("invbaseqty"));

                            // 获取委外用料清单
                            DynamicObject mftStock = BusinessDataServiceHelper
                                .loadSingle(ENTITYID_STOCK,
                                    "orderentryid,baseqty,materialunitid,stockentry,stockentry.materialid,stockentry.materialid.number,stockentry.materialid.name,stockentry.feedingqty,stockentry.qtytype,stockentry.overissuecontrl,stockentry.demandqty,stockentry.fixscrap,stockentry.qtynumerator,stockentry.qtydenominator,stockentry.lackraitioqty,stockentry.rejectedqty,stockentry.actissueqty,stockentry.issuemode,stockentry.isbackflush,stockentry.iskeypart,stockentry.isbulkmaterial,stockentry.fixscrap,stockentry.issinlowlimit",
                                    new QFilter[] {qfilter});
                            // Component demand is expressed per this header base quantity, and
                            // qualityJudge divides by it.
                            BigDecimal baseQty = mftStock.getBigDecimal("baseqty");
                            for (int j = 0; j < mftStock.getDynamicObjectCollection("stockentry").size(); j++) {
                                DynamicObject mftstockEntryObj = mftStock.getDynamicObjectCollection("stockentry").get(j);
                                DynamicObject unit = mftstockEntryObj.getDynamicObject("materialunitid");
                                // Precision and rounding come from each component's unit and
                                // govern both the required quantity and how numbers appear in the
                                // message.
                                int precision = unit.getInt("precision");
                                String precisionAccount = unit.getString("precisionaccount");
                                int roundingMode;
                                // precisionaccount "2" truncates and "3" rounds away from zero;
                                // every other value, including an empty one, rounds half up.
                                switch (precisionAccount) {
                                    case "2":
                                        roundingMode = BigDecimal.ROUND_DOWN;
                                        break;
                                    case "3":
                                        roundingMode = BigDecimal.ROUND_UP;
                                        break;
                                    default:
                                        // 入库单四舍五入
                                        roundingMode = BigDecimal.ROUND_HALF_UP;
                                }
                                // 仅校验发料范围内的物料
                                if (isInRange(mftstockEntryObj, transactiontype)) {
                                    // The running total curQTY passed here already includes
                                    // earlier entries with the same key in the batch.
                                    HashMap<String, Object> judgeParam = new HashMap<>();
                                    judgeParam.put("mftstockEntryObj", mftstockEntryObj);
                                    judgeParam.put("isconsiderloss", isconsiderloss);
                                    judgeParam.put("curQTY", curQTY);
                                    judgeParam.put("accQty", accQty);
                                    judgeParam.put("baseQty", baseQty);
                                    HashMap<String, Object> judgeResult = qualityJudge(judgeParam, precision, roundingMode);
                                    // On failure the result also holds qualityA (issued) and
                                    // qualityB (required), which the message prints.
                                    boolean isPass = (boolean)judgeResult.get("isPass");
                                    if (!isPass) {
                                        DynamicObject masterid = mftstockEntryObj.getDynamicObject("materialid").getDynamicObject("masterid");
                                        String pNumber = masterid.getString("number");
                                        String pName = masterid.getString("name");
                                        BigDecimal qtyA = (BigDecimal)judgeResult.get("qualityA");
                                        BigDecimal qtyB = (BigDecimal)judgeResult.get("qualityB");
                                        // 累计+当前入库
                                        BigDecimal qtyT = accQty.add(curQTY);
                                        // 存在未完全领料的物料：入库产品编码“%1$s” 产品名称“%2$s” 入库基本数量“%3$s”，物料编码“%4$s” 物料名称“%5$s”应领用“%6$s”，实际领用“%7$s”。
                                        String message = String.format(
                                            ResManager.loadKDString("存在未完全领料的物料：入库产品编码“%1$s” 产品名称“%2$s” 入库基本数量“%3$s”，物料编码“%4$s” 物料名称“%5$s”应领用“%6$s”，实际领用“%7$s”。", "OmInBillValidator_5", "scmc-mm-mdc", new Object[0]),
                                            materialNumber, materialName, qtyT.compareTo(BigDecimal.ZERO) == 0 ? qtyT.intValue() : qtyT.setScale(precision, roundingMode), pNumber, pName, qtyB.compareTo(BigDecimal.ZERO) == 0 ? qtyB.intValue() : qtyB.setScale(precision, roundingMode), qtyA.compareTo(BigDecimal.ZERO) == 0 ? qtyA.intValue() : qtyA.setScale(precision, roundingMode));
                                        // Messages are keyed by component number, so a later entry
                                        // with the same key overwrites the component's earlier
                                        // message with the one built from the larger running
                                        // total.
                                        Map<String, String> msgMap = errorInfoMap.computeIfAbsent(uniqueKey, f -> new HashMap<>(8));
                                        msgMap.put(pNumber, message);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Decides from the transaction type's issue range whether a component is subject to the
     * shortage check. Issue mode "C" is excluded under every range, and an unrecognised range
     * excludes every component.
     */
    private boolean isInRange(DynamicObject mftstockEntryObj, DynamicObject transactiontype) {
        // 按业务事务的发料范围判断物料是否需要校验
        String warehouseRange = transactiontype.getString("warehousrang");
        String issuemode = mftstockEntryObj.getString("issuemode");
        String isbackflush = mftstockEntryObj.getString("isbackflush");
        boolean isbulkmaterial = mftstockEntryObj.getBoolean("isbulkmaterial");
        boolean iskeypart = mftstockEntryObj.getBoolean("iskeypart");
        boolean inRangeFlag = false;
        // "A" needs a non-bulk component with backflush value "A", "B" needs a key part, and "C"
        // needs only a non-bulk component.
        switch (warehouseRange) {
            case "A":
                inRangeFlag = !isbulkmaterial && "A".equals(isbackflush) && !"C".equals(issuemode);
                break;
            case "B":
                inRangeFlag = iskeypart && !"C".equals(issuemode);
                break;
            case "C":
                inRangeFlag = !isbulkmaterial && !"C".equals(issuemode);
                break;
            default:
        }
        return inRangeFlag;
    }

    /**
     * Reads only the iswarehousingpick flag of the order's transaction type; when it is false,
     * completePickValid does nothing for the entry, not even the quantity accumulation.
     */
    private boolean needValid(DynamicObject manuBill) {

        Long id = manuBill.getLong("transactiontype");
        QFilter qFilter = new QFilter("id", "=", id);

        DynamicObject transactOut = QueryServiceHelper.queryOne("mpdm_transactout", "iswarehousingpick", new QFilter[] {qFilter});

        // 业务事务是否启用入库领料校验
        return transactOut.getBoolean("iswarehousingpick");
    }

    /**
     * Compares the quantity issued for one component with the quantity required, and returns
     * isPass plus, on failure, both quantities.
     */
    private HashMap<String, Object> qualityJudge(HashMap<String, Object> judgeParam, int precision, int roundingMode) {
        // 实际领料qualityA 应领料qualityB
        BigDecimal qualityA = BigDecimal.ZERO;
        BigDecimal qualityB = BigDecimal.ZERO;
        HashMap<String, Object> result = new HashMap<>();
        DynamicObject mftstockEntryObj = (DynamicObject)judgeParam.get("mftstockEntryObj");
        boolean isconsiderloss = (boolean)judgeParam.get("isconsiderloss");
        BigDecimal curQTY = (BigDecimal)judgeParam.get("curQTY");
        BigDecimal accQty = (BigDecimal)judgeParam.get("accQty");
        BigDecimal baseQty = (BigDecimal)judgeParam.get("baseQty");
        // 领用
        // 现实际领用=实际已领-退料+补料
        qualityA = qualityA.add(mftstockEntryObj.getBigDecimal("actissueqty")).subtract(mftstockEntryObj.getBigDecimal("rejectedqty"))
            .add(mftstockEntryObj.getBigDecimal("feedingqty"));
        // Types other than "A" and "C" require the full demand quantity whatever has been
        // received.
        String qtytype = mftstockEntryObj.getString("qtytype");
        // 数量类型为A或C时按入库数量计算应领量
        if ("A".equals(qtytype) || "C".equals(qtytype)) {
            // 至少领用数量=(当前入库数量+累计入库数量)*需求数量×（1-发料比例）/基本数量
            qualityB = qualityB.add(accQty).add(curQTY);
            // 发料比例
            BigDecimal issinlowlimit = mftstockEntryObj.getBigDecimal("issinlowlimit");
            // The percentage is held to four decimals, so 12.5 becomes 0.1250 and the required
            // share becomes 0.8750; a missing value requires the full share.
            BigDecimal issinlowlimitPercent = (issinlowlimit == null ? BigDecimal.ZERO : issinlowlimit.divide(BigDecimal.valueOf(100), 4, BigDecimal.ROUND_HALF_UP));
            // Example: accQty 100, curQTY 50, demandqty 300, issinlowlimit 10, baseQty 150 gives
            // 150 × 300 × 0.9 / 150 = 270, scaled to the unit precision with the unit's rounding
            // mode. A zero baseQty makes divide throw ArithmeticException. With loss considered,
            // the fixed scrap is required in full and only the rest scales: with a fixed scrap of
            // 30, 150 × 270 × 0.9 / 150 + 30 = 273.
            BigDecimal fixscrap = isconsiderloss && mftstockEntryObj.getBigDecimal("fixscrap") != null ? mftstockEntryObj.getBigDecimal("fixscrap") : BigDecimal.ZERO;
            qualityB = qualityB.multiply(mftstockEntryObj.getBigDecimal("demandqty").subtract(fixscrap)).multiply(BigDecimal.ONE.subtract(issinlowlimitPercent)).divide(baseQty, precision, roundingMode).add(fixscrap);
        } else {
            // 应领用数量取需求数量
            qualityB = mftstockEntryObj.getBigDecimal("demandqty");
        }
        boolean isPass;
        // Equal quantities pass. For example, 280 issued minus 20 returned plus 5 fed gives 265,
        // which fails against 270 required.
        if (qualityA.compareTo(qualityB) < 0) {
            isPass = false;
            result.put("qualityA", qualityA);
            result.put("qualityB", qualityB);
        } else {
            isPass = true;
        }
        result.put("isPass", isPass);
        return result;
    }

    /**
     * Only warehouscontrol "B" blocks the audit; any other value, including null, leaves shortages
     * as warnings.
     */
    private boolean isStrictControl(DynamicObject transactiontype) {
        String warehouscontrol = transactiontype.getString("warehouscontrol");
        // 强控阻断报警 false报警不阻断 true报警阻断
        return "B".equals(warehouscontrol);
    }
}
