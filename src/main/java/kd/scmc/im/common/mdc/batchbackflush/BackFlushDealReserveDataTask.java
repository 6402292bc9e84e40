/*
 * Scheduled job that deletes old im_mdc_reqreserve records through the platform delete operation.
 */
package kd.scmc.im.common.mdc.batchbackflush;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

/**
 * @description: 调度
 */
public class BackFlushDealReserveDataTask extends AbstractTask {

	protected final static Log log = LogFactory.getLog(BackFlushDealReserveDataTask.class);

	public void execute(RequestContext ctx, Map<String, Object> paramMap) throws KDException {
		log.info("BackFlushDealReserveDataTask--start---" + paramMap);
		long start = System.currentTimeMillis();
		// The job parameters are passed through, so "predate" sets the age cutoff in hours,
		// defaulting to 12.
		BackFlushDealErrorPickUtils.deleteProReserveData(paramMap);
		log.info("BackFlushDealReserveDataTask调度一次，耗时：" + (System.currentTimeMillis() - start));
	}
}
