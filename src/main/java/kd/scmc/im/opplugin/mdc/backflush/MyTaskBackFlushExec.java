/*
 * Runs production backflush and its reversal for stock-side rows. Each row's outcome is kept as a
 * message in the shared res map, and an empty string means no step has settled that row yet.
 * Forward backflush checks each row and passes the survivors through an over-issue extension. It
 * then pushes them by conversion rule into pick or return bills, reusing cached conversion results
 * where present, and saves, submits and audits those bills while writing per-row errors or success
 * back into res. Reversal splits rows into return and pick sets, finds the bills built from their
 * source-entry/stock-entry pairs, and unaudits and deletes them batch by batch. Progress counters
 * and a stop flag live in a distributed cache keyed by the backflush uuid, which must already hold
 * backflushnum, and batchbfqty for deletion, as integer strings.
 */
package kd.scmc.im.opplugin.mdc.backflush;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.SourceRowReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.scmc.im.common.mdc.batchbackflush.BackFlushBatchTheadBusiness;
import kd.scmc.im.common.mdc.batchbackflush.BackFlushDealErrorPickUtils;
import kd.scmc.im.common.mdc.helper.NoUpdateInvFieldsHelper;
import kd.scmc.im.common.mdc.model.BackFlushArg;
import kd.scmc.im.common.mdc.utils.ReserveBackFlushUtils;
import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;
import kd.scmc.im.formplugin.mdc.mftouttpl.bf.BfEditInfo2ReqOutBillHandle;
import kd.scmc.im.formplugin.mdc.mftouttpl.ext.IBackFlushOverContrlMapper;
import kd.scmc.im.formplugin.mdc.mftouttpl.ext.IMftBackFlushDataExt;
import kd.scmc.im.formplugin.mdc.mftouttpl.ext.IMftBackFlushOverissurecontrlExt;
import kd.scmc.im.opplugin.mdc.utils.BotpCacheForBackFlushUtils;

/**
 * Holds only static entry points and constants; run state lives in the distributed cache and in
 * the res map and BackFlushArg that callers pass in.
 */
public class MyTaskBackFlushExec {
    /**
     * Keys of the map built by getNeedPushListBotpInfo: the TK pair holds rows whose
     * sourcebillentry is G together with the return rule id, and the RK pair holds all other rows
     * with the pick rule id.
     */
    public static final String NEED_PUSH_TK_LIST = "needPushTkList";
    public static final String NEED_PUSH_TK_LIST_BOTPID = "needPushTkList_botpid";
    public static final String NEED_PUSH_RK_LIST = "needPushRKList";
    public static final String NEED_PUSH_RK_LIST_BOTPID = "needPushRKList_botpid";
    private static final Log logger = LogFactory.getLog(MyTaskBackFlushExec.class);
    /**
     * Every key used here is the backflush uuid followed by a suffix such as backflushnum,
     * backflushfinishnum, opProgressPro, opProgressStop, mftstockentity, batchbfqty or
     * pagecachebfinvqty, so runs with different uuids read and write separate counters.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("scmc-mdc-backflush");
    /**
     * Entity number of the pick bill; rows whose sourcebillentry is not G are pushed to it and
     * reversed against it.
     */
    private static final String IM_MDC_MFTPROORDER = "im_mdc_mftproorder";

    /**
     * @Description: 退料和领料反倒冲
     */
    public static void unBackFlush(List<DynamicObject> billEntryList, Map<DynamicObject, String> res, String pageCacheOption, String backflushUuid) {
        // Reversal entry point. Rows are split by sourcebillentry, with G going to the return bill
        // and any other value to the pick bill, and each group is reversed separately with the
        // same batch size. Example: rows typed G, A, G give a return group of 2 and a pick group
        // of 1. The system property, when set, replaces the default of 1000 pairs per batch, and a
        // non-numeric value makes parseInt throw before any work starts.
        String unbackflushnum = System.getProperty("kd.mmc.fhgk.backflush.unbackflushnum");
        //反倒冲参数控制
        int unbackflushbatch = 1000;
        if (!StringUtils.isEmpty(unbackflushnum)) {
            unbackflushbatch = Integer.parseInt(unbackflushnum);
        }
        List<DynamicObject> proOrderList = new ArrayList<>(billEntryList.size());
        List<DynamicObject> backTLOrderList = new ArrayList<>(billEntryList.size());
        //反倒冲分为退料与领料两种情况，区分成两种后分别执行
        for (DynamicObject billEntry : billEntryList) {
            String sourcebillType = billEntry.getString("sourcebillentry");
            if (StringUtils.equals("G", sourcebillType)) {
                //退料的分录
                backTLOrderList.add(billEntry);
            } else {
                //领料的分录
                proOrderList.add(billEntry);
            }
        }


        logger.info("反倒冲-----退料--" + backTLOrderList.size() + "----领料--" + proOrderList.size());

        //退料逻辑
        if (!backTLOrderList.isEmpty()) {
            // Returns are reversed before picks; both calls write into the same res map and the
            // same cache counters.
            execBatchUnBackFlush(backTLOrderList, res, pageCacheOption, backflushUuid, unbackflushbatch, "im_mdc_mftreturnorder");
        }

        //领料逻辑
        if (!proOrderList.isEmpty()) {
            execBatchUnBackFlush(proOrderList, res, pageCacheOption, backflushUuid, unbackflushbatch, IM_MDC_MFTPROORDER);
        }
    }

    /**
     * @Description
     * 按批量分组执行反倒冲
     */
    public static void execBatchUnBackFlush(List<DynamicObject> proOrderList, Map<DynamicObject, String> res, String pageCacheOption, String backflushUuid,
                                            int unbackflushbatch, String targetName) {

        //按源单分录id与库存分录id组合分批
        Set<Long> sourceBillEntryidSet = new HashSet<>(16);
        // Groups rows into batches of distinct source-entry/stock-entry pairs and hands each batch
        // to dealUnBackFlush along with the separate id sets used for the query filter. Duplicate
        // pairs count once, so a batch can cover more rows than unbackflushbatch.
        Set<Long> stockEntryIdSet = new HashSet<>(16);

        Set<String> sourceBillAndStockSet = new HashSet<>(proOrderList.size());

        for (DynamicObject billEntry : proOrderList) {
            // The pair key is the two ids joined by a comma; dealUnBackFlush and delErrMes build
            // the same key from each row in res to find the rows of a batch.
            Long sourceBillEntryid = billEntry.getLong("sourcebillentryid");
            Long stockEntryId = billEntry.getLong("stockentryid");
            sourceBillEntryidSet.add(sourceBillEntryid);
            stockEntryIdSet.add(stockEntryId);
            sourceBillAndStockSet.add(sourceBillEntryid + "," + stockEntryId);
            // Flushes as soon as the pair count reaches the limit. Example: limit 2 and pairs
            // (1,10),(1,10),(2,20),(3,30) flush after (2,20) with two pairs, and (3,30) goes out
            // after the loop. The sets are replaced rather than cleared, so the ones already
            // handed over are not changed afterwards.
            if (sourceBillAndStockSet.size() >= unbackflushbatch) {
                dealUnBackFlush(sourceBillAndStockSet, sourceBillEntryidSet, stockEntryIdSet, res, pageCacheOption, backflushUuid, targetName);

                //清理完数据赋初始化
                sourceBillEntryidSet = new HashSet<>(16);
                stockEntryIdSet = new HashSet<>(16);
                sourceBillAndStockSet = new HashSet<>(proOrderList.size());
            }
        }
        // Pairs below the limit form the last batch; an empty input list leads to no call at all.
        if (!sourceBillAndStockSet.isEmpty()) {
            dealUnBackFlush(sourceBillAndStockSet, sourceBillEntryidSet, stockEntryIdSet, res, pageCacheOption, backflushUuid, targetName);
        }
    }

    /**
     * @Description
     * 处理删除的单据
     */

    public static void dealUnBackFlush(Set<String> sourceBillAndStockSet, Set<Long> sourceBillEntryidSet, Set<Long> stockEntryIdSet, Map<DynamicObject, String> res, String pageCacheOption, String backflushUuid, String targetName) {
        // Reverses one batch: it queries target bills whose entries link to the batch ids, marks
        // rows that have no such bill as failed, unaudits and deletes the matching bills, and
        // advances the shared progress counters. backflushnum is the total row count of the run
        // and the denominator of every percent below; a missing key makes parseInt throw, and zero
        // makes the divisions throw.
        int numInt = Integer.parseInt(cache.get(backflushUuid + "backflushnum"));
        QFilter filter = new QFilter("billentry.srcbillentryid", "in", sourceBillEntryidSet);
        filter.and(new QFilter("billentry.mainbillentryid", "in", stockEntryIdSet));
        String sql = "id,billno,billentry.srcbillid,billentry.srcbillentryid,billentry.mainbillentryid";
        // Ids of the bills to unaudit and delete; a bill is held once even when several of its
        // entries match pairs of the batch.
        Set<Long> mftProOrderPKList = new HashSet(sourceBillEntryidSet.size());
        // Every pair found on some bill, used later to tell rows with no bill apart from rows
        // whose bill exists.
        Set<String> idSet = new HashSet<>(sourceBillEntryidSet.size());
        // Bill id as text mapped to every pair found on that bill, selected or not, so that an
        // error reported for the bill can be copied to each of its rows by fillErrMes.
        Map<String, Set<String>> billIdMap = new HashMap<>(sourceBillEntryidSet.size());

        // try-with-resources closes the DataSet even when reading a row throws.
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("im_mdc_mftproorder_query", targetName, sql, new QFilter[]{filter}, "")) {
            for (Row row : queryDataSet) {
                Long id = row.getLong("id");
                Long srcbillentryid = row.getLong("billentry.srcbillentryid");
                Long mainbillentryid = row.getLong("billentry.mainbillentryid");
                String billno = row.getString("billno");

                Set<String> idkeySet = new HashSet<>(16);
                // Only bills holding a pair of this batch are undone; the two IN filters also
                // match combinations that were not selected.
                if (sourceBillAndStockSet.contains(srcbillentryid + "," + mainbillentryid)) {
                    mftProOrderPKList.add(id);
                }
                // A bill with several entries collects all of its pairs in one set, because the
                // set already stored for its id is reused and extended.
                if (billIdMap.containsKey(id.toString())) {
                    idkeySet = billIdMap.get(id.toString());
                }
                idkeySet.add(srcbillentryid + "," + mainbillentryid);
                billIdMap.put(id.toString(), idkeySet);
                idSet.add(srcbillentryid + "," + mainbillentryid);
            }

        }

        // No bill holds any pair of this batch, so every still-unsettled row of the batch gets the
        // no-bill message and counts as finished.
        if (mftProOrderPKList.isEmpty()) {
            for (Map.Entry<DynamicObject, String> entry : res.entrySet()) {
                DynamicObject key = entry.getKey();
                String value = entry.getValue();
                String sourceBillIdEntryId = key.getString("sourcebillentryid");
                String stockEntryId = key.getString("stockentryid");
                // Only rows of this batch whose message is still empty are changed, so rows that
                // already failed earlier keep their own message.
                if (sourceBillAndStockSet.contains(sourceBillIdEntryId + "," + stockEntryId) && "".equals(value)) {
                    res.put(key, ResManager.loadKDString("没有倒冲领料单。", "MyTaskBackFlushExec_12",
                            "scmc-mm-mdc", new Object[0]));
                    // Each such row adds one to the finished count, and the stored percent rises
                    // by at most one point per row. Example: numInt 200 and a finished count of 3
                    // give 3*100/200 = 1, so a stored 0 becomes 1.
                    long val = cache.incrBy(backflushUuid + "backflushfinishnum", 1);
                    String p = cache.get(backflushUuid + "opProgressPro");
                    if (StringUtils.isEmpty(p)) {
                        p = "0";
                    }
                    Integer intp = Integer.parseInt(p);
                    if (val * 100 / numInt > intp) {
                        long process3 = cache.incrBy(backflushUuid + "opProgressPro", 1);
                        logger.info("未匹配领料errorinfo反倒冲当前进度opProgressPro----" + p + "---已倒冲条数val---" + val + "---numInt---" + numInt + "-----process3====" + process3);
                    }
                }
            }
        } else {
            //未匹配到领料单的行记录错误信息
            int errorindex = 0;
            // Some bills were found: only rows of the batch whose pair sits on no bill get the
            // no-bill message here; the others are left to the delete step and counted in one sum
            // further down.
            for (Map.Entry<DynamicObject, String> entry : res.entrySet()) {
                DynamicObject key = entry.getKey();
                String value = entry.getValue();
                String sourceBillIdEntryId = key.getString("sourcebillentryid");
                String stockEntryId = key.getString("stockentryid");

                // A row is marked only when it belongs to this batch, is still unsettled and its
                // pair was returned by no query row.
                if (sourceBillAndStockSet.contains(sourceBillIdEntryId + "," + stockEntryId) && "".equals(value) && !idSet.contains(sourceBillIdEntryId + "," + stockEntryId)) {
                    errorindex++;
                    res.put(key, ResManager.loadKDString("没有倒冲领料单。", "MyTaskBackFlushExec_12",
                            "scmc-mm-mdc", new Object[0]));
                    long val = cache.incrBy(backflushUuid + "backflushfinishnum", 1);
                    String p = cache.get(backflushUuid + "opProgressPro");
                    if (StringUtils.isEmpty(p)) {
                        p = "0";
                    }
                    Integer intp = Integer.parseInt(p);
                    if (val * 100 / numInt > intp) {
                        long process3 = cache.incrBy(backflushUuid + "opProgressPro", 1);
                        logger.info("匹配领料errorinfo反倒冲当前进度opProgressPro----" + p + "---已倒冲条数val---" + val + "---numInt---" + numInt + "-----process3====" + process3);
                    }
                }

            }

            // Unaudits and deletes the matched bills in chunks; failures are written to the rows
            // of each failing bill through billIdMap, and successful rows keep their empty
            // message.
            delBackFlushnew(mftProOrderPKList, res, billIdMap, pageCacheOption, backflushUuid, targetName);

            String p = cache.get(backflushUuid + "opProgressPro");
            if (StringUtils.isEmpty(p)) {
                p = "0";
            }
            //处理成功和错误信息后需要赋值的条数
            int dealSize2 = sourceBillAndStockSet.size() - errorindex;
            // dealSize2 is the batch pairs minus those already counted as no-bill. Example: 10
            // pairs with 3 no-bill rows add 7 to the finished count; when all 10 were no-bill,
            // dealSize2 is 0 and the full 10 is added instead.
            logger.info("反倒冲，未匹配倒冲领料单行errorindex：" + errorindex + "----sourceBillAndStockSet.size()--" + sourceBillAndStockSet.size() + "---dealSize2--" + dealSize2);
            if (dealSize2 <= 0) {
                dealSize2 = sourceBillAndStockSet.size();
            }
            // The percent then rises in one step to val2*100/numInt. Example: numInt 50, finished
            // 20 and stored percent 30 give 40, so the stored value is increased by 10.
            long val2 = cache.incrBy(backflushUuid + "backflushfinishnum", dealSize2);
            long process2 = val2 * 100 / numInt;
            if (process2 > Integer.parseInt(p)) {
                int parseInt = Integer.parseInt(process2 + "");
                long process4 = cache.incrBy(backflushUuid + "opProgressPro", parseInt - Integer.parseInt(p));
                logger.info("反倒冲当前进度opProgressPro----" + p + "---已倒冲条数val2---" + val2 + "----process2---" + process2 + "---numInt---" + numInt + "====process4==" + process4);
            }

            //判断是否终止执行 0：执行 ；1：终止
            if ("1".equals(cache.get(backflushUuid + "opProgressStop"))) {
                return;
            }
        }
    }

    /**
     * @Description
     * 排产平台正常倒冲
     */
    public static void autoBackFlush(Map<String, List<Long>> inBill, Map<String, DynamicObject> billEntryId, Map<DynamicObject, String> res, String pageCacheOption, Map<String, BigDecimal> billCanbfqty, String backflushUuid, BackFlushArg backFlushArg) {
        // Forward backflush. It validates each row, counts failed rows as finished, and passes the
        // valid rows through the over-issue extension. It then pushes the extension's rows with up
        // to 50 retry passes, saves, submits and audits the resulting bills per target entity, and
        // finally advances progress by the number of rows the extension returned.
        int numInt = Integer.parseInt(cache.get(backflushUuid + "backflushnum"));
        long val;
        String p;
        PageCache pageCache = new PageCache(pageCacheOption);
        List<DynamicObject> needPushList = new ArrayList<>(16);
        // inBill maps a source key to its stock entry ids, and each row is looked up in
        // billEntryId under the text key plus a comma plus the stock entry id.
        for (Map.Entry<String, List<Long>> enrty : inBill.entrySet()) {
            List<Long> stockEntry = enrty.getValue();
            for (Long stockEntryId : stockEntry) {
                String qtyKey = enrty.getKey() + "," + stockEntryId.toString();
                DynamicObject billEntryDym = billEntryId.get(qtyKey);
                // Rows that pass the checks are collected for pushing; rows that fail already
                // carry their message in res and are counted as finished one at a time.
                if (backFlushVal(billEntryDym, res)) {
                    needPushList.add(billEntryDym);
                } else {
                    val = cache.incrBy(backflushUuid + "backflushfinishnum", 1);
                    p = cache.get(backflushUuid + "opProgressPro");

                    if (StringUtils.isEmpty(p)) {
                        p = "0";
                    }
                    // Example: numInt 400 and a finished count of 5 give 1; the stored percent
                    // rises by one only when the computed value passes it.
                    long process = val * 100 / numInt;
                    if (process > Integer.parseInt(p)) {
                        long process4 = cache.incrBy(backflushUuid + "opProgressPro", 1);
                        logger.info("111倒冲当前进度opProgressPro----" + p + "---已倒冲条数val---" + val + "----process---" + process + "---numInt---" + numInt + "====process4==" + process4);
                    }
                    //判断是否终止执行 0：执行 ；1：终止
                    if ("1".equals(cache.get(backflushUuid + "opProgressStop"))) {
                        // A stop request returns before any push, so rows collected so far are
                        // neither pushed nor counted as finished.
                        return;
                    }
                }
            }
        }

        long start11 = System.currentTimeMillis();
        // The source entity read from the cache is passed to the extension and later used as the
        // push source.
        String mftstockentity = cache.get(backflushUuid + "mftstockentity");

        logger.info("生产倒冲平台二开超发控制,共" + needPushList.size() + "条");
        List<DynamicObject> extContrlList = new ArrayList<>(needPushList.size());
        //倒冲行平台扩展点处理入口
        PluginProxy<IMftBackFlushOverissurecontrlExt> newExtPlugin = IBackFlushOverContrlMapper.genExtPluginxy();
        // Only the first result list returned by the extension is used; when the proxy is null or
        // returns nothing, extContrlList stays empty and no row is pushed.
        if (newExtPlugin != null) {
            List<List<DynamicObject>> callReplaceIfPresent = newExtPlugin.callReplaceIfPresent(given0 -> given0.overissurecontrlData(needPushList, res, backflushUuid, mftstockentity));
            if (callReplaceIfPresent != null && callReplaceIfPresent.size() > 0) {
                extContrlList.addAll(callReplaceIfPresent.get(0));
            }
        }
        // size is taken before pushing and is what gets added to the finished count at the end,
        // whatever the outcome of the push.
        int size = extContrlList.size();
        logger.info("生产倒冲平台二开超发控制,共" + size + "条，耗时：" + (System.currentTimeMillis() - start11));

        // Loads conversion results for the pick rows' stock entries into
        // BotpCacheForBackFlushUtils, so autoBackFlushStockPush can take them from the cache
        // rather than from the push engine.
        preStockGroupForBotpCache(extContrlList, backflushUuid);

        // A fresh map for this run; each push pass merges its stock-entry groups into it, and this
        // merged map is what delPushResPush receives below.
        backFlushArg.setStockBFMap(new HashMap<>(16));
        //倒冲下推结果
        List<DynamicObject> resultList = new ArrayList<>(16);
        // The first pass pushes every row the extension kept; the bills it returns are saved only
        // after the retry loop.
        List<DynamicObject> batchBackFlush = batchBackFlush(extContrlList, res, pageCache, pageCacheOption, numInt, billCanbfqty, backflushUuid, backFlushArg);
        resultList.addAll(batchBackFlush);
        // Retries up to 50 extra passes over rows whose result in res is still the empty string.
        // Each pass can add more target bills to resultList. They are saved after the loop, with one
        // delPushResPush call per target entity.
        for (int i = 0; i < 50; i++) {
            // getResUn also clears isuselog on the rows it returns, so delTarget can assign those
            // rows to target entries again.
            List<DynamicObject> resUn = getResUn(res);
            if (CollectionUtils.isEmpty(resUn)) {
                break;
            }
            List<DynamicObject> batchBackFlush2 = batchBackFlush(resUn, res, pageCache, pageCacheOption, numInt, billCanbfqty, backflushUuid, backFlushArg);
            resultList.addAll(batchBackFlush2);
        }

        //清理缓存，释放内存
        BotpCacheForBackFlushUtils.clear();

        // Nothing is saved when no pass produced a bill; progress is still advanced below.
        if (!resultList.isEmpty()) {
            Map<Object, List<DynamicObject>> stockBFMap = backFlushArg.getStockBFMap();
            // Target bills are grouped by their own entity, so pick and return bills are each
            // handled under their own target number.
            Map<String, List<DynamicObject>> targetGroupMap = resultList.stream()
                    .collect(Collectors.groupingBy(k -> k.getDataEntityType().getName(), LinkedHashMap::new, Collectors.toList()));
            // The target groups keep the order in which each entity first appears in resultList,
            // because of the LinkedHashMap.
            for (Map.Entry<String, List<DynamicObject>> targetGroup : targetGroupMap.entrySet()) {
                String targetName = targetGroup.getKey();
                // The arg names the entity being saved, so later steps that read backFlushArg work
                // on the right target.
                backFlushArg.setTargetNumber(targetName);
                //处理下推后的单据：保存、提交、审核
                delPushResPush(new ArrayList<>(targetGroup.getValue()), stockBFMap, res, backflushUuid, targetName, backFlushArg);
            }
        }
        // Final progress: adds size to the finished count and raises the percent in one step, in
        // the same way as dealUnBackFlush does.
        p = cache.get(backflushUuid + "opProgressPro");

        val = cache.incrBy(backflushUuid + "backflushfinishnum", size);
        if (StringUtils.isEmpty(p)) {
            p = "0";
        }
        long process = val * 100 / numInt;
        if (process > Integer.parseInt(p)) {
            int parseInt = Integer.parseInt(process + "");
            long process4 = cache.incrBy(backflushUuid + "opProgressPro", parseInt - Integer.parseInt(p));
            logger.info("倒冲当前进度opProgressPro----" + p + "---已倒冲条数val---" + val + "----process---" + process + "---numInt---" + numInt + "----parseInt--" + parseInt + "====process4==" + process4);
        }
    }

    /**
     * Pre-caches conversion results for the pick rows only, using the pick rule id; return rows
     * are left to the push engine. Nothing is cached when the source entity in the cache is empty.
     */
    private static void preStockGroupForBotpCache(List<DynamicObject> needPushEntrys, String backflushUuid) {
        Map<String, Object> target_stocks = getNeedPushListBotpInfo(needPushEntrys, backflushUuid);
        List<DynamicObject> needPushRKList = (List<DynamicObject>) target_stocks.get(NEED_PUSH_RK_LIST);
        String proorderrule = (String) target_stocks.get(NEED_PUSH_RK_LIST_BOTPID);
        String mftstockentity = cache.get(backflushUuid + "mftstockentity");
        if (StringUtils.isNotEmpty(proorderrule) && StringUtils.isNotEmpty(mftstockentity)) {
            // Each stockentryid is cast to Long before it goes into the IN filter on
            // stockentry.id.
            List<Long> stockEntryIds = needPushRKList.stream().map(k -> (Long) k.get("stockentryid")).collect(Collectors.toList());
            if (StringUtils.isNotEmpty(proorderrule)) {
                QFilter qFilter = new QFilter("stockentry.id", "in", stockEntryIds);
                BotpCacheForBackFlushUtils.groupSourceAndCache(mftstockentity, qFilter, proorderrule);
            }
        }
    }

    /**
     * 获取下推规则信息，区分退料-领料
     */
    private static Map<String, Object> getNeedPushListBotpInfo(List<DynamicObject> needPushList, String backflushUuid) {
        // Splits rows the same way as unBackFlush, with G going to return and the rest to pick,
        // and pairs each list with its conversion rule id. The rule ids depend only on the source
        // entity stored in the cache.
        Map<String, Object> target_stocks = new HashMap<>(2);
        String mftstockentity = cache.get(backflushUuid + "mftstockentity");
        //默认的下推规则id
        String proorderrule = "932404158450050048";
        // Default rule ids for the pick and return pushes; both are replaced when the source
        // entity is prop_mftstock.
        String returnorderrule = "1847731519599195136";
        if ("prop_mftstock".equals(mftstockentity)) {
            proorderrule = "1999940382770658304";
            returnorderrule = "1999940076393528320";
        }
        List<DynamicObject> needPushTkList = new ArrayList<>(16);
        List<DynamicObject> needPushRKList = new ArrayList<>(16);
        for (DynamicObject needPushDyn : needPushList) {
            String sourcebillType = needPushDyn.getString("sourcebillentry");
            if (StringUtils.equals("G", sourcebillType)) {
                //退料的分录
                needPushTkList.add(needPushDyn);
            } else {
                //领料的分录
                needPushRKList.add(needPushDyn);
            }
        }
        target_stocks.put(NEED_PUSH_RK_LIST, needPushRKList);
        target_stocks.put(NEED_PUSH_RK_LIST_BOTPID, proorderrule);
        target_stocks.put(NEED_PUSH_TK_LIST, needPushTkList);
        target_stocks.put(NEED_PUSH_TK_LIST_BOTPID, returnorderrule);
        return target_stocks;
    }

    /**
     * @Description 排产平台正常倒冲的执行过程
     */
    public static List<DynamicObject> batchBackFlush(List<DynamicObject> needPushList, Map<DynamicObject, String> res, PageCache pageCache, String pageCacheOption, int numInt, Map<String, BigDecimal> billCanbfqty, String backflushUuid, BackFlushArg backFlushArg) {
        //倒冲结果应用处理返回数据
        List<DynamicObject> resultList = new ArrayList<>(needPushList.size());
        // One push pass: pick rows are pushed first and return rows second, each with its own rule
        // and target. The target bills of both are returned together, and an empty input returns
        // an empty list.
        if (!needPushList.isEmpty()) {
            Map<String, Object> target_stocks = getNeedPushListBotpInfo(needPushList, backflushUuid);
            List<DynamicObject> needPushTkList = (List<DynamicObject>) target_stocks.get(NEED_PUSH_TK_LIST);
            List<DynamicObject> needPushRKList = (List<DynamicObject>) target_stocks.get(NEED_PUSH_RK_LIST);
            String proorderrule = (String) target_stocks.get(NEED_PUSH_RK_LIST_BOTPID);
            //退料单下推规则id
            String returnorderrule = (String) target_stocks.get(NEED_PUSH_TK_LIST_BOTPID);

            long start1 = System.currentTimeMillis();
            int size1 = getResSize(res);
            if (!needPushRKList.isEmpty()) {
                //领料单下推规则,下推领用
                backFlushArg.setTargetNumber(IM_MDC_MFTPROORDER);
                // The target number is set on the arg before each push, so later steps reading
                // backFlushArg see the entity being pushed; autoBackFlush sets it again per group
                // before saving.
                List<DynamicObject> autoBackFlushStockPush = autoBackFlushStockPush(needPushRKList, res, proorderrule, IM_MDC_MFTPROORDER, backflushUuid, backFlushArg);
                resultList.addAll(autoBackFlushStockPush);
            }
            if (!needPushTkList.isEmpty()) {
                //退料单下推规则,下推退料
                backFlushArg.setTargetNumber("im_mdc_mftreturnorder");
                List<DynamicObject> autoBackFlushStockPush = autoBackFlushStockPush(needPushTkList, res, returnorderrule, "im_mdc_mftreturnorder", backflushUuid, backFlushArg);
                resultList.addAll(autoBackFlushStockPush);
            }
        }
        return resultList;
    }


    /**
     * Counts rows whose message is not the empty string, so a null message also counts. Example:
     * messages "", "ok", "" give 1.
     */
    public static int getResSize(Map<DynamicObject, String> res) {
        int i = 0;
        for (Map.Entry<DynamicObject, String> entry : res.entrySet()) {
            if (!"".equals(entry.getValue())) {
                i++;
            }
        }
        return i;
    }

    /**
     * @param res
     * @return List<DynamicObject>
     * @Description 返回没有失败标示的数据 ， 取出来之前，清空本次数据
     */
    public static List<DynamicObject> getResUn(Map<DynamicObject, String> res) {
        // Rows with an empty message are those no step has settled, and autoBackFlush retries
        // them. The returned objects are the map keys themselves, so the reset of isuselog is
        // visible through res as well.
        List<DynamicObject> unRes = new ArrayList<>(16);
        for (Map.Entry<DynamicObject, String> entry : res.entrySet()) {
            if ("".equals(entry.getValue())) {
                DynamicObject key = entry.getKey();
                key.set("isuselog", "");
                unRes.add(key);
            }
        }
        return unRes;
    }

    /**
     * 按库存分录下推生成目标单据，并处理下推结果
     */
    public static void autoBackFlushStock(List<DynamicObject> needPushList, Map<DynamicObject, String> res, String ruleId, String targetName, String backflushUuid, BackFlushArg backFlushArg) {
        //key=库存分录id，value=倒冲行
        Map<Object, List<DynamicObject>> stockBFMap = new HashMap<>(16);
        //通过下推规则获取下推的单据
        String mftstockentity = cache.get(backflushUuid + "mftstockentity");
        // Pushes rows and then saves, submits and audits the result straight away through
        // delPushRes, without the result cache used by autoBackFlushStockPush.
        logger.info("倒冲平台下推源单标识---mftstockentity--" + mftstockentity + "---ruleId---" + ruleId);
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(mftstockentity);
        pushArgs.setTargetEntityNumber(targetName);
        pushArgs.setHasRight(false);
        pushArgs.setRuleId(ruleId);
        //需要设置BuildConvReport为true，下推时才能生成下推报告
        pushArgs.setBuildConvReport(true);
        List<ListSelectedRow> needPushRows = new ArrayList<>(10);

        // Rows sharing a stock entry are grouped: one selected row per stock entry goes to the
        // push, and all rows of that entry are kept under it. Example: rows A and B on entry 10
        // and C on entry 11 give two selected rows and the map {10:[A,B], 11:[C]}.
        for (DynamicObject needPush : needPushList) {
            Object stockEntryId = needPush.get("stockentryid");
            List<DynamicObject> stockBFList;
            if (stockBFMap.get(stockEntryId) == null) {
                stockBFList = new ArrayList<>(1);
                ListSelectedRow srcBill = new ListSelectedRow(needPush.get("stockid"));
                srcBill.setEntryEntityKey("stockentry");
                srcBill.setEntryPrimaryKeyValue(stockEntryId);
                needPushRows.add(srcBill);
            } else {
                stockBFList = stockBFMap.get(stockEntryId);
            }
            stockBFList.add(needPush);
            stockBFMap.put(stockEntryId, stockBFList);
        }

        pushArgs.setSelectedRows(needPushRows);

        // 下推生成的单据
        long start1 = System.currentTimeMillis();
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        logger.info("生产倒冲平台调用下推引擎,耗时：" + (System.currentTimeMillis() - start1));
        // On overall failure every row gets the general message; the per-row reports below can
        // then replace it for the stock entries they name.
        if (!pushResult.isSuccess()) {
            StringBuilder errMessage = new StringBuilder();
            errMessage.append(ResManager.loadKDString("下推领料单失败:", "MyTaskBackFlushExec_0",
                    "scmc-mm-mdc", new Object[0]));
            errMessage.append(pushResult.getMessage());
            for (DynamicObject needPush : needPushList) {
                res.put(needPush, errMessage.toString());
            }
        }
        //根据下推报告记录每行的失败信息
        for (SourceBillReport billReport : pushResult.getBillReports()) {
            List<SourceRowReport> linkEntityRowReports = billReport.getLinkEntityRowReports();
            // Report entries carry stock entry ids, so each failure message goes to every row
            // grouped under that entry.
            for (SourceRowReport sr : linkEntityRowReports) {
                Object entryId = sr.getEntryId();
                String resStr = String.format(ResManager.loadKDString("下推领料单失败：%1$s。", "MyTaskBackFlushExec_15",
                        "scmc-mm-mdc", new Object[0]), sr.getFailMessage());
                List<DynamicObject> list = stockBFMap.get(entryId);
                for (DynamicObject entry : list) {
                    res.put(entry, resStr);
                }
            }
        }
        // Saving, submitting and auditing happen inside delPushRes, which reloads the bills from
        // this push result.
        delPushRes(pushResult, stockBFMap, res, backflushUuid, targetName, backFlushArg);
    }

    /**
     * 只做下推，区分退料-领料；下推结果优先取缓存，其余调用下推引擎
     */
    public static List<DynamicObject> autoBackFlushStockPush(List<DynamicObject> needPushList, Map<DynamicObject, String> res, String ruleId, String targetName, String backflushUuid, BackFlushArg backFlushArg) {
        //key=库存分录id，value=倒冲行
        Map<Object, List<DynamicObject>> stockBFMap = new HashMap<>(16);
        //通过下推规则获取下推的单据
        String mftstockentity = cache.get(backflushUuid + "mftstockentity");
        // Returns the target bills of one push pass: cached bills for stock entries found in the
        // cache, plus bills from the push engine for the rest. Each bill entry is filled from its
        // rows, and the rows' stock-entry groups are merged into backFlushArg.
        logger.info("倒冲平台下推源单标识---mftstockentity--" + mftstockentity + "---ruleId---" + ruleId);
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(mftstockentity);
        pushArgs.setTargetEntityNumber(targetName);
        pushArgs.setHasRight(false);
        pushArgs.setRuleId(ruleId);
        //需要设置BuildConvReport为true，下推时才能生成下推报告
        pushArgs.setBuildConvReport(true);
        List<ListSelectedRow> needPushRows = new ArrayList<>(10);

        for (DynamicObject needPush : needPushList) {
            Object stockEntryId = needPush.get("stockentryid");
            List<DynamicObject> stockBFList;
            if (stockBFMap.get(stockEntryId) == null) {
                stockBFList = new ArrayList<>(1);
                ListSelectedRow srcBill = new ListSelectedRow(needPush.get("stockid"));
                srcBill.setEntryEntityKey("stockentry");
                srcBill.setEntryPrimaryKeyValue(stockEntryId);
                needPushRows.add(srcBill);
            } else {
                stockBFList = stockBFMap.get(stockEntryId);
            }
            stockBFList.add(needPush);
            stockBFMap.put(stockEntryId, stockBFList);
        }

        pushArgs.setSelectedRows(needPushRows);
        pushArgs.getCustomParams().put("isbackflush", "1");
        // 下推生成的单据
        long start1 = System.currentTimeMillis();
        int size = needPushList.size();
        // Cached target bills are matched to stock entries through billentry.mainbillentryid.
        List<DynamicObject> cachedTargetBillObjs = BotpCacheForBackFlushUtils.getBotpResultFromCache(pushArgs, "billentry", "mainbillentryid");
        // Runs after the cache lookup and drops from needPushList any row whose stock entry is no
        // longer among the selected rows of pushArgs; only the rows left are pushed and
        // failure-marked by getTargetObjByPush.
        removeNoPushDownEntry(pushArgs, needPushList);
        List<DynamicObject> pushTargetBillObjs = getTargetObjByPush(needPushList, res, targetName, pushArgs, start1, stockBFMap);
        List<DynamicObject> targetBillObjs = new ArrayList<>(size);
        targetBillObjs.addAll(cachedTargetBillObjs);
        targetBillObjs.addAll(pushTargetBillObjs);
        // With no bill from either source, nothing is cached or filled, and stockBFMap is not
        // merged into backFlushArg.
        if (targetBillObjs.isEmpty()) {
            return targetBillObjs;
        }
        // Only freshly pushed bills are cached, under the rule id, so later passes can take them
        // from the cache.
        BotpCacheForBackFlushUtils.groupTargetAndCache(pushTargetBillObjs, ruleId, "billentry", "mainbillentryid");
        // handleTarget fills each entry from the first unused row of its stock entry and marks
        // that row as used.
        handleTarget(targetBillObjs, stockBFMap);

        // Every entry is tagged with the push stage through StockBackFlushUtils.setErr, which
        // matches the entry to its rows through stockBFMap.
        for (DynamicObject dymdata : targetBillObjs) {
            String errorstr = "push";
            DynamicObjectCollection tbillEntry = dymdata.getDynamicObjectCollection("billentry");
            for (DynamicObject row : tbillEntry) {
                StockBackFlushUtils.setErr(row, res, stockBFMap, errorstr);
            }
        }

        // Merges this pass into the run-wide map. A new stock entry adds its list; an existing one
        // gets only rows whose source entry id it does not hold yet, so a retry pass does not add
        // a row twice. Example: stored [S1] and new [S1,S2] add only S2.
        Map<Object, List<DynamicObject>> stockBFMap2 = backFlushArg.getStockBFMap();
        if (stockBFMap2 == null) {
            stockBFMap2 = new HashMap<>(16);
        }
        for (Map.Entry<Object, List<DynamicObject>> tmap : stockBFMap.entrySet()) {
            Object key = tmap.getKey();
            if (stockBFMap2.containsKey(key)) {
                List<DynamicObject> stokcBfMap = getStokcBfMap(stockBFMap2, key, tmap.getValue());
                stockBFMap2.get(key).addAll(stokcBfMap);
            } else {
                stockBFMap2.put(key, tmap.getValue());
            }
        }
        backFlushArg.setStockBFMap(stockBFMap2);
        return targetBillObjs;
    }

    /**
     * 获取stokcBfMap stockBFMap2中不存在的数据
     */
    public static List<DynamicObject> getStokcBfMap(Map<Object, List<DynamicObject>> stockBFMap2, Object key, List<DynamicObject> list) {
        // Returns the rows of list whose sourcebillentryid differs, by equals, from every row
        // already stored under key; the work grows with the product of both list sizes.
        List<DynamicObject> resultMap = new ArrayList<>(list.size());
        for (DynamicObject entry : list) {
            Object srcEntryId = entry.get("sourcebillentryid");
            List<DynamicObject> list2 = stockBFMap2.get(key);
            Boolean iscontain = Boolean.FALSE;
            for (DynamicObject stockBFDym : list2) {
                if (stockBFDym.get("sourcebillentryid").equals(srcEntryId)) {
                    iscontain = Boolean.TRUE;
                }
            }
            if (!iscontain) {
                resultMap.add(entry);
            }
        }
        return resultMap;
    }

    /**
     * @param pushArgs
     * @Description 移除下推参数中不存在的分录
     */
    private static void removeNoPushDownEntry(PushArgs pushArgs, List<DynamicObject> needPushList) {
        // Ids are compared as text through String.valueOf, so a Long and a String with the same
        // digits match. The list is changed in place, which is why the caller sees the shorter
        // list.
        List<ListSelectedRow> selectedRows = pushArgs.getSelectedRows();
        List<String> stockEntryIds = selectedRows.stream().map(k -> String.valueOf((Object) k.getEntryPrimaryKeyValue())).collect(Collectors.toList());
        needPushList.removeIf(k -> !stockEntryIds.contains(String.valueOf((Object) k.get("stockentryid"))));
    }

    /**
     * 调用下推引擎
     */
    private static List<DynamicObject> getTargetObjByPush(List<DynamicObject> needPushList, Map<DynamicObject, String> res, String targetName, PushArgs pushArgs, long start1, Map<Object, List<DynamicObject>> stockBFMap) {
        // Calls the push engine for the still-selected rows and loads the created target bills;
        // with no selected rows it returns an empty list without pushing.
        if (pushArgs.getSelectedRows().isEmpty()) {
            return Collections.emptyList();
        }
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        logger.info("生产倒冲平台调用下推引擎,耗时：" + (System.currentTimeMillis() - start1));

        // Failure marking works as in autoBackFlushStock: a general message for all rows, then
        // replaced per stock entry from the row reports.
        if (!pushResult.isSuccess()) {
            StringBuilder errMessage = new StringBuilder();
            errMessage.append(ResManager.loadKDString("下推领料单失败:", "MyTaskBackFlushExec_0",
                    "scmc-mm-mdc", new Object[0]));
            errMessage.append(pushResult.getMessage());
            for (DynamicObject needPush : needPushList) {
                res.put(needPush, errMessage.toString());
            }
        }
        //根据下推报告记录每行的失败信息
        for (SourceBillReport billReport : pushResult.getBillReports()) {
            // Each report entry id is a stock entry id, and its message is copied to every row
            // grouped under that entry in stockBFMap.
            List<SourceRowReport> linkEntityRowReports = billReport.getLinkEntityRowReports();
            for (SourceRowReport sr : linkEntityRowReports) {
                Object entryId = sr.getEntryId();
                String resStr = String.format(ResManager.loadKDString("下推领料单失败：%1$s。", "MyTaskBackFlushExec_15",
                        "scmc-mm-mdc", new Object[0]), sr.getFailMessage());
                List<DynamicObject> list = stockBFMap.get(entryId);
                for (DynamicObject entry : list) {
                    res.put(entry, resStr);
                }
            }
        }
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetName);
        // Loads the generated bills as objects of the target entity; saving them happens later in
        // delPushResPush.
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
        return targetBillObjs;
    }

    /**
     * @param targetBillObjs
     * @param stockBFMap
     * @param res
     * @param backFlushArg
     * @Description 处理下推后的单据
     */
    public static void delPushResPush(List<DynamicObject> targetBillObjs, Map<Object, List<DynamicObject>> stockBFMap, Map<DynamicObject, String> res, String backflushUuid, String targetName, BackFlushArg backFlushArg) {
        // Takes already-built target bills through the extension, lot matching, reserve or on-hand
        // stock handling, and then save, submit and audit. Each stage writes its errors into res,
        // and the saved and audited ids are recorded against the backflush uuid. An empty bill
        // list after a stage ends the method.
        String pagecachebfinvqty = cache.get(backflushUuid + "pagecachebfinvqty");
        // Only the exact text "true" turns on the inventory-quantity option; a missing key leaves
        // it off.
        boolean isBfInvQty = "true".equals(pagecachebfinvqty);
        backFlushArg.setEnableBfInvQty(isBfInvQty);

        int size1 = targetBillObjs.size();
        long start11 = System.currentTimeMillis();
        logger.info("生产倒冲平台二开处理批号开始,共" + size1 + "条");

        // 二开扩展处理领料数据
        PluginProxy<IMftBackFlushDataExt> extPlugin = PluginProxy.create(null, IMftBackFlushDataExt.class, "IM_MFTBACKFLUSHDATA_EXT", null);
        // The extension can change the bills, stockBFMap and res before any check runs.
        extPlugin.callReplace(ext -> {
            ext.dealPickData(targetBillObjs, stockBFMap, res);
            return null;
        });

        logger.info("生产倒冲平台二开处理批号结束,共" + size1 + "条，耗时：" + (System.currentTimeMillis() - start11));

        long start1 = System.currentTimeMillis();
        //查询仓库设置
        Map<String, List<Boolean>> warehouseMap = StockBackFlushUtils.queryWareHouseSetUp(targetBillObjs);
        backFlushArg.setWarehouseMap(warehouseMap);

        List<DynamicObject> needBackFlushTargetBills = new ArrayList<>(16);
        // Bills flagged isautomatch go through lot matching first; they are taken out and appended
        // back afterwards, so they end up after the other bills in the list.
        for (DynamicObject targetBillObj : targetBillObjs) {
            boolean isAutoMatch = targetBillObj.getBoolean("isautomatch");
            if (isAutoMatch) {
                needBackFlushTargetBills.add(targetBillObj);
            }
        }

        if (needBackFlushTargetBills != null && needBackFlushTargetBills.size() > 0) {
            logger.info("生产倒冲平台批次倒冲,共" + needBackFlushTargetBills.size() + "条，");
            targetBillObjs.removeAll(needBackFlushTargetBills);
            // Marks the arg as a manual backflush before matching, and the flag stays set for
            // later steps that read backFlushArg.
            backFlushArg.setIsManualBackFlush(Boolean.TRUE);
            StockBackFlushUtils.handleMatchingRule(needBackFlushTargetBills, pagecachebfinvqty, stockBFMap, res, backFlushArg);
            logger.info("生产倒冲平台批次倒冲,共" + "成功" + needBackFlushTargetBills.size() + "条，耗时：" + (System.currentTimeMillis() - start1));
            targetBillObjs.addAll(needBackFlushTargetBills);
        }
        if (targetBillObjs.isEmpty()) {
            return;
        }
        long start2 = System.currentTimeMillis();
        int size2 = targetBillObjs.size();
        logger.info("生产倒冲平台按照库存数量,共" + size2 + "条，,耗时：" + (System.currentTimeMillis() - start2));
        if (targetBillObjs.isEmpty()) {
            return;
        }
        start2 = System.currentTimeMillis();
        //源单标识
        String mftstockentity = cache.get(backflushUuid + "mftstockentity");
        //启用预留参数
        String execreserve = backFlushArg.getExecreserve();
        logger.info("生产倒冲平台批次倒冲,启用预留参数execreserve：" + execreserve);

        //记录生产领料单部分保存的异常
        Map<Long, BigDecimal> partErrorMap = new HashMap<>(16);
        String reserveid = "0";
        // Applied to every remaining bill before reserve or stock handling and before save.
        NoUpdateInvFieldsHelper.setNoUpdateFields4Dyc(targetBillObjs.toArray(new DynamicObject[0]));
        //启用预留设置倒冲预留数量
        if (StringUtils.isNotBlank(execreserve) && "true".equalsIgnoreCase(execreserve) && IM_MDC_MFTPROORDER.equals(targetName)) {
            // Reserve handling runs only for the pick entity when execreserve is "true", ignoring
            // case; otherwise the pick entity goes through on-hand stock filtering, and return
            // bills skip both. dealReserveData returns a reserve id, and "0" means there is no
            // reserve to release later.
            reserveid = ReserveBackFlushUtils.dealReserveData(targetBillObjs, stockBFMap, res, partErrorMap, backFlushArg);
            logger.info("reserveid-------------" + reserveid + "预留处理耗时,共" + size2 + "条，耗时：" + (System.currentTimeMillis() - start2));
            backFlushArg.setReserveId(reserveid);
        } else if (IM_MDC_MFTPROORDER.equals(targetName)) {
            long start8 = System.currentTimeMillis();
            logger.info("生产倒冲平台即时库存过滤,先共" + targetBillObjs.size() + "条，");
            StockBackFlushUtils.dealInvRealbalance2(targetBillObjs, stockBFMap, res, backFlushArg);
            logger.info("生产倒冲平台即时库存过滤,后共" + targetBillObjs.size() + "条，耗时：" + (System.currentTimeMillis() - start8));
        }
        if (targetBillObjs.isEmpty()) {
            return;
        }
        long start3 = System.currentTimeMillis();
        int size3 = targetBillObjs.size();
        OperationResult submitResult = null;
        //保存领料单
        OperateOption saveOption = StockBackFlushUtils.getOperateOption();
        //保存时自动分配序列号
        saveOption.setVariableValue("needSnAutoAssign", "true");
        // All remaining bills are saved in one operation with the auto-assign serial number
        // option.
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", targetName,
                targetBillObjs.toArray(new DynamicObject[0]), saveOption);
        logger.info("生产倒冲平台保存领料单,共" + size3 + "条，" + ",耗时：" + (System.currentTimeMillis() - start3));
        // Save errors are written to the rows of the bills that failed.
        StockBackFlushUtils.setErrlog(saveResult, targetBillObjs, stockBFMap, res, "save");

        // Only saved ids go on; when none were saved the method ends here with the errors already
        // written.
        List<Object> successPkIds = saveResult.getSuccessPkIds();
        if (successPkIds.size() <= 0) {
            return;
        }
        //将生产领料单成功的单据写入到倒冲信息记录关联单据中
        BackFlushDealErrorPickUtils.insertBackFlushPickData(backflushUuid, successPkIds);
        // Saved ids are recorded before submit, so this record also holds bills that may later
        // fail submit or audit.
        logger.info("生产倒冲平台保存领料单后，插入倒冲信息记录关联表 backflushUuid--" + backflushUuid + "--successPkIds--" + successPkIds.size());
        // Reserve usage is adjusted only after a successful save and only when a reserve id other
        // than "0" was returned.
        if (StringUtils.isNotBlank(execreserve) && "true".equalsIgnoreCase(execreserve) && IM_MDC_MFTPROORDER.equals(targetName) && !"0".equals(reserveid)) {
            long start5 = System.currentTimeMillis();
            //调整预留的使用量
            ReserveBackFlushUtils.ModifyReserveRelease(reserveid, successPkIds);
            logger.info("预留记录修改,reserveid--" + reserveid + ",耗时：" + (System.currentTimeMillis() - start5));
        }
        long start4 = System.currentTimeMillis();
        int size4 = targetBillObjs.size();
        OperateOption submitOption = StockBackFlushUtils.getOperateOption();
        //提交领料单
        submitResult = OperationServiceHelper.executeOperate("submit", targetName, successPkIds.toArray(), submitOption);
        // Only the ids that saved were submitted, and submit errors are written the same way as
        // save errors.
        logger.info("生产倒冲平台提交领料单,共" + size4 + "条，" + ",耗时：" + (System.currentTimeMillis() - start4));
        StockBackFlushUtils.setErrlog(submitResult, targetBillObjs, stockBFMap, res, "submit");
        StockBackFlushUtils.deleteRes(saveResult, submitResult, targetName);

        if (targetBillObjs.isEmpty()) {
            return;
        }
        // Only submitted ids go on to audit; none submitted ends the method before any success
        // tagging.
        List<Object> submitSuccessPkIds = submitResult.getSuccessPkIds();
        if (submitSuccessPkIds.size() <= 0) {
            return;
        }

        long start5 = System.currentTimeMillis();
        int size5 = targetBillObjs.size();
        String backflushmode = backFlushArg.getBackflushmode();
        //审核成功的单据id
        List<Object> successList = null;
        // Mode "2" audits in groups by work order through BackFlushBatchTheadBusiness; any other
        // mode audits all submitted ids in one operation.
        if ("2".equals(backflushmode)) {
            //按工单分组审核
            Map<String, List<Object>> moGroupMap = buildMoGroupMap(submitSuccessPkIds, targetBillObjs);
            BackFlushBatchTheadBusiness backFlushBatchTheadBusiness = new BackFlushBatchTheadBusiness();
            backFlushBatchTheadBusiness.setMoGroupMap(moGroupMap);
            JSONObject auditBatch = backFlushBatchTheadBusiness.batchExecuteProorderOp(submitSuccessPkIds, "audit", targetName);
            // The JSON result carries status, successPkIds and, on failure, returnmsg as a map of
            // bill id to message.
            Boolean status = (Boolean) auditBatch.get("status");
            // 审核成功的领料单id
            successList = (List<Object>) auditBatch.get("successPkIds");
            if (!status) {
                Object returnmsg = auditBatch.get("returnmsg");
                if (returnmsg != null) {
                    Map<Object, String> errorMap = (Map<Object, String>) returnmsg;
                    StockBackFlushUtils.setAuditErrlog(targetName, errorMap, targetBillObjs, stockBFMap, res, "audit");
                    // 剩余为审核未成功的单据
                    submitSuccessPkIds.removeAll(successList);
                    // After the audited ids are removed, what is left are the submitted bills that
                    // did not pass audit, and delFaildResult handles them.
                    logger.info("生产倒冲平台审核领料单,共{}条，未成功{}条，失败错误信息返回{}条", size5, submitSuccessPkIds.size(), errorMap.size());
                    if (!submitSuccessPkIds.isEmpty()) {
                        // 处理审核失败的单据
                        StockBackFlushUtils.delFaildResult(submitSuccessPkIds, targetName);
                    }
                }
            }
        } else {
            OperateOption auditOption = StockBackFlushUtils.getOperateOption();
            OperationResult auditResult = OperationServiceHelper.executeOperate("audit", targetName,
                    submitResult.getSuccessPkIds().toArray(), auditOption);
            StockBackFlushUtils.setErrlog(auditResult, targetBillObjs, stockBFMap, res, "audit");
            StockBackFlushUtils.deleteRes(submitResult, auditResult, targetName);
            // In the single-operation path the audited ids come straight from the operation
            // result.
            successList = auditResult.getSuccessPkIds();
        }
        logger.info("生产倒冲平台审核领料单,共" + size5 + "条，" + ",耗时：" + (System.currentTimeMillis() - start5));
        //用审核成功的单据id更新倒冲信息记录关联表
        BackFlushDealErrorPickUtils.updateBackFlushPickData(backflushUuid, successList);
        // The record written after save is updated with the ids that passed audit.
        logger.info("生产倒冲平台审核领料单，更新倒冲信息记录关联表 backflushUuid--" + backflushUuid + "--successPkIds--" + successList.size() + "-----targetBillObj.size()--" + targetBillObjs.size());
        // Every entry of every bill still in the list is passed to setErr with the success tag.
        for (DynamicObject targetBillObj : targetBillObjs) {
            DynamicObjectCollection tbillEntrys = targetBillObj.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : tbillEntrys) {
                String errmsg = "success";
                StockBackFlushUtils.setErr(entry, res, stockBFMap, errmsg);
            }
        }
    }

    /**
     * @Description 根据工单对目标单据进行分组
     */
    private static Map<String, List<Object>> buildMoGroupMap(List<Object> submitSuccessPkIds, List<DynamicObject> targetBillObjs) {
        // Groups submitted bill ids by the manubill value of the bill's first entry, taken as
        // text; bills that were not submitted or have no entries are skipped. Example: bills 1 and
        // 2 whose first entry has manubill M1 and bill 3 with M2 give {M1:[1,2], M2:[3]}.
        // Membership uses the bill's pk value in a HashSet, so the id types of both lists must
        // match.
        Set<Object> submitIdSet = new HashSet<>(16);
        submitIdSet.addAll(submitSuccessPkIds);
        Map<String, List<Object>> moGroupMap = new HashMap<>(16);
        for (DynamicObject bill : targetBillObjs) {
            if (!submitIdSet.contains(bill.getPkValue())) {
                continue;
            }
            DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
            if (billEntrys.isEmpty()) {
                continue;
            }
            String moKey = String.valueOf(billEntrys.get(0).get("manubill"));
            moGroupMap.computeIfAbsent(moKey, k -> new ArrayList<>(16)).add(bill.getPkValue());
        }
        return moGroupMap;
    }

    /**
     * @param pushResult
     * @param stockBFMap
     * @param res
     * @Description 处理下推结果生成的单据：保存、提交、审核
     */
    public static void delPushRes(ConvertOperationResult pushResult, Map<Object, List<DynamicObject>> stockBFMap,
                                  Map<DynamicObject, String> res, String backflushUuid, String targetName, BackFlushArg backFlushArg) {
        // Same stages as delPushResPush, but it starts from a push result: it loads and fills the
        // target bills itself and applies handleInvQty. It reads execreserve from the pick bill's
        // system parameter instead of backFlushArg and saves with isbackflush set to 1.
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetName);

        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
        // A push that produced no bill ends here, leaving res as the push step wrote it.
        if (targetBillObjs.isEmpty()) {
            return;
        }
        String pagecachebfinvqty = cache.get(backflushUuid + "pagecachebfinvqty");

        // Entries are filled from the rows before the extension sees them.
        handleTarget(targetBillObjs, stockBFMap);
        int size1 = targetBillObjs.size();
        long start11 = System.currentTimeMillis();
        logger.info("生产倒冲平台二开处理批号开始,共" + size1 + "条");

        PluginProxy<IMftBackFlushDataExt> extPlugin = PluginProxy.create(null, IMftBackFlushDataExt.class, "IM_MFTBACKFLUSHDATA_EXT", null);
        extPlugin.callReplace(ext -> {
            ext.dealPickData(targetBillObjs, stockBFMap, res);
            return null;
        });

        logger.info("生产倒冲平台二开处理批号结束,共" + size1 + "条，耗时：" + (System.currentTimeMillis() - start11));

        long start1 = System.currentTimeMillis();
        List<DynamicObject> needBackFlushTargetBills = new ArrayList<>(16);
        for (DynamicObject targetBillObj : targetBillObjs) {
            boolean isAutoMatch = targetBillObj.getBoolean("isautomatch");
            if (isAutoMatch) {
                needBackFlushTargetBills.add(targetBillObj);
            }
        }

        if (needBackFlushTargetBills != null && needBackFlushTargetBills.size() > 0) {
            logger.info("生产倒冲平台批次倒冲,共" + needBackFlushTargetBills.size() + "条，");
            targetBillObjs.removeAll(needBackFlushTargetBills);
            // Unlike delPushResPush, this path does not set the manual-backflush flag on
            // backFlushArg before matching.
            StockBackFlushUtils.handleMatchingRule(needBackFlushTargetBills, pagecachebfinvqty, stockBFMap, res, backFlushArg);
            logger.info("生产倒冲平台批次倒冲,共" + "成功" + needBackFlushTargetBills.size() + "条，耗时：" + (System.currentTimeMillis() - start1));
            targetBillObjs.addAll(needBackFlushTargetBills);
        }
        if (targetBillObjs.isEmpty()) {
            return;
        }
        long start2 = System.currentTimeMillis();
        int size2 = targetBillObjs.size();
        // Applies the inventory-quantity option to the bills; the emptiness check after it covers
        // the case where no bill is left.
        StockBackFlushUtils.handleInvQty(targetBillObjs, pagecachebfinvqty, stockBFMap, res);
        logger.info("生产倒冲平台按照库存数量,共" + size2 + "条，,耗时：" + (System.currentTimeMillis() - start2));
        if (targetBillObjs.isEmpty()) {
            return;
        }
        start2 = System.currentTimeMillis();
        String mftstockentity = cache.get(backflushUuid + "mftstockentity");
        // The value comes from the pick entity's parameter whatever the target, and a null value
        // is treated as off.
        Boolean execreserve = StockBackFlushUtils.getMftproorderSystem(IM_MDC_MFTPROORDER, "execreserve");
        logger.info("生产倒冲平台批次倒冲,启用预留参数execreserve：" + execreserve);
        //记录生产领料单部分保存的异常
        Map<Long, BigDecimal> partErrorMap = new HashMap<>(16);
        String reserveid = "0";
        if (execreserve != null && execreserve && IM_MDC_MFTPROORDER.equals(targetName)) {
            reserveid = ReserveBackFlushUtils.dealReserveData(targetBillObjs, stockBFMap, res, partErrorMap, backFlushArg);
            logger.info("reserveid---" + reserveid + "预留处理耗时,共" + size2 + "条，,耗时：" + (System.currentTimeMillis() - start2));
            backFlushArg.setReserveId(reserveid);
        } else if (IM_MDC_MFTPROORDER.equals(targetName)) {
            long start8 = System.currentTimeMillis();
            logger.info("生产倒冲平台即时库存过滤,先共" + targetBillObjs.size() + "条，");
            StockBackFlushUtils.dealInvRealbalance2(targetBillObjs, stockBFMap, res, backFlushArg);
            logger.info("生产倒冲平台即时库存过滤,后共" + targetBillObjs.size() + "条，,耗时：" + (System.currentTimeMillis() - start8));
        }
        if (targetBillObjs.isEmpty()) {
            return;
        }
        if (targetBillObjs.isEmpty()) {
            return;
        }
        long start3 = System.currentTimeMillis();
        int size3 = targetBillObjs.size();
        OperationResult submitResult = null;
        OperateOption saveOption = StockBackFlushUtils.getOperateOption();
        //标记为倒冲保存
        saveOption.setVariableValue("isbackflush", "1");

        // Marks the save as a backflush save through the isbackflush option variable.
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", targetName,
                targetBillObjs.toArray(new DynamicObject[0]), saveOption);
        logger.info("生产倒冲平台保存领料单,共" + size3 + "条，" + ",耗时：" + (System.currentTimeMillis() - start3));
        StockBackFlushUtils.setErrlog(saveResult, targetBillObjs, stockBFMap, res, "save");

        // Only saved ids go on to submit; none saved ends the method with the errors already
        // written.
        List<Object> successPkIds = saveResult.getSuccessPkIds();
        if (successPkIds.size() <= 0) {
            return;
        }

        //将生产领料单成功的单据写入到倒冲信息记录关联单据中
        BackFlushDealErrorPickUtils.insertBackFlushPickData(backflushUuid, successPkIds);
        logger.info("生产倒冲平台保存领料单后，插入倒冲信息记录关联表 backflushUuid--" + backflushUuid + "--successPkIds--" + successPkIds.size());

        //保存操作之后执行预留记录修改操作
        if (execreserve != null && execreserve && IM_MDC_MFTPROORDER.equals(targetName) && !"0".equals(reserveid)) {
            // Reserve usage is adjusted after save, only for the pick entity and only when a
            // reserve id other than "0" was returned.
            long start5 = System.currentTimeMillis();
            //调整预留的使用量
            ReserveBackFlushUtils.ModifyReserveRelease(reserveid, successPkIds);
            logger.info("预留记录修改,reserveid--" + reserveid + ",耗时：" + (System.currentTimeMillis() - start5));
        }


        long start4 = System.currentTimeMillis();
        int size4 = targetBillObjs.size();
        OperateOption submitOption = StockBackFlushUtils.getOperateOption();
        submitResult = OperationServiceHelper.executeOperate("submit", targetName, successPkIds.toArray(), submitOption);
        logger.info("生产倒冲平台提交领料单,共" + size4 + "条，" + ",耗时：" + (System.currentTimeMillis() - start4));
        StockBackFlushUtils.setErrlog(submitResult, targetBillObjs, stockBFMap, res, "submit");
        StockBackFlushUtils.deleteRes(saveResult, submitResult, targetName);

        if (targetBillObjs.isEmpty()) {
            return;
        }
        // Only submitted ids are audited.
        List<Object> submitSuccessPkIds = submitResult.getSuccessPkIds();
        if (submitSuccessPkIds.size() <= 0) {
            return;
        }
        OperateOption auditOption = StockBackFlushUtils.getOperateOption();
        long start5 = System.currentTimeMillis();
        int size5 = targetBillObjs.size();
        OperationResult auditResult = OperationServiceHelper.executeOperate("audit", targetName,
                submitResult.getSuccessPkIds().toArray(), auditOption);
        logger.info("生产倒冲平台审核领料单,共" + size5 + "条，" + ",耗时：" + (System.currentTimeMillis() - start5));

        //用审核成功的单据id更新倒冲信息记录关联表
        BackFlushDealErrorPickUtils.updateBackFlushPickData(backflushUuid, auditResult.getSuccessPkIds());
        // Audited ids are recorded before the audit errors are written to res.
        logger.info("生产倒冲平台审核领料单，更新倒冲信息记录关联表 backflushUuid--" + backflushUuid + "--successPkIds--" + submitResult.getSuccessPkIds().size());

        StockBackFlushUtils.setErrlog(auditResult, targetBillObjs, stockBFMap, res, "audit");
        StockBackFlushUtils.deleteRes(submitResult, auditResult, targetName);
        // Every entry of every remaining bill is passed to setErr with the success tag.
        for (DynamicObject targetBillObj : targetBillObjs) {

            DynamicObjectCollection tbillEntrys = targetBillObj.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : tbillEntrys) {
                String errmsg = "success";
                StockBackFlushUtils.setErr(entry, res, stockBFMap, errmsg);
            }
        }
    }

    /**
     * @param targetBillObjs
     * @param stockBFMap
     * @Description 对目标单据进行处理
     */
    public static void handleTarget(List<DynamicObject> targetBillObjs, Map<Object, List<DynamicObject>> stockBFMap) {
        // For each entry of each bill, fills quantities and source links from a row of its stock
        // entry, then sets the bill's biztime to that row's backflush time and clears bookdate.
        for (int j = 0; j < targetBillObjs.size(); j++) {
            DynamicObject targetBillObj = targetBillObjs.get(j);
            for (DynamicObject mftorderEntryObj : targetBillObj.getDynamicObjectCollection("billentry")) {
                Object biztime = delTarget(mftorderEntryObj, stockBFMap);
                // The value is null when no unused row was left for the entry's stock entry or
                // that row has no backflush time; biztime is still set to null.
                if (biztime == null) {
                    logger.info("biztime is null---" + targetBillObj.getDynamicObjectCollection("billentry").size() + "---mainbillentryid---" + mftorderEntryObj.get("mainbillentryid"));
                }
                // biztime is overwritten for each entry, so the bill keeps the time taken from its
                // last entry.
                targetBillObj.set("biztime", biztime);
                targetBillObj.set("bookdate", null);
            }
        }
    }

    /**
     * @param mftorderEntryObj
     * @return Object
     * @Description 对目标分录数据进行处理
     */
    public static Object delTarget(DynamicObject mftorderEntryObj, Map<Object, List<DynamicObject>> stockBFMap) {
        //取第一条未使用的倒冲行给目标分录赋值
        Object bizName = null;
        // Picks the first row under the entry's stock entry that is not yet marked handleTarget
        // and copies its quantity, second-unit quantity, source links and batch number into the
        // entry. It marks the row and returns the row's backflush time, or null when every row is
        // marked. Rows of one stock entry are thus spread in order over the entries that point to
        // that entry.
        DynamicObject masterid = mftorderEntryObj.getDynamicObject("material").getDynamicObject("masterid");
        DynamicObject unit = mftorderEntryObj.getDynamicObject("unit");
        DynamicObject baseunit = mftorderEntryObj.getDynamicObject("baseunit");
        Object stockEntryId = mftorderEntryObj.get("mainbillentryid");
        // stockBFMap has to hold this stock entry, since the loop reads the list right away.
        List<DynamicObject> list = stockBFMap.get(stockEntryId);
        for (DynamicObject stockBFDym : list) {

            if ("handleTarget".equals(stockBFDym.getString("isuselog"))) {
                bizName = null;
                continue;
            }

            // nowbfqty is taken as a base-unit quantity: qty is its conversion into the entry
            // unit, and baseqty keeps it in the base unit rounded to that unit's precision.
            BigDecimal qtyByUnit = getQtyByUnit(masterid, baseunit, unit, stockBFDym.getBigDecimal("nowbfqty"));
            logger.info("delTarget---qtyByUnit---" + qtyByUnit);
            mftorderEntryObj.set("qty", qtyByUnit);
            mftorderEntryObj.set("baseqty", processPrecision(stockBFDym.getBigDecimal("nowbfqty"), baseunit));
            //写第二单位
            mftorderEntryObj.set("qtyunit2nd", stockBFDym.getBigDecimal("qtyunit2nd"));
            mftorderEntryObj.set("srcbillnumber", stockBFDym.get("sourcebillno"));

            mftorderEntryObj.set("srcbillid", stockBFDym.get("sourcebillid"));
            mftorderEntryObj.set("srcbillentryid", stockBFDym.get("sourcebillentryid"));
            // The source entity is derived from the row's sourcebillentry type through
            // StockBackFlushUtils.getEntity.
            mftorderEntryObj.set("srcbillentity", StockBackFlushUtils.getEntity(stockBFDym.getString("sourcebillentry")));

            mftorderEntryObj.set("lotnumber", stockBFDym.get("batchno"));
            bizName = stockBFDym.get("backflushtime");
            // Marking the row stops a second entry on the same stock entry from using it again;
            // getResUn clears the mark before a retry pass.
            stockBFDym.set("isuselog", "handleTarget");
            // Further fields are applied from the row through BfEditInfo2ReqOutBillHandle after
            // the standard ones above.
            new BfEditInfo2ReqOutBillHandle().handle2Bf(stockBFDym, mftorderEntryObj);
            break;
        }
        return bizName;
    }

    /**
     * Checks one row in order: closed or flag C, then zero quantity, then the quantity limit; the
     * first failure writes its message into res and returns false. Without backflushmore the row
     * may not exceed cansendqty; with it, only over-issue control B forbids exceeding. Example:
     * nowbfqty 12 with cansendqty 10 fails without backflushmore or under control B, and passes
     * with backflushmore under any other control.
     */
    public static boolean backFlushVal(DynamicObject billEntryDym, Map<DynamicObject, String> res) {
        DynamicObject transactionType = billEntryDym.getDynamicObject("transactiontypeid");
        boolean backflushmore = transactionType.getBoolean("backflushmore");
        BigDecimal nowbfQty = billEntryDym.getBigDecimal("nowbfqty");
        BigDecimal cansendqty = billEntryDym.getBigDecimal("cansendqty");
        boolean bfclose = billEntryDym.getBoolean("bfclose");
        String bfflag = billEntryDym.getString("bfflag");

        if (bfclose || "C".equals(bfflag)) {
            res.put(billEntryDym, ResManager.loadKDString("已倒冲完成或倒冲关闭，倒冲失败。", "MyTaskBackFlushExec_5",
                    "scmc-mm-mdc", new Object[0]));
            return false;
        }

        // compareTo ignores scale, so 0.00 counts as zero here.
        if (nowbfQty.compareTo(BigDecimal.ZERO) == 0) {
            res.put(billEntryDym, ResManager.loadKDString("本次倒冲数量为零，倒冲失败。", "MyTaskBackFlushExec_6",
                    "scmc-mm-mdc", new Object[0]));
            return false;
        }

        if (!backflushmore) {
            if (nowbfQty.compareTo(cansendqty) > 0) {
                res.put(billEntryDym, ResManager.loadKDString("生产事务类型：倒冲数量不允许大于需求数量，倒冲失败。", "MyTaskBackFlushExec_7",
                        "scmc-mm-mdc", new Object[0]));
                return false;
            }
        } else {
            //获取超发控制
            String overissuecontrl = billEntryDym.getString("overissuecontrl");
            if ("B".equals(overissuecontrl) && nowbfQty.compareTo(cansendqty) > 0) {
                // stripTrailingZeros with toPlainString prints 12.500 as 12.5 and never uses
                // exponent form.
                String errmsg = String.format(ResManager.loadKDString("超发控制：不可超发，本次倒冲数量%1$s>可发数量%2$s=倒冲失败。",
                        "MyTaskBackFlushExec_18", "scmc-mm-mdc", new Object[0]),
                        nowbfQty.stripTrailingZeros().toPlainString(), cansendqty.stripTrailingZeros().toPlainString());
                res.put(billEntryDym, errmsg);
                return false;
            }
        }
        return true;
    }

    /**
     * @param qty
     * @param unit
     * @return BigDecimal
     * @Description 将数量按照单位的精度转换
     */
    public static BigDecimal processPrecision(BigDecimal qty, DynamicObject unit) {
        // Rounds to the unit's precision with the mode from getRoundType. Example: precision 2
        // turns 1.235 into 1.24 under mode 1 and 1.23 under mode 2.
        int precision = unit.getInt("precision");
        return qty.setScale(precision, getRoundType(unit));
    }


    /**
     * @param masterid
     * @param baseunit
     * @param unit
     * @param baseqty
     * @return BigDecimal
     * @Description 换算
     */
    public static BigDecimal getQtyByUnit(DynamicObject masterid, DynamicObject baseunit, DynamicObject unit, BigDecimal baseqty) {
        // Converts a base quantity with the material's unit conversion as
        // baseqty*numerator/denominator, at the target unit's precision. Example: base 10,
        // numerator 1, denominator 12, precision 3 and half-up give 0.833. Zero is returned when
        // the unit or the conversion is missing.
        if (unit == null) {
            return BigDecimal.ZERO;
        }
        DynamicObject muConv = BaseDataServiceHelper.getMUConv((Long) masterid.getPkValue(), (Long) baseunit.getPkValue(),
                (Long) unit.getPkValue());
        if (muConv == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal numerator = muConv.getBigDecimal("numerator");
        BigDecimal denominator = muConv.getBigDecimal("denominator");
        int precision = unit.getInt("precision");

        return baseqty.multiply(numerator).divide(denominator, precision, getRoundType(unit));
    }

    /**
     * @param unit
     * @return value
     * @Description 根据单位的精度处理方式获取舍入模式
     */
    public static int getRoundType(DynamicObject unit) {
        // Maps precisionaccount 1, 2 and 3 to half-up, down and up. Any other value leaves 0,
        // which is BigDecimal.ROUND_UP, the same as 3, and a null value makes the string switch
        // throw NullPointerException.
        String precisionAccount = unit.getString("precisionaccount");
        int roundType = 0;
        switch (precisionAccount) {
            case "1":
                //四舍五入
                roundType = BigDecimal.ROUND_HALF_UP;
                break;
            case "2":
                //向下舍位
                roundType = BigDecimal.ROUND_DOWN;
                break;
            case "3":
                //向上入位
                roundType = BigDecimal.ROUND_UP;
                break;
            default:
                break;
        }
        return roundType;
    }


    /**
     * @param bills
     * @return Set<String>
     * @Description 源单分录id与库存分录id组合 set
     */
    public static Set<String> getIdSet(DynamicObject[] bills) {
        // Builds "srcbillentryid,mainbillentryid" keys from every entry of every bill, in the same
        // format used for the rows in res.
        Set<String> idSet = new HashSet<>(bills.length);
        for (DynamicObject bill : bills) {
            DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject billEntry : billEntrys) {
                String srcbillentryid = billEntry.getString("srcbillentryid");
                String mainbillentryid = billEntry.getString("mainbillentryid");
                idSet.add(srcbillentryid + "," + mainbillentryid);
            }
        }
        return idSet;
    }


    /**
     * @param bills
     * @return Map<String, Set<String>>
     * @Description 库存分录与单据关系
     */
    public static Map<String, Set<String>> getIdMap(DynamicObject[] bills) {
        //单据id，源单分录id与库存分录id组合
        Map<String, Set<String>> billIdMap = new HashMap<>(bills.length);
        // Maps each bill id, as text, to the pair keys of its entries, which is the form
        // fillErrMes expects.
        for (DynamicObject bill : bills) {
            Set<String> idSet = new HashSet<>(bills.length);
            DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject billEntry : billEntrys) {
                String srcbillentryid = billEntry.getString("srcbillentryid");
                String mainbillentryid = billEntry.getString("mainbillentryid");
                idSet.add(srcbillentryid + "," + mainbillentryid);
            }
            billIdMap.put(bill.getPkValue().toString(), idSet);
        }
        return billIdMap;
    }

    /**
     * @Description 分批反审核并删除单据
     */
    public static void delBackFlushnew(Set<Long> mftProOrderPKset, Map<DynamicObject, String> res, Map<String, Set<String>> billIdMap, String pageCacheOption, String backflushUuid, String targetName) {
        // Cuts the bill ids into chunks with StockBackFlushUtils.subList at the size stored as
        // batchbfqty. Each chunk is unaudited, only the ids that unaudited are deleted, and errors
        // of both steps go to the rows of the failing bill. A stop request is checked after each
        // chunk.
        int failBillIdSize = res.size();
        PageCache pageCache = new PageCache(pageCacheOption);
        List<Long> mftProOrderPKList = new ArrayList<>(mftProOrderPKset);
        //分批处理，避免id数量太大
        int pushNum = Integer.parseInt(cache.get(backflushUuid + "batchbfqty"));
        // batchbfqty must be in the cache as an integer string, otherwise parseInt throws.
        List<List<Long>> batchNeedPushList = StockBackFlushUtils.subList(mftProOrderPKList, pushNum);

        int size = batchNeedPushList.size();
        for (int i = 0; i < size; i++) {
            List<Long> needPush = batchNeedPushList.get(i);
            long start = System.currentTimeMillis();
            OperateOption option = StockBackFlushUtils.getOperateOption();
            OperationResult unAuditResult = OperationServiceHelper.executeOperate("unaudit", targetName,
                    needPush.toArray(), option);
            // A bill that fails unaudit is never deleted, so it stays as it was with its error
            // recorded on its rows.
            if (unAuditResult != null) {
                List<IOperateInfo> errorInfos = unAuditResult.getAllErrorOrValidateInfo();
                fillErrMes(res, errorInfos, billIdMap);
                List<Object> successPkIds = unAuditResult.getSuccessPkIds();
                if (!successPkIds.isEmpty()) {
                    OperationResult delResult = OperationServiceHelper.executeOperate("delete", targetName,
                            successPkIds.toArray(), option);
                    List<IOperateInfo> delErrorInfos = delResult.getAllErrorOrValidateInfo();
                    fillErrMes(res, delErrorInfos, billIdMap);
                }
            }

            //判断是否终止执行 0：执行 ；1：终止
            if ("1".equals(cache.get(backflushUuid + "opProgressStop"))) {
                return;
            }

            String format = String.format(ResManager.loadKDString("生产倒冲平台生成倒冲领料单，共%1$s批，第%2$s批，耗时：%3$s。", "MyTaskBackFlushExec_14",
                    "scmc-mm-mdc", new Object[0]), size, i + 1, System.currentTimeMillis() - start);
            logger.info(format);
        }
    }


    /**
     * @param bills
     * @param res
     * @Description 删除领料单
     */
    public static void delBackFlush(DynamicObject[] bills, Map<DynamicObject, String> res, Map<String, Set<String>> billIdMap, String pageCacheOption, String backflushUuid) {
        // Same steps as delBackFlushnew, but it takes bill objects and always works on the pick
        // entity.
        int failBillIdSize = res.size();
        PageCache pageCache = new PageCache(pageCacheOption);
        List<Long> mftProOrderPKList = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            mftProOrderPKList.add((Long) bill.getPkValue());
        }
        //分批处理，避免id数量太大
        int pushNum = Integer.parseInt(cache.get(backflushUuid + "batchbfqty"));
        List<List<Long>> batchNeedPushList = StockBackFlushUtils.subList(mftProOrderPKList, pushNum);

        int size = batchNeedPushList.size();
        for (int i = 0; i < size; i++) {
            List<Long> needPush = batchNeedPushList.get(i);
            long start = System.currentTimeMillis();
            OperateOption option = StockBackFlushUtils.getOperateOption();
            OperationResult unAuditResult = OperationServiceHelper.executeOperate("unaudit", "im_mdc_mftproorder",
                    needPush.toArray(), option);
            if (unAuditResult != null) {
                List<IOperateInfo> errorInfos = unAuditResult.getAllErrorOrValidateInfo();
                fillErrMes(res, errorInfos, billIdMap);
                List<Object> successPkIds = unAuditResult.getSuccessPkIds();
                if (!successPkIds.isEmpty()) {
                    OperationResult delResult = OperationServiceHelper.executeOperate("delete", "im_mdc_mftproorder",
                            successPkIds.toArray(), option);
                    List<IOperateInfo> delErrorInfos = delResult.getAllErrorOrValidateInfo();
                    fillErrMes(res, delErrorInfos, billIdMap);
                }
            }

            //判断是否终止执行 0：执行 ；1：终止
            if ("1".equals(cache.get(backflushUuid + "opProgressStop"))) {
                return;
            }

            String format = String.format(ResManager.loadKDString("生产倒冲平台生成倒冲领料单，共%1$s批，第%2$s批，耗时：%3$s。", "MyTaskBackFlushExec_14",
                    "scmc-mm-mdc", new Object[0]), size, i + 1, System.currentTimeMillis() - start);
            logger.info(format);
        }
    }

    /**
     * @Description 将操作错误信息写入对应的倒冲行
     */
    public static void fillErrMes(Map<DynamicObject, String> res, List<IOperateInfo> errorInfos, Map<String, Set<String>> billIdMap) {
        // Each error is matched to its bill through billIdMap, and its text is the title, a comma
        // and the message. An error without a bill id uses the key "0" and is dropped unless
        // billIdMap holds that key.
        for (IOperateInfo errorInfo : errorInfos) {
            String pkValue = errorInfo.getPkValue() == null ? "0" : errorInfo.getPkValue().toString();
            Set<String> set = billIdMap.get(pkValue);
            if (set != null) {
                delErrMes(errorInfo.getTitle() + ',' + errorInfo.getMessage(), set, res);
            }
        }
    }

    /**
     * @Description 按源单分录id与库存分录id组合匹配并记录错误信息
     */
    public static void delErrMes(String errorInfoStr, Set<String> set, Map<DynamicObject, String> res) {
        // Scans all of res and overwrites the message of every row whose pair is in the bill's
        // set, whatever it held before; with several errors for one bill, the last one wins.
        for (Map.Entry<DynamicObject, String> entry : res.entrySet()) {
            DynamicObject key = entry.getKey();
            String sourceBillIdEntryId = key.getString("sourcebillentryid");
            String stockEntryId = key.getString("stockentryid");
            if (set.contains(sourceBillIdEntryId + "," + stockEntryId)) {
                res.put(key, errorInfoStr);
            }
        }
    }

}
