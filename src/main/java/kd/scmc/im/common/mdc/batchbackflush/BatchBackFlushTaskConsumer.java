/*
 * Receives queue messages and hands each one, with its id, resend flag and acker, to
 * BatchBizConsumer.onMessage using this class's logger.
 */
package kd.scmc.im.common.mdc.batchbackflush;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.mpscmm.msplan.mservice.service.batchtask.consumer.BatchBizConsumer;

/**
 * 该类实现 MessageConsumer，用于接收并处理业务事件的类（队列）
 *
 */
public class BatchBackFlushTaskConsumer implements MessageConsumer {

    private final static Log logger = LogFactory.getLog(BatchBackFlushTaskConsumer.class);

    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
        BatchBizConsumer.onMessage(body, messageId, resend, acker, logger);
    }
}
