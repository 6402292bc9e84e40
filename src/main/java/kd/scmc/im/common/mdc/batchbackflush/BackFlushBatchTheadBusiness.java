/*
 * Runs a platform operation over bills in parallel batches and merges the outcomes into one JSON
 * result. setMoGroupMap must be called first. Its keys are grouped into batches of a configurable
 * size, and each batch's id lists are joined and handed as a BackFlushBatchTheadOpTask to a shared
 * static pool. Every future is then awaited in submission order. Successful ids accumulate in one
 * list, failed ids map to error text under returnmsg, and status becomes false if any batch fails
 * or throws.
 */
package kd.scmc.im.common.mdc.batchbackflush;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.resource.balancer.allocator.threadpool.AbortPolicyRejectedHandler;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.scmc.im.common.mdc.model.BackFlushArg;
import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;

public class BackFlushBatchTheadBusiness {
    private static final Log logger = LogFactory.getLog(BackFlushBatchTheadBusiness.class);

    /**
     * Shared by all instances. It stays null if building it throws, because the static block only
     * logs the exception.
     */
    private static ThreadPool backFlushPool;
    static{
        try {
            ThreadFactory managerThreadFactory = new ThreadFactory(){
                private AtomicInteger atomicInteger = new AtomicInteger(0);
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "batchExecuteProorderOp-"
                          +(atomicInteger.incrementAndGet()));
                }
            };
            // With a bounded queue of 1000, ThreadPoolExecutor grows past the 4 core threads
            // toward 12 only once the queue is full. Tasks offered after that are handled by
            // AbortPolicyRejectedHandler.
            backFlushPool = ThreadPools.toThreadPool(ThreadLifeCycleManager.wrapExecutorService(new ThreadPoolExecutor(4, 12,
                    0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(1000),  
                    managerThreadFactory,new AbortPolicyRejectedHandler())), "im");
        } catch (Exception e) {
            logger.error("static error:"+e.getMessage());
            logger.info("static error:"+e.getStackTrace());
        }
    }

    /**
     * Maps a group key to the bill ids in that group. Batching splits the keys, never a key's id
     * list, so one group's ids always run in the same task. If the map is left empty, no task runs
     * and the result reports success with no successful ids.
     */
    private Map<String, List<Object>> moGroupMap = new HashMap<String, List<Object>>(16);

    public void setMoGroupMap(Map<String, List<Object>> moGroupMap) {
        this.moGroupMap = moGroupMap;
    }

    public JSONObject batchExecuteProorderOp(List<Object> billIDList, String operationType, String entityNumber) {
        int allSize = billIDList.size();

        BackFlushArg mftproorderSystemArg = StockBackFlushUtils.getMftproorderSystemArg("im_mdc_mftproorder");
        // Ten groups per batch unless the system argument supplies a number. A non-numeric value
        // makes parseInt throw NumberFormatException, and 0 makes getTimes throw
        // ArithmeticException.
        int batchCount = 10;

        if (!StringUtils.isEmpty(mftproorderSystemArg.getAuditbatchnum())) {
            batchCount = Integer.parseInt(mftproorderSystemArg.getAuditbatchnum());
        }
        // Batches are counted over group keys, not over billIDList. allSize only sizes the success
        // list and appears in the log.
        int times = getTimes(moGroupMap.size(), batchCount);

        Long startdate = System.currentTimeMillis();

        List<Object> subList = null;
        JSONObject returnJsonObject = new JSONObject();
        List<String> moKeys=new ArrayList<String>(16);
        moKeys.addAll(moGroupMap.keySet());
        int moTotal = moKeys.size();
        logger.info("batchExecuteProorderOp begin execute datas:times = " + times + ",allSize=" + allSize
                + ",operationType="+operationType +",entityNumber="+ entityNumber);
        List<Future<Map<String, Object>>> resultFuture = new ArrayList<Future<Map<String, Object>>>(times);
        String errorString = "";

        // 按批次记录每批提交的单据id
        Map<Integer,List<Object>> batchMap = new HashMap<Integer,List<Object>>(times);
        // Batch numbers start at 1 and are the keys of batchMap. For example, 25 keys with
        // batchCount 10 give key ranges 0-9, 10-19 and 20-24. Every batch is submitted before any
        // is awaited, so batches run concurrently.
        for (int i = 1; i <= times; i++) {
            int fromIndex = (i - 1) * batchCount;
            int toIndex = Math.min((fromIndex + batchCount), moTotal);
            List<String> batchMoKeys=moKeys.subList(fromIndex, toIndex);
            subList = new ArrayList<Object>(16);
            for(String moKey:batchMoKeys){
                subList.addAll(moGroupMap.get(moKey));
            }
            batchMap.put(Integer.valueOf(i), subList);
            logger.info("batchExecuteProorderOp execute datas:current  step times = " + i + ",alltimes = " + times
                    + ",operationType="+operationType +",entityNumber="+ entityNumber+",subListSize="+subList.size());
            // The task keeps a reference to subList, and the same list object stays in batchMap
            // for failure reporting.
            Future<Map<String, Object>> result = backFlushPool
                    .submit(new BackFlushBatchTheadOpTask(subList, operationType, entityNumber, RequestContext.get()),RequestContext.get());
            resultFuture.add(result);
        }

        List<Object> allSucessPkIds = new ArrayList<Object>(allSize);
        Boolean returnFlag = Boolean.TRUE;
        // Futures are awaited in submission order, and batch i + 1 in batchMap lines up with
        // future i.
        for (int i = 0; i < resultFuture.size(); i++) {
            if (batchMap.size() > i && batchMap.get(i + 1) != null) {
                List<Object> execidList = batchMap.get(i + 1);
                try {
                    Future<Map<String, Object>> futureTask = resultFuture.get(i);
                    Map<String, Object> returnMap = futureTask.get(); // 等待线程执行结束
                    // A missing status makes unboxing throw, which lands in the catch below.
                    // Success ids are collected before status is checked, so a failed batch still
                    // contributes the ids that did succeed.
                    boolean status = (Boolean) returnMap.get("status");
                    // 成功
                    setSuccessPkIds(returnMap, allSucessPkIds);

                    String msg = returnMap.get("msg") == null ? "" : returnMap.get("msg").toString();
                    // 失败
                    if (!status) {
                        returnFlag = Boolean.FALSE;
                        // errorString keeps only the first failing batch's message, but an
                        // exception in a later batch overwrites it.
                        if (errorString == null || "".equals(errorString)) {
                            errorString = msg;
                        }
                        // Each failing batch maps its ids to its own message. The returnmsg map is
                        // shared across batches and keyed by id string, so a repeated id keeps only
                        // the last message.
                        Map<Object, String> errorMap = getErrorMapInfo(returnMap, returnJsonObject, msg);
                        returnJsonObject.put("returnmsg", errorMap);
                    }
                } catch (Exception e) {
                    // Any exception while waiting for or reading the result, including an
                    // ExecutionException from the task, marks every id of this batch as failed
                    // with the exception text. These entries merge into the same returnmsg map as
                    // the failure branch.
                    returnFlag = Boolean.FALSE;
                    errorString = getErrorString(e);
                    logger.info("batchExecuteProorderOp  execute datas error1111 : " + errorString);
                    Map<Object, String> errorMap = new HashMap<Object, String>(16);
                    synchronized (execidList) {
                        Object returnmsg = returnJsonObject.get("returnmsg");
                        if (returnmsg != null) {
                            errorMap = (Map<Object, String>) returnmsg;
                        }
                        for (Object id : execidList) {
                            errorMap.put(id.toString(), errorString);
                        }
                        logger.info("batchExecuteProorderOp  execute datas error2222 : " + errorMap);
                        returnJsonObject.put("returnmsg", errorMap);
                    }
                }
            }
        }
        Long enddate = System.currentTimeMillis() - startdate;
        logger.info("batchExecuteProorderOp end ,cost:" + enddate + "ms,operationType="+operationType +",entityNumber="+ entityNumber);
        // returnmsg is present only when some batch failed, and billIDList is echoed back as
        // given.
        returnJsonObject.put("status", returnFlag);
        returnJsonObject.put("billIDList", billIDList);
        returnJsonObject.put("successPkIds", allSucessPkIds);
        return returnJsonObject;
    }

    /**
     * Ceiling division. 25 keys with batchCount 10 give 2 full batches plus 1 for the remaining 5,
     * so 3; 0 keys give 0.
     */
    private int getTimes(int allCount, int batchCount) {
        int times = allCount / batchCount;
        if ((allCount % batchCount) > 0) {
            times += 1;
        }
        return times;
    }

    /**
     * Prefers the cause's message, which for an ExecutionException from Future.get is the task's
     * own exception. Otherwise it falls back to the exception's own message, then to an empty
     * string.
     */
    private String getErrorString(Exception e) {
        if (e.getCause() != null && e.getCause().getMessage() != null) {
            return e.getCause().getMessage();
        }
        return e.getMessage() == null ? "" : e.getMessage();
    }

    // 失败数据归类
    private Map<Object, String> getErrorMapInfo(Map<String, Object> returnMap, JSONObject returnJsonObject,
            String errorString) {
        // Reuses the returnmsg map already in returnJsonObject, so ids from earlier batches are
        // kept. Ids are keyed by their string form.
        Map<Object, String> errorMap = new HashMap<Object, String>(16);
        Object returnmsg = returnJsonObject.get("returnmsg");
        if (returnmsg != null) {
            errorMap = (Map<Object, String>) returnmsg;
        }

        // errorPkIds may be a JSONArray or a List, and BackFlushBatchTheadOpTask supplies an
        // ArrayList. A null value throws NullPointerException at isEmpty, which the caller's catch
        // turns into marking the whole batch failed.
        Object errorids = returnMap.get("errorPkIds");
        if (errorids instanceof JSONArray) {
            JSONArray pkjs = (JSONArray) errorids;
            if (!pkjs.isEmpty()) {
                for (Object id : pkjs) {
                    errorMap.put(id.toString(), errorString);
                }
            }
        } else {
            List<Object> pkjs = (List<Object>) errorids;
            if (!pkjs.isEmpty()) {
                for (Object id : pkjs) {
                    errorMap.put(id.toString(), errorString);
                }
            }
        }
        return errorMap;
    }

    // 成功数据归类
    private void setSuccessPkIds(Map<String, Object> returnMap, List<Object> allSucessPkIds) {
        // The key spelling sucessPkIds must match the task's map. A JSONArray is copied into an
        // ArrayList before adding, and any other value is cast to ArrayList. A null throws at
        // isEmpty and is caught by the caller.
        Object pkids = returnMap.get("sucessPkIds");
        if (pkids instanceof JSONArray) {
            JSONArray pkjs = (JSONArray) pkids;
            if (!pkjs.isEmpty()) {
                allSucessPkIds.addAll(new ArrayList<>(pkjs));
            }
        } else {
            List<Object> pkjs = (ArrayList<Object>) pkids;
            if (!pkjs.isEmpty()) {
                allSucessPkIds.addAll(pkjs);
            }
        }
    }
}
