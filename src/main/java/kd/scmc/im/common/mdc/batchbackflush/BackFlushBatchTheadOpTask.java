/*
 * Runs one platform operation over a single batch of bill ids and reports the outcome as a map
 * that BackFlushBatchTheadBusiness reads, with the keys status, msg, errorPkIds and sucessPkIds.
 * Construction only stores references, and call() does the work on a pool thread. An unsuccessful
 * operation result is reported through the map rather than thrown.
 */
package kd.scmc.im.common.mdc.batchbackflush;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;

public class BackFlushBatchTheadOpTask implements Callable<Map<String, Object>> {
    private static final Log logger = LogFactory.getLog(BackFlushBatchTheadOpTask.class);
    private List<Object> billIdList;
    private String operationType;
    private String entityNumber;
    private RequestContext rc;

    public BackFlushBatchTheadOpTask(List<Object> billidlist, String operationtype, String entitynumber,
            RequestContext rc) {
        // The list is stored, not copied, and the caller keeps the same object in its batchMap.
        this.billIdList = billidlist;
        this.operationType = operationtype;
        this.entityNumber = entitynumber;
        this.rc = rc;
    }

    @Override
    public Map<String, Object> call() {
        Long currentUserID = RequestContext.get().getCurrUserId();
        logger.info("--------------MroOrderBatchOpTask  begin execute ,currentUserID=" + currentUserID + ",entityNumber="
                + entityNumber + ",operationtype=" + operationType);

        // ConcurrentHashMap rejects null values, so a null success list would make put throw. The
        // caller would see that as an ExecutionException.
        Map<String, Object> returnMap = new ConcurrentHashMap<String, Object>(16);
        OperateOption operateOption = StockBackFlushUtils.getOperateOption();
        OperationResult opResult = OperationServiceHelper.executeOperate(this.operationType, this.entityNumber,
                this.billIdList.toArray(), operateOption);

        List<Object> sucessPkIds = opResult.getSuccessPkIds();

        // 失败时剔除已成功的pkid，剩余即为失败的pkid
        List<Object> deepCopiedList = new ArrayList<Object>(billIdList.size());
        // Works on a copy so that removeIf below leaves the caller's batch list intact. For
        // example, ids [1,2,3] with successes [1] leave errorPkIds [2,3].
        deepCopiedList.addAll(billIdList);

        if (!opResult.isSuccess()) {
            String errorString = "";
            if (opResult.getMessage() != null) {
                errorString = opResult.getMessage();
            }
            // The message combines the result's own message with the StockBackFlushUtils.getMesMap
            // output, prefixed with the operation type and entity number.
            errorString = errorString + StockBackFlushUtils.getMesMap(opResult);
            errorString = "operationType:" + operationType + ",entityNumber:" + entityNumber + ",errorString:"
                    + errorString;
            logger.info(String.format("BackFlushBatchTheadOpTask 操作失败%s",errorString));

            deepCopiedList.removeIf(s -> sucessPkIds.contains(s));
            returnMap.put("status", false);
            returnMap.put("msg", errorString);
            returnMap.put("errorPkIds", deepCopiedList);
            returnMap.put("sucessPkIds", sucessPkIds);
            return returnMap;
        }
        // On success errorPkIds is an empty list rather than absent, because the caller calls
        // isEmpty on it.
        returnMap.put("status", true);
        returnMap.put("msg", "");
        returnMap.put("errorPkIds", new ArrayList<Object>(8));
        returnMap.put("sucessPkIds", sucessPkIds);
        return returnMap;
    }
}
