/*
 * Scheduled job that first cleans up orders left by abandoned backflush runs, then purges log rows
 * already marked deleted.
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
public class BackFlushDealPickDataTask extends AbstractTask {

	protected final static Log log = LogFactory.getLog(BackFlushDealPickDataTask.class);
	
	public void execute(RequestContext ctx, Map<String, Object> paramMap) throws KDException {
		log.info("BackFlushDealPickDataTask--start---"+paramMap);
		long start = System.currentTimeMillis();
		// The sweep runs first, so the rows it marks deleted can be purged by the next call in the
		// same run.
		BackFlushDealErrorPickUtils.dealBackFlushPickData();
		log.info("BackFlushDealPickDataTask调度一次，耗时："+(System.currentTimeMillis() - start));
		// The job parameters are passed on, so a "predate" entry sets the purge age in days.
		BackFlushDealErrorPickUtils.deleteRelationData(paramMap);
	}
}
