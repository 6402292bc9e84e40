/*
 * Computes, for production order entries, how many complete kits of material have been picked
 * ("pickingpairs") and a pick status, from the quantities on related picking rows. calMaterial
 * drives the work: it loads picking rows per order entry with getStockMap, gets unit precision
 * strings with getStockUnit, and calls calPickQty for each entry. calPickQty groups rows by
 * substitute plan and priority and calls calPickQtyByEntry per row. A SimulateContext decides
 * whether results are saved and cache is cleared, and whether calcSimulateOprPickQty fills a
 * per-operation quantity map. The simulatePickPairs methods run the same work through
 * CalMaterialServiceOp and read back the results.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.scmc.im.common.mdc.enums.BillTypeEnum;
import kd.scmc.im.common.mdc.helper.CalMaterialExtHelper;
import kd.scmc.im.common.mdc.utils.ManTechRemainQtyHelper;
import kd.scmc.im.common.mdc.utils.ManuBillPickStatusEnum;
import kd.scmc.im.consts.BigDecimalConstants;
import kd.scmc.im.formplugin.mdc.mftouttpl.ext.IMftCalMaterialExt;
import kd.scmc.im.mservice.mdc.context.SimulateContext;
import kd.scmc.im.mservice.mdc.event.CalMaterialServiceOp;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 计算领料套数，配对数
 */
public class MftOrderCalMaterialUtils {

    private static final Log logger = LogFactory.getLog(MftOrderCalMaterialUtils.class);

    public static final String KEY_TRANSACTIONTYPE = "transactiontype";
    public static final String KEY_PRODUCTTYPE = "producttype";
    public static final String KEY_TRANSACTPRODUCT = "mpdm_transactproduct";

    public static final String KEY_QTY = "qty";// 产品数量

    public static final String KEY_ENTITYID_STOCK = "pom_mftstock";

    public static final String KEY_TEXT_ORDER = "orderno";// 工单编号

    public static final String KEY_TEXT_ORDERID = "orderid";
    
    /**
     * Used both as the entry id filter field for the picking query and as the second half of the
     * "orderno@orderentryid" key that getStockMap builds.
     */
    public static final String KEY_PRMT_ORDERENTRYID = "orderentryid";

    public static final String KEY_PICKSTATUS = "pickstatus";// 领料状态--单据头

    /**
     * Written onto every processed order entry by calMaterial and read back from the entries by
     * simulatePickPairs.
     */
    public static final String KEY_PICKINGPAIRS = "pickingpairs";// 领料配对数--分录单据体动态属性

    // 实体配置 key
    private static final String ENTITY_ORDER = "orderEntity";

    /**
     * Key into entityMap naming the entity that getStockMap queries for picking rows; the default
     * overload maps it to KEY_ENTITYID_STOCK.
     */
    private static final String ENTITY_STOCK = "stockEntity";

    /**
     * Key into entityMap naming the downstream bill entity that calMaterial queries; its value
     * also decides which bill form ids are accepted in that query.
     */
    private static final String ENTITY_OUTREQ = "reqoutEntity";

    /**
     * 工单领料状态、套数、配对数计算（默认实体：生产领料单、生产出库单、生产工单）
     * 
     * @param measureunitData 计量单位
     * @param transactiontypeMap 事务类型
     * @param orderidList 生产工单单据头Id集合
     * @param orderEntryidList 生产工单单据体Id集合
     * @param srcMap 生产工单集
     * @param isFromManuBill 是否生产订单调用
     * @param entityType 单据类型
     * @return void
     */
    public static void calMaterial(Map<String, String> measureunitData,
        Map<String, DynamicObject> transactiontypeMap, Set<String> orderidList,
        Set<String> orderEntryidList, Map<String, DynamicObject> srcMap, boolean isFromManuBill, String entityType) {
        // Fills the three entity keys with fixed entity names so callers that pass no entity map
        // get the default entities, then delegates with a new SimulateContext built with true.
        Map<String, String> map = new HashMap<>();
        map.put(ENTITY_ORDER, "pom_mftorder");
        map.put(ENTITY_STOCK, KEY_ENTITYID_STOCK);
        map.put(ENTITY_OUTREQ, "im_mdc_mftproorder");
        calMaterial(measureunitData, transactiontypeMap, orderidList, orderEntryidList, srcMap,
            isFromManuBill, entityType, map, new SimulateContext(true));
    }

    /**
     * 工单领料状态、套数、配对数计算
     * 
     * @param measureunitData 计量单位
     * @param transactiontypeMap 事务类型
     * @param orderidList 生产工单单据头Id集合
     * @param orderEntryidList 生产工单单据体Id集合
     * @param srcMap 生产工单集
     * @param isFromManuBill 是否生产订单调用
     * @param entityType 单据处理类型
     * @param entityMap 实体配置信息
     * @return void
     */
    public static void calMaterial(Map<String, String> measureunitData,
        Map<String, DynamicObject> transactiontypeMap, Set<String> orderidList,
        Set<String> orderEntryidList, Map<String, DynamicObject> srcMap, Boolean isFromManuBill,
        String entityType, Map<String, String> entityMap) {
        // Same delegation as the default overload, but with the caller's entity map.
        calMaterial(measureunitData, transactiontypeMap, orderidList, orderEntryidList, srcMap,
            isFromManuBill, entityType, entityMap, new SimulateContext(true));
    }

    /**
     * 工单领料状态、套数、配对数计算 - 支持模拟模式
     * <p>
     * 此方法支持使用 {@link SimulateContext} 控制数据持久化行为，
     * 可在模拟模式下计算领料数量而不修改数据库。
     * 
     * @param measureunitData 计量单位
     * @param transactiontypeMap 事务类型
     * @param orderidList 生产工单单据头Id集合
     * @param orderEntryidList 生产工单单据体Id集合
     * @param srcMap 生产工单集
     * @param isFromManuBill 是否生产订单调用
     * @param entityType 单据处理类型
     * @param entityMap 实体配置信息
     * @param simCtx 模拟上下文，控制是否持久化
     * @return 计算结果后的工单数据Map
     */
    public static Map<String, DynamicObject> calMaterial(Map<String, String> measureunitData,
        Map<String, DynamicObject> transactiontypeMap, Set<String> orderidList,
        Set<String> orderEntryidList, Map<String, DynamicObject> srcMap, Boolean isFromManuBill,
        String entityType, Map<String, String> entityMap, SimulateContext simCtx) {
        // NumberUtils.toLong turns each id string into a long and yields 0 for text that does not
        // parse, so such ids match no rows.
        Set<Long> orderEntIds =
            orderEntryidList.stream().map(NumberUtils::toLong).collect(Collectors.toSet());
        ManTechRemainQtyHelper manTechRemainQtyHelper = new ManTechRemainQtyHelper();
        // Fills remaining base quantities for every requested entry before the loop. The flag
        // passed is the same negated isWriteDB value that calPickQtyByEntry later passes when it
        // queries a single entry.
        manTechRemainQtyHelper.cacheRemainBaseQtyByOrderMap(orderEntIds, !simCtx.isWriteDB());
        // 工单子项领料数据
        QFilter filter = new QFilter(KEY_TEXT_ORDERID, "in", orderidList);
        // Restricts picking rows to the given order headers and to the given entries, so rows of
        // other entries on the same order are not loaded.
        filter.and(new QFilter(KEY_PRMT_ORDERENTRYID, "in",
            orderEntryidList.stream().map(NumberUtils::toLong).collect(Collectors.toList())));
        // The result is keyed "orderno@orderentryid". The lookup below builds its key from the
        // srcMap key, so srcMap must be keyed by the same order number for the rows to be found.
        Map<String, List<Map<String, Object>>> stockMap = getStockMap(filter, entityMap);
        // 工单子项物料计量单位ids
        Map<String, String> stockUnit = getStockUnit(stockMap);
        // 生产工单关联的生产领料集合
        Map<String, String> proorderMap = new HashMap<>();
        // Collects the entry ids that have at least one approved ("C") downstream bill pointing at
        // them.
        QFilter qfilter0 = new QFilter("billentry.manuentryid", "in",
            orderEntryidList.stream().map(NumberUtils::toLong).collect(Collectors.toList()));
        qfilter0.and("billstatus", "=", "C");// 已核准
        // When the downstream entity is the production picking form, it and the feed form are
        // accepted; any other configured entity is filtered to the two outsourcing form ids
        // instead.
        if (BillTypeEnum.PRO_ORDER.getName().equals(entityMap.get(ENTITY_OUTREQ))) {
            qfilter0.and("billtype.billformid", "in",
                new String[] {BillTypeEnum.PRO_ORDER.getName(), BillTypeEnum.FEED_ORDER.getName()});
        } else {
            qfilter0.and("billtype.billformid", "in",
                new String[] {"im_mdc_omoutbill", "im_mdc_omfeedbill"});
        }
        // The try-with-resources closes the DataSet even if iteration fails. The map stores each
        // entry id as both key and value, so repeated rows collapse into one key.
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("queryDownBill",
            entityMap.get(ENTITY_OUTREQ), "id,billentry.manuentryid", new QFilter[] {qfilter0},
            "billentry.manuentryid")) {
            for (Row row : queryDataSet) {
                String manuentryid = row.getString("billentry.manuentryid");
                proorderMap.put(manuentryid, manuentryid);
            }
        }

        // Only orders that pass the auto-calculation check are added here, and only these are
        // saved at the end.
        List<DynamicObject> mftOrders = new ArrayList<>(srcMap.size());
        for (Map.Entry<String, DynamicObject> orderEntry : srcMap.entrySet()) {
            String billnoKey = orderEntry.getKey();
            DynamicObject order = orderEntry.getValue();
            DynamicObjectCollection col = order.getDynamicObjectCollection("treeentryentity");

            // 接口调用控制流程
            if (!isFromManuBill && !isAutoCal(order, transactiontypeMap)) {
                // Reached when the call does not come from the manufacturing bill and the order's
                // transaction type has neither isvolcal nor isautoclose, or its type is not in
                // transactiontypeMap. The whole order is skipped, left unchanged in srcMap and not
                // saved.
                logger.info("calMaterial----------不计算---------" + "isFromManuBill：" + isFromManuBill);
                logger.info("calMaterial----------不计算---------" + "billnoKey：" + billnoKey);
                continue;
            }

            for (DynamicObject entry : col) {
                Object pkValue = entry.getPkValue();
                // The tree collection can hold entries that were not requested; only pks whose
                // string form is in orderEntryidList are recalculated.
                if (orderEntryidList.contains(pkValue.toString())) {
                    // Only entries whose product type is "C" get a count and status; other entries
                    // keep their current values.
                    String producttype = entry.getString(KEY_PRODUCTTYPE);
                    // 正品才计算
                    if (!"C".equals(producttype)) {
                        continue;
                    }
                    // Rebuilds the getStockMap key; stockCol is null when the entry has no picking
                    // rows, which calPickQty and isPartQtyByEntry both treat as a count of zero.
                    String orderMapkey = billnoKey + "@" + entry.getPkValue();
                    List<Map<String, Object>> stockCol = stockMap.get(orderMapkey);
                    BigDecimal qty = entry.getBigDecimal(KEY_QTY);// 生产数量
                    DynamicObject baseunit = entry.getDynamicObject("unit");// 基本单位
                    // The precision string for the base unit, in the "quantity precision@@account
                    // code" form; it may be null if the unit is missing from measureunitData.
                    String measureunit = measureunitData.get(baseunit.getPkValue().toString()); // 基本单位精度币别

                    // 计算领料套数
                    BigDecimal pickQty = calPickQty(transactiontypeMap, order, stockCol, qty,
                        measureunit, stockUnit, simCtx);
                    // pickQty is the smallest kit count over the substitute groups; see calPickQty
                    // for how rows combine.
                    logger.info("calMaterial----------pickQty-----------=" + pickQty);

                    // 模拟操作领料套数计算 - 按工序分组模拟
                    calcSimulateOprPickQty(stockCol, entry, measureunitData, transactiontypeMap, order,
                        stockUnit, simCtx);

                    // 是否存在领料单
                    Boolean isExistsMaterialReq = false;
                    // The membership result is kept only in a local flag.
                    if (proorderMap.containsKey(entry.getPkValue().toString())) {
                        isExistsMaterialReq = true;
                    }
                    // 设置领料状态
                    if (pickQty.compareTo(BigDecimal.ZERO) <= 0) {
                        // Chooses the status by comparing the count with the entry qty. For qty
                        // 100: a count of 0 gives SOMEPICK if any controlled row has a net issue,
                        // else NOPICK; 40 gives SOMEPICK; 100 gives ALLPICK; 120 gives MOREPICK.
                        // Each branch also copies the status to child rows through
                        // updateProPickStatus.
                        if (isPartQtyByEntry(transactiontypeMap, order, stockCol, qty, measureunit)) {
                            entry.set("pickingpairs", pickQty);
                            entry.set("pickstatus", ManuBillPickStatusEnum.SOMEPICK.getValue());// 部分领
                            // 下推领料单影响
                            updateProPickStatus(col, entry.getPkValue(),
                                ManuBillPickStatusEnum.SOMEPICK.getValue());
                        } else {
                            entry.set("pickingpairs", pickQty);
                            entry.set("pickstatus", ManuBillPickStatusEnum.NOPICK.getValue());// 未领
                            // 下推领料单影响
                            updateProPickStatus(col, entry.getPkValue(),
                                ManuBillPickStatusEnum.NOPICK.getValue());
                        }
                    } else if (pickQty.compareTo(BigDecimal.ZERO) > 0
                        && pickQty.compareTo(qty) < 0) {
                        // Strictly between zero and the planned quantity counts as partial,
                        // whatever isPartQtyByEntry would say.
                        entry.set("pickingpairs", pickQty);
                        entry.set("pickstatus", ManuBillPickStatusEnum.SOMEPICK.getValue());// 部分领
                        // 下推领料单影响
                        updateProPickStatus(col, entry.getPkValue(),
                            ManuBillPickStatusEnum.SOMEPICK.getValue());
                    } else if (pickQty.compareTo(qty) == 0) {
                        // compareTo ignores scale, so a stripped count of 100 equals a qty of
                        // 100.00 and gives ALLPICK.
                        entry.set("pickingpairs", pickQty);
                        entry.set("pickstatus", ManuBillPickStatusEnum.ALLPICK.getValue());// 已领完
                        // 下推领料单影响
                        updateProPickStatus(col, entry.getPkValue(),
                            ManuBillPickStatusEnum.ALLPICK.getValue());
                    } else if (pickQty.compareTo(qty) > 0) {
                        // A count above the planned quantity marks the entry over-picked.
                        entry.set("pickingpairs", pickQty);
                        entry.set("pickstatus", ManuBillPickStatusEnum.MOREPICK.getValue());// 超领
                        // 下推领料单影响
                        updateProPickStatus(col, entry.getPkValue(),
                            ManuBillPickStatusEnum.MOREPICK.getValue());
                    }

                    // 扩展点调用
                    PluginProxy<IMftCalMaterialExt> newExtPlugin = CalMaterialExtHelper.genExtPluginxy();
                    // The extension plugin, when one is registered, runs after the built-in status
                    // was set, so callReplace can overwrite pickingpairs or pickstatus on the
                    // entry and its children.
                    if (newExtPlugin != null) {
                        newExtPlugin.callReplace((IMftCalMaterialExt ext) -> {
                            ext.setMftOrderPickStatus(transactiontypeMap, order, stockCol, col, entry);
                            return null;
                        });
                    }
                    // 扩展点调用结束
                }
            }
            // order行级更新完毕，汇总结果
            mftOrders.add(order);
        }
        // orders行级更新完毕，保存数据 - 根据上下文决定是否持久化
        if (simCtx.isWriteDB() && mftOrders != null && mftOrders.size() > 0) {
            // Saves all processed orders in one call, and only when the context allows writes and
            // at least one order passed the checks.
            SaveServiceHelper.save(mftOrders.toArray(new DynamicObject[0]));

            // 清空dt数据
            DynamicObjectCollection entryEntity =
                mftOrders.get(0).getDynamicObjectCollection("treeentryentity");
            if (!entryEntity.isEmpty()) {
                IDataEntityType dataEntityType = entryEntity.get(0).getDataEntityType();
                DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
                // After the save, the cached data entities of the entry's type are removed so
                // later reads load the saved values; the type is taken from the first saved
                // order's first entry.
                cacheManager.removeByDt();
            }
        }
        // Returns the same map that was passed in; its DynamicObjects were changed in place,
        // including in simulation where nothing is saved.
        return srcMap;
    }

    /**
     * 计算领料套数并返回模拟的按工序领取数量（内部使用）
     * <p>
     * 此方法在计算领料状态时同步计算每个工序的领料数量。
     * </p>
     * 
     * @param measureunitData 计量单位
     * @param transactiontypeMap 事务类型
     * @param orderidList 生产工单单据头Id集合
     * @param orderEntryidList 生产工单单据体Id集合
     * @param srcMap 生产工单集
     * @param isFromManuBill 是否生产订单调用
     * @param entityType 单据处理类型
     * @param entityMap 实体配置信息
     * @return CalMaterialResult 包含srcMap和模拟领取数量Map
     */
    public static CalMaterialResult calMaterialWithOprPickQty(Map<String, String> measureunitData,
        Map<String, DynamicObject> transactiontypeMap,
        Set<String> orderidList,
        Set<String> orderEntryidList,
        Map<String, DynamicObject> srcMap,
        Boolean isFromManuBill,
        String entityType,
        Map<String, String> entityMap) {

        // A context built with false, with operation isolation on, makes calcSimulateOprPickQty
        // group rows by process sequence, operation number and substitute key and record one count
        // per group.
        SimulateContext simCtx = new SimulateContext(false);
        simCtx.setOprIsolate(true);

        Map<String, DynamicObject> resultSrcMap = calMaterial(measureunitData, transactiontypeMap,
            orderidList, orderEntryidList, srcMap, isFromManuBill, entityType, entityMap, simCtx);

        // Wraps the order map together with the per-operation quantity map that the context
        // gathered during the run.
        return new CalMaterialResult(resultSrcMap, simCtx.getSimulateOprPickQtyMap());
    }

    /**
     * 工单领料状态、套数、配对数计算 - 支持模拟模式
     * <p>
     * 直接委托 {@link #calMaterial(Map, Map, Set, Set, Map, Boolean, String, Map, SimulateContext)}，
     * 是否按工序隔离及是否持久化由模拟上下文决定。
     * 
     * @param measureunitData 计量单位
     * @param transactiontypeMap 事务类型
     * @param orderidList 生产工单单据头Id集合
     * @param orderEntryidList 生产工单单据体Id集合
     * @param srcMap 生产工单集
     * @param isFromManuBill 是否生产订单调用
     * @param entityType 单据处理类型
     * @param entityMap 实体配置信息
     * @param simCtx 模拟上下文
     * @return 计算结果后的工单数据Map
     */
    public static Map<String, DynamicObject> calMaterialWithOprPickQty(Map<String, String> measureunitData,
        Map<String, DynamicObject> transactiontypeMap,
        Set<String> orderidList,
        Set<String> orderEntryidList,
        Map<String, DynamicObject> srcMap,
        Boolean isFromManuBill,
        String entityType,
        Map<String, String> entityMap,
        SimulateContext simCtx) {

        // Adds no behaviour of its own; saving and isolation come only from the caller's context.
        return calMaterial(measureunitData, transactiontypeMap, orderidList, orderEntryidList, srcMap,
            isFromManuBill, entityType, entityMap, simCtx);
    }

    /**
     * 判断是否部分领料
     *
     * @param transactiontypeMap 事务类型
     * @param order 生产工单
     * @param stockentrys 领料明细
     * @param qty 生产数量
     * @param measureunit 父单位
     * @return
     */
    private static boolean isPartQtyByEntry(Map<String, DynamicObject> transactiontypeMap,
        DynamicObject order, List<Map<String, Object>> stockentrys, BigDecimal qty,
        String measureunit) {
        // With no picking rows there is nothing issued, so the zero-count entry is reported as not
        // picked.
        if (stockentrys == null || stockentrys.size() < 1) {
            return false;
        } else {
            // The control scope comes from the order's transaction type and may be null, in which
            // case none of the scope branches below match and the method returns false.
            String controlscope = getControlScope(order, transactiontypeMap);
            for (Map<String, Object> stockentry : stockentrys) {
                // Rows with issue mode "C", a demand of zero or a standard quantity of zero never
                // make the entry partial.
                String issuemode = (String)stockentry.get("issuemode");
                if ("C".equals(issuemode)) {// 综合需求不控制
                    continue;
                }
                BigDecimal demandqty =
                    stockentry.get("demandqty") == null ? BigDecimal.ZERO : (BigDecimal)stockentry.get("demandqty");
                // 为0 则不需要控制
                if (demandqty.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                BigDecimal standQty =
                    stockentry.get("standqty") == null ? BigDecimal.ZERO : (BigDecimal)stockentry.get("standqty");
                // 定额为0 则不需要控制
                if (standQty.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                BigDecimal actissueqty = stockentry.get("actissueqty") == null ? BigDecimal.ZERO
                    : (BigDecimal)stockentry.get("actissueqty");
                BigDecimal rejectedqty = stockentry.get("rejectedqty") == null ? BigDecimal.ZERO
                    : (BigDecimal)stockentry.get("rejectedqty");
                BigDecimal feedingqty = stockentry.get("feedingqty") == null ? BigDecimal.ZERO
                    : (BigDecimal)stockentry.get("feedingqty");
                BigDecimal scrapqty = stockentry.get("scrapqty") == null ? BigDecimal.ZERO
                    : (BigDecimal)stockentry.get("scrapqty");
                // Net issued quantity = actual issue + feeding − rejected − scrap, with every
                // missing value taken as zero.
                BigDecimal helpqty = actissueqty.add(feedingqty).subtract(rejectedqty).subtract(scrapqty);
                // 未领用数量=需求用量(demandqty) -（实发数量(actissueqty)+送料数量(feedingqty)-拒退数量(rejectedqty)-报废数量(scrapqty)）
                BigDecimal unissueqty = demandqty.subtract(helpqty);
                String isbackflush = (String)stockentry.get("isbackflush");// 是否倒冲

                boolean iskeypart = (Boolean)stockentry.get("iskeypart");// 是否关键件
                // demandqty > unissueqty holds exactly when the net issue is positive. Example:
                // demand 10, net issue 3, unissue 7, and 10 > 7 returns true on the first such
                // row.
                if ("C".equals(controlscope)) {// c-所有
                    if (demandqty.compareTo(unissueqty) > 0) {
                        return true;
                    }
                } else if ("A".equals(controlscope)) {// A-倒冲
                    // 如果是倒冲则不控制
                    if ("B".equals(isbackflush)) {
                        continue;
                    } else {
                        if (demandqty.compareTo(unissueqty) > 0) {
                            return true;
                        }
                    }
                } else if ("B".equals(controlscope)) {// B-关键件
                    if (iskeypart) {
                        if (demandqty.compareTo(unissueqty) > 0) {
                            return true;
                        }
                    }
                }
            }
        }
        // Also reached when every row was skipped, or when the scope is null or matches none of
        // "A", "B" or "C".
        return false;
    }

    public static boolean isAutoCal(DynamicObject manuBill,
        Map<String, DynamicObject> transactiontypeMap) {
        // True when the order's transaction type is found in the map and has isvolcal or
        // isautoclose set; a type missing from the map gives false.
        Boolean calflag = false;
        DynamicObject transactiontype = manuBill.getDynamicObject("transactiontype");
        DynamicObject transtype = transactiontypeMap.get(transactiontype.getPkValue().toString());
        if (transtype != null) {
            boolean isvolcal = transtype.getBoolean("isvolcal");
            boolean isautoclose = transtype.getBoolean("isautoclose");
            // 产量核算||自行关闭
            if (isvolcal) {
                calflag = true;
            } else if (isautoclose) {
                calflag = true;
            }
        }
        return calflag;
    }

    /**
     * 工单行是否有生产领料申请单
     * 
     * @param pkValue
     * @return
     * @throws KDException
     */
    public static boolean isExistsMaterialReq(Object pkValue) throws KDException {
        // A null key returns false without a query.
        if (pkValue == null) {
            return false;
        }
        ORM orm = ORM.create();
        QFilter qfilter = new QFilter("billentry.manuentryid", "=", pkValue);
        // Checks only the production picking form, by any entry whose manuentryid equals the given
        // value, with no status filter.
        boolean isExistsOutBill = orm.exists(BillTypeEnum.PRO_ORDER.getName(), new QFilter[] {qfilter});
        return isExistsOutBill;
    }

    /**
     * 计算领料套数--主计算方法
     * 
     * @param transactiontypeMap
     * @param manuBill
     * @param stockentrys
     * @param qty
     * @param measureunit
     * @param stockUnit
     * @return
     */
    public static BigDecimal calPickQty(Map<String, DynamicObject> transactiontypeMap,
        DynamicObject manuBill,
        List<Map<String, Object>> stockentrys,
        BigDecimal qty,
        String measureunit,
        Map<String, String> stockUnit) {
        // Delegates with a new SimulateContext built with true, as the other default overloads do.
        return calPickQty(transactiontypeMap, manuBill, stockentrys, qty, measureunit, stockUnit,
            new SimulateContext(true));
    }

    /**
     * 计算领料套数--主计算方法 - 支持模拟模式
     *
     * @param transactiontypeMap 事务类型
     * @param manuBill 生产工单
     * @param stockentrys 领料明细
     * @param qty 生产数量
     * @param measureunit 父单位
     * @param stockUnit 子单位
     * @param simCtx 模拟上下文，控制是否持久化
     * @return 领料套数
     */
    public static BigDecimal calPickQty(Map<String, DynamicObject> transactiontypeMap,
        DynamicObject manuBill,
        List<Map<String, Object>> stockentrys,
        BigDecimal qty,
        String measureunit,
        Map<String, String> stockUnit,
        SimulateContext simCtx) {
        // With no rows the count stays zero.
        BigDecimal pickQty = BigDecimal.ZERO;// 领料套数
        if (stockentrys == null || stockentrys.size() < 1) {
            return pickQty;
        } else {
            // The scope decides which rows isValid keeps: every row when the scope is null or "C",
            // and fewer for "A" and "B".
            String controlscope = getControlScope(manuBill, transactiontypeMap);

            // Rows are grouped by groupByReplacePlan, so substitute materials of one plan or group
            // share a key and a row with neither gets its own key.
            Map<String, List<Map<String, Object>>> groupedByGroupId =
                stockentrys.stream()
                    .filter(stockEntry -> isValid(controlscope, stockEntry))
                    .collect(Collectors.groupingBy(
                        MftOrderCalMaterialUtils::groupByReplacePlan));

            logger.info("计算领料套数 ---groupedByGroupId---" + groupedByGroupId);
            // 创建一个 Map<String, Map<Long, BigDecimal>> 来存储每个组内按优先级分组的 finalQuantities
            Map<String, Map<Long, BigDecimal>> minQuantityByPriorityInGroups = new HashMap<>(groupedByGroupId.size());

            // Within one substitute group, rows are bucketed by priority; each bucket contributes
            // its smallest per-row count, and the buckets then add up.
            for (Map.Entry<String, List<Map<String, Object>>> groupEntry : groupedByGroupId.entrySet()) {
                String groupId = groupEntry.getKey();
                List<Map<String, Object>> groupObjects = groupEntry.getValue();

                // 按优先级分组
                Map<Long, List<Map<String, Object>>> groupedByPriority =
                    groupObjects.stream().collect(Collectors.groupingBy(map -> (Long)map.get("priority")));

                // 为每个优先级计算最小数量
                Map<Long, BigDecimal> minQuantityByPriority = new HashMap<>(groupedByPriority.size());

                for (Map.Entry<Long, List<Map<String, Object>>> priorityEntry : groupedByPriority.entrySet()) {
                    Long priority = priorityEntry.getKey();
                    List<Map<String, Object>> priorityObjects = priorityEntry.getValue();

                    // 计算当前优先级分组中的最小数量
                    Optional<BigDecimal> minQuantity = priorityObjects.stream()
                        .map(stockEntry -> calPickQtyByEntry(stockEntry, qty, stockUnit, measureunit, simCtx))
                        .min(BigDecimal::compareTo);

                    // An empty bucket cannot arise from groupingBy, so orElse only guards the
                    // type.
                    minQuantityByPriority.put(priority, minQuantity.orElse(BigDecimal.ZERO));
                }

                minQuantityByPriorityInGroups.put(groupId, minQuantityByPriority);
            }

            Map<String, BigDecimal> groupFinalQuantities = new HashMap<>(minQuantityByPriorityInGroups.size());

            for (Map.Entry<String, Map<Long, BigDecimal>> groupEntry : minQuantityByPriorityInGroups.entrySet()) {
                String groupId = groupEntry.getKey();
                Map<Long, BigDecimal> minQuantityByPriority = groupEntry.getValue();
                // Substitute materials in one group add their kit counts together. Example:
                // priority 1 rows give 30 and 40 (bucket 30), priority 2 gives 20, so the group
                // total is 50.
                BigDecimal finalQuantity =
                    minQuantityByPriority.values()
                        .stream()
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                groupFinalQuantities.put(groupId, finalQuantity);
            }

            // The order can only be built as far as its scarcest group allows. Example: groups
            // totalling 50 and 45 give 45; if every row was filtered out, the result is zero.
            pickQty = groupFinalQuantities.values()
                .stream()
                .min(BigDecimal::compareTo)
                .orElse(BigDecimal.ZERO);

            return pickQty;
        }
    }

    /**
     * 按领料单明细行计算领料套数
     *
     * @param stockentry 领料单明细行
     * @param qty 工单生产数量
     * @param stockUnit 物料-计量单位
     * @param measureunit 工单基本单位精度币别
     * @return
     */
    public static BigDecimal calPickQtyByEntry(Map<String, Object> stockentry,
        BigDecimal qty,
        Map<String, String> stockUnit,
        String measureunit) {
        // Delegates with a new SimulateContext built with true, so the remaining base quantity
        // query gets false.
        return calPickQtyByEntry(stockentry, qty, stockUnit, measureunit, new SimulateContext(true));
    }

    /**
     * 按领料单明细行计算领料套数 - 支持模拟模式
     *
     * @param stockentry 领料单明细行
     * @param qty 工单生产数量
     * @param stockUnit 物料-计量单位
     * @param measureunit 工单计量单位精度币别
     * @param simCtx 模拟上下文，控制是否持久化
     * @return 领料套数
     */
    public static BigDecimal calPickQtyByEntry(Map<String, Object> stockentry,
        BigDecimal qty,
        Map<String, String> stockUnit,
        String measureunit,
        SimulateContext simCtx) {
        // Stays zero for a UOM row whose net issue is below demand, and for a row whose demand
        // equals its fixed scrap.
        BigDecimal pickQty = BigDecimal.ZERO;
        BigDecimal actissueqty = stockentry.get("actissueqty") == null ? BigDecimal.ZERO
            : (BigDecimal)stockentry.get("actissueqty");
        BigDecimal rejectedqty = stockentry.get("rejectedqty") == null ? BigDecimal.ZERO
            : (BigDecimal)stockentry.get("rejectedqty");
        BigDecimal feedingqty = stockentry.get("feedingqty") == null ? BigDecimal.ZERO
            : (BigDecimal)stockentry.get("feedingqty");
        BigDecimal scrapqty = stockentry.get("scrapqty") == null ? BigDecimal.ZERO
            : (BigDecimal)stockentry.get("scrapqty");
        BigDecimal demandqty = stockentry.get("demandqty") == null ? BigDecimal.ZERO
            : (BigDecimal)stockentry.get("demandqty");
        BigDecimal fixscrap = stockentry.get("fixscrap") == null ? BigDecimal.ZERO
            : (BigDecimal)stockentry.get("fixscrap");
        // 计算配比=配比/100
        BigDecimal useratio = stockentry.get("useratio") == null ? BigDecimal.ZERO
            : ((BigDecimal)stockentry.get("useratio")).divide(BigDecimalConstants.ONEHUNDRED, 4, BigDecimal.ROUND_HALF_UP);
        // useratio was divided by 100 to four decimals above, so a stored 100 becomes 1.0000 and a
        // stored 50 becomes 0.5000; a missing value gives zero and so a count of zero.
        String unitId = (String)stockentry.get("materialunitid");
        String qtytype = (String)stockentry.get("qtytype");// 数量类型
        String processseq = (String)stockentry.get("processseq");// 工序编码
        String oprno = (String)stockentry.get("oprno");// 工序行号
        Long orderEntryId = (Long)stockentry.get("orderentryid");// 工单分录ID
        // Net issued quantity, as in isPartQtyByEntry.
        BigDecimal helpqty = actissueqty.add(feedingqty).subtract(rejectedqty).subtract(scrapqty);
        // For quantity type "B" the count is all or nothing: full planned qty × ratio once the net
        // issue reaches demand, otherwise zero. Example: qty 100, ratio 1, demand 20, net issue 20
        // gives 100.
        if ("B".equals(qtytype)) {// 数量类型=UOM
            if (helpqty.compareTo(demandqty) >= 0) {
                pickQty = qty.multiply(useratio);
            }
        } else {
            int precision;
            String precisionaccount;
            try {
                // stockUnit values are "precision@@account code" strings from getStockUnit. The
                // larger of the row unit's and the order unit's precision is kept.
                String[] split = stockUnit.get(unitId).split("@@");
                // 领料单-行级数量精度
                precision = Integer.parseInt(split[0]);
                // 领料单-行级币别精度
                precisionaccount = split[1];

                if (StringUtils.isNotEmpty(measureunit)) {
                    String[] split2 = measureunit.split("@@");
                    // 工单-基本计量单位精度
                    int measureunitPrecision = Integer.parseInt(split2[0]);
                    // 取二者中较大的数量精度
                    if (measureunitPrecision > precision) {
                        precision = measureunitPrecision;
                    }
                }
            } catch (Exception e) {
                // A unit missing from stockUnit (null split), a short string or a non-numeric
                // precision all end here as a KDException with code "unitcal".
                throw new KDException(e, new ErrorCode("unitcal", "stock materialunitid not exist"));
            }
            // The account code picks the rounding for the division: "2" rounds down, "3" rounds
            // up, and anything else rounds half up.
            int deal = BigDecimal.ROUND_HALF_UP;
            switch (precisionaccount) {
                case "2":
                    deal = BigDecimal.ROUND_DOWN;
                    break;
                case "3":
                    deal = BigDecimal.ROUND_UP;
                    break;
                default:
                    deal = BigDecimal.ROUND_HALF_UP;// 四舍五入
                    break;
            }
            // 确保生产基本数量-定额损耗基本数量不为0
            if (demandqty.compareTo(fixscrap) != 0) {
                // Skipped when demand equals fixed scrap, because that difference is the divisor;
                // the count then stays zero.
                BigDecimal remainBaseQty = qty;
                // 工单-工序[orderentryid,processseq,oprno]能获取到缓存的剩余基本数量时，
                // 如果不为0替换remainBaseQty进行计算，为0不替换
                if (StringUtils.isNotEmpty(processseq) && StringUtils.isNotEmpty(oprno) && orderEntryId != null ) {
                    // When the row names both a process sequence and an operation number and has
                    // an order entry id, a non-zero remaining base quantity cached under
                    // "orderentryid,processseq,oprno" replaces the planned qty.
                    Map<String, BigDecimal> manftechBaseQtyMap = new ManTechRemainQtyHelper()
                        .queryRemainBaseQtyByOrderMap(Collections.singleton(orderEntryId), !simCtx.isWriteDB());
                    BigDecimal manRemainBaseQty = manftechBaseQtyMap.get(orderEntryId + "," + processseq + "," + oprno);
                    if (manRemainBaseQty != null && manRemainBaseQty.compareTo(BigDecimal.ZERO) != 0) {
                        remainBaseQty =  manRemainBaseQty;
                    }
                }
                // count = net issue × base qty × ratio ÷ (demand − fixed scrap), to 10 decimals.
                // Example: net issue 50, qty 100, ratio 1, demand 200, fixed scrap 0 gives
                // 25.0000000000.
                pickQty = helpqty.multiply(remainBaseQty).multiply(useratio).divide(demandqty.subtract(fixscrap), 10,
                    deal);
                // Dropping trailing zeros turns 25.0000000000 into 25; compareTo against qty is
                // not affected either way.
                pickQty = pickQty.stripTrailingZeros();
            }
        }
        return pickQty;
    }

    /**
     * 判断领料单行是否需要纳入计算
     *
     * @param controlscope 管控规则
     * @param stockEntry 领料单明细行
     * @return true-有效，false-无效
     */
    private static boolean isValid(String controlscope, Map<String, Object> stockEntry) {
        // Decides whether a row takes part in calPickQty; it applies the same skips as
        // isPartQtyByEntry except the standard quantity test.
        boolean valid = true;
        String isbackflush = (String)stockEntry.get("isbackflush");
        boolean iskeypart = (Boolean)stockEntry.get("iskeypart");
        String issuemode = (String)stockEntry.get("issuemode");
        BigDecimal demandqty =
            stockEntry.get("demandqty") == null ? BigDecimal.ZERO : (BigDecimal)stockEntry.get("demandqty");
        // 消耗方式=综合需求|需求数量=0 - 不管
        if ("C".equals(issuemode)) {
            valid = false;
        }
        if (demandqty.compareTo(BigDecimal.ZERO) == 0) {
            valid = false;
        }
        // 管控规则=直发
        if ("A".equals(controlscope) && "B".equals(isbackflush)) {
            // Scope "A" leaves out rows whose backflush value is "B".
            valid = false;
        }
        // 管控规则=关键件
        if ("B".equals(controlscope) && !iskeypart) {
            // Scope "B" keeps only key parts.
            valid = false;
        }
        return valid;
    }

    /**
     * Plan only gives the plan id, any group id gives the group id, and neither gives the row id,
     * so a lone material forms a group of one. The replaceplanId value is unboxed to long and must
     * be present.
     */
    private static String groupByReplacePlan(Map<String, Object> stockEntry) {
        long replacePlanId = (Long)stockEntry.get("replaceplanId");
        String replaceGroupId = (String)stockEntry.get("newreplacegroupid");
        String stockEntryId = String.valueOf(stockEntry.get("stockEntryId"));

        boolean hasReplacePlan = replacePlanId != 0;
        boolean hasReplaceGroupId = !StringUtils.isEmpty(replaceGroupId);

        if (hasReplacePlan && !hasReplaceGroupId) {
            // 替代方案不为空,替代组ID为空
            return String.valueOf(replacePlanId);
        } else if (hasReplacePlan && hasReplaceGroupId) {
            // 替代方案不为空,替代组ID不为空
            return replaceGroupId;
        } else if (!hasReplacePlan && hasReplaceGroupId) {
            // 替代方案为空,替代组ID不为空
            return replaceGroupId;
        } else {
            // 两者都为空
            return stockEntryId;
        }
    }

    /**
     * 构建替换组标识key（由替代方案和替代组ID组成，均为空时按明细行ID）
     *
     * @param stockEntry 领料单明细行
     * @return 替换组标识key
     */
    private static String buildReplaceGroupKey(Map<String, Object> stockEntry) {
        // Unlike groupByReplacePlan, this key carries both parts and tolerates a null plan id, so
        // rows sharing a group id under different plans fall into different keys.
        Long replacePlanId = (Long)stockEntry.get("replaceplanId");
        String replaceGroupId = (String)stockEntry.get("newreplacegroupid");
        boolean hasReplacePlan = replacePlanId != null && replacePlanId != 0;
        boolean hasReplaceGroupId = StringUtils.isNotEmpty(replaceGroupId);

        if (!hasReplacePlan && !hasReplaceGroupId) {
            return "entry_" + stockEntry.get("stockEntryId");
        }
        // Examples: plan 123 with group "g1" gives "0123-g1", plan only gives "0123", group only
        // gives "0-g1", and neither gives "entry_" plus the row id.
        StringBuilder sb = new StringBuilder("0");
        if (hasReplacePlan) {
            sb.append(replacePlanId);
        }
        if (hasReplaceGroupId) {
            sb.append("-").append(replaceGroupId);
        }
        return sb.toString();
    }

    /**
     * 计算模拟操作领料套数
     * <p>
     * 按替换组（工序隔离模式下再按工序）分组模拟，每组的领取数量独立计算，
     * 仅在不持久化时执行。
     * </p>
     *
     * @param stockCol 领料单明细列表
     * @param entry 单据体行
     * @param measureunitData 计量单位数据
     * @param transactiontypeMap 事务类型
     * @param order 工单
     * @param stockUnit 物料计量单位
     * @param simCtx 模拟上下文
     */
    private static void calcSimulateOprPickQty(List<Map<String, Object>> stockCol, DynamicObject entry,
        Map<String, String> measureunitData, Map<String, DynamicObject> transactiontypeMap,
        DynamicObject order, Map<String, String> stockUnit, SimulateContext simCtx) {
        // Runs only when the context does not write to the database and the entry has picking
        // rows, so saving calls leave the per-operation map untouched.
        if (!simCtx.isWriteDB() && stockCol != null) {
            Long entryPk = (Long)entry.getPkValue();
            // Inside this branch isWriteDB is false, so the ternary reads the entry's baseqty
            // rather than qty.
            BigDecimal qty = simCtx.isWriteDB() ? entry.getBigDecimal("qty") : entry.getBigDecimal("baseqty");
            DynamicObject baseunit = entry.getDynamicObject("unit");
            String measureunit = measureunitData.get(baseunit.getPkValue().toString());

            // 按工序分组领料单明细
            Map<String, List<Map<String, Object>>> oprGroupMap = new HashMap<>(16);
            // The process sequence falls back to "" when empty; a null oprno becomes the text
            // "null" in the key.
            for (Map<String, Object> stockEntry : stockCol) {
                String processseq = (String)stockEntry.get("processseq");
                String oprno = (String)stockEntry.get("oprno");
                String safeProcessseq = StringUtils.isEmpty(processseq) ? "" : processseq;

                // 构建替换组标识key
                String replaceGroupKey = buildReplaceGroupKey(stockEntry);

                // 根据是否按工序隔离决定 key 格式
                String groupKey;
                // Example with isolation on: process sequence "P1", operation "10" and plan 123
                // give "P1_10-0123"; with isolation off the key is just "0123".
                if (simCtx.isOprIsolate()) {
                    // 工序隔离模式：工序_行号-替换组标识
                    groupKey = safeProcessseq + "_" + oprno + "-" + replaceGroupKey;
                } else {
                    // 非工序隔离模式：仅替换组标识
                    groupKey = replaceGroupKey;
                }

                // Each group is passed to calPickQty on its own, so its priority and substitute
                // logic applies only within that group.
                oprGroupMap.computeIfAbsent(groupKey, k -> new ArrayList<>(4)).add(stockEntry);
            }

            // 为每个工序分组计算独立的领取套数
            for (Map.Entry<String, List<Map<String, Object>>> oprGroup : oprGroupMap.entrySet()) {
                // Stored under "entryPk_groupKey", for example "555_P1_10-0123". A later entry
                // with the same key overwrites the earlier value in the shared context map.
                String groupKey = oprGroup.getKey();
                List<Map<String, Object>> oprStockCol = oprGroup.getValue();

                // 在分组内计算领料套数（考虑替代组优先级）
                BigDecimal oprPickQty =
                    calPickQty(transactiontypeMap, order, oprStockCol, qty, measureunit, stockUnit, simCtx);

                // 记录到模拟领取数量Map
                simCtx.getSimulateOprPickQtyMap().put(entryPk + "_" + groupKey, oprPickQty);
            }
        }
    }

    /**
     * Returns the transaction type's controlscope, or null when the order's type is not in the
     * map.
     */
    public static String getControlScope(DynamicObject manuBill,
        Map<String, DynamicObject> transactiontypeMap) {
        DynamicObject transactiontype = manuBill.getDynamicObject("transactiontype");
        DynamicObject transtype = transactiontypeMap.get(transactiontype.getPkValue().toString());
        if (transtype != null) {
            return transtype.getString("controlscope");
        }
        return null;
    }

    /**
     * The field list for the picking query; getrowMap reads the stockentry fields by these names,
     * and the header orderno and orderentryid fields form the grouping key.
     */
    private static String selectStockProperties() {
        // 需要查询的字段
        StringBuilder selector = new StringBuilder();
        selector.append("id");
        selector.append("," + MftOrderCalMaterialUtils.KEY_TEXT_ORDER);
        selector.append("," + MftOrderCalMaterialUtils.KEY_PRMT_ORDERENTRYID);
        selector.append(",stockentry.qtytype");// 数量类型--当前领料单的
        selector.append(",stockentry.wipqty");
        selector.append(",stockentry.id");
        selector.append(",stockentry.actissueqty");
        selector.append(",stockentry.feedingqty");
        selector.append(",stockentry.rejectedqty");
        selector.append(",stockentry.scrapqty");
        selector.append(",stockentry.demandqty");
        selector.append(",stockentry.standqty");
        selector.append(",stockentry.fixscrap");
        selector.append(",stockentry.unissueqty");
        selector.append(",stockentry.isbackflush");
        selector.append(",stockentry.iskeypart");
        selector.append(",stockentry.issuemode");// 消耗方式
        selector.append(",stockentry.materialunitid");
        selector.append(",stockentry.useratio");// 配比
        selector.append(",stockentry.priority");
        selector.append(",stockentry.newreplacegroupid");
        selector.append(",stockentry.replaceplan");
        selector.append(",transactiontypeid");
        selector.append(",transactiontypeid.isconsiderloss");
        selector.append(",stockentry.processseq");// 工序
        selector.append(",stockentry.oprno");// 工序行号
        return selector.toString();
    }

    /**
     * 获取工单关联的生产领料分录数据
     * <p>
     * 每条查询结果的领料单明细作为一个独立的 Map 存入列表。
     * </p>
     *
     * @param filter 子项过滤条件
     * @param entityMap 实体配置
     * @return key=orderno@orderentryid, 当前工单子项关联的生产领料单数据集合
     */
    private static Map<String, List<Map<String, Object>>> getStockMap(QFilter filter, Map<String, String> entityMap) {
        // 返回数据结构
        Map<String, List<Map<String, Object>>> stockMap = new HashMap<>();
        // 查询生产领料单数据
        try (DataSet stockData = QueryServiceHelper.queryDataSet("query_stockdata", entityMap.get(ENTITY_STOCK),
            MftOrderCalMaterialUtils.selectStockProperties(), new QFilter[] {filter}, " orderno,orderentryid")) {
            // Every result row is one picking detail; rows are appended in query order (orderno,
            // orderentryid) to the list for their key.
            for (Row row : stockData) {
                Map<String, Object> rowMap = new HashMap<>();
                List<Map<String, Object>> rowList = new ArrayList<>();
                Object billnoKey = row.getString(KEY_TEXT_ORDER);
                // Example key: order "MO001" with entry 555 gives "MO001@555", matching what
                // calMaterial builds from its srcMap key and entry pk.
                String stockMapkey = billnoKey + "@" + row.get(KEY_PRMT_ORDERENTRYID);
                // 每条记录独立存储为Map对象
                if (stockMap.containsKey(stockMapkey)) {
                    // An existing key appends to its stored list; a new key stores a fresh one-row
                    // list.
                    rowList = stockMap.get(stockMapkey);
                    rowMap = getrowMap(row);
                    rowList.add(rowMap);
                } else {
                    rowList = new ArrayList<>();
                    rowMap = getrowMap(row);
                    rowList.add(rowMap);
                    stockMap.put(stockMapkey, rowList);
                }
            }
        }
        return stockMap;
    }

    /**
     * 将领料单明细行数据转换为 Map 对象
     * <p>
     * 提取所有用于领料套数计算的字段，存入 HashMap 以便后续使用。
     * </p>
     *
     * @param row 领料单明细查询行
     * @return 包含所有计算所需字段的 Map
     */
    private static Map<String, Object> getrowMap(Row row) {
        // 领料单体数据,只取计算所需的字段,存为map对象
        Map<String, Object> rowMap = new HashMap<>(24);
        // Copies only the fields used by the calculations. Numeric fields can be null here, and
        // the readers treat null as zero.
        rowMap.put("actissueqty", row.getBigDecimal("stockentry.actissueqty"));
        rowMap.put("feedingqty", row.getBigDecimal("stockentry.feedingqty"));// 送料数量
        rowMap.put("rejectedqty", row.getBigDecimal("stockentry.rejectedqty"));// 拒退数量
        rowMap.put("scrapqty", row.getBigDecimal("stockentry.scrapqty"));// 报废数量
        rowMap.put("demandqty", row.getBigDecimal("stockentry.demandqty"));
        rowMap.put("fixscrap", row.getBigDecimal("stockentry.fixscrap"));// 定额损耗
        rowMap.put("qtytype", row.getString("stockentry.qtytype"));
        rowMap.put("isbackflush", row.getString("stockentry.isbackflush"));// 是否倒冲
        rowMap.put("issuemode", row.getString("stockentry.issuemode"));// 消耗方式
        rowMap.put("iskeypart", row.getBoolean("stockentry.iskeypart"));// 是否关键件
        rowMap.put("standqty", row.getBigDecimal("stockentry.standqty"));
        rowMap.put("materialunitid", row.getString("stockentry.materialunitid"));// 领料单的基本计量单位
        rowMap.put("useratio", row.getBigDecimal("stockentry.useratio"));// 计算配比参与计算
        rowMap.put("newreplacegroupid", row.getString("stockentry.newreplacegroupid"));// 领料计算并列排序
        rowMap.put("priority", row.getLong("stockentry.priority"));// 优先级
        // The query field replaceplan is stored as "replaceplanId", the name both grouping methods
        // read.
        rowMap.put("replaceplanId", row.getLong("stockentry.replaceplan"));// 替代方案
        rowMap.put("stockEntryId", row.getLong("stockentry.id"));// 明细行ID
        rowMap.put("processseq", row.getString("stockentry.processseq"));// 工序
        rowMap.put("oprno", row.getString("stockentry.oprno"));// 工序行号
        rowMap.put("orderentryid", row.getLong("orderentryid"));// 工单分录ID
        return rowMap;
    }

    /**
     * Copies the status to every row of the same tree collection whose pid equals the entry pk, so
     * child rows follow their parent. Each row must have a non-null pid.
     */
    private static void updateProPickStatus(DynamicObjectCollection col, Object pkvalue,
        String status) {
        for (DynamicObject row : col) {
            String pid = row.getString("pid");
            if (pid.equals(pkvalue.toString())) {
                row.set("pickstatus", status);
            }
        }
    }

    /**
     * Gathers the distinct material unit ids over all picking rows, so each unit is looked up
     * once.
     */
    private static Map<String, String> getStockUnit(Map<String, List<Map<String, Object>>> stockMap) {
        Set<String> basunitList = new HashSet<>(20);
        if (stockMap != null && CollectionUtils.isNotEmpty(stockMap.values())) {
            stockMap.values()
                .forEach(stocks -> stocks.forEach(entry -> basunitList.add((String)entry.get("materialunitid"))));
        }

        // The map returned here is keyed by unit id and holds the "precision@@account code"
        // strings that calPickQtyByEntry splits.
        return CalMaterialServiceOp.getMeasureunitData(basunitList);
    }

    /**
     * 模拟计算配对数
     * 
     * @param manuidSet
     * @param manuEntryidSet
     * @param modetype
     * @return key为生产工单子项id
     */
    public static Map<Long, BigDecimal> simulatePickPairs(Set<String> manuidSet, Set<String> manuEntryidSet,
        String modetype) {
        // Defaults to a context built with false, so this simulation path does not save.
        return simulatePickPairs(manuidSet, manuEntryidSet, modetype, new SimulateContext(false));
    }

    /**
     * 模拟计算配对数 - 支持强制不持久化模式
     * <p>
     * 此方法支持使用 {@link SimulateContext} 控制数据持久化行为，
     * 可在模拟模式下计算配对数而不修改数据库。
     * </p>
     *
     * @param manuidSet 生产工单单据头Id集合
     * @param manuEntryidSet 生产工单单据体Id集合
     * @param modetype 运行类型
     * @param simCtx 模拟上下文，控制是否持久化
     * @return key为生产工单子项id，value为配对数
     */
    public static Map<Long, BigDecimal> simulatePickPairs(Set<String> manuidSet, Set<String> manuEntryidSet,
        String modetype, SimulateContext simCtx) {
        // Empty or null id sets return an empty map without running the calculation.
        Map<Long, BigDecimal> resultMap = new HashMap<>(manuEntryidSet.size());
        if (manuidSet == null || manuidSet.isEmpty() || manuEntryidSet == null || manuEntryidSet.isEmpty()) {
            // 如果没有传递有效的id集合，则返回空数据
            return resultMap;
        } else {
            // The service op runs the calculation for the given orders and entries with the
            // caller's context and returns the orders it computed.
            CalMaterialServiceOp op = new CalMaterialServiceOp(manuidSet, manuEntryidSet, modetype, "1");
            // 使用模拟上下文计算
            Map<String, DynamicObject> orderData = op.invoke(simCtx);
            // Reads back pickingpairs only for requested entries; entries skipped by the
            // calculation keep whatever value they had, possibly null.
            for (DynamicObject order : orderData.values()) {
                DynamicObjectCollection col = order.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject entry : col) {
                    Long pk = (Long)entry.getPkValue();
                    if (manuEntryidSet.contains(pk.toString())) {
                        BigDecimal pickQty = entry.getBigDecimal(KEY_PICKINGPAIRS);// 领料套数
                        resultMap.put(pk, pickQty);
                    }
                }
            }
        }
        return resultMap;
    }

    /**
     * 模拟计算配对数 - 支持按工序模拟（返回带 key 信息的结果）
     * <p>
     * 此方法返回的数据包含每个工序的模拟领取数量。
     * </p>
     *
     * @param manuidSet 生产工单单据头Id集合
     * @param manuEntryidSet 生产工单单据体Id集合
     * @param modetype 运行类型
     * @param oprIsolate 是否按工序隔离
     * @return 模拟领取数量Map
     */
    public static Map<String, BigDecimal> simulatePickPairsWithOprKey(Set<String> manuidSet,
        Set<String> manuEntryidSet,
        String modetype,
        boolean oprIsolate) {
        // Builds a non-saving context with the requested isolation, so the keys either include
        // process sequence and operation number or are only the substitute key.
        SimulateContext simCtx = new SimulateContext(false);
        simCtx.setOprIsolate(oprIsolate);
        return simulatePickPairsWithOprKey(manuidSet, manuEntryidSet, modetype, simCtx);
    }

    /**
     * 模拟计算配对数 - 支持按工序模拟（返回带 key 信息的结果）
     * <p>
     * 此方法返回的数据包含每个工序的模拟领取数量。
     * </p>
     *
     * @param manuidSet 生产工单单据头Id集合
     * @param manuEntryidSet 生产工单单据体Id集合
     * @param modetype 运行类型
     * @param simCtx 模拟上下文
     * @return 模拟领取数量Map
     */
    public static Map<String, BigDecimal> simulatePickPairsWithOprKey(Set<String> manuidSet,
        Set<String> manuEntryidSet,
        String modetype,
        SimulateContext simCtx) {
        if (manuidSet == null || manuidSet.isEmpty() || manuEntryidSet == null || manuEntryidSet.isEmpty()) {
            // 如果没有传递有效的id集合，则返回空数据
            return new HashMap<>(0);
        } else {
            // Returns the per-operation quantity map that the service op collects, keyed
            // "entryPk_groupKey".
            CalMaterialServiceOp op = new CalMaterialServiceOp(manuidSet, manuEntryidSet, modetype, "1");
            // 使用模拟上下文计算
            return op.invokeWithOprPickQtyMap(simCtx);
        }
    }

    /**
     * 领料计算结果封装类
     * <p>
     * 用于封装计算结果和模拟领取数量Map，
     * 便于调用方同时获取工单数据和模拟数据。
     * </p>
     */
    public static class CalMaterialResult {
        /**
         * Both maps are stored as given, without copying.
         */
        private final Map<String, DynamicObject> srcMap;
        private final Map<String, BigDecimal> simulateOprPickQtyMap;

        /**
         * The second map is usually the context's simulateOprPickQtyMap, so it already holds the
         * values recorded during the run.
         */
        public CalMaterialResult(Map<String, DynamicObject> srcMap,
                Map<String, BigDecimal> simulateOprPickQtyMap) {
            this.srcMap = srcMap;
            this.simulateOprPickQtyMap = simulateOprPickQtyMap;
        }

        /**
         * @return 计算后的工单数据Map
         */
        public Map<String, DynamicObject> getSrcMap() {
            return srcMap;
        }

        /**
         * @return 模拟按工序领取数量Map
         */
        public Map<String, BigDecimal> getSimulateOprPickQtyMap() {
            return simulateOprPickQtyMap;
        }
    }

}
