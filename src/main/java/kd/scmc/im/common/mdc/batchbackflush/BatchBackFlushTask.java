/*
 * Processes one queued chunk of backflush rows on a worker by passing the "params" JSON string and
 * the "backFlushList" chunk built in BatchBackFlushBusiness.execBatchCompute to
 * MyTaskBatchBackFlush.dealBackFlush. A failure is stored in the shared "scmc-mdc-backflush" cache
 * under the uuid parsed from the params. The finally block deletes any numeric, non-"0" reserve
 * record and clears the chunk's "backflush" Redis entries. The broadcast entry point adds index
 * and total to the map, then delegates to the same method.
 */
package kd.scmc.im.common.mdc.batchbackflush;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.BroadcastTask;
import kd.bos.schedule.api.ShardingUtil;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scmc.im.common.mdc.model.BackFlushArg;
import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;
import kd.scmc.im.opplugin.mdc.backflush.MyTaskBatchBackFlush;

import org.apache.commons.lang.math.NumberUtils;

/**
 * 可以直接通过 BroadcastTask 执行广播任务
 *
 */
public class BatchBackFlushTask extends AbstractTask implements BroadcastTask {
    protected final static Log log = LogFactory.getLog(BatchBackFlushTask.class);

    public void execute(RequestContext ctx, Map<String, Object> paramMap) throws KDException {

        String params = (String)paramMap.get("params");
        @SuppressWarnings("unchecked")
        List<DynamicObject> backflushList = (ArrayList)paramMap.get("backFlushList");
        String materialnumber = (String)paramMap.get("batch");
        log.info("BatchBackFlushTask-executeBatch="+materialnumber+",backflushList.size()="+backflushList.size());

        MyTaskBatchBackFlush op = new MyTaskBatchBackFlush();
        // The system arguments are read fresh for each chunk on the worker, not passed in the
        // event.
        BackFlushArg mftproorderSystemArg = StockBackFlushUtils.getMftproorderSystemArg("im_mdc_mftproorder");
        try {

            op.dealBackFlush(backflushList,params, mftproorderSystemArg);
        } catch (Exception e) {

            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("scmc-mdc-backflush");
            // Only the JSON string travels in the map, so the uuid for the error key has to be
            // parsed from it.
            JSONObject paramJson = JSONObject.parseObject(params);
            String backflushUuid = paramJson.getString("backflushUuid");
            cache.put(backflushUuid+"bfexception", e.toString());
            log.error(e);
        }finally {
            String reserveId = mftproorderSystemArg.getReserveId();
            if(!"0".equals(reserveId) && NumberUtils.isNumber(reserveId)) {
                OperateOption deleteOption = StockBackFlushUtils.getOperateOption();
                OperationServiceHelper.executeOperate("delete", "im_mdc_reqreserve",
                        new Object[]{Long.parseLong(reserveId)}, deleteOption);
            }
            StockBackFlushUtils.clearRedisCache("backflush",backflushList);
        }
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params, ShardingUtil.BroadcastVO broadcastVO) throws KDException {

        // 广播任务会自动填充业务所需的数据
        // index 表示当前任务所在索引
        int index = broadcastVO.getIndex();

        // total 表示任务总量
        int total = broadcastVO.getTotal();
        // A total of 0 or less from the broadcast becomes 1.
        total = Math.max(total, 1);

        // 设置任务总量和索引，并调用业务逻辑
        params.put("total", total);
        params.put("index", index);

        execute(requestContext, params);
    }

}
