/*
 * Times business operations and reports each duration as a metric whose name gets an mmc_ prefix.
 * Two styles share doReport. start and record pass the start time explicitly and keep no state.
 * begin and end keep a per-thread stack of timing contexts, so nested timings can be ended by
 * metric name. end must run on the same thread as its begin, and clear drops whatever a thread has
 * left behind.
 */
package kd.scmc.im.common.mdc.utils;

import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.ext.bd.metrics.BizMetricsServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ThreadLocals;

public class BillOperPerfMetricsHelper {
	 private static final Log logger = LogFactory.getLog(BillOperPerfMetricsHelper.class);
	   	//本线程上的性能计时上下文栈
		private static final ThreadLocal<Deque<PerfContext>> PERF_CONTEXT = ThreadLocals.create();
		
	private BillOperPerfMetricsHelper() {

	}
	/**
	 * 开始计时
	 * @return 开始时间戳(ms)
	 */
	public static long start() {
		return System.currentTimeMillis();
	}
	/**
	 * 结束计时并上报Metrics。 cost = 当前时间 - startTime
	 *
	 * @param metricNumber 指标编码(不带mmc_前缀)
	 * @param entityName   实体名称
	 * @param operationKey 操作标识
	 * @param startTime    开始时间戳(ms)
	 * @param dataCount    本次处理的数据条数
	 * @param success      操作是否成功
	 */
	public static void record(String metricNumber, String entityName, String operationKey,
			long startTime, int dataCount, boolean success) {
		doReport(metricNumber, entityName, operationKey, startTime, dataCount, success);
	}


	/**
	 * 开始计时并将计时上下文暂存到ThreadLocal
	 */
	public static void begin(String metricNumber, String entityName,
			String operationKey) {
		Deque<PerfContext> stack = PERF_CONTEXT.get();
		if (stack == null) {
			stack = new ArrayDeque<>();
			PERF_CONTEXT.set(stack);
		}
		// Pushing instead of replacing lets timings nest. Two begins with the same metric are
		// ended latest first.
		stack.push(new PerfContext(metricNumber, entityName, operationKey, System.currentTimeMillis()));
	}
	

	/**
	 * 结束与 metricNumber 对应的 {@link #begin} 计时并上报结果；
	 * 途经的不匹配上下文会被丢弃并记录警告，找不到对应上下文时不上报。
	 */
	public static void end(String metricNumber, int dataCount, boolean success) {
		Deque<PerfContext> stack = PERF_CONTEXT.get();
		if (stack == null || stack.isEmpty()) {
			return;
		}
		PerfContext matched = null;
		// Pops until the named context is found. For example, begin(a), begin(b), end(a) discards
		// b with a warning and reports a. If the name is absent, the whole stack is drained and
		// nothing is reported.
		while (!stack.isEmpty()) {
			PerfContext ctx = stack.pop();
			if (ctx.metricNumber.equals(metricNumber)) {
				matched = ctx;
				break;
			}
			logger.warn("BillOperPerfMetricsHelper: discard orphan context ["
					+ ctx.metricNumber + "] while ending [" + metricNumber + "]");
		}
		if (matched == null) {
			return;
		}
		try {
			doReport(matched.metricNumber, matched.entityName, matched.operationKey,
					matched.startTime, dataCount, success);
		} finally {
			// The ThreadLocal is removed once the last context has ended, even if reporting
			// throws, so a pooled thread does not keep an empty stack.
			if (stack.isEmpty()) {
				PERF_CONTEXT.remove();
			}
		}
	}

	/**
	 * 清空本线程上的所有性能计时上下文
	 */
	public static void clear() {
		PERF_CONTEXT.remove();
	}

	private static void doReport(String metricNumber, String entityName,
			String operationKey, long startTime, int dataCount, boolean success) {
		try {
			// Cost is wall-clock milliseconds since startTime and is sent both as the metric value
			// and as a label. With no RequestContext, the user and org labels are empty strings.
			long cost = System.currentTimeMillis() - startTime;
			RequestContext ctx = RequestContext.get();
			String userId = ctx != null ? String.valueOf(ctx.getCurrUserId()) : "";
			String orgId = ctx != null ? String.valueOf(ctx.getOrgId()) : "";

			Map<String, String> labels = new HashMap<>(16);
			labels.put("form", entityName);
			labels.put("operateType", operationKey);
			labels.put("orgId", orgId);
			labels.put("userId", userId);
			labels.put("dataCount", String.valueOf(dataCount));
			labels.put("success", String.valueOf(success));
			labels.put("cost", String.valueOf(cost));

			BizMetricsServiceHelper.bizMetrics(
					"mmc_" + metricNumber,
					new Date(),
					labels,
					cost
			);
		} catch (Exception e) {
			// 指标上报失败不影响核心业务流程
			logger.warn("bizMetrics perf record error", e);
		}
	}

	private static final class PerfContext {
		final String metricNumber;
		final String entityName;
		final String operationKey;
		final long startTime;

		PerfContext(String metricNumber, String entityName, String operationKey, long startTime) {
			this.metricNumber = metricNumber;
			this.entityName = entityName;
			this.operationKey = operationKey;
			this.startTime = startTime;
		}
	}

}
