/*
 * Runs each queued event's parameter map through a new BatchBackFlushTask with the current
 * thread's request context.
 */
package kd.scmc.im.common.mdc.batchbackflush;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTaskEvent;

/**
 * 事件，具体的业务逻辑实现类
 *
 */
public class BatchBackFlushTaskEvent implements BatchTaskEvent {

    @Override
    public void execute(Map params) {
        BatchBackFlushTask task = new BatchBackFlushTask();
        task.execute(RequestContext.get(), params);
    }

}
