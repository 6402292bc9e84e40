/*
 * Runs automatic backflush of production components. For each source document entry (production
 * receipt, return bill, order report, process report and similar), it finds the production pick
 * list ("stock" bill) of the order entry and works out the quantity due for each component line.
 * It then pushes issue or return bills through the conversion service, saves, submits and audits
 * them, and rolls back any that fail. backFlushbatch is the entry point: it orders the inputs,
 * loads stock bills and existing pick entries into thread-local caches, calls autoBackFlush per
 * input and clears every cache in its finally block. A distributed cache marks which operation
 * keys have already used a cached stock bill of an order entry, so a repeat of the same operation
 * reloads the bill. updateBFStatusByEntryId is a separate path that recomputes and saves each
 * source entry's backflush status from issued versus due quantities.
 */
package kd.scmc.im.common.mdc.utils;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ThreadLocals;
import kd.scmc.im.business.helper.api.InvRealAccQueryService;
import kd.scmc.im.business.mdc.backflush.AbstractBackFlushStatusUpdater;
import kd.scmc.im.business.mdc.backflush.BackFlushStatusUpdaterFactory;
import kd.scmc.im.business.mdc.backflush.TailDiffBackFlushHelper;
import kd.scmc.im.common.mdc.helper.AutoBackFlushHelper;
import kd.scmc.im.common.mdc.helper.NoUpdateInvFieldsHelper;
import kd.scmc.im.common.mdc.model.BackFlushArg;
import kd.scmc.im.formplugin.mdc.mftouttpl.bf.BfEditInfo2ReqOutBillHandle;
import kd.sdk.scmc.im.mdc.extpoint.IAutoBackFlushExt;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Holds only static members. Its two thread-local maps are meaningful only while one
 * backFlushbatch call runs on the current thread, because that call fills them and removes them in
 * its finally block.
 */
public class AutoBackFlushUtils {
    private static Log logger = LogFactory.getLog(AutoBackFlushUtils.class);
    /**
     * Key of the source entity name in every parameter map. Most branches compare its value
     * against entity numbers, for example the process-based ones listed by getProcessStr.
     */
    private static final String KEY_BILLENTITY = "billentity";
    /**
     * Per-thread map from order entry id to its loaded stock bill. preCacheStock and getStocks
     * fill it. preCacheUnExistBFInfo and clearRedisFlag read it, and dealStock reads it to choose
     * where existing pick entries come from. It must be removed after each batch so that a pooled
     * thread does not reuse bills from an earlier batch.
     */
    private static final ThreadLocal<Map<Long, DynamicObject>> STOCK_CACHE_ORDERENTRYID =
        ThreadLocals.create(() -> new ConcurrentHashMap<>());// 根据线程，按订单分录ID缓存领料单
    /**
     * Per-thread map keyed "sourceType,sourceEntryId,stockEntryId". Each value lists the existing
     * issue or return bill rows that point at that pair. preCacheUnExistBFInfo fills it and
     * dealStock reads it when the stock cache is not empty.
     */
    private static final ThreadLocal<Map<String, List<DynamicObject>>> PICK_CACHE_SRCENTRYID_STOCKENTRYID =
        ThreadLocals.create(() -> new ConcurrentHashMap<>());// 已存在的领料/退料单分录缓存
    /**
     * Entity of the reservation bills. dealProorderReserve creates one, and autoBackFlushStock
     * deletes it in its finally block once the push has finished.
     */
    private static final String IM_MDC_REQRESERVE = "im_mdc_reqreserve";

    private static final DistributeSessionlessCache cache =
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();// 分布式缓存
    /**
     * Lifetime in seconds of each marker field written into the distributed cache.
     */
    private static final int STOCK_TIMEOUT = 3600;// 1小时
    /**
     * Prefix of distributed cache keys; for example order entry 7 uses key "backFlushStock_7".
     */
    private static final String STOCK_CACHE_KEY = "backFlushStock_";

    /**
     * 自动倒冲 批量
     * 
     * @param bfParam
     * @return
     */
    public static Map<Long, String> backFlushbatchTX(List<Map<String, Object>> bfParam, boolean isOpenTX) {
        // Passes the list straight to backFlushbatch and returns its per-bill result map
        // unchanged.
        return backFlushbatch(bfParam);
    }

    /**
     * 自动倒冲 批量
     *
     * @param bfParam
     *            参数
     * @return map参数
     */
    public static Map<Long, String> backFlushbatch(List<Map<String, Object>> bfParam) {
        // Result map from source bill id to accumulated error text; an empty string for an id
        // means every entry of that bill either went through or was skipped silently.
        Map<Long, String> bfRes = new HashMap<>(16);
        // Start time for the performance metric recorded in the finally block, whether the batch
        // succeeds or throws.
        long startTime = BillOperPerfMetricsHelper.start();
        // Metric name comes from the first item's entity; it is empty when the list is null or
        // empty.
        String entityName = bfParam != null && !bfParam.isEmpty() ? (String)bfParam.get(0).get(KEY_BILLENTITY) : "";
        boolean success = true;
        try {
            // 尾差倒冲，缓存倒冲数据
            TailDiffBackFlushHelper.setSrcBillAutoBFHolderData(bfParam);
            // 按工序倒冲时，按订单分录分组并按工序号分层排序
            bfParam = sortByOrderEntryIdAndOprNo(bfParam);
            // 按工序倒冲时，一次性查询并缓存领料单
            preCacheStock(bfParam);
            // 一次性查询并缓存已存在的领料/退料单分录
            preCacheUnExistBFInfo(bfParam);
            // Items are handled one at a time in the sorted order; an item's own failure does not
            // stop later items.
            for (Map<String, Object> objInfo : bfParam) {
                String backFlushRes;
                try {
                    // Returns "" on success or a message prefixed with the bill number; business
                    // exceptions become that item's result, while any other exception leaves the
                    // loop and fails the whole batch.
                    backFlushRes = autoBackFlush(objInfo);
                } catch (KDBizException e1) {
                    logger.error(e1);
                    // Only marks the metric as failed; the batch continues with the next item.
                    success = false;
                    backFlushRes = e1.getMessage();
                }

                // The same bill id can arrive in several items, such as one process report with
                // several operations; texts are concatenated. Example: id 5 first gives "" then
                // "X", so the stored value becomes "X".
                String oldRes = bfRes.get((Long)objInfo.get("id"));
                if (oldRes != null) {
                    bfRes.put((Long)objInfo.get("id"), oldRes + backFlushRes);
                } else {
                    bfRes.put((Long)objInfo.get("id"), backFlushRes);

                }
            }

        } catch (Exception ex) {
            // Any exception other than a per-item business exception ends the batch; the flag
            // feeds the metric before the exception is rethrown.
            success = false;
            throw ex;
        } finally {
            // Cleanup happens in finally so that no thread state survives an exception.
            TailDiffBackFlushHelper.clearSrcBillAutoBFHolderData();// 清除尾差缓存数据
            // Must run before the stock cache is removed, since it iterates that map's order entry
            // ids to find the distributed keys to delete.
            clearRedisFlag();
            STOCK_CACHE_ORDERENTRYID.remove();
            PICK_CACHE_SRCENTRYID_STOCKENTRYID.remove();
            // bfParam here is the sorted list, which holds the same items as the input.
            int count = bfParam != null ? bfParam.size() : 0;
            BillOperPerfMetricsHelper.record(entityName + "_autobackflush_cost", entityName, "autobackflush", startTime,
                count, success);
        }
        return bfRes;
    }

    /**
     * 删除冗余的redis缓存数据
     */
    private static void clearRedisFlag() {
        // Deletes the whole distributed key of every order entry cached in this thread, dropping
        // all processSeq@@oprNo markers written during the batch so the next batch starts without
        // them.
        Map<Long, DynamicObject> orderEntryIdStocks = STOCK_CACHE_ORDERENTRYID.get();
        for (Long orderEntryId : orderEntryIdStocks.keySet()) {
            String cacheKey = STOCK_CACHE_KEY + orderEntryId;
            cache.remove(cacheKey);
        }
    }

    /**
     * 按订单分录分组，组内按工序号分层排序
     * 
     * @param bfParam
     * @return
     */
    private static List<Map<String, Object>> sortByOrderEntryIdAndOprNo(List<Map<String, Object>> bfParam) {
        // 仅按照工序冲量必须排序
        String processStr = getProcessStr();// sfc_processreportbill,sfc_protransferbill,sfc_manftech
        // Sorting applies only when every item is process-based (one of the getProcessStr entities
        // or prop_processreportbill); one other entity anywhere returns the list in its original
        // order.
        for (Map<String, Object> objInfo : bfParam) {
            String entityName = (String)objInfo.get(KEY_BILLENTITY);
            if (!Arrays.asList(processStr.split(",")).contains(entityName)
                && !"prop_processreportbill".equals(entityName)) {
                return bfParam;
            }
        }
        // 按orderEntryId分组
        Map<Long, List<Map<String, Object>>> grouped = bfParam.stream().collect(Collectors.groupingBy(m -> {
            // Group key is the orderentryid of the last entry in the item's billentry map, since
            // the loop overwrites it; an item with an empty entry map falls into group 0.
            Long orderEntryId = 0L;
            // 显式类型参数
            Map<Object, Map<String, Object>> objEntryInfo = (Map<Object, Map<String, Object>>)m.get("billentry");
            // Each pass replaces orderEntryId, so with several entries only the last one iterated
            // decides the group.
            for (Map.Entry<Object, Map<String, Object>> entry : objEntryInfo.entrySet()) {
                Map<String, Object> map = (Map<String, Object>)entry.getValue();
                orderEntryId = (Long)map.get("orderentryid");
            }
            return orderEntryId;
        }));

        // 排序
        List<Map<String, Object>> result = new ArrayList<>();
        // groupingBy builds a HashMap, so the order of groups in the result follows that map, not
        // the input; within a group items are sorted by their getProcessNumber string, compared as
        // text.
        grouped.forEach((orderEntryId, group) -> {
            // 按工序号排序
            group.sort(Comparator.comparing(m -> getProcessNumber((Map<String, Object>)m)));
            // 分层处理：每层每个工序号只取一条，重复工序号的放入下一层

            // 初始化队列用于按层处理工序
            Queue<List<Map<String, Object>>> queue = new LinkedList<>();
            // 添加初始工序列表到队列
            queue.add(new ArrayList<>(group));

            // Layering example for one order entry with keys [1@@10, 1@@10, 2@@20]: the first pass
            // emits 1@@10 and 2@@20, the duplicate 1@@10 goes to the next layer and is emitted
            // after them. A repeated operation key therefore comes after every distinct key of its
            // group, and getStocks then finds its marker and reloads the stock bill.
            while (!queue.isEmpty()) {
                // 获取并移除队列的头部工序列表
                List<Map<String, Object>> currentList = queue.poll();

                // 创建当前层工序列表和下一层工序列表
                List<Map<String, Object>> currentLevel = new ArrayList<>();
                // Items whose operation key is already in this layer wait here for a later pass;
                // the loop ends once a pass leaves this list empty.
                List<Map<String, Object>> nextLevel = new ArrayList<>();
                // 创建一个集合来跟踪已经添加到当前层的工序编号
                Set<String> seenOprnos = new HashSet<>();

                // 遍历当前层工序列表
                currentList.forEach(map -> {
                    // 获取工序编号
                    String oprno = getProcessNumber((Map<String, Object>)map);

                    // 检查工序编号是否已经在当前层中
                    if (seenOprnos.add(oprno)) {
                        // 如果工序编号尚未添加到当前层，添加到当前层列表
                        currentLevel.add(map);
                    } else {
                        // 如果工序编号已经添加到当前层，将其添加到下一层列表
                        nextLevel.add(map);
                    }
                });

                // 将当前层的工序列表添加到结果列表中
                result.addAll(currentLevel);

                // 如果下一层列表不为空，进行排序后添加到队列中
                if (!nextLevel.isEmpty()) {
                    // 对下一层工序列表进行排序
                    nextLevel.sort(Comparator.comparing(m -> getProcessNumber((Map<String, Object>)m)));
                    // 将排序后的下一层工序列表添加到队列中
                    queue.add(nextLevel);
                }
            }
        });
        // The result holds each input item exactly once, grouped by order entry and layered by
        // operation key.
        return result;
    }

    /**
     * 按工序倒冲时，预先查询所有倒冲对象对应的领料（退料）单数据
     * 
     * @param bfParam
     */
    private static void preCacheStock(List<Map<String, Object>> bfParam) {
        // 仅按照工序冲量的生产倒冲
        String processStr = getProcessStr();// sfc_processreportbill,sfc_protransferbill,sfc_manftech
        // Same all-process rule as the sort: a single other entity returns without loading, which
        // leaves the thread cache empty, so preCacheUnExistBFInfo skips and dealStock queries
        // existing pick entries per entry.
        for (Map<String, Object> objInfo : bfParam) {
            String entityName = (String)objInfo.get(KEY_BILLENTITY);
            if (!Arrays.asList(processStr.split(",")).contains(entityName)
                && !"prop_processreportbill".equals(entityName)) {
                return;
            }
        }
        // 按stockname分组
        Map<String, List<Map<String, Object>>> grouped =
            bfParam.stream().collect(Collectors.groupingBy(m -> (String)m.get("stockname")));

        // One load per stock entity (the "stockname" value), filtered by all order entry ids of
        // that group at once instead of one query per item.
        for (Map.Entry<String, List<Map<String, Object>>> groupEntry : grouped.entrySet()) {
            String stockName = groupEntry.getKey();
            List<Map<String, Object>> bfInfo = groupEntry.getValue();
            // As in the sort, only the last billentry entry's orderentryid is taken per item; the
            // set removes duplicates.
            Set<Long> orderEntryIds = bfInfo.stream().map(k -> {
                Long orderEntryId = 0L;
                // 显式类型参数
                Map<Object, Map<String, Object>> objEntryInfo = (Map<Object, Map<String, Object>>)k.get("billentry");
                for (Map.Entry<Object, Map<String, Object>> entry : objEntryInfo.entrySet()) {
                    Map<String, Object> innerMap = (Map<String, Object>)entry.getValue();
                    orderEntryId = (Long)innerMap.get("orderentryid");
                }
                return orderEntryId;
            }).collect(Collectors.toSet());
            QFilter qfilter = new QFilter("orderentryid", "in", orderEntryIds);
            // Loads with the same field list as getStocks, so a cached bill and a reloaded one
            // carry the same properties.
            DynamicObject[] mftStocks =
                BusinessDataServiceHelper.load(stockName, getSelectPro(stockName), new QFilter[] {qfilter});
            if (mftStocks != null) {
                // Keyed by the bill's order entry id; if two bills share one order entry, the one
                // loaded later replaces the earlier one.
                for (DynamicObject mftStock : mftStocks) {
                    // 按订单分录ID缓存
                    STOCK_CACHE_ORDERENTRYID.get().put(getOrderEntryIdByStock(mftStock), mftStock);
                }
            }
        }
    }

    /**
     * 根据领料单获取订单分录ID
     * 
     * @param saveBomStock
     * @return
     */
    public static Long getOrderEntryIdByStock(DynamicObject saveBomStock) {
        // The field may hold a referenced object, whose primary key is used, or a raw value. A
        // null field or a non-numeric value gives 0, because NumberUtils.toLong returns 0 on parse
        // failure.
        Object orderEntryObj = saveBomStock.get("orderentryid");
        if (orderEntryObj != null) {
            Object newObj = orderEntryObj instanceof DynamicObject ? ((DynamicObject)orderEntryObj).getPkValue() : orderEntryObj;
            return NumberUtils.toLong(newObj.toString());
        }
        return 0L;
    }

    /**
     * 预先查询已缓存领料单对应的、已存在的领料/退料单分录，并缓存
     * 
     * @param bfParam
     */
    private static void preCacheUnExistBFInfo(List<Map<String, Object>> bfParam) {
        // Runs only when preCacheStock cached at least one stock bill; otherwise the pick cache
        // stays empty and dealStock falls back to per-entry queries.
        Map<Long, DynamicObject> stocks = STOCK_CACHE_ORDERENTRYID.get();
        if (stocks != null && stocks.size() > 0) {// 有生产订单的领料单
            // Collects every stock entry id of every cached bill; the query below matches pick
            // entries against these ids.
            List<Long> stockEntryId = new ArrayList<>();
            for (DynamicObject stock : stocks.values()) {
                // 已存在的
                DynamicObjectCollection stockEntry = stock.getDynamicObjectCollection("stockentry");
                stockEntryId
                    .addAll(stockEntry.stream().map(k -> k.getLong("id")).collect(Collectors.toList()));

            }
            // 按领料单/退料单实体分组
            Map<String, List<Map<String, Object>>> grouped = bfParam.stream().collect(Collectors.groupingBy(m -> {
                // Items whose source maps to "G" (production return bills) are looked up among
                // return orders; every other source type is looked up among issue orders.
                String sourcebillType = getSourcebillStr(m.get(KEY_BILLENTITY).toString());
                String entityName = "im_mdc_mftproorder";
                if (StringUtils.equals("G", sourcebillType)) {
                    entityName = "im_mdc_mftreturnorder";
                }
                return entityName;
            }));
            for (Map.Entry<String, List<Map<String, Object>>> groupEntry : grouped.entrySet()) {
                // Source entry ids are the keys of each item's billentry map, parsed as long, so a
                // key must be numeric text or a number.
                List<Long> srcEntryId = new ArrayList<>();
                String pickEntityName = groupEntry.getKey();
                List<Map<String, Object>> bfInfos = groupEntry.getValue();
                for (Map<String, Object> bfInfo : bfInfos) {
                    Map<Object, Map<String, Object>> objEntryInfo =
                        (Map<Object, Map<String, Object>>)bfInfo.get("billentry");
                    for (Map.Entry<Object, Map<String, Object>> entry : objEntryInfo.entrySet()) {
                        srcEntryId.add(Long.parseLong(entry.getKey().toString()));
                    }
                }
                // Rows must point at one of these source entries and one of the cached stock
                // entries, and have both charge-off flags false.
                QFilter filter = new QFilter("billentry.srcbillentryid", "in", srcEntryId);
                filter.and(new QFilter("billentry.mainbillentryid", "in", stockEntryId));
                filter.and(new QFilter("ischargeoff", "=", Boolean.FALSE));
                filter.and(new QFilter("ischargeoffed", "=", Boolean.FALSE));

                // 键：单据类型,源单分录ID,领料单分录ID 值：领料/退料单分录值列表
                DynamicObjectCollection bills =
                    QueryServiceHelper.query(pickEntityName,
                        "billentry.srcbillentity,billentry.srcbillentryid,billentry.mainbillentryid,billentry.remainreturnbaseqty", new QFilter[] {filter});
                // One result row per pick entry; several rows with the same key are kept together
                // in one list.
                for (DynamicObject bill : bills) {
                    // 例如 A,24623429,270718
                    String sourcebillentry = StockBackFlushUtils.getSourceBillType(bill);
                    String sourcebillentryid = bill.getString("billentry.srcbillentryid");
                    String stockentryid = bill.getString("billentry.mainbillentryid");
                    String idStr = sourcebillentry + "," + sourcebillentryid + "," + stockentryid;
                    Map<String, List<DynamicObject>> pickCache = PICK_CACHE_SRCENTRYID_STOCKENTRYID.get();
                    // computeIfAbsent keeps every row under a repeated key instead of replacing
                    // the earlier ones.
                    List<DynamicObject> picks = pickCache.computeIfAbsent(idStr, (k) -> new ArrayList<>());
                    picks.add(bill);
                }
            }
        }
    }

    /**
     * Collects every entry key of every item into one list and updates them in one call, using the
     * entity name of the last item, so all items are expected to share one entity.
     */
    private static void batchUpdateBFStatus(List<Map<String, Object>> bfParam) {
        List<Object> entryIdList = new ArrayList<>(10);
        String entityName = "";
        for (Map<String, Object> objInfo : bfParam) {
            entityName = (String)objInfo.get(KEY_BILLENTITY);
            Map<Object, Map<String, Object>> objEntryInfo =
                (Map<Object, Map<String, Object>>)objInfo.get("billentry");
            for (Map.Entry<Object, Map<String, Object>> entry : objEntryInfo.entrySet()) {
                entryIdList.add(entry.getKey());
            }
        }
        updateBFStatusByEntryId(entryIdList, entityName);
    }

    /**
     * 根据源单分录ID，更新倒冲状态
     * 
     * @param entryIdList
     * @param entityName
     */
    public static void updateBFStatusByEntryId(List<Object> entryIdList, String entityName) {
        // 倒冲状态需更新的单据
        Set<String> updateSet = Sets.newHashSet("im_mdc_mftmanuinbill", "pom_mftorderreport", "sfc_processreportbill",
            "im_mdc_mftreturnbill", "prop_mftorderreport", "prop_processreportbill");
        // Only these six entities carry a backflush status; for any other entity the method
        // returns without querying or saving.
        if (!updateSet.contains(entityName)) {
            return;
        }
        // Defaults fit the production receipt bill: header selects, source type "A", quantity in
        // billentry.baseqty and entries keyed by billentry.id.
        String selectString = "id,billno";
        String sourcebill = "A";
        String baseqtyName = "billentry.baseqty";
        String entryIdName = "billentry.id";
        // Report entities read summary entries (sumentry) and their completed base quantity, while
        // receipt and return bills read billentry. Source letters used here: receipt A, pom report
        // B, sfc process report C, return bill G, prop order report H, prop process report I.
        if (entityName.equals("im_mdc_mftmanuinbill")) {// 生产入库单
            selectString = StockBackFlushUtils.getMftInBillSelects();
        } else if (entityName.equals("pom_mftorderreport")) {// 生产订单汇报
            selectString = StockBackFlushUtils.getMftOrderReportSelects();
            entryIdName = "sumentry.id";
            sourcebill = "B";
            baseqtyName = "sumentry.completbsqty";
        } else if (entityName.equals("sfc_processreportbill")) {// 工序汇报单
            selectString = StockBackFlushUtils.getSfcReportSelects();
            entryIdName = "sumentry.id";
            sourcebill = "C";
            baseqtyName = "sumentry.completbaseqty";
        } else if (entityName.equals("im_mdc_mftreturnbill")) {// 生产退料单
            sourcebill = "G";
            selectString = StockBackFlushUtils.getMftInBillSelects();
        } else if (entityName.equals("prop_mftorderreport")) {// prop_mftorderreport 订单汇报
            selectString = StockBackFlushUtils.getMftOrderReportSelects();
            entryIdName = "sumentry.id";
            sourcebill = "H";
            baseqtyName = "sumentry.completbsqty";
        } else if (entityName.equals("prop_processreportbill")) {// prop_processreportbill 工序汇报单
            selectString = StockBackFlushUtils.getSfcReportSelects();
            entryIdName = "sumentry.id";
            sourcebill = "I";
            baseqtyName = "sumentry.completbaseqty";
        }
        // Ids are parsed through toString, so Long or numeric String inputs both work; non-numeric
        // text throws NumberFormatException.
        List<Long> entryIds = entryIdList.stream().map(e -> Long.parseLong(e.toString())).collect(Collectors.toList());
        QFilter q = new QFilter(entryIdName, "in", entryIds);
        // Result rows are flat query rows, with one row per selected entry of each bill.
        DynamicObjectCollection bills = QueryServiceHelper.query(entityName, selectString, new QFilter[] {q});
        // billInfo maps each source entry id to the keys of its component lines; bfQty and
        // bfStockEntry are keyed by the same "type,sourceEntryId,stockEntryId" strings.
        Map<Object, Set<String>> billInfo = new HashMap<>(16);// <源单分录id,<倒冲键>值>
        Map<String, BigDecimal> bfQty = new HashMap<>(16);// <倒冲键，应倒冲数量>
        Map<String, DynamicObject> bfStockEntry = new HashMap<>(16);// <倒冲键，领料单分录对象>

        List<String> existEntryIds = new ArrayList<>(10);// 存在出入库的源单分录
        // 根据源单Id，获取需要倒冲的集合信息
        getBFQty(billInfo, bfQty, bfStockEntry, existEntryIds, bills, sourcebill, baseqtyName, entryIdName, entityName);
        // 查询领料，退料单中已存在的倒冲信息，key：单据类型,源单分录ID,领料单分录ID
        Map<String, List<Object>> unExistRes = StockBackFlushUtils.getUnExistBFInfo(existEntryIds);
        // Each value list in unExistRes starts with the quantity already backflushed for that key,
        // which updateStockBFStatus reads as its first element.
        logger.info("------updateBFStatusByEntryId------unExistRes：" + unExistRes);
        // 更新分录的倒冲状态，key：sourcebill + "," + entryId+ "," + 领料单分录ID 值：倒冲标识
        Map<String, String> bfStatus = new HashMap<>(16);
        // First a status per component key is derived, then those statuses are folded into one
        // status per source entry.
        updateStockBFStatus(unExistRes, bfQty, bfStockEntry, bfStatus);
        Map<Object, String> sourceBFStatus = new HashMap<>(16);
        updateSourceBFStatus(sourceBFStatus, billInfo, bfStatus);
        // 关闭操作也要加上倒冲标识
        if (BackFlushStatusUpdaterFactory.isSupported(entityName)) {
            // Updater results are applied with putAll after the per-entry fold, so for any entry
            // they return, their status replaces the folded one.
            AbstractBackFlushStatusUpdater updater = BackFlushStatusUpdaterFactory.getUpdater(entityName);
            sourceBFStatus.putAll(updater.getSourceBillStatusWithClose(existEntryIds, billInfo, bfStatus));
        }
        logger.info("------updateBFStatusByEntryId------bfStatus：" + bfStatus);
        // Writes the final statuses to the entries of the source bills.
        updateSourceBFStatusById(entryIds, sourceBFStatus, entityName, entryIdName);
    }

    /**
     * 更新源单分录的倒冲状态
     * 
     * @param entryIds
     * @param sourceBFStatus
     * @param entityName
     * @param entryIdName
     */
    public static void updateSourceBFStatusById(List<Long> entryIds, Map<Object, String> sourceBFStatus,
        String entityName, String entryIdName) {
        // Selects and entry collection depend on entity: the four report entities use sumentry,
        // while receipt and return bills use billentry.
        StringBuilder sels = new StringBuilder();
        String billEntryKey = "";
        if (!"im_mdc_mftmanuinbill".equals(entityName) && !"im_mdc_mftreturnbill".equals(entityName)) { // 生产入库单
            if ("pom_mftorderreport".equals(entityName) || "prop_mftorderreport".equals(entityName)) { // 生产订单汇报
                sels.append("billno,sumentry,sumentry.backflushstatus");
                billEntryKey = "sumentry";
            } else if ("sfc_processreportbill".equals(entityName) || "prop_processreportbill".equals(entityName)) { // 工序汇报单
                sels.append("billno,sumentry,sumentry.backflushstatus");
                billEntryKey = "sumentry";
            }
        } else {
            sels.append("billno,billentry,billentry.backflushstatus");
            billEntryKey = "billentry";
        }
        // 执行修改
        DynamicObject[] loads = BusinessDataServiceHelper.load(entityName, sels.toString(),
            new QFilter[] {new QFilter(entryIdName, "in", entryIds)});
        // An entry with a computed status takes it. An entry with no computed status is set to "F"
        // only if its id was in the request, so other entries of the same bill keep their stored
        // status.
        for (DynamicObject load : loads) {
            DynamicObjectCollection billentrys = load.getDynamicObjectCollection(billEntryKey);
            for (DynamicObject billentry : billentrys) {
                String bfstatus = sourceBFStatus.get(billentry.getPkValue());
                if (bfstatus != null) {
                    billentry.set("backflushstatus", bfstatus);
                } else {
                    // The primary key is cast to Long before the lookup, because the list holds
                    // Long values and a different boxed type would not match.
                    if (entryIds.contains((Long)billentry.getPkValue())) {// 分录的ID在入参列表里面
                        billentry.set("backflushstatus", "F");
                    }
                }
                logger.info("------AutoBackFlushUtils------单据[" + load.getString("billno") + "]最终设置倒冲标识为："
                    + billentry.getString("backflushstatus"));
            }
        }
        // All loaded bills are saved in one update call after every entry has been set.
        SaveServiceHelper.update(loads);
    }

    /**
     * 更新源单的倒冲状态
     *
     * @param sourceBFStatus
     * @param billInfo
     * @param bfStatus
     */
    public static void updateSourceBFStatus(Map<Object, String> sourceBFStatus, Map<Object, Set<String>> billInfo,
        Map<String, String> bfStatus) {
        // Folds the statuses of one source entry's component keys into a single status; the
        // default "B" stands for a mix that fits none of the rules below.
        for (Map.Entry<Object, Set<String>> bill : billInfo.entrySet()) {
            Object key = bill.getKey();
            Set<String> values = bill.getValue();

            String sourceStatus = "B";
            int a = 0;// 未倒冲
            int c = 0;// 全部倒冲
            int f = 0;// 不倒冲
            int e = 0;// 超额倒冲
            // Keys with no status, or with "B", are counted in none of the four counters, which
            // keeps the folded result at "B" unless every non-F key fits one rule.
            for (String value : values) {
                String bfstatus = bfStatus.get(value);
                if ("A".equals(bfstatus)) {
                    a += 1;
                } else if ("C".equals(bfstatus)) {
                    c += 1;
                } else if ("F".equals(bfstatus)) {
                    f += 1;
                } else if ("E".equals(bfstatus)) {
                    e += 1;
                }
            }
            // Checks run in order and the first match wins. Examples: {F,F} gives F, and an empty
            // set also gives F because 0 − 0 = 0. {C,C,F} gives C because 3 − 1 = 2 = c. {C,E}
            // gives E. {A,C} matches none and stays B.
            if (values.size() - f == 0) {// 当发现所有的分录都是不倒冲时，分录设置为不倒冲标志
                sourceStatus = "F";
            } else if (values.size() - f == a) {// 当都是未倒冲时，分录设置为未倒冲标志
                sourceStatus = "A";
            } else if (values.size() - f == c) {// 当都是全部倒冲时，分录设置为全部倒冲标志
                sourceStatus = "C";
            } else if (values.size() - f == c + e) {// 当都是全部倒冲+超额倒冲时，分录设置为超额倒冲标志
                sourceStatus = "E";
            }
            // Every source entry present in billInfo receives a status, even one whose key set is
            // empty.
            sourceBFStatus.put(key, sourceStatus);
            // 打印日志
            logger.info("------AutoBackFlushUtils------倒冲标识统计：未倒冲A." + a + " 全部倒冲C." + c + " 不倒冲F." + f + " 超额倒冲E." + e);
        }
    }

    /**
     * 更新领料单状态
     * 
     * @param unExistRes
     * @param bfQty
     * @param bfStockEntry
     * @param bfStatus
     */
    private static void updateStockBFStatus(Map<String, List<Object>> unExistRes, Map<String, BigDecimal> bfQty,
        Map<String, DynamicObject> bfStockEntry, Map<String, String> bfStatus) {
        // Only keys that also appear in bfStockEntry get a status; bfQty holds the same keys,
        // because getBFQty always fills both maps together.
        for (Map.Entry<String, List<Object>> resInfo : unExistRes.entrySet()) {
            String key = resInfo.getKey();
            List<Object> list = resInfo.getValue();
            // The first element is the quantity already backflushed for this key, as a BigDecimal.
            BigDecimal actissuebfqty = (BigDecimal)list.get(0);
            DynamicObject stockEntry = bfStockEntry.get(key);
            if (bfStockEntry.containsKey(key)) {// 需要倒冲的，才进行设置
                // For batch quantity type "B", the quantity actually issued on the stock entry
                // replaces the backflushed sum in the comparison.
                if ("B".equals(stockEntry.getString("qtytype"))) {// 批次倒冲
                    // 批次倒冲数量=实发数
                    actissuebfqty = stockEntry.getBigDecimal("actissueqty");
                }
                // Worked examples with due 10: issued 0 gives A, 4 gives B, 10 gives C and 12
                // gives E. Due 0 with issued 0 gives F, while due 0 with issued 3 gives E because
                // 3 > 0.
                BigDecimal canbfqty = bfQty.get(key);
                if (canbfqty.compareTo(BigDecimal.ZERO) == 0 && actissuebfqty.compareTo(BigDecimal.ZERO) == 0) {
                    bfStatus.put(key, "F");
                    continue;
                }
                if (actissuebfqty.compareTo(BigDecimal.ZERO) == 0) {// 应倒冲>0
                    bfStatus.put(key, "A");
                    continue;
                }
                if (actissuebfqty.compareTo(canbfqty) < 0) {
                    bfStatus.put(key, "B");
                    continue;
                }
                if (actissuebfqty.compareTo(canbfqty) == 0) {
                    bfStatus.put(key, "C");
                    continue;
                }
                if (actissuebfqty.compareTo(canbfqty) > 0) {
                    bfStatus.put(key, "E");
                }

            }
        }
    }

    /**
     * 获取源单分录的应倒冲数量
     * 
     * @param billInfo
     * @param bfQty
     * @param bfStockEntry
     * @param existEntryIds
     * @param bills
     * @param sourcebill
     * @param baseqtyName
     */
    public static void getBFQty(Map<Object, Set<String>> billInfo, Map<String, BigDecimal> bfQty,
        Map<String, DynamicObject> bfStockEntry, List<String> existEntryIds, DynamicObjectCollection bills,
        String sourcebill, String baseqtyName, String entryIdName, String entityName) {
        // Each row from getBFBillInfo is read positionally as [source bill row, stock entry, stock
        // bill].
        List<List<Object>> bfBillInfo = StockBackFlushUtils.getBFBillInfo(bills, sourcebill, null, entityName);
        logger.info("------AutoBackFlushUtils.getBFQty------bfBillInfo大小为：" + bfBillInfo.size());
        for (List<Object> grid : bfBillInfo) {
            DynamicObject bill = (DynamicObject)grid.get(0);
            DynamicObject stockEntry = (DynamicObject)grid.get(1);
            DynamicObject stockDym = (DynamicObject)grid.get(2);
            // A negative due quantity is clamped to zero, so a component due nothing compares as 0
            // in updateStockBFStatus.
            BigDecimal canbfqty = StockBackFlushUtils.getCanBFQty(stockEntry, stockDym, bill, baseqtyName, sourcebill);
            if (canbfqty.compareTo(BigDecimal.ZERO) <= 0) {
                canbfqty = BigDecimal.ZERO;
            }
            // The source entry id is read through the same entry-id field that the query filtered
            // on.
            Object entryId = bill.get(entryIdName);
            Set<String> set = billInfo.get(entryId);
            if (set == null) {
                set = new HashSet<>(10);
            }
            Object stockentryid = stockEntry.getPkValue();
            // Example key: source type "A", entry 100 and stock entry 200 give "A,100,200";
            // updateStockBFStatus and the StockBackFlushUtils lookup both use this exact format.
            String idStr = sourcebill + "," + entryId.toString() + "," + stockentryid.toString();
            logger.info("生产倒冲平台---idStr--" + idStr);
            // Only components with positive demand count toward the source entry's status.
            // Zero-demand components still get a due quantity and a stock entry, but the status
            // fold ignores them; if every component has zero demand, the source entry's set stays
            // empty and folds to F.
            if (stockEntry.getBigDecimal("demandqty").compareTo(BigDecimal.ZERO) > 0) {
                set.add(idStr);
            }
            existEntryIds.add(idStr);

            bfQty.put(idStr, canbfqty);
            logger.info("------AutoBackFlushUtils------应倒冲数量为：" + sourcebill + "+" + idStr + "+" + canbfqty);
            // The set is stored even when empty, so every source entry found gets a billInfo
            // record.
            billInfo.put(entryId, set);
            bfStockEntry.put(idStr, stockEntry);
        }
    }

    /**
     * 批量加载领料(退料)数据
     * 
     * @param bfParam
     * @return
     */
    public static Map<Object, DynamicObject> batchLoadStock(List<Map<String, Object>> bfParam) {
        // Order entry ids are gathered from every entry of every item; the stock entity is taken
        // from the last item and stays "pom_mftstock" when the list is empty.
        Set<Object> orderEntryIdList = new HashSet<>(10);
        String stockName = "pom_mftstock";
        for (Map<String, Object> objInfo : bfParam) {
            stockName = (String)objInfo.get("stockname");
            Map<Object, Map<String, Object>> objEntryInfo =
                (Map<Object, Map<String, Object>>)objInfo.get("billentry");
            for (Map.Entry<Object, Map<String, Object>> entry : objEntryInfo.entrySet()) {
                Map<String, Object> value = (Map<String, Object>)entry.getValue();
                orderEntryIdList.add(value.get("orderentryid"));
            }
        }

        return batchLoadStockByOrderEntryId(orderEntryIdList, stockName);
    }

    /**
     * 批量加载领料(退料)数据
     * 
     * @param orderEntryIdList
     * @param stockName
     * @return
     */
    private static Map<Object, DynamicObject> batchLoadStockByOrderEntryId(Set<Object> orderEntryIdList,
        String stockName) {
        // Keyed by the primary key of the referenced order entry; bills without an order entry
        // reference are left out, and a later bill with the same order entry replaces an earlier
        // one.
        Map<Object, DynamicObject> stockMap = new HashMap<>(16);
        QFilter qfilter = new QFilter("orderentryid", "in", orderEntryIdList);
        DynamicObject[] mftStock =
            BusinessDataServiceHelper.load(stockName,
                "transactiontypeid,transactiontypeid.isbackflush,transactiontypeid.backflushmore,orderentryid,baseqty,"
                    + "stockentry,stockentry.cansendqty,stockentry.backflushtime,stockentry.materialid,stockentry.materialunitid,"
                    + "stockentry.feedingqty,stockentry.qtytype,stockentry.overissuecontrl,stockentry.demandqty,"
                    + "stockentry.fixscrap,stockentry.qtynumerator,stockentry.qtydenominator,stockentry.lackraitioqty,"
                    + "stockentry.rejectedqty,stockentry.actissueqty,stockentry.issuemode,stockentry.isbackflush,"
                    + "stockentry.iskeypart,stockentry.isbulkmaterial,stockentry.qtytype",
                new QFilter[] {qfilter});
        for (DynamicObject stock : mftStock) {
            DynamicObject orderEntry = stock.getDynamicObject("orderentryid");
            if (orderEntry != null) {
                stockMap.put(orderEntry.getPkValue(), stock);
            }
        }
        return stockMap;
    }

    /**
     * 自动倒冲
     * 
     * @param objInfo
     *            参数
     * @return 错误信息
     */
    private static String autoBackFlush(Map<String, Object> objInfo) {
        // 生成错误集合
        List<String> backFlushErrList = new ArrayList<>();
        // Four seq-number lists that dealInfo fills and dealbackFlushErrList reads to build
        // combined messages.
        HashMap<String, List<Integer>> backFlushParam = new HashMap<>();
        backFlushParam.put("backFlushErrList", new ArrayList<>());
        backFlushParam.put("backFlushSuccessList", new ArrayList<>());
        backFlushParam.put("partsuccess", new ArrayList<>());
        backFlushParam.put("successedList", new ArrayList<>());
        Map<Object, Map<String, Object>> objEntryInfo =
            (Map<Object, Map<String, Object>>)objInfo.get("billentry");
        // Each billentry entry is handled separately with its own flattened parameter map.
        for (Map.Entry<Object, Map<String, Object>> entry : objEntryInfo.entrySet()) {
            // "audit" means skip: for order types other than the two production orders nothing is
            // pushed, and dealInfo records nothing for this entry.
            String isSuccessToStock = "audit";
            Map<String, Object> entryBFInfo = getEntryBFInfo(objInfo, entry.getKey());

            if ("pom_mftorder".equals(objInfo.get("ordername")) || "prop_mftorder".equals(objInfo.get("ordername"))) {// 生产订单

                // 自动倒冲
                isSuccessToStock = autoBackFlushStock(entryBFInfo);
            }

            logger.info("自动倒冲---isSuccessToStock:" + isSuccessToStock + "---entryBFInfo--" + entryBFInfo);
            // dealInfo takes seq as an int, so every entry map must carry an Integer "seq"; a
            // missing value would fail on unboxing.
            dealInfo(isSuccessToStock, backFlushErrList, null, (String)entryBFInfo.get("operationkey"),
                (Integer)entryBFInfo.get("seq"), backFlushParam);

        }
        // 汇总行号信息
        dealbackFlushErrList(backFlushParam, backFlushErrList);
        // 没有错误信息时返回空串
        if (backFlushErrList.isEmpty()) {
            // An empty string tells backFlushbatch the bill had no errors.
            return "";
        }
        // Example: bill "MO-1" with messages "x" and "y" yields "MO-1：xy", with no separator
        // between messages.
        return (objInfo.get("billno") + "：") + getListString(backFlushErrList);
    }

    private static String getListString(List<String> backFlushErrList) {
        // Messages are concatenated with no separator; each one already carries its row prefix.
        StringBuilder sb = new StringBuilder();
        for (String str : backFlushErrList) {
            sb.append(str);
        }
        return sb.toString();
    }

    /**
     * 将行号合并为一条提示信息
     * 
     * @param backFlushParam
     * @param backFlushErrList
     */
    public static void dealbackFlushErrList(Map<String, List<Integer>> backFlushParam, List<String> backFlushErrList) {
        // Rows that ended with status F under the backflush operation become one message listing
        // their seq numbers joined by "、", for example rows 1 and 3 produce "1、3".
        if (!backFlushParam.get("backFlushErrList").isEmpty()) { // 存在不倒冲的记录
            StringJoiner stringJoiner = new StringJoiner("、");
            List<Integer> tempt = backFlushParam.get("backFlushErrList");
            tempt.forEach(t -> stringJoiner.add(String.valueOf(t)));
            backFlushErrList.add(String.format(
                ResManager.loadKDString("第%s行分录没有需要倒冲的数据。", "AutoBackFlushUtils_20", "scmc-mm-mdc", new Object[0]),
                stringJoiner));
        }
        // Rows in successedList are merged the same way into a separate message.
        if (!backFlushParam.get("successedList").isEmpty()) { // 存在已全部倒冲的记录
            StringJoiner stringJoiner = new StringJoiner("、");
            List<Integer> tempt = backFlushParam.get("successedList");
            tempt.forEach(t -> stringJoiner.add(String.valueOf(t)));
            backFlushErrList.add(String.format(
                ResManager.loadKDString("第%s行分录已经全部倒冲。", "AutoBackFlushUtils_21", "scmc-mm-mdc", new Object[0]),
                stringJoiner));
        }

    }

    /**
     * Result protocol: "" is success (entry set to C and seq recorded), "F" means nothing to
     * backflush, "audit" means skipped silently, and any other text is an error. autoBackFlush
     * passes a null entryObj, so only the lists and messages change.
     */
    public static void dealInfo(String isSuccessToStock, List<String> backFlushErrList, DynamicObject entryObj,
        String operationKey, int seq, Map<String, List<Integer>> backFlushParam) {
        // An optional entry object is updated in memory only; saving it is left to the caller.
        if ("".equals(isSuccessToStock)) {// 正常，无需处理
            if (entryObj != null) {
                entryObj.set("backflushstatus", "C");
            }
            // 记录成功的行号
            backFlushParam.get("backFlushSuccessList").add(seq);
        } else if ("F".equals(isSuccessToStock)) {// 不倒冲状态
            // An F result is reported to the user only for the explicit backflush operation; under
            // audit it only changes the entry status when one is passed.
            if (entryObj != null) {
                entryObj.set("backflushstatus", "F");
            }
            // 只在倒冲操作时，才进行记录
            if ("backflush".equals(operationKey)) {
                // 填充不倒冲结果
                backFlushParam.get("backFlushErrList").add(seq);
            }

        } else if (!"audit".equals(isSuccessToStock)) {
            // Error text is prefixed with the row seq, for example seq 2 and text "x" gives a
            // message naming row 2 followed by "x".
            String errorString =
                String.format(
                    ResManager.loadKDString("第%1$s行分录 %2$s", "AutoBackFlushUtils_4", "scmc-mm-mdc", new Object[0]),
                    String.valueOf(seq), isSuccessToStock);
            backFlushErrList.add(errorString);
        }
    }

    /**
     * 获取分录信息
     * 
     * @param objInfo
     * @param pkValue
     * @return
     */
    public static Map<String, Object> getEntryBFInfo(Map<String, Object> objInfo, Object pkValue) {
        // Flattens the header fields and one entry's fields into a single map that
        // autoBackFlushStock and its helpers read; pkValue must be a key of billentry, or the
        // entry lookup is null and reading seq fails.
        Map<String, Object> bfParamMap = new HashMap<>(16);
        Map<Object, Map<String, Object>> objEntryInfo =
            (Map<Object, Map<String, Object>>)objInfo.get("billentry");
        // Entry-level values (seq, order ids, base quantity) come from this one entry; all others
        // are copied from the header.
        Map<String, Object> map = objEntryInfo.get(pkValue);
        // 单据ID
        bfParamMap.put("id", objInfo.get("id"));
        // 单据实体
        bfParamMap.put(KEY_BILLENTITY, objInfo.get(KEY_BILLENTITY));
        // 单据编号
        bfParamMap.put("billno", objInfo.get("billno"));
        // 操作按钮
        bfParamMap.put("operationkey", objInfo.get("operationkey"));
        // 业务日期
        bfParamMap.put("biztime", objInfo.get("biztime"));
        // 订单类型
        bfParamMap.put("ordername", objInfo.get("ordername"));
        // 订单分录实体
        bfParamMap.put("orderentry", objInfo.get("orderentry"));
        // 领料单或退料单
        bfParamMap.put("stockname", objInfo.get("stockname"));
        // 下推单据
        bfParamMap.put("targetname", objInfo.get("targetname"));
        // botpid
        bfParamMap.put("botpid", objInfo.get("botpid"));
        // 分录的主键
        bfParamMap.put("entryid", pkValue);
        // 分录序号
        bfParamMap.put("seq", map.get("seq"));
        // 订单id
        bfParamMap.put("orderid", map.get("orderid"));
        // 订单分录id
        bfParamMap.put("orderentryid", map.get("orderentryid"));
        // 基本数量
        bfParamMap.put("baseqty", map.get("baseqty"));
        // 按工序倒冲的单据
        String processStr = getProcessStr();// sfc_processreportbill,sfc_protransferbill,sfc_manftech
        // Process fields are added only for process-based entities. getStocks takes the
        // distributed-cache path only when "processSeqAndOprNo" is present; for other entities it
        // stays null.
        if (Arrays.asList(processStr.split(",")).contains(objInfo.get(KEY_BILLENTITY).toString())
            || "prop_processreportbill".equals(objInfo.get(KEY_BILLENTITY).toString())) {
            // 工序序号
            bfParamMap.put("processseq", objInfo.get("processseq"));
            // 工序号
            bfParamMap.put("oprno", objInfo.get("oprno"));
            // 工序序号@@工序号
            bfParamMap.put("processSeqAndOprNo", getProcessNumber(objInfo));

        }

        // The map shares values with objInfo; only the map itself is new.
        return bfParamMap;
    }

    /**
     * 生产订单
     * 
     * @param backFlushBillParam
     * @return 成功返回空串，不倒冲返回F，跳过返回audit，否则为错误信息
     */
    public static String autoBackFlushStock(Map<String, Object> backFlushBillParam) {
        // 跳过倒冲或自动回退
        String opAudit = skipOrAutoRollback(backFlushBillParam);
        // A non-empty value ends this entry: "audit" when existing pick bills are to be skipped,
        // or an error from deleting them. null or "" (existing bills removed) continues with a
        // fresh backflush.
        if (StringUtils.isNotEmpty(opAudit)) {
            return opAudit;
        }
        // null means no stock bill exists for the order entry, which the caller treats as a silent
        // skip.
        DynamicObject mftStock = getStocks(backFlushBillParam);
        if (mftStock == null) {
            return "audit";
        }
        // 领料单事务类型
        DynamicObject transactiontype = mftStock.getDynamicObject("transactiontypeid");
        // 是否允许超额下推下游单据
        boolean backflushmore = transactiontype.getBoolean("backflushmore");
        // 是否允许倒冲
        boolean isbackflush = transactiontype.getBoolean("isbackflush");
        // 可倒冲集合
        List<DynamicObject> needPushList = new ArrayList<>();
        // 默认下推数量
        HashMap<Object, BigDecimal> defaultQtyList = new HashMap<>();

        // Under audit the transaction type must allow backflush; the explicit backflush operation
        // ignores this flag.
        if ("audit".equals(backFlushBillParam.get("operationkey")) && !isbackflush) {
            return "audit";
        }

        // Prefix for failure text depends on the operation; for other operations it stays empty.
        String backInfo = "";

        if ("audit".equals(backFlushBillParam.get("operationkey"))) {
            backInfo =
                ResManager.loadKDString("自动倒冲失败，", "AutoBackFlushUtils_6", "scmc-mm-mdc", new Object[0]);
        } else if ("backflush".equals(backFlushBillParam.get("operationkey"))) {
            backInfo = ResManager.loadKDString("倒冲失败，", "AutoBackFlushUtils_7", "scmc-mm-mdc", new Object[0]);
        }
        // Fills needPushList with component lines that passed the checks and defaultQtyList with
        // each line's quantity, keyed by stock entry primary key.
        dealStock(mftStock, backFlushBillParam, backflushmore, needPushList, defaultQtyList);

        // 取组织的倒冲规则
        String stockName = mftStock.getDynamicObjectType().getName();
        // The backflush rule is looked up per stock organization and stock entity. Without a rule
        // it defaults to "1"; getOperateOption treats "0" as whole-bill mode and turns on strict
        // validation then.
        DynamicObject org1 = mftStock.getDynamicObject("org");
        Long orgid = org1 == null ? 0L : org1.getLong("id");
        Object backflushrule = StockBackFlushUtils.getBackFlushRule(orgid, stockName, "backflushrule");
        String backflushruleStr = backflushrule == null ? "1" : backflushrule.toString();// 默认逐行倒冲
        // A fresh argument object per entry; it collects the rule, warehouse settings and
        // reservation id during the push.
        BackFlushArg backFlushArg = StockBackFlushUtils.getMftproorderSystemArg("im_mdc_mftproorder");
        backFlushArg.setBackFlushRule(backflushruleStr);// 按行还是按整单
        // The cast accepts null when the organization has no value for this setting.
        Boolean enableBfInvQty = (Boolean)StockBackFlushUtils.getBackFlushRule(orgid, stockName, "bfinvqty");
        backFlushArg.setEnableBfInvQty(enableBfInvQty);
        String autoPushAndSubmitStr = "";
        /** 自动下推并保存、提交 **/
        try {
            // An empty push list returns "F", meaning this entry had nothing to backflush.
            if (!needPushList.isEmpty()) {// 组件生产明细列表
                autoPushAndSubmitStr =
                    autoPushAndSubmit(mftStock, needPushList, defaultQtyList, backFlushBillParam, backFlushArg);
                // A result of "BB@@text" from autoPushAndSubmit marks partial success. The failure
                // prefix is replaced by the partial-success text followed by the part after the
                // marker; only a split into exactly two parts takes this branch.
                if (!"".equals(autoPushAndSubmitStr)) {
                    String[] split = autoPushAndSubmitStr.split("@@");
                    if (split.length == 2 && "BB".equals(split[0])) {
                        backInfo =
                            ResManager.loadKDString("部分倒冲成功。", "AutoBackFlushUtils_66", "scmc-mm-mdc", new Object[0]);
                        autoPushAndSubmitStr = backInfo + split[1];
                    } else {
                        // Other non-empty results are failures and get the operation prefix.
                        autoPushAndSubmitStr = backInfo + autoPushAndSubmitStr;
                    }
                }
            } else {
                autoPushAndSubmitStr = "F";
            }
        } catch (Exception e) {
            // Exceptions pass through unchanged; the finally block still removes any reservation.
            throw e;
        } finally {
            // The id is "0" unless a reservation was saved during the push.
            String reserveId = backFlushArg.getReserveId();
            // 取消预留
            if (!"0".equals(reserveId) && NumberUtils.isNumber(reserveId)) {
                logger.error("自动倒冲BatchBackFlushBusiness--delete---reserveId：" + reserveId);
                OperateOption deleteOption = StockBackFlushUtils.getOperateOption();
                OperationServiceHelper.executeOperate("delete", IM_MDC_REQRESERVE,
                    new Object[] {Long.valueOf(Long.parseLong(reserveId))}, deleteOption);
            }
        }
        return autoPushAndSubmitStr;
    }

    /**
     * Returns null when the source entry has no existing bills in the target entity. When bills
     * exist, it returns "audit" if the autobfskip setting is true; otherwise it deletes them and
     * returns their deletion result.
     */
    private static String skipOrAutoRollback(Map<String, Object> backFlushBillParam) {
        String targetName = (String)backFlushBillParam.get("targetname");
        // The entry id must be present; it is passed on as text and parsed again in the query.
        String sourceEntryId = backFlushBillParam.get("entryid").toString();
        Map<Long, String> existPickBillStatusMap = queryExistPickBillsBySourceEntryId(sourceEntryId, targetName);
        if (existPickBillStatusMap.isEmpty()) {
            return null;
        }
        Boolean autoBfSkip = StockBackFlushUtils.getMftproorderSystem("im_mdc_mftproorder", "autobfskip");
        if (Boolean.TRUE.equals(autoBfSkip)) {
            logger.info("autobfskip=true，来源分录[" + sourceEntryId + "]已存在倒冲领料单，跳过倒冲。");
            return "audit";
        } else {
            logger.info("autobfskip=false，来源分录[" + sourceEntryId + "]已存在倒冲领料单，尝试反倒冲删除后重新倒冲。");
            // The deletion runs under a TX.notSupported handle, which try-with-resources closes
            // after deleteExistPickBills returns.
            try (TXHandle txHandle = TX.notSupported()) {// 不使用事务
                return deleteExistPickBills(existPickBillStatusMap, targetName);
            }
        }
    }

    /**
     * 根据源单分录Id查询已有的生产领料单、生产退料单
     * 
     * @param sourceEntryId
     * @param targetName
     * @return
     */
    private static Map<Long, String> queryExistPickBillsBySourceEntryId(String sourceEntryId, String targetName) {
        // Bill id to bill status, in query order; several entries of one bill produce one map
        // entry because the id repeats.
        Map<Long, String> result = new LinkedHashMap<>(4);
        // A blank target or entry id yields an empty map, which makes the caller go ahead with a
        // fresh backflush.
        if (StringUtils.isBlank(targetName) || StringUtils.isBlank(sourceEntryId)) {
            return result;
        }
        // Both charge-off flags must be false for an existing bill to count.
        QFilter filter = new QFilter("billentry.srcbillentryid", "=", Long.parseLong(sourceEntryId));
        filter.and(new QFilter("ischargeoff", "=", Boolean.FALSE));
        filter.and(new QFilter("ischargeoffed", "=", Boolean.FALSE));
        try (DataSet dataSet =
            QueryServiceHelper.queryDataSet("queryExistPickBills", targetName, "id,billstatus", filter.toArray(), null)) {
            for (Row row : dataSet) {
                result.put(row.getLong("id"), row.getString("billstatus"));
            }
        }
        return result;
    }

    /**
     * 反审核删除领料单
     * 
     * @param existPickBillStatusMap
     * @param targetName
     * @return
     */
    private static String deleteExistPickBills(Map<Long, String> existPickBillStatusMap, String targetName) {
        // Bills with status "C" need unaudit before delete; every other status goes straight to
        // delete.
        OperateOption option = StockBackFlushUtils.getOperateOption();
        Set<Object> auditedIds = new HashSet<>(existPickBillStatusMap.size());
        Set<Object> notAuditIds = new HashSet<>(existPickBillStatusMap.size());
        for (Map.Entry<Long, String> entry : existPickBillStatusMap.entrySet()) {
            if ("C".equals(entry.getValue())) {
                auditedIds.add(entry.getKey());
            } else {
                notAuditIds.add(entry.getKey());
            }
        }
        // When unaudit fails the method returns at once, so no bill is deleted in that call.
        if (!auditedIds.isEmpty()) {// 已审核，需要反审核
            OperationResult unAuditResult =
                OperationServiceHelper.executeOperate("unaudit", targetName, auditedIds.toArray(), option);
            if (!unAuditResult.isSuccess()) {
                StringBuilder errMsg = new StringBuilder();
                String message = unAuditResult.getMessage();
                errMsg.append(message).append("\r\n");
                for (IOperateInfo info : unAuditResult.getAllErrorOrValidateInfo()) {
                    errMsg.append(info.getTitle()).append(",").append(info.getMessage());
                }
                logger.info("autobfskip=false，反审核倒冲领料单失败：" + errMsg);
                return String.format(ResManager.loadKDString("反审核删除已有倒冲领料单失败：%s", "AutoBackFlushUtils_67",
                    "scmc-mm-mdc", new Object[0]), errMsg);
            } else {
                // Bills that were unaudited successfully join the delete set.
                notAuditIds.addAll(unAuditResult.getSuccessPkIds());// 反审核成功
            }
        }
        // On delete failure the same unaudit-and-delete message key is used, filled with the
        // delete errors.
        if (!notAuditIds.isEmpty()) {// 直接删除
            OperationResult delResult =
                OperationServiceHelper.executeOperate("delete", targetName, notAuditIds.toArray(), option);
            if (!delResult.isSuccess()) {
                StringBuilder errMsg = new StringBuilder();
                String message = delResult.getMessage();
                errMsg.append(message).append("\r\n");
                for (IOperateInfo info : delResult.getAllErrorOrValidateInfo()) {
                    errMsg.append(info.getTitle()).append(",").append(info.getMessage());
                }
                logger.info("autobfskip=false，删除倒冲领料单失败：" + errMsg);
                return String.format(ResManager.loadKDString("反审核删除已有倒冲领料单失败：%s", "AutoBackFlushUtils_67",
                    "scmc-mm-mdc", new Object[0]), errMsg);
            }
        }
        // An empty string tells skipOrAutoRollback that all existing bills were removed, so a
        // fresh backflush follows.
        return "";
    }

    private static DynamicObject getStocks(Map<String, Object> backFlushBillParam) {
        // The order entry id must be a Long; it forms the distributed cache key and the key of the
        // thread cache.
        Long orderEntryId = (Long)backFlushBillParam.get("orderentryid");
        // 根据订单分录ID生成缓存键
        String cacheKey = STOCK_CACHE_KEY + orderEntryId;// backFlushStock_+订单分录ID
        String processSeqAndOprNo = (String)backFlushBillParam.get("processSeqAndOprNo");
        if (processSeqAndOprNo != null) {
            // Example: order entry 7 with key "1@@10" checks field "1@@10" under
            // "backFlushStock_7".
            boolean exist = cache.contains(cacheKey, processSeqAndOprNo);// 判断此订单分录,是否已经存在此工序序号@@工序号
            Map<Long, DynamicObject> stocksMap = STOCK_CACHE_ORDERENTRYID.get();// 当前线程已缓存的领料单
            DynamicObject stockCache = stocksMap.get(orderEntryId);// 是否已缓存此领料单
            // First use of this operation key with a cached bill: record the marker and return the
            // cached bill without querying.
            if (stockCache != null && !exist) {// 已缓存领料单，且没有此工序序号@@工序号，记录之
                cache.put(cacheKey, processSeqAndOprNo, processSeqAndOprNo, STOCK_TIMEOUT);
            } else {

                // Reached when no bill is cached, or when this operation key was seen before for
                // the order entry; a fresh load picks up data saved since the first load.
                DynamicObject stock = null;
                // 重新查询领料单
                QFilter qfilter = new QFilter("orderentryid", "=", backFlushBillParam.get("orderentryid"));
                DynamicObject[] mftStocks = BusinessDataServiceHelper.load((String)backFlushBillParam.get("stockname"),
                    getSelectPro((String)backFlushBillParam.get("stockname")), new QFilter[] {qfilter});
                if (mftStocks != null && mftStocks.length > 0) {
                    stock = mftStocks[0];
                }
                // 重置redis领料单业务标识
                if (exist) {
                    // Removing the key drops every operation marker of this order entry, not only
                    // the current one; the current marker is written again below once a bill is
                    // found.
                    cache.remove(cacheKey);
                }
                // 重置当前缓存领料单信息
                if (stock != null) {
                    cache.put(cacheKey, processSeqAndOprNo, processSeqAndOprNo, STOCK_TIMEOUT);
                    stocksMap.put(orderEntryId, stock);
                }
            }
            return stocksMap.get(orderEntryId);
        } else {
            // Non-process entries use neither cache and take the first matching bill, if any.
            DynamicObject stock = null;
            QFilter qfilter = new QFilter("orderentryid", "=", backFlushBillParam.get("orderentryid"));
            DynamicObject[] mftStocks = BusinessDataServiceHelper.load((String)backFlushBillParam.get("stockname"),
                getSelectPro((String)backFlushBillParam.get("stockname")), new QFilter[] {qfilter});
            if (mftStocks != null && mftStocks.length > 0) {
                stock = mftStocks[0];
            }
            return stock;
        }

    }

    // 获取领料单/退料单查询字段
    private static String getSelectPro(String name) {
        // Field list shared by preCacheStock and getStocks; processseq and oprno let dealStock
        // match component lines to the reported operation.
        String fields = "org," + "transactiontypeid," + "transactiontypeid.isbackflush," 
            + "transactiontypeid.backflushmore,"
            + "orderentryid," + "baseqty," + "stockentry," + "stockentry.cansendqty," + "stockentry.backflushtime,"
            + "stockentry.materialid," + "stockentry.materialunitid," + "stockentry.feedingqty,"
            + "stockentry.qtytype," + "stockentry.overissuecontrl," + "stockentry.demandqty," + "stockentry.fixscrap,"
            + "stockentry.qtynumerator," + "stockentry.qtydenominator," + "stockentry.lackraitioqty,"
            + "stockentry.rejectedqty," + "stockentry.actissueqty," + "stockentry.issuemode,"
            + "stockentry.isbackflush," + "stockentry.iskeypart," + "stockentry.isbulkmaterial," + "stockentry.qtytype,"
            + "stockentry.processseq," + "stockentry.oprno";
        // beginworkbf is selected only for these two stock entities, the same ones for which
        // qualityJudge reads it.
        if ("pom_mftstock".equals(name) || "prop_mftstock".equals(name)) {
            fields = fields + ",stockentry.beginworkbf";
        }
        return fields;
    }

    /**
     * Decides which component lines of the stock bill get backflushed and how much, filling
     * needPushList and defaultQtyList for autoPushAndSubmit.
     */
    private static void dealStock(DynamicObject mftStock, Map<String, Object> backFlushBillParam, boolean backflushmore,
        List<DynamicObject> needPushList, HashMap<Object, BigDecimal> defaultQtyList) {
        // Order base quantity used as the divisor in qualityJudge's proportional calculation.
        BigDecimal baseQty = mftStock.getBigDecimal("baseqty");
        DynamicObjectCollection stockEntry = mftStock.getDynamicObjectCollection("stockentry");
        String sourceEntryid = backFlushBillParam.get("entryid").toString();
        String sourcebillentry = getSourcebillStr(backFlushBillParam.get(KEY_BILLENTITY).toString());
        // Keys use the same "type,sourceEntryId,stockEntryId" format as the pick-entry cache, so
        // lookups in either source match.
        List<String> existEntryIds = new ArrayList<>(10);// 存在出入库的源单分录
        for (int j = 0; j < stockEntry.size(); j++) {
            // 获取源单分录ID + 领料单分录ID集合
            existEntryIds.add(
                sourcebillentry + "," + sourceEntryid + "," + stockEntry.get(j).getPkValue().toString());
        }
        // A non-empty thread stock cache means preCacheUnExistBFInfo already queried existing pick
        // entries, so the cached rows are used instead of a new query.
        Map<String, List<Object>> unExistRes = STOCK_CACHE_ORDERENTRYID.get().size() > 0
            ? // 已预缓存领料单时，使用预查询的领料/退料单分录
            StockBackFlushUtils.getUnExistBFInfo(existEntryIds, PICK_CACHE_SRCENTRYID_STOCKENTRYID.get())
            : StockBackFlushUtils.getUnExistBFInfo(existEntryIds);
        String processStr = getProcessStr();
        String processseqAndoprno = getProcessNumber(backFlushBillParam);
        // 明细逻辑
        for (int j = 0; j < stockEntry.size(); j++) {
            DynamicObject mftstockEntryObj = stockEntry.get(j);

            // 校验所需信息
            HashMap<String, Object> judgeParam = new HashMap<>();

            // A missing key means nothing has been backflushed yet for this line, recorded as
            // zero.
            List<Object> list = unExistRes.get(
                sourcebillentry + "," + sourceEntryid + "," + stockEntry.get(j).getPkValue().toString());
            if (list == null) {
                judgeParam.put("baseBFQty", BigDecimal.ZERO);
            } else {
                judgeParam.put("baseBFQty", list.get(0));
            }
            judgeParam.put("mftstockEntryObj", mftstockEntryObj);
            // accQty is the source entry's base quantity and must be a BigDecimal.
            judgeParam.put("accQty", (BigDecimal)backFlushBillParam.get("baseqty"));
            judgeParam.put("baseQty", baseQty);
            judgeParam.put("backflushmore", backflushmore);
            HashMap<String, Object> judgeResult = qualityJudge(judgeParam, backFlushBillParam);
            // 尾差处理
            TailDiffBackFlushHelper.excuteAuto(judgeResult, judgeParam, backFlushBillParam);
            // The tail-difference handler runs on the judgement before isPass is read, so it can
            // change the outcome.
            boolean isPass = (Boolean)judgeResult.get("isPass");
            if (isPass) {
                // 按工序倒冲时，仅下推当前工序的分录
                if (Arrays.asList(processStr.split(",")).contains(backFlushBillParam.get(KEY_BILLENTITY).toString())) {
                    // For sfc process entities a line is pushed only if its "processseq@@oprno"
                    // equals the report's; example: a report with processseq 2 and oprno 30 pushes
                    // only lines giving "2@@30".
                    String processseqAndoprno2 = mftstockEntryObj.get("processseq") + "@@" + mftstockEntryObj.get("oprno");
                    if (processseqAndoprno2.equals(processseqAndoprno)) {
                        needPushList.add(mftstockEntryObj);
                    }
                } else if ("prop_processreportbill".equals(backFlushBillParam.get(KEY_BILLENTITY).toString())) {
                    // prop process reports compare only the operation number, as "@@" followed by
                    // oprno.
                    String processseqAndoprno3 = "@@" + mftstockEntryObj.get("oprno");
                    if (processseqAndoprno3.equals(processseqAndoprno)) {
                        needPushList.add(mftstockEntryObj);
                    }
                } else {
                    needPushList.add(mftstockEntryObj);
                }
                // 可倒冲数量
                BigDecimal qualitydefault = (BigDecimal)judgeResult.get("qualitydefault");
                // The quantity is stored even when the process filter leaves the line out of
                // needPushList; only pushed lines are looked up in it later.
                defaultQtyList.put(mftstockEntryObj.getPkValue(), qualitydefault);
            }
        }

    }

    /**
     * 工序需要：工序序号@@工序号 其他单据：""
     * 
     * @param backFlushBillParam
     * @return
     */
    private static String getProcessNumber(Map<String, Object> backFlushBillParam) {
        // Builds the operation key from header-level processseq and oprno; a missing value becomes
        // the text "null" through string concatenation.
        String processStr = getProcessStr();// sfc_processreportbill,sfc_protransferbill,sfc_manftech
        String processSeqAndOprNo = "";
        if (Arrays.asList(processStr.split(",")).contains(backFlushBillParam.get(KEY_BILLENTITY).toString())) {
            // processseq工序序号、oprno工序号
            processSeqAndOprNo =
                backFlushBillParam.get("processseq") + "@@" + backFlushBillParam.get("oprno");
        } else if ("prop_processreportbill".equals(backFlushBillParam.get(KEY_BILLENTITY).toString())) {
            // Example: oprno 30 on a prop process report gives "@@30"; non-process entities give
            // "".
            processSeqAndOprNo = "@@" + backFlushBillParam.get("oprno");
        }
        return processSeqAndOprNo;
    }

    /**
     * 需按工序倒冲的工序报工,工序转移（移转），验收
     * 
     * @return
     */
    private static String getProcessStr() {
        // Callers split this on commas and test membership; prop_processreportbill is checked
        // separately at each call site.
        return "sfc_processreportbill,sfc_protransferbill,sfc_manftech";
    }

    /**
     * 根据来源单据的实体，获取对应的分录标识
     *
     * @param entityname
     * @return
     */
    private static String getSourcebillStr(String entityname) {
        // Maps a source entity to the one-letter type used in pick-entry keys; any entity not
        // listed, including production receipts, gets "A".
        String sourcebillStr = "A";
        if ("pom_mftorderreport".equals(entityname)) {
            sourcebillStr = "B";
        } else if ("sfc_processreportbill".equals(entityname)) {
            sourcebillStr = "C";
        } else if ("sfc_protransferbill".equals(entityname)) {
            sourcebillStr = "D";
        } else if ("sfc_manftech".equals(entityname)) {
            sourcebillStr = "F";
        } else if ("prop_processreportbill".equals(entityname)) {
            sourcebillStr = "I";
        } else if ("im_mdc_mftreturnbill".equals(entityname)) {
            sourcebillStr = "G";
        }
        return sourcebillStr;
    }

    /**
     * 自动下推保存提交
     * 
     * @param mftStock
     * @param needPushList
     * @param defaultQtyList
     * @param backFlushBillParam
     * @return
     */
    private static String autoPushAndSubmit(DynamicObject mftStock, List<DynamicObject> needPushList,
        HashMap<Object, BigDecimal> defaultQtyList, Map<String, Object> backFlushBillParam,
        BackFlushArg backFlushArg) {
        // 下推参数
        PushArgs pushArgs = new PushArgs();
        // Push, save, submit and audit errors collect here; partial-match messages collect in
        // partmsg; both feed the final message together with the flags below.
        StringBuilder execErrorMsg = new StringBuilder();// 分录错误信息
        StringBuilder partmsg = new StringBuilder();// 部分错误信息
        /** 错误标识 开始 **/
        String ispart = "0";// 存在未满足倒冲条件的记录
        String savepart = "0";// 保存部分成功
        String auditpart = "0";// 审核部分成功
        String auditsuccess = "0";// 审核成功
        /** 错误标识 结束 **/

        // 目标单据名称
        String targetBillName = (String)backFlushBillParam.get("targetname");
        // 下推必要参数
        pushArgs.setSourceEntityNumber((String)backFlushBillParam.get("stockname"));
        // Pushes from the stock bill to the target entity without a rights check, using the
        // conversion rule id passed in "botpid", and asks for a per-bill report.
        pushArgs.setTargetEntityNumber(targetBillName);
        pushArgs.setHasRight(false);
        pushArgs.setRuleId((String)backFlushBillParam.get("botpid"));
        pushArgs.setBuildConvReport(true);
        // 待倒冲的领料单分录
        List<ListSelectedRow> needPushRows = new ArrayList<>(needPushList.size());
        for (DynamicObject purId : needPushList) {
            // Each selected row names the stock bill and one stock entry, so only the chosen
            // component lines are converted.
            ListSelectedRow srcBill1 = new ListSelectedRow(mftStock.getPkValue());
            srcBill1.setEntryEntityKey("stockentry");
            srcBill1.setEntryPrimaryKeyValue(purId.getPkValue());
            needPushRows.add(srcBill1);
        }

        // An empty selection returns a fixed message instead of pushing.
        if (needPushRows.isEmpty()) {
            return ResManager.loadKDString("对应的组件清单没有需要倒冲的数据。", "AutoBackFlushUtils_10", "scmc-mm-mdc",
                new Object[0]);
        }
        // 下推
        pushArgs.setSelectedRows(needPushRows);
        // The push builds target bills but does not save them; they are loaded below and saved
        // explicitly.
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);

        // 错误信息
        StringBuilder errMessage = new StringBuilder().append(pushResult.getMessage());
        // 拼接各源单报告中的失败信息
        for (SourceBillReport billReport : pushResult.getBillReports()) {
            // Per-bill failure messages are appended after the overall message.
            errMessage.append(billReport.getFailMessage());
        }

        // A null overall message appends as the text "null", so "null" alone is treated as no
        // error; any other non-empty text marks the push as failed.
        if (null != errMessage && !"null".equals(errMessage.toString()) && !"".equals(errMessage.toString())) {
            // The wording names return orders or issue orders depending on the target entity.
            if (StringUtils.equals("im_mdc_mftreturnorder", targetBillName)) {
                execErrorMsg.append(String.format(
                    ResManager.loadKDString("下推退料单失败：%s", "AutoBackFlushUtils_26", "scmc-mm-mdc", new Object[0]),
                    errMessage));
            } else {
                execErrorMsg.append(String.format(
                    ResManager.loadKDString("下推领料单失败：%s", "AutoBackFlushUtils_11", "scmc-mm-mdc", new Object[0]),
                    errMessage));
            }
        }

        // 定义执行处理的结果
        OperationResult saveResult = new OperationResult();
        // Empty results stand in when a step does not run, so afterHandleMftProorder always
        // receives non-null results.
        OperationResult submitResult = new OperationResult();
        OperationResult auditResult = new OperationResult();
        List<Object> auditSuccessPkIds = new ArrayList<>(16);
        // 下推无错误时处理目标单
        if (StringUtils.isBlank(execErrorMsg.toString())) {
            // Target bills are loaded with references resolved so that unit, material and
            // organization fields can be read before saving.
            MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetBillName);
            List<DynamicObject> targetBillObjs =
                pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
            // Quantities and source links must be set before extensions and matching see the
            // bills.
            handleTarget(targetBillObjs, defaultQtyList, backFlushBillParam);

            // 插件
            beforeSaveHandTargetExt(mftStock, targetBillObjs, defaultQtyList, backFlushBillParam);

            // 是否启用仓库分配/货位分配
            Map<String, List<Boolean>> warehouseMap = StockBackFlushUtils.queryWareHouseSetUp(targetBillObjs);
            // Warehouse and location allocation settings are looked up for the final target bills
            // and stored on the argument for the matching and stock filters.
            backFlushArg.setWarehouseMap(warehouseMap);

            List<DynamicObject> needBackFlushTargetBills = new ArrayList<>(16);
            // Bills flagged isautomatch are taken out, run through the matching rule, then put
            // back; matching may reduce the list.
            for (DynamicObject targetBillObj : targetBillObjs) {
                boolean isAutoMatch = targetBillObj.getBoolean("isautomatch");
                if (isAutoMatch) {
                    // 自动匹配
                    needBackFlushTargetBills.add(targetBillObj);
                }
            }
            if (needBackFlushTargetBills != null && needBackFlushTargetBills.size() > 0) {// 自动匹配的单据按匹配规则处理
                targetBillObjs.removeAll(needBackFlushTargetBills);
                String ruleRes = StockBackFlushUtils.handleMatchingRule(needBackFlushTargetBills, "false", null, null,
                    backFlushArg);
                if (needBackFlushTargetBills != null && needBackFlushTargetBills.size() > 0) {
                    targetBillObjs.addAll(needBackFlushTargetBills);
                }
                // If no bill remains, the matching text becomes a hard error; otherwise it is a
                // partial message and the remaining bills go on.
                if (targetBillObjs == null || targetBillObjs.isEmpty()) {// 所有行都没匹配上
                    if (!"".equals(ruleRes)) {
                        execErrorMsg.append(ruleRes);
                    }
                } else {
                    if (!"".equals(ruleRes)) {// 部分匹配
                        ispart = "1";
                        partmsg.append(ruleRes);
                    }
                }
            }

            // Saving starts only when push and matching produced no hard error.
            if (StringUtils.isBlank(execErrorMsg.toString())) {
                String billName = (String)backFlushBillParam.get("targetname");
                // 生产订单倒冲预留功能
                Boolean execreserve =
                    StockBackFlushUtils.getMftproorderSystem("im_mdc_mftproorder", "execreserve");
                logger.info("生产倒冲平台批次倒冲,启用预留参数execreserve：" + execreserve);
                // A null setting counts as false; the value is then read back from the argument,
                // which is the value used below.
                execreserve = execreserve == null ? Boolean.FALSE : execreserve;
                backFlushArg.setExecreserve(execreserve ? "true" : "false");
                execreserve = backFlushArg.getExecReserveBoolean();
                String reserveid = "0";
                // Shared with the reservation step, which records per-line reservation problems in
                // it.
                Map<Long, BigDecimal> partErrorMap = new HashMap<>(16);
                // 设置不更新即时库存的字段
                NoUpdateInvFieldsHelper.setNoUpdateFields4Dyc(targetBillObjs.toArray(new DynamicObject[0]));

                // Only issue-order targets are filtered: through a reservation when the setting is
                // on, otherwise through on-hand stock. Return-order targets skip both.
                if (execreserve != null && execreserve && "im_mdc_mftproorder".equalsIgnoreCase(billName)) {// 启用预留的生产领料单
                    long start8 = System.currentTimeMillis();

                    logger.info("自动倒冲预留功能,先共" + targetBillObjs.size() + "条，");
                    // 生产订单倒冲预留功能处理
                    Map<String, Object> dealProorderReserve =
                        dealProorderReserve(targetBillObjs, partErrorMap, backFlushArg);
                    // The map carries "reserveid" and "errorstr"; the id is stored on the argument
                    // so autoBackFlushStock can delete the reservation afterwards.
                    if (dealProorderReserve != null && dealProorderReserve.size() > 0) {
                        reserveid = (String)dealProorderReserve.get("reserveid");
                        backFlushArg.setReserveId(reserveid);// 预留单据ID
                        if (dealProorderReserve.containsKey("errorstr")) {
                            String reservemsg = (String)dealProorderReserve.get("errorstr");
                            // An empty list after reservation makes the message a hard error;
                            // otherwise it is partial.
                            if (targetBillObjs == null || targetBillObjs.isEmpty()) {
                                if (!"".equals(reservemsg)) {
                                    execErrorMsg.append(reservemsg);
                                }
                            } else {
                                if (!"".equals(reservemsg)) {// 部分匹配
                                    ispart = "1";
                                    partmsg.append(reservemsg);
                                }
                            }
                        }
                    }
                    logger.info("自动倒冲预留功能,后共" + targetBillObjs.size() + "条，" + ",耗时："
                        + (System.currentTimeMillis() - start8));
                } else if ("im_mdc_mftproorder".equalsIgnoreCase(billName)) {
                    // 仅处理生产领料单
                    long start8 = System.currentTimeMillis();

                    logger.info("生产倒冲平台即时库存过滤,先共" + targetBillObjs.size() + "条，");

                    // 即时库存过滤
                    String queryinvStr = StockBackFlushUtils.dealInvRealbalance2(targetBillObjs, null, null, backFlushArg);
                    // dealInvRealbalance2 can drop lines or bills lacking stock; an empty list
                    // makes its message a hard error.
                    if (targetBillObjs == null || targetBillObjs.isEmpty()) {
                        if (!"".equals(queryinvStr)) {
                            execErrorMsg.append(queryinvStr);
                        }
                    } else {
                        if (!"".equals(queryinvStr)) {// 部分匹配
                            ispart = "1";
                            partmsg.append(queryinvStr);
                        }
                    }
                    logger.info("生产倒冲平台即时库存过滤,后共" + targetBillObjs.size() + "条，" + ",耗时："
                        + (System.currentTimeMillis() - start8));
                }

                // 记录过滤后各分录的可倒冲数量
                Map<String, BigDecimal> billCanbfqty = new HashMap<>(targetBillObjs.size());
                // Sums base quantity per "sourceEntryId@stockEntryId" over all remaining lines;
                // example: two lines for "100@200" with 3 and 2 give 5. The JSON goes to save as
                // an operation variable.
                for (DynamicObject targetBillObj : targetBillObjs) {
                    DynamicObjectCollection coll = targetBillObj.getDynamicObjectCollection("billentry");
                    for (DynamicObject billentry : coll) {
                        // 源单分录ID + @ + 领料单分录ID
                        String billKey = billentry.getString("srcbillentryid") + "@" + billentry.getString("mainbillentryid");
                        billCanbfqty.merge(billKey, billentry.getBigDecimal("baseqty"), BigDecimal::add);
                    }
                }
                String billCanbfqtyStr = JSON.toJSONString(billCanbfqty);

                if (StringUtils.isBlank(execErrorMsg.toString())) {
                    // 保存前的参数准备
                    OperateOption saveOption = getOperateOption(backFlushArg);
                    // 可倒冲数量放入操作参数
                    saveOption.setVariableValue("billCanbfqtyStr", billCanbfqtyStr);
                    // 自动分配序列号
                    saveOption.setVariableValue("needSnAutoAssign", "true");
                    // 保存
                    saveResult =
                        OperationServiceHelper.executeOperate("save", billName,
                            targetBillObjs.toArray(new DynamicObject[0]), saveOption);
                    // Save may succeed for some bills and fail for others; only successful ids go
                    // on to submit.
                    List<Object> saveSuccessPkIds = saveResult.getSuccessPkIds();
                    if (!saveResult.isSuccess()) {
                        if ("im_mdc_mftreturnorder".equals(billName)) {
                            execErrorMsg.append(String.format(ResManager.loadKDString("保存退料单失败：%s", "AutoBackFlushUtils_22",
                                "scmc-mm-mdc", new Object[0]), getErrDetail(saveResult)));
                        } else {
                            execErrorMsg.append(String.format(
                                ResManager.loadKDString("保存领料单失败：%s", "AutoBackFlushUtils_12", "scmc-mm-mdc", new Object[0]),
                                getErrDetail(saveResult)));
                        }
                    }
                    // 保存失败也有成功的单据
                    if (!saveResult.isSuccess() && saveSuccessPkIds != null && saveSuccessPkIds.size() > 0) {
                        // Marks a partial save so that the partial messages are kept in the final
                        // text.
                        savepart = "1";
                    }
                    // 提交
                    if (saveSuccessPkIds != null && saveSuccessPkIds.size() > 0) {
                        // 预留记录修改
                        if (execreserve != null && execreserve && "im_mdc_mftproorder".equalsIgnoreCase(billName)
                            && !"0".equals(reserveid)) {
                            // The reservation is changed only for saved bills and only when one
                            // was created.
                            long start5 = System.currentTimeMillis();
                            ReserveBackFlushUtils.ModifyReserveRelease(reserveid, saveSuccessPkIds);
                            logger.info("预留记录修改,reserveid--" + reserveid + ",耗时：" + (System.currentTimeMillis() - start5));
                        }

                        // 提交参数
                        OperateOption submitOption = getOperateOption(backFlushArg);
                        // Submit and audit use the same options, which follow the backflush rule
                        // through getOperateOption.
                        submitResult =
                            OperationServiceHelper.executeOperate("submit", billName, saveSuccessPkIds.toArray(),
                                submitOption);
                        List<Object> submitSuccessPkIds = submitResult.getSuccessPkIds();
                        if (!submitResult.isSuccess()) {
                            if ("im_mdc_mftreturnorder".equals(billName)) {
                                execErrorMsg.append(String.format(
                                    ResManager.loadKDString("提交退料单失败：%s", "AutoBackFlushUtils_23", "scmc-mm-mdc", new Object[0]),
                                    getErrDetail(submitResult)));
                            } else {
                                execErrorMsg.append(String.format(
                                    ResManager.loadKDString("提交领料单失败：%s", "AutoBackFlushUtils_13", "scmc-mm-mdc", new Object[0]),
                                    getErrDetail(submitResult)));
                            }
                        }
                        // 存在提交成功的单据时进行审核
                        if (submitSuccessPkIds != null && !submitSuccessPkIds.isEmpty()) {
                            // 审核
                            auditResult = OperationServiceHelper.executeOperate("audit",
                                (String)backFlushBillParam.get("targetname"), submitSuccessPkIds.toArray(), submitOption);
                            // Only audited ids count as backflushed; they also decide whether to
                            // wait for stock balance updates below.
                            auditSuccessPkIds = auditResult.getSuccessPkIds();

                            if (!auditResult.isSuccess()) {
                                if ("im_mdc_mftreturnorder".equals(billName)) {
                                    execErrorMsg.append(String.format(
                                        ResManager.loadKDString("审核退料单失败：%s", "AutoBackFlushUtils_24", "scmc-mm-mdc", new Object[0]),
                                        getErrDetail(auditResult)));
                                } else {
                                    execErrorMsg.append(String.format(
                                        ResManager.loadKDString("审核领料单失败：%s", "AutoBackFlushUtils_14", "scmc-mm-mdc", new Object[0]),
                                        getErrDetail(auditResult)));
                                }
                            }
                        }
                        /* 保存成功但未审核成功的单据 */
                        List<Object> errorPkIds = new ArrayList<>(saveSuccessPkIds.size());
                        // Example: saved {1,2,3} and audited {1} give rollback set {2,3}, with
                        // both auditsuccess and auditpart set to "1".
                        errorPkIds.addAll(saveSuccessPkIds);
                        if (!auditSuccessPkIds.isEmpty()) {
                            auditsuccess = "1";
                            errorPkIds.removeAll(auditSuccessPkIds);
                        }
                        /* 回退未审核成功的单据 */
                        if (!errorPkIds.isEmpty()) {
                            auditpart = "1";
                            // Rollback errors join the hard errors; the rolled-back bills no
                            // longer exist when this succeeds.
                            String rollBackMsg = delFaildResult(errorPkIds, backFlushBillParam);
                            if (StringUtils.isNotBlank(rollBackMsg)) {
                                execErrorMsg.append(rollBackMsg);
                            }
                        }
                    }

                }
            }
        }
        // If something was audited, the message holds only partial and rollback text and is marked
        // "BB@@". If nothing was audited, a partial save or match gives partial plus hard errors,
        // otherwise only hard errors.
        StringBuilder resultErrorMsg = new StringBuilder();
        Boolean partBackFlush = Boolean.FALSE;// 部分倒冲，加上BB@@标识
        logger.info("自动倒冲结果--"+auditsuccess+"---"+savepart+"---"+ispart);
        // Called with the audited ids before the message is composed, whatever the outcome.
        StockBackFlushUtils.waitRealInvBalUpdate(auditSuccessPkIds, backFlushArg);
        if ("1".equals(auditsuccess)) {
            if ("1".equals(ispart)) {
                resultErrorMsg.append(partmsg);
                partBackFlush = Boolean.TRUE;
            }
            if ("1".equals(auditpart)) {
                resultErrorMsg.append(execErrorMsg);
                partBackFlush = Boolean.TRUE;
            }
        } else {
            if ("1".equals(savepart) || "1".equals(ispart)) {
                resultErrorMsg.append(partmsg);
                if (StringUtils.isNotBlank(execErrorMsg.toString())) {
                    resultErrorMsg.append(execErrorMsg);
                }
            } else {
                resultErrorMsg.append(execErrorMsg);
            }

        }
        logger.info("自动倒冲结果错误信息--{}" ,resultErrorMsg);
        // The text returned is whatever afterHandleMftProorder yields: the first result of the
        // extension proxy, or "" when there is no proxy or no result; resultErrorMsg is passed to
        // that extension.
        String resultstr = afterHandleMftProorder(mftStock, needPushList, defaultQtyList, backFlushBillParam,
            resultErrorMsg, saveResult, submitResult, auditResult);
        // autoBackFlushStock strips the "BB@@" marker and shows a partial-success prefix instead.
        if (partBackFlush) {
            return "BB@@" + resultstr;
        } else {
            return resultstr;
        }
    }

    /**
     * 回退未审核成功的单据：反审核、撤销提交、删除
     *
     * @param successPkIds
     * @param backFlushBillParam
     */
    private static String delFaildResult(List<Object> successPkIds, Map<String, Object> backFlushBillParam) {
        // Undoes saved bills in three stages, unaudit for status C, unsubmit for B and delete for
        // A. Status is queried again before each stage, so each stage sees what the previous one
        // left.
        QFilter idQf = new QFilter("id", "in", successPkIds);
        QFilter statusQf = new QFilter("billstatus", "=", "C");
        // 目标单名称（生产领料或生产退料）
        String entityNumber = (String)backFlushBillParam.get("targetname");

        DynamicObjectCollection coll =
            QueryServiceHelper.query(entityNumber, "id", new QFilter[] {idQf, statusQf});
        // Rollback uses the default options, which include strict validation because no argument
        // is given.
        OperateOption option = getOperateOption();
        StringBuilder execErrorMsg = new StringBuilder();
        if (!coll.isEmpty()) {// 反审核
            Set<Long> idSet =
                coll.stream().map(p -> p.getLong("id")).collect(Collectors.toSet());
            OperationResult unAuditResult =
                OperationServiceHelper.executeOperate("unaudit", entityNumber, idSet.toArray(), option);
            if (!unAuditResult.isSuccess()) {
                String errorMsg = getErrDetail(unAuditResult);
                logger.info("unaudit倒冲领料单失败：" + idSet.toArray() + errorMsg);
                execErrorMsg.append(String.format(
                    ResManager.loadKDString("反审核倒冲领料单失败：%s", "AutoBackFlushUtils_16", "scmc-mm-mdc", new Object[0]),
                    errorMsg));
            }
        }

        // The id filter is reused, so only bills from this push are considered.
        statusQf = new QFilter("billstatus", "=", "B");
        coll = QueryServiceHelper.query(entityNumber, "id", new QFilter[] {idQf, statusQf});
        // 撤销提交
        if (!coll.isEmpty()) {
            Set<Long> idSet =
                coll.stream().map(p -> p.getLong("id")).collect(Collectors.toSet());
            OperationResult unSubmitResult =
                OperationServiceHelper.executeOperate("unsubmit", entityNumber, idSet.toArray(), option);
            if (!unSubmitResult.isSuccess()) {
                String errorMsg = getErrDetail(unSubmitResult);
                logger.info("unsubmit倒冲领料单失败：" + idSet.toArray() + errorMsg);
                execErrorMsg.append(String.format(
                    ResManager.loadKDString("撤销倒冲领料单失败：%s", "AutoBackFlushUtils_17", "scmc-mm-mdc", new Object[0]),
                    errorMsg));
            }
        }

        statusQf = new QFilter("billstatus", "=", "A");
        coll = QueryServiceHelper.query(entityNumber, "id", new QFilter[] {idQf, statusQf});
        if (!coll.isEmpty()) {
            Set<Long> idSet =
                coll.stream().map(p -> p.getLong("id")).collect(Collectors.toSet());
            OperationResult deleteResult =
                OperationServiceHelper.executeOperate("delete", entityNumber, idSet.toArray(), option);
            if (!deleteResult.isSuccess()) {
                String errorMsg = getErrDetail(deleteResult);
                logger.info("delete倒冲领料单失败：" + idSet.toArray() + errorMsg);
                execErrorMsg.append(String.format(
                    ResManager.loadKDString("删除倒冲领料单失败：%s", "AutoBackFlushUtils_18", "scmc-mm-mdc", new Object[0]),
                    errorMsg));
            }
        }
        // Empty when every stage succeeded; otherwise the failures joined in stage order.
        return execErrorMsg.toString();
    }

    private static OperateOption getOperateOption() {
        // Without an argument the options count as whole-bill mode.
        return getOperateOption(null);
    }

    /**
     * Warnings, interaction and validation are ignored and workflow is off; strictvalidation is
     * added only for a null argument or backflush rule "0". Example: the default rule "1" leaves
     * it off.
     */
    private static OperateOption getOperateOption(BackFlushArg backFlushArg) {
        OperateOption saveOption = OperateOption.create();
        saveOption.setVariableValue("ignorewarn", String.valueOf(true));
        saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        boolean isWholeBill = backFlushArg == null || "0".equals(backFlushArg.getBackFlushRule());
        if (isWholeBill) {
            // 整单倒冲时严格校验
            saveOption.setVariableValue("strictvalidation", String.valueOf(true));
        }
        saveOption.setVariableValue("ignoreValidation", String.valueOf(true));
        saveOption.setVariableValue("WF", "false");
        return saveOption;
    }

    /**
     * Sets business date, quantities and source links on every target line in memory; nothing is
     * saved here.
     */
    private static void handleTarget(List<DynamicObject> targetBillObjs, HashMap<Object, BigDecimal> defaultQtyList,
        Map<String, Object> backFlushBillParam) {
        // Each target bill takes the source document's business date.
        for (int j = 0; j < targetBillObjs.size(); j++) {
            DynamicObject targetBillObj = targetBillObjs.get(j);

            // 业务日期
            targetBillObj.set("biztime", backFlushBillParam.get("biztime"));

            DynamicObjectCollection coll = targetBillObj.getDynamicObjectCollection("billentry");
            for (int i = 0; i < coll.size(); i++) {
                DynamicObject mftorderEntryObj = coll.get(i);

                // The material's master id is required for unit conversion; a line without
                // material cannot be read.
                DynamicObject masterid =
                    mftorderEntryObj.getDynamicObject("material").getDynamicObject("masterid");
                // 物料单位
                DynamicObject unit = mftorderEntryObj.getDynamicObject("unit");
                // 物料基本单位
                DynamicObject baseunit = mftorderEntryObj.getDynamicObject("baseunit");
                // 物料辅助单位
                DynamicObject unit2nd = mftorderEntryObj.getDynamicObject("unit2nd");
                // Matching uses srcbillentryid while it still holds the stock entry id from the
                // push; the assignments below replace it with the source document entry, so this
                // loop must run first.
                for (Map.Entry<Object, BigDecimal> entry : defaultQtyList.entrySet()) {
                    if (entry.getKey().equals(mftorderEntryObj.get("srcbillentryid"))) {
                        // 数量
                        mftorderEntryObj.set("qty", getQtyByUnit(masterid, baseunit, unit, entry.getValue()));
                        // 基本单位数量
                        mftorderEntryObj.set("baseqty", processPrecision(entry.getValue(), baseunit));
                        // 辅助单位数量
                        mftorderEntryObj.set("qtyunit2nd",
                            getQtyByUnit(masterid, baseunit, unit2nd, entry.getValue()));
                    }
                }
                // Links each target line to the source document instead of the stock bill that the
                // push used as its source.
                mftorderEntryObj.set("srcbillnumber", backFlushBillParam.get("billno")); // 源单编号
                mftorderEntryObj.set("srcbillid", backFlushBillParam.get("id")); // 源单id
                mftorderEntryObj.set("srcbillentryid", backFlushBillParam.get("entryid")); // 源单分录id
                mftorderEntryObj.set("srcbillentity", backFlushBillParam.get(KEY_BILLENTITY)); // 源单实体
            }
        }
        // 初始化记账日期
        StockBackFlushUtils.initBookDate(targetBillObjs);

        // 判断并编辑领料申请单相应信息
        new BfEditInfo2ReqOutBillHandle().handle4AutoBf(targetBillObjs, backFlushBillParam);
    }

    /**
     * 判断生成领料条件
     * 
     * @param judgeParam
     *            校验参数
     * @return 结果
     */
    private static HashMap<String, Object> qualityJudge(HashMap<String, Object> judgeParam,
        Map<String, Object> backFlushBillParam) {
        // Decides whether one component line qualifies and how much to push, returning isPass and,
        // on success, qualitydefault in base units.
        BigDecimal qualityA = (BigDecimal)judgeParam.get("accQty");
        HashMap<String, Object> result = new HashMap<>();
        DynamicObject mftstockEntryObj = (DynamicObject)judgeParam.get("mftstockEntryObj");
        BigDecimal baseQty = (BigDecimal)judgeParam.get("baseQty");
        boolean backflushmore = (Boolean)judgeParam.get("backflushmore");

        String backflushtime = mftstockEntryObj.getString("backflushtime");
        // 超额发料时处理方式:A-允许超额发料，B-不允许超额
        String overissuecontrl = mftstockEntryObj.getString("overissuecontrl");
        // 是否倒冲，A-不倒冲,B-倒冲
        String isbackflush = mftstockEntryObj.getString("isbackflush");
        // 发料模式
        String issuemode = mftstockEntryObj.getString("issuemode");
        // 获取单位
        DynamicObject materialunitid = mftstockEntryObj.getDynamicObject("materialunitid");
        // The material unit's precision and rounding mode govern the proportional quantity.
        int precision = materialunitid.getInt("precision");
        // 倒冲时机:A入库时倒冲,B汇报时倒冲,C验收时倒冲
        String newBackFlushTime = "";
        // Expected backflush time comes from the source entity: A for inbound and return bills, B
        // for reports and transfers, C for acceptance. Any other entity gets "" and passes only if
        // the line's backflushtime is also empty.
        String billName = (String)backFlushBillParam.get(KEY_BILLENTITY);
        String stockName = (String)backFlushBillParam.get("stockname");
        if ("im_mdc_mftmanuinbill".equals(billName) || "im_mdc_omcmplinbill".equals(billName)
            || "im_mdc_ominbill".equals(billName) || "im_mdc_mftreturnbill".equals(billName)) {// 生产入库单、组装完工入库单、委外入库单、生产退料单
            newBackFlushTime = "A";
        } else if ("pom_mftorderreport".equals(billName) || "sfc_processreportbill".equals(billName)
            || "sfc_protransferbill".equals(billName) || "prop_mftorderreport".equals(billName)
            || "prop_processreportbill".equals(billName)) {// 生产订单汇报、工序汇报、工序转移
            newBackFlushTime = "B";
        } else if ("sfc_manftech".equals(billName)) {// 验收单
            newBackFlushTime = "C";
        }
        // 是否开工倒冲
        Boolean beginworkbf = false;
        // Start-of-work backflush exists only on these two stock entities; elsewhere it counts as
        // false.
        if ("pom_mftstock".equals(stockName) || "prop_mftstock".equals(stockName)) {
            beginworkbf = mftstockEntryObj.getBoolean("beginworkbf");
        }

        // Acceptance needs a backflush line with issue mode "A" flagged for start-of-work. Other
        // times need a matching backflush time, a backflush line, issue mode other than "C" and no
        // start-of-work flag.
        if ("C".equals(newBackFlushTime)) {// 验收单倒冲
            if (!"B".equals(isbackflush) || !"A".equals(issuemode) || !beginworkbf) {
                result.put("isPass", Boolean.FALSE);
                return result;
            }
        } else {// 如果倒冲方式不匹配，则过滤
            if (!newBackFlushTime.equals(backflushtime) || !"B".equals(isbackflush) || "C".equals(issuemode)
                || beginworkbf) {
                result.put("isPass", Boolean.FALSE);
                return result;
            }
        }
        // 需求数量
        BigDecimal demandqty = mftstockEntryObj.getBigDecimal("demandqty");

        // 取可发数量
        BigDecimal cansendqty = mftstockEntryObj.getBigDecimal("cansendqty");
        // 实发数量
        BigDecimal actissueqty = mftstockEntryObj.getBigDecimal("actissueqty");
        // Due quantity is source qty × demand ÷ order base qty, rounded to the unit. Example: 50 ×
        // 200 ÷ 100 = 100.00 at precision 2; a zero divisor throws ArithmeticException.
        BigDecimal qualityT;

        Object entryId = backFlushBillParam.get("entryid");
        // For sfc process reports the divisor becomes the remaining base quantity of the linked
        // operation entry when that value is non-zero.
        if ("sfc_processreportbill".equals(billName) && entryId != null) {
            QFilter qfEntry = new QFilter("sumentry.id", "=", Long.parseLong(entryId.toString()));
            long oprentryLong = 0L;
            try (DataSet reportDs = QueryServiceHelper.queryDataSet("AutoBackFlushUtils#reportBill", billName,
                "sumentry.id,sumentry.oprentry as oprentryid", new QFilter[] {qfEntry}, null)) {
                if (reportDs.hasNext()) {
                    Row reportRow = reportDs.next();
                    Long oprentryId = reportRow.getLong("oprentryid");
                    oprentryLong = oprentryId;
                }
            }
            BigDecimal manRemainBaseQty =
                new ManTechRemainQtyHelper().getRemainBaseQtyByManFtEntId(oprentryLong);
            if (manRemainBaseQty != null && manRemainBaseQty.compareTo(BigDecimal.ZERO) != 0) {
                baseQty = manRemainBaseQty;
            }
        }
        // 应倒冲数量 = 本次数量 × 需求数量 ÷ 订单数量
        qualityT = qualityA.multiply(demandqty).divide(baseQty, precision, getRoundType(materialunitid));
        logger.info("自动倒冲可发数量计算----qualityA{}----demandqty{}-----baseQty{}----", qualityA, demandqty, baseQty);

        // 批次倒冲
        if ("B".equals(mftstockEntryObj.getString("qtytype"))) {
            // Batch quantity type: due is demand minus issued, for example 200 − 150 = 50,
            // regardless of the reported quantity. Batch lines are not sent to return targets.
            qualityT = demandqty.subtract(actissueqty);

            if ("im_mdc_omreturnbill".equals(backFlushBillParam.get("targetname"))
                || "im_mdc_mftreturnorder".equals(backFlushBillParam.get("targetname"))) {
                result.put("isPass", Boolean.FALSE);
                return result;
            }

        }

        // 是否超出可发数量
        BigDecimal qualitydefault;
        // Return targets take the computed quantity with no cap.
        if ("im_mdc_omreturnbill".equals(backFlushBillParam.get("targetname"))
            || "im_mdc_mftreturnorder".equals(backFlushBillParam.get("targetname"))) {
            qualitydefault = qualityT;
        } else {
            // Without over-backflush the quantity is capped at the sendable quantity. Example: due
            // 60 with 40 sendable pushes 40; with 0 sendable the line is skipped.
            if (!backflushmore) { // 不允许超额倒冲
                if (qualityT.compareTo(cansendqty) > 0) {
                    if (cansendqty.compareTo(BigDecimal.ZERO) <= 0) {
                        // 可发数量不大于0，跳过
                        result.put("isPass", Boolean.FALSE);
                        return result;
                    } else {
                        qualitydefault = cansendqty;
                    }
                } else {
                    qualitydefault = qualityT;
                }
            } else {

                // With over-backflush allowed, over-issue control "A" removes the cap; any other
                // value caps as above.
                if ("A".equals(overissuecontrl)) {
                    qualitydefault = qualityT;
                } else {
                    if (qualityT.compareTo(cansendqty) > 0) {// 不允许超额发料时取可发数量
                        if (cansendqty.compareTo(BigDecimal.ZERO) <= 0) {
                            // 可发数量不大于0，跳过
                            result.put("isPass", Boolean.FALSE);
                            return result;
                        } else {
                            qualitydefault = cansendqty;
                        }
                    } else {
                        qualitydefault = qualityT;
                    }
                }
            }
        }
        // A zero or negative result is skipped, which also covers return quantities that come out
        // negative.
        if (qualitydefault.compareTo(BigDecimal.ZERO) <= 0) {
            result.put("isPass", Boolean.FALSE);
            return result;
        }
        // 已倒冲数量不小于应倒冲数量时不再倒冲
        if (qualitydefault.compareTo((BigDecimal)judgeParam.get("baseBFQty")) <= 0) {
            result.put("isPass", Boolean.FALSE);
            return result;
        }
        result.put("qualitydefault", qualitydefault);
        result.put("isPass", Boolean.TRUE);
        logger.info("自动倒冲--result---" + result);
        return result;
    }

    /***
     * 取基本单位和其他单位之间的换算
     * 
     * @param masterid
     *            物料masterid
     * @param baseunit
     *            基本单位
     * @param unit
     *            其他单位
     * @param baseqty
     *            基本单位数量
     * @return 其他单位数量
     */
    public static BigDecimal getQtyByUnit(DynamicObject masterid, DynamicObject baseunit, DynamicObject unit,
        BigDecimal baseqty) {
        // Missing target unit or missing conversion gives zero. Example: 24 base with numerator 1
        // and denominator 12 at precision 0 gives 2.
        if (unit == null) {
            return BigDecimal.ZERO;
        }

        // 取单位换算信息
        DynamicObject muConv = BaseDataServiceHelper.getMUConv((Long)masterid.getPkValue(),
            (Long)baseunit.getPkValue(), (Long)unit.getPkValue());
        if (muConv == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal numerator = muConv.getBigDecimal("numerator");
        BigDecimal denominator = muConv.getBigDecimal("denominator");
        int precision = unit.getInt("precision");
        // Rounds to the target unit's precision and rounding mode, not the base unit's.
        return baseqty.multiply(numerator).divide(denominator, precision, getRoundType(unit));

    }

    /***
     * 错误信息
     * 
     * @param optResult
     *            执行结果
     * @return 错误信息
     */
    private static String getErrDetail(OperationResult optResult) {
        StringBuilder errDetail = new StringBuilder();
        // Strips "</br>" from the summary and each detail message before joining them with no
        // separator.
        errDetail.append(optResult.getMessage().replaceAll("</br>", "")); // 功能描述信息
        for (IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
            errDetail.append(errInfo.getMessage().replaceAll("</br>", ""));
        }

        String errorMsg = errDetail.toString();
        // Messages longer than 1000 characters are cut to 1000 and "..." is appended.
        if (errorMsg.length() > 1000) {
            errorMsg = errorMsg.substring(0, 1000) + "...";
        }
        return errorMsg;
    }

    /**
     * 按计量单位的精度和舍入方式处理数量
     * 
     * @param qty
     * @param unit
     * @return
     */

    public static BigDecimal processPrecision(BigDecimal qty, DynamicObject unit) {
        // Example: 1.235 at precision 2 with rounding type "1" (half up) gives 1.24.
        int precision = unit.getInt("precision");
        return qty.setScale(precision, getRoundType(unit));
    }

    /**
     * 取计量单位精度的舍入方式
     * 
     * @param unit
     * @return
     */

    public static int getRoundType(DynamicObject unit) {
        // A null precisionaccount throws NullPointerException in the switch; any other unknown
        // code keeps 0, which is the value of BigDecimal.ROUND_UP.
        String precisionAccount = unit.getString("precisionaccount");
        int roundType = 0;
        switch (precisionAccount) {
            case "1":// 四舍五入
                roundType = BigDecimal.ROUND_HALF_UP;
                break;
            case "2":// 舍位
                roundType = BigDecimal.ROUND_DOWN;
                break;
            case "3":// 进位
                roundType = BigDecimal.ROUND_UP;
                break;
            default:
                break;
        }
        return roundType;
    }

    /**
     * 生产入库或工序汇报的审核操作
     * 
     * @return
     */
    private static boolean isFromSfcReportAudit(Map<String, Object> backFlushBillParam) {
        // True only for source types A or C under the audit operation; since A is the fallback
        // type, unlisted entities also qualify.
        String sourcebillentry = getSourcebillStr(backFlushBillParam.get(KEY_BILLENTITY).toString());
        Set<String> cansourcebills = new HashSet<>(2);
        cansourcebills.add("A");
        cansourcebills.add("C");
        return cansourcebills.contains(sourcebillentry) && "audit".equals(backFlushBillParam.get("operationkey"));
    }

    /**
     * 库存参数字符串
     * 
     * @param params
     *            参数
     * @return 字符串
     */
    private static String getInvParamKeyString(Map<String, Object> params) {
        // The "data" entry's string form serves as the cache key, so lines whose data prints the
        // same share one stock query.
        return params.get("data").toString();
    }

    /**
     * 按即时库存调整目标单数量，剔除数量为0的分录和单据
     * 
     * @param targetBillObjs
     *            目标单据对象列表
     */
    private static void initTargetByInvQty(List<DynamicObject> targetBillObjs, Map<String, Object> backFlushBillParam) {
        // Queries on-hand stock once per distinct parameter key, then lowers line quantities to
        // what is available. Lines left at zero are removed, and so are bills with no lines.
        List<DynamicObject> removeList = new ArrayList<>(16);
        Map<String, List<Map<String, Object>>> invCacheMap = new HashMap<>(16);
        // 先生成缓存
        for (int j = 0; j < targetBillObjs.size(); j++) {
            DynamicObject targetBillObj = targetBillObjs.get(j);
            DynamicObjectCollection coll = targetBillObj.getDynamicObjectCollection("billentry");
            for (int i = 0; i < coll.size(); i++) {
                DynamicObject mftorderEntryObj = coll.get(i);
                Map<String, Object> params = StockBackFlushUtils.getInvQtyParams(mftorderEntryObj,
                    targetBillObj.getDynamicObject("org"));
                String paramsKeyString = getInvParamKeyString(params);
                if (!invCacheMap.containsKey(paramsKeyString)) {
                    List<Map<String, Object>> invQtys;
                    InvRealAccQueryService invReal = new InvRealAccQueryService();
                    invQtys = invReal.invAccQueryExtForInner(params);
                    DynamicObject material = mftorderEntryObj.getDynamicObject("material").getDynamicObject("masterid");
                    String materialName = material.getString("name");
                    String materialNumber = material.getString("number");
                    logger.info(
                        "查询即时库存" + materialName + materialNumber + params.toString() + "结果：" + invQtys.toString());
                    invCacheMap.put(paramsKeyString, invQtys);
                }

            }
        }
        // 设置数量
        for (int j = 0; j < targetBillObjs.size(); j++) {
            DynamicObject targetBillObj = targetBillObjs.get(j);
            DynamicObjectCollection coll = targetBillObj.getDynamicObjectCollection("billentry");
            List<DynamicObject> removeEntryList = new ArrayList<>(16);
            for (int i = 0; i < coll.size(); i++) {
                DynamicObject mftorderEntryObj = coll.get(i);
                Map<String, Object> params = StockBackFlushUtils.getInvQtyParams(mftorderEntryObj,
                    targetBillObj.getDynamicObject("org"));
                String paramsKeyString = getInvParamKeyString(params);
                List<Map<String, Object>> invQtys = invCacheMap.get(paramsKeyString);
                // 按即时库存设置数量
                setInvQty(invQtys, mftorderEntryObj);

                if (mftorderEntryObj.getBigDecimal("qty").compareTo(BigDecimal.ZERO) == 0) {
                    removeEntryList.add(mftorderEntryObj);
                }
            }
            // 将行剔除
            if (!removeEntryList.isEmpty()) {
                // Removal happens after the loop so that removing lines does not shift the indexes
                // still being read.
                for (int i = 0; i < removeEntryList.size(); i++) {
                    coll.remove(removeEntryList.get(i));
                }
            }
            if (coll == null || coll.isEmpty()) {
                removeList.add(targetBillObj);
            }
        }

        // 将单剔除
        if (!removeList.isEmpty()) {
            for (int i = 0; i < removeList.size(); i++) {
                targetBillObjs.remove(removeList.get(i));
            }
        }

    }

    /**
     * Uses the first result row only. Example with 10 available: a line of 6 keeps 6 and leaves 4,
     * a line of 6 drops to 4 and leaves −2, and the next line is zeroed.
     */
    private static String setInvQty(List<Map<String, Object>> invQtys, DynamicObject entry) {

        BigDecimal avbbaseqty = BigDecimal.ZERO;
        Map<String, Object> map = null;
        if (invQtys != null && !invQtys.isEmpty()) {
            map = invQtys.get(0);
            avbbaseqty = new BigDecimal(map.get("avbbaseqty").toString());
        }
        BigDecimal baseqty = entry.getBigDecimal("baseqty");
        if (map == null || avbbaseqty.compareTo(BigDecimal.ZERO) <= 0) {
            // 可用库存不足，数量置零
            entry.set("baseqty", BigDecimal.ZERO);
            entry.set("qtyunit2nd", BigDecimal.ZERO);
            entry.set("qty", BigDecimal.ZERO);
        } else {
            if (map != null) {
                if (baseqty.compareTo(avbbaseqty) > 0 && avbbaseqty.compareTo(BigDecimal.ZERO) > 0) {
                    entry.set("baseqty", map.get("avbbaseqty"));
                    entry.set("qtyunit2nd", map.get("avbbtndqty"));
                    entry.set("qty", map.get("avbbqty"));
                }

                // The deduction uses the line's original base quantity, so the available figure
                // can go negative and zero out later lines.
                map.put("avbbaseqty", avbbaseqty.subtract(baseqty));
            }
        }
        // Always returns an empty string; results are written onto the entry and the shared row.
        return "";
    }

    /**
     * 生产订单预留功能
     * 
     * @param needBackFlushTargetBills
     * @return
     */
    public static Map<String, Object> dealProorderReserve(List<DynamicObject> needBackFlushTargetBills,
        Map<Long, BigDecimal> partErrorMap, BackFlushArg backFlushArg) {
        // Creates and saves a reservation for the target bills, returning its id ("0" when none
        // was saved) and an error text; both keys are always present.
        Map<String, Object> resultMap = new HashMap<>();
        // 预留单据的ID
        String reserveid = "0";
        // 预留单据
        DynamicObject reqreserve = BusinessDataServiceHelper.newDynamicObject(IM_MDC_REQRESERVE);
        OperationResult saveResult =
            ReserveBackFlushUtils.proorderAutoReserve(needBackFlushTargetBills, reqreserve, backFlushArg);
        List<Object> successPkIds = saveResult.getSuccessPkIds();
        Map<Long, String> reserveErrorMap = new HashMap<>(16);

        String message = saveResult.getMessage();
        if (saveResult.isSuccess() && successPkIds.size() > 0) {
            // Error parsing runs on both paths so that partial reservation failures reach
            // partErrorMap even when the save succeeded.
            ReserveBackFlushUtils.dealErrorMsg(message, reqreserve, reserveErrorMap, partErrorMap);
            // 记录预留单据ID
            reserveid = successPkIds.get(0).toString();
            logger.info("reserveErrorMap--success--" + reserveErrorMap + "-----reserveid---" + reserveid);
        } else {
            ReserveBackFlushUtils.dealErrorMsg(message, reqreserve, reserveErrorMap, partErrorMap);
            logger.info("reserveErrorMap--error--" + reserveErrorMap);
        }

        // Builds the per-line reservation message from both error maps; the caller decides whether
        // it is partial or a hard error.
        String setReserveErrlog = StockBackFlushUtils.setReserveErrlog(partErrorMap, reserveErrorMap,
            needBackFlushTargetBills, null, null, backFlushArg, reqreserve);
        logger.info("reserveErrorMap--error---setReserveErrlog--" + setReserveErrlog + "---reserveid---" + reserveid);
        resultMap.put("errorstr", setReserveErrlog);
        resultMap.put("reserveid", reserveid);
        return resultMap;
    }

    /**
     * 
     * 插件
     * 
     */
    private static void beforeSaveHandTargetExt(DynamicObject mftStock, List<DynamicObject> targetBillObjs,
        HashMap<Object, BigDecimal> defaultQtyList, Map<String, Object> backFlushBillParam) {

        // Lets an extension change target bills after handleTarget and before warehouse lookup,
        // matching and saving; without an extension proxy nothing happens.
        PluginProxy<IAutoBackFlushExt> newExtPlugin = AutoBackFlushHelper.genExtPluginxy();
        if (newExtPlugin != null) {
            newExtPlugin.callReplaceIfPresent(ext -> {
                ext.beforeSaveHandTargetExt(mftStock, targetBillObjs, defaultQtyList, backFlushBillParam);
                return null;
            });
        }
    }

    private static String afterHandleMftProorder(DynamicObject mftStock, List<DynamicObject> needPushList,
        HashMap<Object, BigDecimal> defaultQtyList, Map<String, Object> backFlushBillParam, StringBuilder execErrorMsg,
        OperationResult saveResult, OperationResult submitResult, OperationResult auditResult) {

        // The first value returned by the extension becomes autoPushAndSubmit's result; with no
        // proxy or an empty result list the result is "".
        PluginProxy<IAutoBackFlushExt> newExtPlugin = AutoBackFlushHelper.genExtPluginxy();
        if (newExtPlugin != null) {
            List<String> callReplaceIfPresent = newExtPlugin.callReplaceIfPresent(
                ext -> ext.afterHandleMftProorder(mftStock, needPushList, defaultQtyList, backFlushBillParam,
                    execErrorMsg, saveResult, submitResult, auditResult));
            if (callReplaceIfPresent == null || callReplaceIfPresent.isEmpty()) {
                return "";
            }
            return callReplaceIfPresent.get(0);
        }
        return "";
    }

}
