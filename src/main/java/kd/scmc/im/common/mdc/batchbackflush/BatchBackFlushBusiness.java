/*
 * Runs a backflush request for a set of selected rows and picks one of three paths. For the
 * operate key "backflush", distributed mode "1" with at least the downgrade threshold of rows
 * sends the rows to execBatchCompute, which queues chunks as BatchTask events handled by
 * BatchBackFlushTaskEvent; otherwise execBatchBackFlush processes the chunks one after another on
 * this thread. Any other key passes all rows to a single dealBackFlush call. Every path writes
 * exception text to the "scmc-mdc-backflush" distributed cache under backflushUuid +
 * "bfexception", and in its finally block clears the "backflush" Redis entries and the error cache
 * for that uuid.
 */
package kd.scmc.im.common.mdc.batchbackflush;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTask;
import kd.mpscmm.msplan.mservice.service.batchtask.conf.BatchTaskConf;
import kd.scmc.im.common.mdc.model.BackFlushArg;
import kd.scmc.im.common.mdc.utils.BillOperPerfMetricsHelper;
import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;
import kd.scmc.im.opplugin.mdc.backflush.MyTaskBatchBackFlush;

import org.apache.commons.lang.math.NumberUtils;

/**
 * 倒冲分布式业务类
 *
 *
 */
public class BatchBackFlushBusiness implements Runnable{

    private static Log logger = LogFactory.getLog(BatchBackFlushBusiness.class);


    // 请求参数
    private JSONObject paramsObject;

    // 请求上下文
    private RequestContext rc;

    // 参数
    private List<DynamicObject> selectDym;


    /**
     * Stores the references as given; run() later calls selectDym.size(), so the list must not be
     * null.
     */
    public BatchBackFlushBusiness(RequestContext rc, List<DynamicObject> selectdata,JSONObject paramsObj) {
        this.rc = rc;
        this.paramsObject = paramsObj;
        this.selectDym = selectdata;
    }

    /**
     * 构建数据-发动事件
     *
     * @param paramsObject
     * @param selectEntryList
     * @param mftproorderSystemArg
     */
    public void execBatchCompute(JSONObject paramsObject,List<DynamicObject> selectEntryList,BackFlushArg mftproorderSystemArg) {
        logger.info("BatchBackFlushBusiness倒冲分布式execBatchCompute start---");
        // BatchTaskConf.timeOut is a static field, so this 6,000,000 ms (100 minutes) limit
        // applies to every BatchTask in the JVM, not only this one.
        BatchTaskConf.timeOut = 6000000L; // 超时时间 100分钟
        BatchTask task = BatchTask.create("batchbackFlushTask");
        task.getCalcId();
        String queueName = "kd.mmc.pdm.business.batcktask.PDMBatchTaskConsumer_queue";
        // queue_name 可以通过jvm -Dkd.mmc.fhgk.backflush.queuename=xxxx 配置
        String backflushQueuename = System.getProperty("kd.mmc.fhgk.backflush.queuename");
        if(!StringUtils.isEmpty(backflushQueuename)) {
            queueName = backflushQueuename;
        }
        task.setQueueName(queueName);
        // 构造业务执行类型事件
        task.registBizClass(BatchBackFlushTaskEvent.class);
        // The chunk size defaults to 30, and xtasknum overrides it; a non-numeric value throws
        // NumberFormatException here, before any event is queued.
        int eventbatchnum = 30;
        int totalData = 0;
        String eventnum = mftproorderSystemArg.getXtasknum();
        if(!StringUtils.isEmpty(eventnum)) {
            eventbatchnum = Integer.parseInt(eventnum);
        }
        List<List<DynamicObject>> pushList = StockBackFlushUtils.subListBySrc(selectEntryList, eventbatchnum);
        for (int i = 0; i < pushList.size(); i++) {
            List<DynamicObject> needList = pushList.get(i);
            if (needList == null) {
                logger.error("BatchBackFlushBusiness---needList null.");
                continue;
            }

            // These three keys are the ones BatchBackFlushTask.execute reads back, and the
            // parameters travel as a JSON string.
            Map<String, Object> batchEventParam = new HashMap<>(16);
            batchEventParam.put("params", paramsObject.toJSONString()); // 入参
            batchEventParam.put("backFlushList", needList); // 分批次
            batchEventParam.put("batch", "batch"+i); // 当前批次
            task.addEvent(batchEventParam);
            // totalData counts only rows in non-null chunks, so it matches what was actually
            // queued.
            totalData +=needList.size();

        }
        boolean successful = true;
        long startTime = System.currentTimeMillis();
        try {
            logger.info("BatchBackFlushBusiness倒冲分布式计算调度开始,共["+ totalData +"]选中倒冲数据.");
            // startTask does the scheduling; a failure is caught, its text is stored for the uuid,
            // and the flag is cleared so the error is raised only after cleanup.
            task.startTask();
            logger.info("BatchBackFlushBusiness倒冲分布式计算调度结束...");
        } catch (Exception e) {

            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("scmc-mdc-backflush");
            cache.put(paramsObject.getString("backflushUuid")+"bfexception", e.toString());
            logger.error("BatchBackFlushBusiness倒冲分布式计算出错："+ e.getMessage(),e);
            // 处理异常
            successful = false;
        } finally {
            // Cleanup runs whether or not scheduling failed, and it ends by terminating the task.
            for (List<DynamicObject> rowList : pushList) {
                StockBackFlushUtils.clearRedisCache("backflush",rowList);
            }
            // 清除异常缓存
            BackFlushDealErrorPickUtils.clearRedisCache(paramsObject.getString("backflushUuid"));
            task.terminate();
        }
        // The KDBizException is thrown after the finally block, so the caches are already cleared
        // when the caller sees it.
        if(!successful) {
            throw new KDBizException(ResManager.loadKDString("倒冲进行批量计算存在失败，详情请查看日志。","BatchBackFlushBusiness_8","scmc-mm-mdc"));
        }

        long enddate = System.currentTimeMillis() - startTime;
        logger.info("BatchBackFlushBusiness倒冲分布式计算" + enddate + "ms");
    }


    /**
     * 根据需求清单批次执行倒冲
     *
     * @param paramsObject
     * @param selectEntryList
     * @param mftproorderSystemArg
     */
    public void execBatchBackFlush(JSONObject paramsObject,List<DynamicObject> selectEntryList,BackFlushArg mftproorderSystemArg) {
        logger.info("BatchBackFlushBusiness倒冲分批次执行 execBatchBackFlush start---");
        // The chunk size defaults to 1000, and tasknum is used only when it is non-empty and
        // numeric.
        String tasknum = mftproorderSystemArg.getTasknum();
        int eventbatchnum = 1000;
        if(!StringUtils.isEmpty(tasknum) && NumberUtils.isNumber(tasknum)){
            eventbatchnum = Integer.parseInt(tasknum);
        }
        List<List<DynamicObject>> subListBySrc = StockBackFlushUtils.subListBySrc(selectEntryList, eventbatchnum);
        long startTime = System.currentTimeMillis();
        MyTaskBatchBackFlush myTaskBatchBackFlush = null;
        try {
            // Chunks run one after another on this thread, and the first exception stops every
            // remaining chunk.
            myTaskBatchBackFlush = new MyTaskBatchBackFlush();
            for (int i = 0; i < subListBySrc.size(); i++) {

                List<DynamicObject> needList = subListBySrc.get(i);
                if (needList == null) {
                    continue;
                }
                logger.info("BatchBackFlushBusiness倒冲分批次执行,第"+ (i+1) + "批共["+ needList.size() +"]分录倒冲数据.");
                myTaskBatchBackFlush.dealBackFlush(needList, paramsObject.toJSONString(), mftproorderSystemArg);
            }
        } catch (Exception e) {
            // The exception is recorded in the cache and logged but not rethrown, so the caller
            // returns normally.
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("scmc-mdc-backflush");
            cache.put(paramsObject.getString("backflushUuid")+"bfexception", e.toString());
            logger.error("BatchBackFlushBusiness倒冲分批次执行计算出错："+e.getMessage(),e);
        } finally {
            for (List<DynamicObject> rowList : subListBySrc) {
                StockBackFlushUtils.clearRedisCache("backflush",rowList);
            }
            // 清除异常缓存
            BackFlushDealErrorPickUtils.clearRedisCache(paramsObject.getString("backflushUuid"));

            // A numeric reserveId other than "0" causes the matching im_mdc_reqreserve record to
            // be deleted after all chunks, whether they succeeded or not.
            String reserveId = mftproorderSystemArg.getReserveId();
            if(!"0".equals(reserveId) && NumberUtils.isNumber(reserveId)) {
                logger.error("BatchBackFlushBusiness--delete---reserveId："+reserveId);
                OperateOption deleteOption = StockBackFlushUtils.getOperateOption();
                OperationServiceHelper.executeOperate("delete", "im_mdc_reqreserve",
                        new Object[]{Long.parseLong(reserveId)}, deleteOption);
            }
        }
        long enddate = System.currentTimeMillis() - startTime;
        logger.info("BatchBackFlushBusiness倒冲分批次执行" + enddate + "ms");
    }


    @Override
    public void run() {
        // Sets the captured request context on the thread that executes run().
        RequestContext.copyAndSet(rc);
        String entityName = "im_mdc_backflushform";

        long startTime = BillOperPerfMetricsHelper.start();
        boolean success = true;
        String operateKey = this.paramsObject.getString("operatekey");
        // The system arguments are read once and passed down to whichever path runs.
        BackFlushArg mftproorderSystemArg = StockBackFlushUtils.getMftproorderSystemArg("im_mdc_mftproorder");
        try {

            if("backflush".equals(operateKey)){
                String backflushmode = mftproorderSystemArg.getBackflushmode(); //倒冲方式 0是批处理模式，1是分布式模式
                // 小于该值时执行批次倒冲数据
                String downgrade = mftproorderSystemArg.getDowngrade();
                // Example: with mode "1" and downgrade "500", 499 rows take execBatchBackFlush and
                // 500 rows take execBatchCompute. Without a numeric downgrade, the cut is 1000.
                int downgradeNum = 1000;
                if(StringUtils.isNotBlank(downgrade) && NumberUtils.isNumber(downgrade)){
                    downgradeNum = Integer.parseInt(downgrade);
                }

                if ("1".equals(backflushmode) && this.selectDym.size() >= downgradeNum ){
                    execBatchCompute(this.paramsObject,this.selectDym,mftproorderSystemArg);
                }else{
                    execBatchBackFlush(this.paramsObject,this.selectDym,mftproorderSystemArg);
                }

            }else{
                // Any other operate key processes the whole selection in one call, with no
                // chunking.
                MyTaskBatchBackFlush myTaskBatchBackFlush = new MyTaskBatchBackFlush();
                try{
                    myTaskBatchBackFlush.dealBackFlush(this.selectDym, this.paramsObject.toJSONString(), mftproorderSystemArg);
                }catch(Exception e){
                    logger.error("BatchBackFlushBusiness倒冲计算出错："+ e.getMessage(),e);
                    // 若是出现异常需要记录异常缓存
                    DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("scmc-mdc-backflush");
                    cache.put(paramsObject.getString("backflushUuid")+"bfexception", e.toString());
                }finally{
                    StockBackFlushUtils.clearRedisCache("backflush",this.selectDym);

                    // 清除异常缓存
                    BackFlushDealErrorPickUtils.clearRedisCache(paramsObject.getString("backflushUuid"));
                }
            }

        } catch (Exception ex) {
            // Only exceptions that escape the branches reach this point, such as the
            // KDBizException from execBatchCompute. The failure is flagged for the metrics and
            // then rethrown.
            success = false;
            throw ex;
        } finally {
            // The metric is recorded on both success and failure, with the selection size as its
            // count.
            BillOperPerfMetricsHelper.record(entityName + "_manualbackflush_cost", entityName, "manualbackflush", startTime, selectDym.size(), success);
        }
    }
}
