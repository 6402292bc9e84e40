/*
 * Matches bill entry rows against inventory and turns the per-row match results into outbound bill
 * entry rows. Matching runs through MatchingRuleOutNewHelper or through plugins registered for
 * IInvMatchRuleOutDimGroupExpand; for manual back-flush with a configured thread count, it is
 * split by material across a static thread pool. Results showing an error or a stock shortage add
 * entry ids to a delete set and produce messages, either appended to the returned text or recorded
 * through StockBackFlushUtils.setErr. The remaining splits are cloned or merged into entry rows,
 * their quantities are recomputed, and warehouse, location and lot references are reloaded.
 * invAccQueryForMatchingRule builds one fresh entry collection. invAccQueryForMatchingRuleNew
 * edits the target bills held in tarDyMap and can remove rows, or whole source bills, whose source
 * bill ids are gathered in BackFlushArg.
 */
package kd.scmc.im.common.mdc.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.resource.balancer.allocator.threadpool.AbortPolicyRejectedHandler;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.scmc.im.business.helper.matchruleout.MatchingRuleOutNewHelper;
import kd.scmc.im.common.mdc.model.BackFlushArg;
import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;
import kd.sdk.scmc.im.mdc.extpoint.IInvMatchRuleOutDimGroupExpand;

/**
 * 倒冲自动匹配规则出库的工具类
 */
public class InvMatchingRuleOutHelperNew {

    private static final Log logger = LogFactory.getLog(InvMatchingRuleOutHelperNew.class);
    /**
     * 物料缓存key
     */
    private static final String MATERIAL_CACHE_KEY = "InvMatchingRuleOutHelperNew.materialMap";

    /**
     * 任务使用线程池
     */
    private static ThreadPool  backFlushPool;

    static {
        try {
            // Core size 4, maximum 12, with a queue bounded at 1000. Under standard
            // ThreadPoolExecutor rules, threads beyond the fourth are created only once the queue
            // is full, and once both are exhausted, submissions go to AbortPolicyRejectedHandler.
            // The executor is wrapped by ThreadLifeCycleManager and exposed as a kd ThreadPool
            // under the name "im".
            backFlushPool = ThreadPools.toThreadPool(ThreadLifeCycleManager.wrapExecutorService(
                new ThreadPoolExecutor(4, 12, 0L, TimeUnit.MILLISECONDS,

                    new LinkedBlockingQueue<>(1000), new ThreadFactory() {

                    // Gives each pool thread a numbered name, starting from 1, so log lines from
                    // parallel matching can be told apart.
                    private final AtomicInteger atomicInteger = new AtomicInteger(0);

                    @Override
                    public Thread newThread(Runnable r) {
                        return new Thread(r, "InvMatchingRuleOutHelperNew-" + atomicInteger.incrementAndGet());
                    }
                }, new AbortPolicyRejectedHandler())), "im");
        } catch (Exception e) {
            // A failure while building the pool is only logged, so class loading still completes.
            logger.error("static error:" + e.getMessage());
            logger.info("static error:" + e.getStackTrace());
        }

    }

    /**
     * Shared static map handed to BfQtyConvertHelper.setBaseAuxQty on every quantity
     * recomputation; the helper decides what it stores.
     */
    private static final Map<String, String> cacheMap = new HashMap();

    /**
     * 自动匹配规则出库
     */
    public static Map<String, Object> invAccQueryForMatchingRule(DynamicObject targetBillObj,
        String pagecachebfinvqty, Map<Object, List<DynamicObject>> stockBFMap, Map<DynamicObject, String> res) {
        // Carries "success" and "message" in all cases, and "result" (the built entry collection)
        // only on success.
        Map<String, Object> result = new HashMap<>(16);

        DynamicObjectCollection tbillEntrys = targetBillObj.getDynamicObjectCollection("billentry");

        // Keyed by the entry primary key as a string, so Long ids from masterIdMap and Object ids
        // from results are looked up through toString.
        Map<String, DynamicObject> entryMap = getEntryMap(tbillEntrys);

        // Groups entry ids by material master id, so a shortage reported for one material can flag
        // every row of that material.
        Map<Long, List<Long>> masterIdMap = getEntryMasterIDMap(tbillEntrys);

        String billname = targetBillObj.getDataEntityType().getName();
        // The building loop further down pairs result i with tbillEntrys.get(i), so this list is
        // used as index-aligned with the entries.
        List<Map<String, Object>> entryInfoList =
            MatchingRuleOutNewHelper.getMatchingResultFromDynobj(billname, "billentry", "matchingruleout",
                targetBillObj, tbillEntrys);
        logger.info("匹配规则出库---" + entryInfoList);
        StringBuilder sb = new StringBuilder();
        // Collects entry ids whose rows must not be produced; buildEntrys consults it unless
        // pagecachebfinvqty is "true".
        Set<Object> deleteSet = new HashSet<>(entryInfoList.size());

        for (Map<String, Object> entryInfo : entryInfoList) {

            if (!entryInfo.isEmpty()) {
                String errMsg = (String)entryInfo.get("errMsg");
                BigDecimal qty = (BigDecimal)entryInfo.get("qty");
                BigDecimal plusQty = (BigDecimal)entryInfo.get("plusQty");
                String materialname = (String)entryInfo.get("materialname");
                Long materialmasterid = (Long)entryInfo.get("materialmasterid");
                List<Map<String, Object>> entryInfoMapList = (List<Map<String, Object>>)entryInfo.get("entryInfo");

                // Any error message is gathered and the row is skipped; a non-empty buffer later
                // makes the whole call fail before any entry is built.
                if (entryInfo.get("errMsg") != null && !"".equals(errMsg)) {
                    sb.append(errMsg);
                    continue;

                }
                // Only the exact string "true" selects this branch, so a null flag takes the else
                // branch.
                if ("true".equals(pagecachebfinvqty)) {
                    // qty equal to plusQty means none of the demand was matched, e.g. demand 5
                    // with shortage 5; every row of that material is flagged with the
                    // stock-not-positive message.
                    if (qty.compareTo(plusQty) == 0) {
                        String format = String.format(
                            ResManager.loadKDString("批次倒冲物料“%1$s”，库存数量≤0。", "InvMatchingRuleOutHelperNew_0", "scmc-mm-mdc",
                                new Object[0]),
                            materialname);
                        if (masterIdMap.containsKey(materialmasterid)) {
                            List<Long> set = masterIdMap.get(materialmasterid);
                            logger.info("匹配规则出库--set--" + set);
                            for (Long rowId : set) {

                                deleteSet.add(rowId);
                                StockBackFlushUtils.setErr(entryMap.get(rowId.toString()), res, stockBFMap, format);
                            }

                        }
                        logger
                            .info("匹配规则出库--pagecachebfinvqty--" + pagecachebfinvqty + "----" + format);

                    } else if (plusQty.compareTo(BigDecimal.ZERO) > 0) {
                        if (res != null) {
                            // Takes the first split and expects the list to hold at least one.
                            Map<String, Object> map = entryInfoMapList.get(0);

                            Object entryId = map.get("entryId");

                            deleteSet.add(entryId);
                            StockBackFlushUtils.setErr(entryMap.get(entryId.toString()), res, stockBFMap, "E");

                            logger.info("匹配规则出库--entryId--" + entryId + "----E--");

                        }

                    }

                } else {
                    // Without the flag, any positive shortage, e.g. demand 10 with shortage 3,
                    // flags all rows of the material and also every split entry id of this result.
                    if (plusQty.compareTo(BigDecimal.ZERO) > 0) {
                        String format = String.format(ResManager.loadKDString(
                            "批次倒冲物料“%1$s”，需求数量“%2$s”，库存短缺数量“%3$s”。", "InvMatchingRuleOutHelperNew_11",
                            "scmc-mm-mdc", new Object[0]),
                            materialname, qty, plusQty);
                        if (masterIdMap.containsKey(materialmasterid)) {
                            List<Long> set = masterIdMap.get(materialmasterid);
                            logger.info("匹配规则出库--set222--" + set);
                            for (Long rowId : set) {
                                deleteSet.add(rowId);
                                StockBackFlushUtils.setErr(entryMap.get(rowId.toString()), res, stockBFMap, format);
                            }
                            // Split ids are added only inside the masterIdMap check, so they stay
                            // unflagged when the material has no rows in the map.
                            if (entryInfoMapList != null && entryInfoMapList.size() > 0) {
                                for (Map<String, Object> tmap : entryInfoMapList) {
                                    Object entryId = tmap.get("entryId");
                                    deleteSet.add(entryId);
                                }
                            }
                        }
                        logger
                            .info("匹配规则出库--------plusQty--" + plusQty + "---" + format);

                    }
                }
            }

        }
        // At least one errMsg was gathered: the concatenated text is returned as the failure
        // message, with no "result" entry.
        if (!"".equals(sb.toString())) {
            result.put("success", false);
            result.put("message", sb.toString());
            return result;
        }

        // A new object of the same entity type is created only to obtain an empty billentry
        // collection to fill.
        DynamicObject materialReqOutBill = BusinessDataServiceHelper.newDynamicObject(billname);
        DynamicObjectCollection billEntry = (DynamicObjectCollection)materialReqOutBill.get("billentry");
        result.put("success", true);
        result.put("message",
            ResManager.loadKDString("匹配规则出库成功。", "InvMatchingRuleOutHelperNew_2", "scmc-mm-mdc", new Object[0]));

        // New and copied rows are reparented to the original entries' parent once the loop ends.
        Object parent = tbillEntrys.getParent();
        logger.info("匹配规则出库--------deleteSet--" + deleteSet);
        for (int i = 0; i < entryInfoList.size(); i++) {

            Map<String, Object> entryInfo = entryInfoList.get(i);
            if (!entryInfo.isEmpty()) {
                buildEntrys(billEntry, (DynamicObject)tbillEntrys.get(i), entryInfo, pagecachebfinvqty, deleteSet);
            } else {
                DynamicObject dynamicObject = tbillEntrys.get(i);
                int seq = billEntry.size() + 1;
                dynamicObject.set("seq", seq);

                billEntry.add(tbillEntrys.get(i));
            }
        }
        // 查询仓库、库位、批号：
        getWarehouse(billEntry);

        for (DynamicObject entry : billEntry) {
            entry.setParent(parent);
        }

        result.put("result", billEntry);
        return result;
    }

    /**
     * Returns the concatenated messages that were not routed to res, or an empty string. It also
     * mutates targetBillObj's entry order, tarDyMap, res, stockBFMap and backFlushArg's
     * deletebillIdSet.
     */
    public static String invAccQueryForMatchingRuleNew(DynamicObject targetBillObj, String pagecachebfinvqty,
        Map<Object, List<DynamicObject>> stockBFMap,
        Map<DynamicObject, String> res, Map<Long, Long> entryAndPkidMap, Map<Long, DynamicObject> tarDyMap,
        BackFlushArg backFlushArg) {
        logger.info("匹配规则出库---entryAndPkidMap--" + entryAndPkidMap);
        logger.info("匹配规则出库---tarDyMap--" + tarDyMap.keySet());
        // Clears material data cached on this thread by an earlier call; the finally block clears
        // it again so nothing leaks into later work on the same thread.
        ThreadCache.remove(MATERIAL_CACHE_KEY);
        try {
            DynamicObjectCollection tbillEntrys = targetBillObj.getDynamicObjectCollection("billentry");
            int seq2 = 1;
            // Sorts the entries in place by baseqty, ascending, then renumbers seq from 1, so
            // matching sees rows in that order.
            Collections.sort(tbillEntrys,
                (left, right) -> left.getBigDecimal("baseqty").compareTo(right.getBigDecimal("baseqty")));
            for (DynamicObject entryrow : tbillEntrys) {
                entryrow.set("seq", seq2);
                seq2++;
            }
            Map<String, List<Boolean>> warehouseMap = backFlushArg.getWarehouseMap();

            DynamicObject org = targetBillObj.getDynamicObject("org");
            // Falls back to 0 when the bill has no org; the value only feeds isAllowAllNegInv.
            Long orgid = 0L;
            if (org != null) {
                orgid = org.getLong("id");
            }
            Map<String, DynamicObject> entryMap = getEntryMap(tbillEntrys);

            Map<Long, List<Long>> masterIdMap = getEntryMasterIDMap(tbillEntrys);
            logger.info("匹配规则出库---masterIdMap--" + masterIdMap);

            String billname = targetBillObj.getDataEntityType().getName();

            // Snapshot taken after sorting; the loops read clone.get(index) for each result index,
            // relying on the same position alignment that getMatchingResultParallel builds
            // explicitly.
            DynamicObjectCollection clone = (DynamicObjectCollection)tbillEntrys.clone();
            List<Map<String, Object>> entryInfoList;
            int matchingThreadNum = getMatchingThreadNum(backFlushArg);
            // A count of 0 or 1 uses one direct call; only 2 or more goes parallel.
            if (matchingThreadNum > 1) {
                entryInfoList = getMatchingResultParallel(billname, targetBillObj, tbillEntrys, matchingThreadNum);
            } else {
                entryInfoList = invokeMatchApi(targetBillObj, tbillEntrys, billname);
            }

            logger.info("匹配规则出库---result-" + entryInfoList);
            StringBuilder sb = new StringBuilder();
            Set<Object> deleteSet = new HashSet<>(entryInfoList.size());
            // Entry ids whose result had zero shortage and at least one split; they are later
            // removed from deleteSet, so a fully matched split is never deleted even when another
            // result flagged the same id.
            Set<Object> successSet = new HashSet<>(entryInfoList.size());
            for (Map<String, Object> entryInfo : entryInfoList) {
                if (!entryInfo.isEmpty()) {

                    BigDecimal qty = (BigDecimal)entryInfo.get("qty");
                    BigDecimal plusQty = (BigDecimal)entryInfo.get("plusQty");
                    if (Objects.nonNull(entryInfo.get("entryInfo"))) {
                        List<Map<String, Object>> entryInfoMapList = (List<Map<String, Object>>) entryInfo.get("entryInfo");
                        if (plusQty.compareTo(BigDecimal.ZERO) == 0
                            && entryInfoMapList != null
                            && entryInfoMapList.size() > 0) {
                            for (Map<String, Object> tmap : entryInfoMapList) {
                                Object entryId = tmap.get("entryId");
                                successSet.add(entryId);
                            }
                        }
                    }

                }
            }

            for (int resultIndex = 0; resultIndex < entryInfoList.size(); resultIndex++) {
                Map<String, Object> entryInfo = entryInfoList.get(resultIndex);
                if (!entryInfo.isEmpty()) {
                    String errMsg = (String)entryInfo.get("errMsg");
                    // An error result deletes its row unless isAllowAllNegInv is true for it; the
                    // message is appended to the returned text either way.
                    if (entryInfo.get("errMsg") != null && !"".equals(errMsg)) {
                        sb.append(errMsg);

                        DynamicObject rowdata = clone.get(resultIndex);
                        if (rowdata != null) {
                            Boolean allowAllNegInv = StockBackFlushUtils.isAllowAllNegInv(warehouseMap, rowdata, orgid);
                            if (!allowAllNegInv) {
                                Long delentryid = (Long)rowdata.getPkValue();
                                deleteSet.add(delentryid);
                                if (res != null) {
                                    logger.info("匹配规则出库---errMsg--" + errMsg);
                                    StockBackFlushUtils.setErr(entryMap.get(delentryid.toString()), res, stockBFMap,
                                        errMsg);

                                }

                            }
                        }

                        continue;

                    }

                    BigDecimal qty = (BigDecimal)entryInfo.get("qty");
                    BigDecimal plusQty = (BigDecimal)entryInfo.get("plusQty");
                    String materialname = (String)entryInfo.get("materialname");
                    Long materialmasterid = (Long)entryInfo.get("materialmasterid");
                    // Material number, name and model come from the per-thread cache filled by
                    // getMaterialDataMap.
                    Map<String, Object> catchMaterialMap = getMaterialDataMap(materialmasterid);
                    String materialmodelnum = (String)catchMaterialMap.get("modelnum");
                    String materialnumber = (String)catchMaterialMap.get("number");
                    if (Objects.nonNull(entryInfo.get("entryInfo"))) {
                        List<Map<String, Object>> entryInfoMapList = (List<Map<String, Object>>) entryInfo.get("entryInfo");
                        // Either the page flag or the arg's enableBfInvQty switches to this mode.
                        if (("true".equals(pagecachebfinvqty) || backFlushArg.getEnableBfInvQty())) {
                            // Nothing matched (qty equals plusQty). The row is removed unless
                            // isAllowAllNegInv is true and the row has a lot number; for example,
                            // demand 8, shortage 8 and an empty lot gets deleted even when
                            // allowed.
                            if (qty.compareTo(plusQty) == 0) {
                                DynamicObject curEntDyc = clone.get(resultIndex);

                                String warehouseNum = getBasePropValStr(curEntDyc, "warehouse", "number");
                                String warehouseName = getBasePropValStr(curEntDyc, "warehouse", "name");
                                String format = String.format(
                                    ResManager.loadKDString(
                                        "批次倒冲物料（编码：%1$s；名称：%2$s；规格型号：%3$s），仓库（编码：%4$s；名称：%5$s），库存数量小于等于0。",
                                        "InvMatchingRuleOutHelperNew_12", "scmc-mm-mdc", new Object[0]),
                                    materialnumber, materialname, materialmodelnum, warehouseNum, warehouseName);
                                Object oriEntryId = curEntDyc.getPkValue();
                                DynamicObject oriEntryDyc = entryMap.get(oriEntryId.toString());
                                if (oriEntryDyc != null) {
                                    Boolean allowAllNegInv =
                                        StockBackFlushUtils.isAllowAllNegInv(warehouseMap, oriEntryDyc, orgid);
                                    String lotNum = oriEntryDyc.getString("lotnumber");
                                    boolean lotNumEmpty = StringUtils.isEmpty(lotNum);

                                    if (!(allowAllNegInv && !lotNumEmpty)) {
                                        deleteSet.add(oriEntryId);
                                        // Without a res map, the message goes into the returned
                                        // text; otherwise it is recorded against the row.
                                        if (res == null) {
                                            sb.append(format);
                                        } else {
                                            StockBackFlushUtils.setErr(oriEntryDyc, res, stockBFMap, format);
                                        }
                                        logger.info("匹配规则出库--pagecachebfinvqty--" + pagecachebfinvqty + "----" + format
                                            + "--EnableBfInvQty-" + backFlushArg.getEnableBfInvQty());
                                    }

                                }

                            } else if (plusQty.compareTo(BigDecimal.ZERO) > 0) {
                                Map<String, Object> map = entryInfoMapList.get(0);

                                Object entryId = map.get("entryId");
                                DynamicObject entrydata = entryMap.get(entryId.toString());
                                if (entrydata != null) {

                                    Boolean allowAllNegInv =
                                        StockBackFlushUtils.isAllowAllNegInv(warehouseMap, entrydata, orgid);
                                    if (allowAllNegInv) {
                                        BigDecimal matchQty = (BigDecimal)map.get("qty");
                                        matchQty = matchQty.add(plusQty);
                                        map.put("qty", matchQty);
                                    }

                                    logger.info("匹配规则出库--entryId--" + entryId + "----E--");

                                }

                            }

                        } else {
                            // Without the flag, only a positive shortage needs handling;
                            // zero-shortage results fall through to the merge.
                            if (plusQty.compareTo(BigDecimal.ZERO) > 0) {
                                DynamicObject curEntDyc = clone.get(resultIndex);

                                String warehouseNum = getBasePropValStr(curEntDyc, "warehouse", "number");
                                String warehouseName = getBasePropValStr(curEntDyc, "warehouse", "name");
                                // The warehouse fields are placeholders %6 and %7, after qty (%4)
                                // and shortage (%5), matching the argument order.
                                String format = String.format(ResManager.loadKDString(
                                    "批次倒冲物料（编码：%1$s；名称：%2$s；规格型号：%3$s），仓库（编码：%6$s；名称：%7$s），需求数量“%4$s”，库存短缺数量“%5$s”。",
                                    "InvMatchingRuleOutHelperNew_13", "scmc-mm-mdc", new Object[0]),
                                    materialnumber, materialname, materialmodelnum, qty, plusQty, warehouseNum,
                                    warehouseName);
                                Object oriEntryId = curEntDyc.getPkValue();
                                DynamicObject oriEntryDyc = entryMap.get(oriEntryId.toString());
                                if (oriEntryDyc != null) {
                                    // Full shortage follows the same keep rule as above; the
                                    // continue also skips the log line below.
                                    if (qty.compareTo(plusQty) == 0) {
                                        Boolean allowAllNegInv =
                                            StockBackFlushUtils.isAllowAllNegInv(warehouseMap, oriEntryDyc, orgid);
                                        String lotNum = oriEntryDyc.getString("lotnumber");
                                        boolean lotNumEmpty = StringUtils.isEmpty(lotNum);
                                        if (allowAllNegInv && !lotNumEmpty) {
                                            continue;
                                        }
                                        deleteSet.add(oriEntryId);
                                        if (res == null) {
                                            sb.append(format);
                                        } else {
                                            StockBackFlushUtils.setErr(oriEntryDyc, res, stockBFMap, format);
                                        }
                                    } else {
                                        Boolean allowAllNegInv =
                                            StockBackFlushUtils.isAllowAllNegInv(warehouseMap, oriEntryDyc, orgid);
                                        // A partial shortage that is not allowed removes every
                                        // split of this result. Example: demand 10, shortage 3,
                                        // splits 4 and 3: both split rows are deleted and the
                                        // message is recorded.
                                        if (!allowAllNegInv) {
                                            List<Map<String, Object>> splitEnts =
                                                (List<Map<String, Object>>) entryInfo.get("entryInfo");
                                            for (Map<String, Object> splitEnt : splitEnts) {
                                                Object curEntId = splitEnt.get("entryId");
                                                deleteSet.add(curEntId);
                                            }
                                            if (res == null) {
                                                sb.append(format);
                                            } else {
                                                StockBackFlushUtils.setErr(oriEntryDyc, res, stockBFMap, format);
                                            }
                                            continue;
                                        }
                                        Map<String, Object> curMatchResultInfo = entryInfoMapList.get(0);

                                        Object entryId = curMatchResultInfo.get("entryId");
                                        DynamicObject entrydata = entryMap.get(entryId.toString());
                                        if (entrydata == null) {
                                            continue;
                                        }
                                        // Allowed partial shortage: the first split absorbs the
                                        // shortage, so in the example above the split of 4 becomes
                                        // 7 and the splits total 10.
                                        if (allowAllNegInv) {
                                            BigDecimal matchQty = (BigDecimal)curMatchResultInfo.get("qty");
                                            matchQty = matchQty.add(plusQty);
                                            curMatchResultInfo.put("qty", matchQty);
                                        }

                                    }
                                    logger.info("匹配规则出库--------plusQty--" + plusQty + "---" + format);

                                }

                            }

                        }
                    }

                }

            }

            logger.info("匹配规则出库--------deleteSet--" + deleteSet + "----successSet--" + successSet);
            // Success takes priority over any earlier deletion of the same entry id.
            deleteSet.removeAll(successSet);
            for (int i = 0; i < entryInfoList.size(); i++) {

                Map<String, Object> entryInfo = entryInfoList.get(i);
                logger.info("匹配规则出库--------entryInfo-2222---" + entryInfo);
                // Only results whose errMsg is null or empty are merged; rows with an errMsg were
                // handled in the loop above.
                if (!entryInfo.isEmpty() && (entryInfo.get("errMsg") == null || "".equals(entryInfo.get("errMsg")))) {

                    // The clone row at the same index is the source entry; entryAndPkidMap maps
                    // its id to the target bill key in tarDyMap.
                    DynamicObject rowdata = clone.get(i);
                    Long entryid = (Long)rowdata.getPkValue();
                    Long pkId = entryAndPkidMap.get(entryid);

                    logger.info("匹配规则出库--------entryid-2222---" + entryid + "--pkId--" + pkId);
                    DynamicObject resultData = tarDyMap.get(pkId);

                    if (resultData != null) {

                        DynamicObjectCollection resultEntry = (DynamicObjectCollection)resultData.get("billentry");
                        // Merges this result's splits into the target bill's entries. A bill left
                        // with no entries is dropped; otherwise its references are reloaded.
                        buildEntrysNew(rowdata, entryInfo, pagecachebfinvqty, deleteSet, resultEntry, backFlushArg);
                        if (resultEntry == null || resultEntry.isEmpty()) {
                            logger.info("匹配规则出库--------delete-----pkId--" + pkId);
                            tarDyMap.remove(pkId);
                        } else {
                            getWarehouse(resultEntry);
                            tarDyMap.put(pkId, resultData);
                        }

                    }
                }
            }

            // Bills emptied here are collected and removed after the loop, because removing from
            // tarDyMap while iterating its entrySet would fail.
            Set<Long> deleteIdSet = new HashSet<>(tarDyMap.size());
            for (Map.Entry<Long, DynamicObject> tempMap : tarDyMap.entrySet()) {

                Long key = tempMap.getKey();
                DynamicObject todata = tempMap.getValue();

                DynamicObjectCollection resultEntry = todata.getDynamicObjectCollection("billentry");
                // Source bill ids are read before removal, since the rows are gone afterwards.
                Set<Long> deletebillIdSet = (Set<Long>)((List<DynamicObject>)resultEntry.stream()
                    .filter((ee) -> deleteSet.contains(ee.getPkValue())).collect(Collectors.toList())).stream()
                    .map((p) -> p.getLong("srcbillid")).collect(Collectors.toSet());

                resultEntry.removeIf((x) -> deleteSet.contains(x.getPkValue()));
                // Expects backFlushArg to already hold a set here; buildEntrysNew creates one when
                // it removes rows.
                Set<Long> deletebillIdSet2 = backFlushArg.getDeletebillIdSet();
                deletebillIdSet2.addAll(deletebillIdSet);

                String backFlushRule = backFlushArg.getBackFlushRule();// 倒冲规则（0：整单倒冲）
                logger.info("匹配规则出库---倒冲规则-----backFlushRule--" + backFlushRule + "------deletebillIdSet2--"
                    + deletebillIdSet2);
                // Rule "0" is whole-bill: any row whose srcbillid is in the set gets the message
                // and is removed, so one short component removes every row of that source bill.
                // With res null, the message is appended once per such row.
                if ("0".equals(backFlushRule)) {
                    String errorMsg = ResManager.loadKDString("匹配规则出库失败，倒冲规则源单%s整单库存可用余额存在不满足的组件。",
                        "InvMatchingRuleOutHelperNew_19", "scmc-mm-mdc", new Object[0]);
                    // 根据源单id删除该源单下的所有分录
                    for (DynamicObject row : resultEntry) {
                        Long srcsysbillid = row.getLong("srcbillid");
                        if (deletebillIdSet2.contains(srcsysbillid)) {
                            String srcbillnumber = row.getString("srcbillnumber");
                            if (res == null) {
                                sb.append(String.format(errorMsg, srcbillnumber));
                            } else {
                                StockBackFlushUtils.setErr(row, res, stockBFMap, String.format(errorMsg, srcbillnumber));
                            }
                        }
                    }
                    resultEntry.removeIf((x) -> deletebillIdSet2.contains(x.getLong("srcbillid")));
                }

                if (resultEntry == null || resultEntry.size() <= 0) {
                    deleteIdSet.add(key);
                }
            }

            logger.info("匹配规则出库---start-----tarDyMap--" + tarDyMap.keySet());
            logger.info("匹配规则出库---start-----deleteIdSet--" + deleteIdSet);
            if (!deleteIdSet.isEmpty()) {
                for (Long delid : deleteIdSet) {
                    tarDyMap.remove(delid);
                }
            }
            logger.info("匹配规则出库-----end---tarDyMap--" + tarDyMap.keySet());
            // Empty when every message went to res or nothing failed.
            return sb.toString();
        } finally {
            ThreadCache.remove(MATERIAL_CACHE_KEY);
        }
    }

    private static List<Map<String, Object>> invokeMatchApi(DynamicObject targetBillObj,
        DynamicObjectCollection tbillEntrys, String billname) {
        List<Map<String, Object>> entryInfoList;
        List<List<Map<String, Object>>> resultObj;
        // Looks up extension plugins registered under INV_MATCHRULEOUT_DIMGROUP_EXT; with none,
        // the standard helper runs. This method is also run from pool threads in parallel mode.
        PluginProxy<IInvMatchRuleOutDimGroupExpand> extPlugin =
            PluginProxy.create(null, IInvMatchRuleOutDimGroupExpand.class, "INV_MATCHRULEOUT_DIMGROUP_EXT", null);
        List<IInvMatchRuleOutDimGroupExpand> plugins = extPlugin.getPlugins();
        if (plugins == null || plugins.isEmpty()) {
            entryInfoList =
                MatchingRuleOutNewHelper.getMatchingResultFromDynobj(billname, "billentry", "matchingruleout",
                    targetBillObj, tbillEntrys);
        } else {
            resultObj = extPlugin.callReplace(plugin -> {
                return plugin.callMatching(billname, targetBillObj, tbillEntrys);
            });
            // Only the first plugin's result list is used; an empty reply becomes an empty list,
            // so no row gets a result.
            List<Map<String, Object>> extResult = resultObj.isEmpty() ? new ArrayList<>(16) : resultObj.get(0);
            entryInfoList = extResult;
        }
        return entryInfoList;
    }

    private static String getBasePropValStr(DynamicObject curEntDyc, String baseField, String refProp) {
        DynamicObject baseDyc = curEntDyc.getDynamicObject(baseField);
        if (baseDyc == null) {
            // A missing reference yields an empty string so message formatting still works.
            return "";
        }
        return baseDyc.getString(refProp);
    }

    private static Map<String, DynamicObject> getEntryMap(DynamicObjectCollection tbillEntrys) {
        Map<String, DynamicObject> entryMap = new HashMap<>(16);

        for (DynamicObject entry : tbillEntrys) {
            entryMap.put(entry.getPkValue().toString(), entry);
        }
        return entryMap;
    }

    /**
     * Requires each entry to carry material.masterid; rows of the same material share one id list,
     * in entry order.
     */
    private static Map<Long, List<Long>> getEntryMasterIDMap(DynamicObjectCollection tbillEntrys) {
        Map<Long, List<Long>> maseterIdMap = new HashMap<>(16);
        for (DynamicObject entry : tbillEntrys) {
            List<Long> entryIdList = new ArrayList<>(8);
            Long entryId = entry.getLong("id");
            DynamicObject masterid = entry.getDynamicObject("material.masterid");
            Long mId = masterid.getLong("id");
            if (maseterIdMap.containsKey(mId)) {
                entryIdList = maseterIdMap.get(mId);
            }
            entryIdList.add(entryId);
            maseterIdMap.put(mId, entryIdList);
        }
        return maseterIdMap;
    }

    private static void getWarehouse(DynamicObjectCollection billEntry) {

        // Each call replaces one reference field with the object loaded with the listed
        // properties.
        setDynamicObject(billEntry, "warehouse", "bd_warehouse",
            "status,enable,name,number,isopenlocation,entryentity,entryentity.location");
        setDynamicObject(billEntry, "location", "bd_location", "name,number");
        setDynamicObject(billEntry, "lot", "bd_lot", "number");
    }

    /**
     * The parameter named number is used as the entity to load. The field may hold a loaded object
     * or a raw id. Ids are deduplicated through the map keys, e.g. two rows on warehouse 100 cause
     * one lookup, and one in-filter load fetches them all.
     */
    private static void setDynamicObject(DynamicObjectCollection billEntry, String name, String number, String query) {
        Map<Long, DynamicObject> wareHouse = new HashMap<>(billEntry.size());
        for (DynamicObject billEntryDym : billEntry) {
            wareHouse.put(billEntryDym.get(name) instanceof DynamicObject
                ? (Long)((DynamicObject)billEntryDym.get(name)).getPkValue()
                : billEntryDym.getLong(name), null);
        }

        QFilter filter = new QFilter("id", "in", wareHouse.keySet());

        Map<Object, DynamicObject> loads = BusinessDataServiceHelper.loadFromCache(number, query, new QFilter[] {filter});
        for (DynamicObject billEntryDym : billEntry) {
            // Sets the loaded object by primary key; an id the load did not return leaves the
            // field null.
            billEntryDym.set(name, loads.get(billEntryDym.get(name) instanceof DynamicObject
                ? ((DynamicObject)billEntryDym.get(name)).getPkValue() : Long.valueOf(billEntryDym.getLong(name))));
        }
    }

    /**
     * 根据匹配规则出库结果构建分录
     *
     * @param billEntry
     *            待添加分录的单据体
     * @param srcEntry
     *            被复制的原分录
     * @param insertEntryInfo
     *            匹配规则出库返回的结果，可能包含多行数据
     */
    private static void buildEntrys(DynamicObjectCollection billEntry, DynamicObject srcEntry,
        Map<String, Object> insertEntryInfo, String pagecachebfinvqty, Set<Object> deleteSet) {
        // New rows continue numbering after the rows already in the collection.
        int seq = billEntry.size() + 1;

        List<Map<String, Object>> entryInfoList = (List<Map<String, Object>>)insertEntryInfo.get("entryInfo");
        logger.info("倒冲自动匹配规则出库结果:" + entryInfoList);
        int size = entryInfoList.size();

        for (int i = 0; i < size; i++) {
            Map<String, Object> entryInfo = entryInfoList.get(i);
            Long entryId = (Long)entryInfo.get("entryId");
            // With pagecachebfinvqty "true", deleteSet is ignored and every split becomes a row.
            if (!deleteSet.contains(entryId) || "true".equals(pagecachebfinvqty)) {

                // Each split becomes a clone of the source row, with quantities zeroed before the
                // result values are applied.
                DynamicObject newEntry = (DynamicObject)OrmUtils.clone(srcEntry, false, true);
                newEntry.setParent(srcEntry.getParent());
                clearInvField(newEntry);
                newEntry.set("seq", seq);
                for (Map.Entry<String, Object> m : entryInfo.entrySet()) {
                    // These keys are never copied onto the row; every other key is set, and also
                    // key_id when the row has such a property, so reference fields receive the id.
                    String strs = "entryId,invaccId,material,unit,baseunit";
                    if (Arrays.asList(strs.split(",")).contains(m.getKey())) {
                        continue;
                    }
                    newEntry.set(m.getKey(), m.getValue());
                    if (newEntry.containsProperty(m.getKey() + "_id")) {
                        newEntry.set(m.getKey() + "_id", m.getValue());
                    }

                }
                // Base and auxiliary quantities are recomputed from the copied values.
                setBaseAuxQty(newEntry);
                billEntry.add(newEntry);
                seq++;

            }

        }

    }

    private static void buildEntrysNew(DynamicObject srcEntry, Map<String, Object> insertEntryInfo,
        String pagecachebfinvqty, Set<Object> deleteSet, DynamicObjectCollection resultEntry,
        BackFlushArg backFlushArg) {

        // Rows added for unmatched splits are numbered after the target bill's existing entries.
        int seq = resultEntry.size() + 1;

        List<Map<String, Object>> entryInfoList = (List<Map<String, Object>>)insertEntryInfo.get("entryInfo");
        logger.info("倒冲自动匹配规则出库结果:" + entryInfoList);
        int size = entryInfoList.size();

        Set<Long> deleteRow = new HashSet<>(8);
        for (int i = 0; i < size; i++) {
            Map<String, Object> entryInfo = entryInfoList.get(i);
            Long entryId = (Long)entryInfo.get("entryId");
            logger.info("倒冲自动匹配规则出库结果:entryId" + entryId);
            // True only when both the page flag and the arg setting are off; only then can a split
            // in deleteSet be dropped.
            boolean disableBfInvQty = !"true".equals(pagecachebfinvqty) && !backFlushArg.getEnableBfInvQty();
            if (!deleteSet.contains(entryId) || !disableBfInvQty) {

                Boolean isadd = Boolean.TRUE;
                for (DynamicObject row : resultEntry) {
                    Long rowId = (Long)row.getPkValue();

                    Object lotnumber = row.get("lotnumber");
                    logger.info(
                        "倒冲自动匹配规则出库结果3:entryId" + entryId + "---rowId---" + rowId + "--lotnumber" + lotnumber);
                    // An existing target row is updated only when its primary key equals the
                    // split's entryId.
                    if (!entryId.equals(rowId)) {
                        Object lotnumber2 = row.get("lotnumber");
                        logger.info("倒冲自动匹配规则出库结果4:entryId" + entryId + "---rowId---" + rowId + "--lotnumber2"
                            + lotnumber2);
                        continue;
                    }
                    clearInvField(row);
                    for (Map.Entry<String, Object> m : entryInfo.entrySet()) {
                        String strs = "entryId,invaccId,material,unit,baseunit";
                        if (Arrays.asList(strs.split(",")).contains(m.getKey())) {
                            continue;
                        }

                        row.set(m.getKey(), m.getValue());
                        if (row.containsProperty(m.getKey() + "_id")) {
                            row.set(m.getKey() + "_id", m.getValue());
                        }

                    }

                    setBaseAuxQty(row);
                    isadd = Boolean.FALSE;
                    break;
                }

                logger.info("倒冲自动匹配规则出库结果5:isadd" + isadd + "---entryId---" + entryId);
                // No target row carries this entryId, so the source row is cloned and appended.
                if (isadd) {

                    DynamicObject newEntry = (DynamicObject)OrmUtils.clone(srcEntry, false, true);
                    newEntry.setParent(srcEntry.getParent());
                    clearInvField(newEntry);
                    newEntry.set("seq", seq);
                    // Gives the new row the split's entryId, so later deleteSet checks and row
                    // matches by primary key find it.
                    newEntry.set("id", entryId);
                    for (Map.Entry<String, Object> m : entryInfo.entrySet()) {
                        String strs = "entryId,invaccId,material,unit,baseunit";
                        if (Arrays.asList(strs.split(",")).contains(m.getKey())) {
                            continue;
                        }
                        newEntry.set(m.getKey(), m.getValue());
                        if (newEntry.containsProperty(m.getKey() + "_id")) {
                            newEntry.set(m.getKey() + "_id", m.getValue());
                        }

                    }
                    newEntry.setParent(srcEntry.getParent());
                    setBaseAuxQty(newEntry);
                    resultEntry.add(newEntry);
                    seq++;

                }
            } else {
                // Splits that are in deleteSet while stock-quantity checking is off are removed
                // from the target entries below.
                deleteRow.add(entryId);
            }

        }

        logger.info("倒冲自动匹配规则出库结果6:删除行：" + deleteRow + "---seq--" + seq + "--resultEntry.size()--"
            + resultEntry.size());
        if (!deleteRow.isEmpty()) {
            // Source bill ids of the rows about to be removed are captured first, for whole-bill
            // removal by the caller.
            Set<Long> deletebillIdSet = (Set<Long>)((List<DynamicObject>)resultEntry.stream()
                .filter((ee) -> deleteRow.contains(ee.getPkValue())).collect(Collectors.toList())).stream()
                .map((p) -> p.getLong("srcbillid")).collect(Collectors.toSet());

            resultEntry.removeIf((x) -> deleteRow.contains(x.getPkValue()));
            // The source bill ids of the removed rows are added to backFlushArg. The caller adds
            // further ids to that set before applying whole-bill removal.
            Set<Long> existingBillIdSet = backFlushArg.getDeletebillIdSet();
            // Creates the set in backFlushArg when none exists; otherwise merges into it.
            if (existingBillIdSet == null) {
                backFlushArg.setDeletebillIdSet(deletebillIdSet);
            } else {
                existingBillIdSet.addAll(deletebillIdSet);
            }
        }

    }

    /**
     * 清除表体上的基本数量和第二数量
     */
    private static void clearInvField(DynamicObject newEntry) {
        // Keeps a clone or reused row from holding the source quantities when the result does not
        // supply them.
        newEntry.set("baseqty", BigDecimal.ZERO);
        newEntry.set("qtyunit2nd", BigDecimal.ZERO);
    }

    private static void setBaseAuxQty(DynamicObject newEntry) {
        // Delegates with the shared static cacheMap.
        BfQtyConvertHelper.setBaseAuxQty(newEntry, cacheMap);
    }

    /**
     * 获取物料的编码、名称、规格型号，结果缓存在线程缓存中
     */
    public static Map<String, Object> getMaterialDataMap(Long materialmasterid) {
        // Per-thread map from master id to number, name and model, created on first use within the
        // current thread's cache.
        Map<Long, Map<String, Object>> materialMap = (Map<Long, Map<String, Object>>)ThreadCache.get(MATERIAL_CACHE_KEY);
        if (materialMap == null) {
            materialMap = new HashMap<>(16);
            ThreadCache.put(MATERIAL_CACHE_KEY, materialMap);
        }
        // Loads once per id and only for ids above 0; for 0 or a negative id nothing is loaded and
        // null is returned.
        if (!materialMap.containsKey(materialmasterid) && materialmasterid > 0L) {
            QFilter mqf = new QFilter("id", "=", materialmasterid);
            DynamicObject bdmaterial = BusinessDataServiceHelper.loadSingleFromCache("bd_material",
                "id,number,modelnum,name", mqf.toArray());
            String modelnum = bdmaterial.getString("modelnum");
            String number = bdmaterial.getString("number");
            String name = bdmaterial.getString("name");
            Map<String, Object> tempMap = new HashMap<>(8);
            tempMap.put("modelnum", modelnum);
            tempMap.put("number", number);
            tempMap.put("name", name);
            materialMap.put(materialmasterid, tempMap);
        }

        Map<String, Object> catchmaterialMap = materialMap.get(materialmasterid);
        logger.info("匹配规则出库获取物料--materialMap---" + materialMap + "----catchmaterialMap---" + catchmaterialMap);
        return catchmaterialMap;
    }

    /**
     * 获取实际使用的匹配规则出库线程数
     * <p>仅手动执行时启用多线程,自动后台调用时返回0</p>
     *
     * @param backFlushArg 倒冲参数上下文
     * @return 实际使用的线程数,不启用多线程时返回0
     */
    private static int getMatchingThreadNum(BackFlushArg backFlushArg) {
        // Examples: "15" gives 10, "abc" or "-2" gives 0, and "1" gives 1, which the caller treats
        // as single-threaded.
        if (!backFlushArg.getIsManualBackFlush()) {
            return 0;
        }
        String threadNumStr = backFlushArg.getMatchingruleoutThreadNum();
        if (StringUtils.isEmpty(threadNumStr)) {
            return 0;
        }
        int threadNum;
        try {
            threadNum = Integer.parseInt(threadNumStr);
        } catch (NumberFormatException e) {
            logger.info("匹配规则出库多线程---参数解析失败==" + threadNumStr);
            return 0;
        }
        if (threadNum <= 0) {
            return 0;
        }
        if (threadNum >= 10) {
            threadNum = 10;
        }
        return threadNum;
    }

    /**
     * 多线程并行调用匹配规则出库
     *
     * <p>
     * 线程分配策略：同一物料的分录分配到同一线程，不同物料分配到不同线程
     * 每个线程独立调用匹配规则出库（含扩展点）
     * </p>
     *
     * @param billname        目标单据名称
     * @param targetBillObj   目标单据数据包
     * @param tbillEntrys     完整分录集合（用于最终结果按原始顺序排列）
     * @param threadNum       并行线程数
     * @return 与 tbillEntrys 一一对应的匹配结果列表
     */
    private static List<Map<String, Object>> getMatchingResultParallel(String billname,
        DynamicObject targetBillObj, DynamicObjectCollection tbillEntrys, int threadNum) {
        long startTime = System.currentTimeMillis();

        // 1. 按物料分组，收集每个物料的分录id
        Map<Object, DynamicObject> entryIdToEntryMap = new HashMap<>(tbillEntrys.size());
        Map<Long, List<Object>> materialGroupMap = new HashMap<>(16);
        for (int i = 0; i < tbillEntrys.size(); i++) {
            DynamicObject entry = tbillEntrys.get(i);
            DynamicObject masterid = entry.getDynamicObject("material.masterid");
            // Entries without a material master id all fall into group 0.
            Long mId = masterid != null ? masterid.getLong("id") : 0L;
            Object entryPk = entry.getPkValue();
            entryIdToEntryMap.put(entryPk, entry);
            materialGroupMap.computeIfAbsent(mId, k -> new ArrayList<>(8)).add(entryPk);
        }

        // 2. 将分组按物料行数降序排列，优先分配行数多的到线程
        List<Map.Entry<Long, List<Object>>> sortedGroups = new ArrayList<>(materialGroupMap.entrySet());
        // Largest groups are placed first, so the greedy balancing below is less uneven.
        sortedGroups.sort((a, b) -> b.getValue().size() - a.getValue().size());

        // 3. 每个物料分组整体分配到当前分录数最少的批次，同一物料保持同一批次
        List<List<Object>> batchEntryIdList = new ArrayList<>(threadNum);
        int[] batchEntryCounts = new int[threadNum];
        for (int i = 0; i < threadNum; i++) {
            batchEntryIdList.add(new ArrayList<>(16));
            batchEntryCounts[i] = 0;
        }
        for (Map.Entry<Long, List<Object>> group : sortedGroups) {
            // Each group goes to the batch with the fewest rows, ties going to the lowest index.
            // Groups of 5, 3, 2, 2 on two batches end up as 7 and 5.
            int minIdx = 0;
            for (int i = 1; i < threadNum; i++) {
                if (batchEntryCounts[i] < batchEntryCounts[minIdx]) {
                    minIdx = i;
                }
            }
            batchEntryIdList.get(minIdx).addAll(group.getValue());
            batchEntryCounts[minIdx] += group.getValue().size();
        }

        // 4. 过滤空批次，得到有效线程数
        List<List<Object>> effectiveBatches = new ArrayList<>(16);
        // Fewer materials than threads leave some batches empty; they are not submitted.
        for (List<Object> batch : batchEntryIdList) {
            if (!batch.isEmpty()) {
                effectiveBatches.add(batch);
            }
        }
        int effectiveThreadCount = effectiveBatches.size();
        logger.info("匹配规则出库多线程---threadNum==>{}-effectiveThreadCount==>{}-entryCount==>{}",
            threadNum, effectiveThreadCount, tbillEntrys.size());

        // 5. 提交到线程池并行执行
        List<Future<List<Map<String, Object>>>> resultFutures = new ArrayList<>(effectiveThreadCount);
        for (int batchIdx = 0; batchIdx < effectiveBatches.size(); batchIdx++) {
            List<Object> batchEntryIds = effectiveBatches.get(batchIdx);
            String batchIndexStr = String.valueOf(batchIdx);
            // Each task builds its own sub-collection from the shared id map and runs the same
            // match call; the request context is taken from the calling thread and passed with the
            // task.
            Future<List<Map<String, Object>>> future = backFlushPool.submit(() -> {
                // 构建该批次的子分录集合
                DynamicObjectCollection subEntrys = new DynamicObjectCollection();
                for (Object entryId : batchEntryIds) {
                    subEntrys.add(entryIdToEntryMap.get(entryId));
                }
                List<Map<String, Object>> batchResult = invokeMatchApi(targetBillObj, subEntrys, billname);
                logger.info("匹配规则出库多线程-batchIdx==>{},batchSize==>{}", batchIndexStr, batchEntryIds.size());
                return batchResult;
            }, RequestContext.get());
            resultFutures.add(future);
        }

        // 6. 收集所有批次结果并按分录id索引
        Map<Object, Map<String, Object>> entryIdToResultMap = new HashMap<>(tbillEntrys.size());
        for (int batchIdx = 0; batchIdx < effectiveBatches.size(); batchIdx++) {
            try {
                // Waits for batches in submission order; any failure is rethrown as a
                // RuntimeException and aborts the whole match without waiting for later batches.
                List<Map<String, Object>> batchResult = resultFutures.get(batchIdx).get();
                List<Object> batchEntryIds = effectiveBatches.get(batchIdx);
                for (int itemIdx = 0; itemIdx < batchResult.size(); itemIdx++) {
                    Map<String, Object> resultItem = batchResult.get(itemIdx);
                    // 取第一个分录匹配结果的分录ID作为key
                    Object resultEntryId = getEntryIdFromResult(resultItem);
                    // A result without splits (e.g. an error) is keyed by the batch row at the
                    // same position.
                    if (resultEntryId == null && resultItem != null && !resultItem.isEmpty()
                        && itemIdx < batchEntryIds.size()) {
                        resultEntryId = batchEntryIds.get(itemIdx);
                    }
                    // Empty results are skipped and get the placeholder below.
                    if (resultEntryId == null) {
                        continue;
                    }
                    entryIdToResultMap.put(resultEntryId, resultItem);
                }
            } catch (Exception e) {
                logger.error("匹配规则出库多线程-future-get-error-batchIdx==>" + batchIdx, e);
                throw new RuntimeException(e.getMessage(), e);
            }
        }

        // 7. 按原始分录顺序组装结果，缺失的分录使用空Map占位
        List<Map<String, Object>> entryInfoList = new ArrayList<>(tbillEntrys.size());
        for (DynamicObject entry : tbillEntrys) {
            Object entryPk = entry.getPkValue();
            Map<String, Object> result = entryIdToResultMap.get(entryPk);
            // The placeholder is Collections.emptyMap, which is immutable; the callers only test
            // it with isEmpty and skip it.
            entryInfoList.add(result != null ? result : Collections.emptyMap());
        }

        logger.info("匹配规则出库多线程-end-耗时==>{}ms", (System.currentTimeMillis() - startTime));
        return entryInfoList;
    }

    /**
     * 从匹配结果Map中提取分录ID
     *
     * <p>匹配结果Map格式：{materialmasterid, materialname, entryInfo:[{entryId:xxx,...}], qty, plusQty}</p>
     *
     * @param resultItem 单行匹配结果
     * @return 分录ID（原始PK值），结果为空或无分录时返回null
     */
    @SuppressWarnings("unchecked")
    private static Object getEntryIdFromResult(Map<String, Object> resultItem) {
        if (resultItem == null || resultItem.isEmpty()) {
            return null;
        }
        Object entryInfoObj = resultItem.get("entryInfo");
        // A non-List entryInfo also yields null.
        if (entryInfoObj instanceof List) {
            List<Map<String, Object>> entryInfoMapList = (List<Map<String, Object>>) entryInfoObj;
            if (!entryInfoMapList.isEmpty()) {
                return entryInfoMapList.get(0).get("entryId");
            }
        }
        return null;
    }

}
