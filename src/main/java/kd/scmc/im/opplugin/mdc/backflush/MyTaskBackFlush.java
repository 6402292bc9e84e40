/*
 * Runs one manual backflush job on a worker thread for rows selected on a production backflush
 * list page. With operateKey "backflush", each row is validated and pushed through the conversion
 * service to generate pick or return bills, which are filled in, then saved, submitted and
 * audited. With "unbackflush", it finds the bills generated earlier for the selected rows, then
 * unaudits and deletes them. Both paths record one result message per row in a shared map whose
 * empty values mean "not handled yet". Progress, stop requests, settings and the final log all
 * pass through the PageCache named by pageId.
 */
package kd.scmc.im.opplugin.mdc.backflush;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.SourceRowReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scmc.im.common.mdc.model.BackFlushArg;
import kd.scmc.im.common.mdc.utils.BillOperPerfMetricsHelper;
import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;
import kd.scmc.im.formplugin.mdc.mftouttpl.ext.IBackFlushOverContrlMapper;
import kd.scmc.im.formplugin.mdc.mftouttpl.ext.IMftBackFlushDataExt;
import kd.scmc.im.formplugin.mdc.mftouttpl.ext.IMftBackFlushOverissurecontrlExt;

/**
 * 列表生成领料单调用类
 */
public class MyTaskBackFlush implements Runnable {

	private static Log logger = LogFactory.getLog(MyTaskBackFlush.class);

	/**
	 * Returned by getPickTarget and also compared directly in delPushRes, where only this target
	 * gets the real-time stock filter.
	 */
	private static String IM_MDC_MFTPROORDER = "im_mdc_mftproorder";

	/**
	 * Captured on the calling thread so that run can install it on the worker thread before any
	 * service call.
	 */
	private RequestContext rc;
	/**
	 * Key of the PageCache that supplies batchbfqty, mftstockentity, backflushrule and the stop
	 * flag, and receives progress, the exception text and the result log.
	 */
	private String pageId;

	/**
	 * Only "backflush" and "unbackflush" trigger work; any other value still writes a log in which
	 * every row has an empty result.
	 */
	private String operateKey;
	private List<DynamicObject> selectDym;

	/**
	 * Read from the page cache in autoBackFlush and passed on in delPushRes, so it is only set on
	 * the backflush path.
	 */
	private String pagecachebfinvqty;

	private DynamicObject backFlushLog;

	/**
	 * Counter passed in by the creator; batchBackFlush adds newly resolved rows to it only when
	 * the batch size is 1.
	 */
	private AtomicInteger finishActomicInteger;

	/**
	 * Filled in doTask with canbfqty keyed "sourcebillentryid@stockentryid".
	 */
	private Map<String, BigDecimal> billCanbfqty = new HashMap<>(16);

	public MyTaskBackFlush(RequestContext rc, String pageId, List<DynamicObject> selectDym,
			String operateKey, DynamicObject backFlushLog, AtomicInteger finishActomicInteger) {
		super();

		this.rc = rc;
		this.pageId = pageId;
		this.selectDym = selectDym;
		this.operateKey = operateKey;
		this.backFlushLog = backFlushLog;
		this.finishActomicInteger = finishActomicInteger;
	}

	/**
	 * Wraps doTask with timing metrics and, whatever the outcome, releases this job's per-row
	 * entries in the distributed "backflush" cache.
	 */
	public void run() {
		// Installs a copy of the caller's request context on this thread; services called later
		// read user and tenant data from it.
		RequestContext.copyAndSet(this.rc);
		// 记录批量生成领料单的性能指标
		long startTime = BillOperPerfMetricsHelper.start();
		boolean success = true;
		try {
			doTask();
		} catch (Exception e) {
			success = false;
			// On failure the exception text goes to the page under "bfexception" and no result log
			// is written, because doTask did not finish.
			PageCache pageCache = new PageCache(pageId);
			pageCache.put("bfexception", e.toString());
			logger.error(e);
			// The finally block still runs after this return, so metrics are recorded with
			// success=false and the cache keys are still removed.
			return;
		} finally {
			BillOperPerfMetricsHelper.record("im_mdc_backflushform_manualbackflush_cost",
					"im_mdc_backflushform", "manualbackflush", startTime, selectDym.size(), success);
			// Each key is "backflush_<sourcebillid>_<sourcebillentryid>_<stockentryid>", built
			// from the same three ids of every selected row. For example, ids 5, 51 and 900 give
			// "backflush_5_51_900".
			DistributeSessionlessCache backflush =
					CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("backflush");
			for (DynamicObject sdym : selectDym) {
				Object sourcebillid = sdym.get("sourcebillid");
				Object sourcebillentryid = sdym.get("sourcebillentryid");
				Object stockentryid = sdym.get("stockentryid");
				String key = "backflush" + "_" + sourcebillid + "_" + sourcebillentryid + "_"
						+ stockentryid;
				// The cache lookup is guarded, so with no "backflush" cache the loop simply
				// removes nothing.
				if (backflush != null) {
					if (backflush.contains(key)) {
						backflush.remove(key);
					}

				}
			}

		}

	}

	/**
	 * Sets up the shared result map and the lookup maps, routes to the backflush or unbackflush
	 * path, then publishes the result log and sets progress to 100.
	 */
	private void doTask() {
		List<DynamicObject> selectDyms = selectDym;
		// Every selected row starts with "" ("not handled"); each later step overwrites that value
		// with a failure text or "success". getResSize and getResUn rely on this convention.
		Map<DynamicObject, String> res = new HashMap<>(selectDyms.size());
		List<DynamicObject> billEntryList = new ArrayList<>(selectDyms.size());
		// The bill type is taken from the first selected row only, so the virtual-bill check and
		// the unbackflush target both follow that row's source type.
		String billType = getBizBillType(selectDyms);
		Set<Object> sourceBillIds = new HashSet<>(selectDyms.size());
		for (DynamicObject select : selectDyms) {
			billEntryList.add(select);
			res.put(select, "");
			sourceBillIds.add(select.get("sourcebillid"));
		}
		Map<String, Boolean> resMap = getSourceBillDataMap(billType, sourceBillIds);
		Map<String, List<Long>> inBill = new HashMap<>(billEntryList.size());
		Map<String, DynamicObject> billEntryId = new HashMap<>(billEntryList.size());
		for (DynamicObject billEntry : billEntryList) {
			String sourceBillId = billEntry.getString("sourcebillid");
			if (!resMap.isEmpty()) {
				// Rows whose source bill is flagged isvirtualbill are left out of inBill and skip
				// backFlushVal, and get their own message. When billType is empty the
				// map is empty and no row is skipped.
				if (Boolean.TRUE.equals(resMap.get(sourceBillId))) {
					res.put(billEntry, ResManager.loadKDString("虚单不参与倒冲。", "MyTaskBackFlush_16", "scmc-mm-mdc", new Object[0]));
					continue;
				}
			}
			String sourceBillIdEntryId = billEntry.getString("sourcebillentryid");
			// inBill groups stock entry ids under "sourcebillid,sourcebillentryid". For example,
			// rows (7,70,800) and (7,70,801) give "7,70" -> [800, 801].
			String key = sourceBillId + "," + sourceBillIdEntryId;
			List<Long> stockEntry;
			if (inBill.get(key) == null) {
				stockEntry = new ArrayList<>();
			} else {
				stockEntry = inBill.get(key);
			}
			// Assumes stockentryid holds a Long; autoBackFlush later rebuilds qtyKey from these
			// values to find the row again.
			stockEntry.add((Long) billEntry.get("stockentryid"));
			inBill.put(key, stockEntry);
			// Key "sourcebillid,sourcebillentryid,stockentryid" lets autoBackFlush walk inBill and
			// get back the exact selected row.
			String qtyKey = key + "," + billEntry.getString("stockentryid");
			billEntryId.put(qtyKey, billEntry);

			String billKey =
					billEntry.getString("sourcebillentryid") + "@"
							+ billEntry.getString("stockentryid");
			billCanbfqty.put(billKey, billEntry.getBigDecimal("canbfqty"));
		}
		if ("backflush".equals(operateKey)) {
			long start = System.currentTimeMillis();
			logger.info("生产倒冲平台批量生成领料单开始：");
			autoBackFlush(inBill, billEntryId, res, pageId);
			logger.info("生产倒冲平台批量生成领料单结束，耗时：" + (System.currentTimeMillis() - start));
		} else if ("unbackflush".equals(operateKey)) {
			unBackFlushByBillType(billEntryList, res, pageId, billType);
		}
		PageCache pageCache = new PageCache(pageId);
		long start1 = System.currentTimeMillis();
		logger.info("生产倒冲平台批量生成日志开始：" + operateKey);
		// The log is built from res after the chosen path has run, so it includes messages set
		// during validation, push, save, submit, audit or delete.
		pageCache.put("backflushlog", StockBackFlushUtils.delResLog(res, operateKey));
		logger.info("生产倒冲平台批量生成日志结束，耗时：" + (System.currentTimeMillis() - start1));
		pageCache.put("opProgressPro", "100");

	}

	/**
	 * Returns source bill id -> isvirtualbill for the selected bills. The map is empty when
	 * billType is "", because no query runs.
	 */
	private Map<String, Boolean> getSourceBillDataMap(String billType, Set<Object> sourceBillIds) {
		Map<String, Boolean> resMap = Maps.newHashMap();
		if (!StringUtils.equals("", billType)) {
			QFilter qFilter = new QFilter("id", "in", sourceBillIds);
			DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(), billType, "id,isvirtualbill",
					new QFilter[] { qFilter }, null);
			for (Row row : rows) {
				resMap.put(row.getString("id"), row.getBoolean("isvirtualbill"));
			}
		}
		return resMap;
	}

	// Hooks for OMTaskBackFlush (the outsourcing twin): which rows go to the return target, the
	// pick/return target entities, the conversion rule and the source entity of a row.
	protected boolean isReturnRow(DynamicObject row) {
		// Source type "G" goes to the return target; every other type goes to the pick target.
		return StringUtils.equals("G", row.getString("sourcebillentry"));
	}

	protected String getPickTarget() {
		return IM_MDC_MFTPROORDER;
	}

	protected String getReturnTarget() {
		return "im_mdc_mftreturnorder";
	}

	/**
	 * Receives the rule id chosen in batchBackFlush for the given target; this default keeps it
	 * unchanged.
	 */
	protected String getRuleId(String targetName, String standardRuleId) {
		return standardRuleId;
	}

	protected String getSrcBillEntity(String sourcebillentry) {
		return StockBackFlushUtils.getEntity(sourcebillentry);
	}

	/**
	 * Maps the first row's sourcebillentry "A" to the manufacturing in-bill entity and "G" to the
	 * return bill entity. Any other value, or an empty selection, gives "".
	 */
	private String getBizBillType(List<DynamicObject> selectDyms) {
		if (!selectDyms.isEmpty()) {
			DynamicObject obj = selectDyms.get(0);
			String sourceBill = obj.getString("sourcebillentry");
			if (StringUtils.equals("A", sourceBill)) {
				return "im_mdc_mftmanuinbill";
			} else if (StringUtils.equals("G", sourceBill)) {
				return "im_mdc_mftreturnbill";

			}

		}
		return "";
	}

	protected void unBackFlushByBillType(List<DynamicObject> billEntryList, Map<DynamicObject, String> res, String pageCacheOption,
			String billType) {
		// Return bills are reversed against the return-order entity; any other bill type,
		// including "", is reversed against the pick-order entity.
		if ("im_mdc_mftreturnbill".equalsIgnoreCase(billType)) {
			unBackFlushByTarget(billEntryList, res, pageCacheOption, "im_mdc_mftreturnorder");
		} else {
			unBackFlushByTarget(billEntryList, res, pageCacheOption, "im_mdc_mftproorder");
		}
	}

	/**
	 * Loads target bills that hold a selected (sourcebillentryid, stockentryid) pair and marks
	 * rows that have no such bill. It publishes progress, and unless a stop was requested, hands
	 * the bills to delBackFlush for unaudit and delete.
	 */
	protected void unBackFlushByTarget(List<DynamicObject> billEntryList, Map<DynamicObject, String> res, String pageCacheOption,
			String targetName) {

		Set<Long> sourceBillEntryidSet = new HashSet<>(16);
		Set<Long> stockEntryIdSet = new HashSet<>(16);
		for (DynamicObject billEntry : billEntryList) {
			sourceBillEntryidSet.add(billEntry.getLong("sourcebillentryid"));
			stockEntryIdSet.add(billEntry.getLong("stockentryid"));
		}

		// The two IN filters match any combination of the two id sets, so loaded bills are kept
		// only when they hold a selected pair. The idSet check below compares exact pairs.
		QFilter filter = new QFilter("billentry.srcbillentryid", "in", sourceBillEntryidSet);
		filter.and(new QFilter("billentry.mainbillentryid", "in", stockEntryIdSet));
		filter.and("billtype.billformid", "=", targetName);
		DynamicObject[] bills = BusinessDataServiceHelper.load(targetName,
				"id,billno,billentry.srcbillid,billentry.srcbillentryid,billentry.mainbillentryid",
				new QFilter[] { filter });
		// Keeps only bills with at least one entry whose exact pair was selected. For example,
		// with selections (1,10) and (2,20), a bill whose only entry is (1,20) passes the query
		// but is dropped here.
		bills = filterSelectedBills(bills, billEntryList);

		// With nothing to reverse, every row gets the "no backflush pick bill" message. Progress
		// therefore ends at 100, because dealSize equals res.size().
		if (bills == null || bills.length == 0) {
			for (Map.Entry<DynamicObject, String> entry : res.entrySet()) {
				DynamicObject key = entry.getKey();
				res.put(key, ResManager.loadKDString("没有倒冲领料单。", "MyTaskBackFlush_12", "scmc-mm-mdc", new Object[0]));
				int numInt = res.size();
				int dealSize = getResSize(res);
				PageCache pageCache = new PageCache(pageCacheOption);
				// res is not empty inside this loop, so numInt is never zero here.
				pageCache.put("opProgressPro", String.valueOf(dealSize * 100 / numInt));
				pageCache.put("backflushfinishnum", Integer.toString(dealSize));

			}
			return;
		}
		// idSet holds every pair across all loaded bills, for marking rows; billIdMap keeps the
		// pairs per bill id, for mapping later operation results back to rows.
		Set<String> idSet = getIdSet(bills);
		Map<String, Set<String>> billIdMap = getIdMap(bills);

		for (Map.Entry<DynamicObject, String> entry : res.entrySet()) {
			DynamicObject key = entry.getKey();
			String sourceBillIdEntryId = key.getString("sourcebillentryid");
			String stockEntryId = key.getString("stockentryid");

			// Rows still "" after this point have a bill that can be reversed; delErrMes later
			// overwrites their value.
			if (!idSet.contains(sourceBillIdEntryId + "," + stockEntryId)) {
				res.put(key, ResManager.loadKDString("没有倒冲领料单。", "MyTaskBackFlush_12", "scmc-mm-mdc", new Object[0]));

			}

		}
		int numInt = res.size();
		int dealSize = getResSize(res);
		PageCache pageCache = new PageCache(pageCacheOption);
		pageCache.put("opProgressPro", String.valueOf(dealSize * 100 / numInt));
		pageCache.put("backflushfinishnum", Integer.toString(dealSize));
		// The stop flag is checked before any bill is unaudited, so a stop here leaves all bills
		// untouched.
		if (isStop(pageCacheOption)) {
			return;
		}
		delBackFlush(bills, res, billIdMap, pageCacheOption, targetName);
	}

	/**
	 * Validates each row with backFlushVal and passes the valid ones to the over-issue extension.
	 * It pushes the rows the extension returns, then retries the rows whose result is still "" up
	 * to 50 times. numInt is the total count of stock entries and is the progress denominator for
	 * all batches.
	 */
	private void autoBackFlush(Map<String, List<Long>> inBill, Map<String, DynamicObject> billEntryId,
			Map<DynamicObject, String> res, String pageCacheOption) {

		int numInt = 0;// 分录总数
		int indexInt = 0;// 循环分录顺序
		for (Map.Entry<String, List<Long>> enrty : inBill.entrySet()) {
			List<Long> stockEntry = enrty.getValue();
			numInt += stockEntry.size();
		}
		PageCache pageCache = new PageCache(pageCacheOption);
		// Stored in the field because delPushRes needs it later and is reached through several
		// calls.
		pagecachebfinvqty = pageCache.get("pagecachebfinvqty");
		List<DynamicObject> needPushList = new ArrayList<>();
		for (Map.Entry<String, List<Long>> enrty : inBill.entrySet()) {
			List<Long> stockEntry = enrty.getValue();
			for (Long stockEntryId : stockEntry) {
				String qtyKey = enrty.getKey() + "," + stockEntryId.toString();
				DynamicObject billEntryDym = billEntryId.get(qtyKey);
				// Rows that fail validation already carry a message in res; rows that pass stay ""
				// until a push step sets their result.
				if (backFlushVal(billEntryDym, res)) {
					needPushList.add(billEntryDym);
				} else {
					indexInt++;
					// Progress only advances on rejected rows here. For example, with numInt 40
					// and the third rejection, indexInt is 3, giving (2*100)/40 = 5.
					pageCache.put("opProgressPro", String.valueOf(((indexInt - 1) * 100) / numInt));
					if (isStop(pageCacheOption)) {
						return;
					}
				}
			}
		}
		long start11 = System.currentTimeMillis();
		logger.info("生产倒冲平台二开超发控制,共" + needPushList.size() + "条");
		List<DynamicObject> extContrlList = new ArrayList<>(needPushList.size());
		String mftstockentity = pageCache.get("mftstockentity");

		// 超发控制二开点
		PluginProxy<IMftBackFlushOverissurecontrlExt> newExtPlugin = IBackFlushOverContrlMapper.genExtPluginxy();
		// Only rows in the first list returned by the extension are pushed in this first pass.
		// With no extension, extContrlList stays empty and all valid rows wait for the retry loop.
		if (newExtPlugin != null) {
			List<List<DynamicObject>> callReplaceIfPresent =
					newExtPlugin.callReplaceIfPresent(ext -> ext.overissurecontrlData(needPushList, res, null, mftstockentity));
			if (callReplaceIfPresent != null && callReplaceIfPresent.size() > 0) {
				extContrlList.addAll(callReplaceIfPresent.get(0));
			}
		}

		logger.info("生产倒冲平台二开超发控制,共" + extContrlList.size() + "条" + "，耗时：" + (System.currentTimeMillis() - start11));

		// Runs before the retry loop so that rows approved by the extension are pushed first.
		batchBackFlush(extContrlList, res, pageCache, pageCacheOption, numInt);
		// Each pass re-collects rows whose result is still "" and clears their isuselog marker
		// before pushing again. Once every row has a message, getResUn returns an empty list and
		// the pass does nothing.
		for (int i = 0; i < 50; i++) {
			List<DynamicObject> resUn = getResUn(res);
			batchBackFlush(resUn, res, pageCache, pageCacheOption, numInt);
		}

	}

	/**
	 * 分批下推生成领料单，并按批更新进度
	 */
	private void batchBackFlush(List<DynamicObject> needPushList, Map<DynamicObject, String> res, PageCache pageCache,
			String pageCacheOption, int numInt) {
		if (!needPushList.isEmpty()) {
			// batchbfqty from the page sets how many rows each push call gets;
			// StockBackFlushUtils.subList cuts the list into batches by this number.
			int pushNum = Integer.parseInt(pageCache.get("batchbfqty"));
			List<List<DynamicObject>> batchNeedPushList = StockBackFlushUtils.subList(needPushList, pushNum);

			int size = batchNeedPushList.size();
			String mftstockentity = pageCache.get("mftstockentity");
			// Two fixed conversion rule ids, one for pick orders and one for return orders. The
			// source entity "prop_mftstock" swaps both for a second pair; subclasses can still
			// replace them through getRuleId.
			String proorderrule = "932404158450050048";
			String returnorderrule = "1847731519599195136";
			if ("prop_mftstock".equals(mftstockentity)) {
				proorderrule = "1999940382770658304";
				returnorderrule = "1999940076393528320";
			}
			for (int i = 0; i < size; i++) {
				List<DynamicObject> needPushTkList = new ArrayList<>(16);
				List<DynamicObject> needPushRKList = new ArrayList<>(16);
				List<DynamicObject> needPush = batchNeedPushList.get(i);
				for (DynamicObject needPushDyn : needPush) {
					String sourcebillType = needPushDyn.getString("sourcebillentry");
					// Each batch is split by target, so one batch may call the conversion service
					// twice, once for pick and once for return.
					if (isReturnRow(needPushDyn)) {
						needPushTkList.add(needPushDyn);
					} else {
						needPushRKList.add(needPushDyn);
					}
				}

				long start = System.currentTimeMillis();
				// Taken before the push so that the number of rows resolved by this batch can be
				// measured afterwards.
				int currentSize = getResSize(res);

				if (!needPushRKList.isEmpty()) {
					autoBackFlushStock(needPushRKList, res, getRuleId(getPickTarget(), proorderrule), getPickTarget(), pageCache);
				}
				if (!needPushTkList.isEmpty()) {
					autoBackFlushStock(needPushTkList, res, getRuleId(getReturnTarget(), returnorderrule), getReturnTarget(), pageCache);
				}

				// 按照每批进度更新
				if (pushNum == 1) {
					// With a batch size of 1, progress counts on the shared AtomicInteger;
					// otherwise it adds to the backflushfinishnum value stored on the page. For
					// example, 8 rows already done, 3 more resolved and numInt 40 gives 11 and
					// "27".
					int dealSize = getResSize(res);
					finishActomicInteger.getAndAdd(dealSize - currentSize);
					int indexInt = finishActomicInteger.get();
					pageCache.put("backflushfinishnum", Integer.toString(indexInt));
					pageCache.put("opProgressPro", String.valueOf(indexInt * 100 / numInt));
				} else {
					int indexInt = Integer.parseInt(pageCache.get("backflushfinishnum"));
					int dealSize = getResSize(res);
					indexInt = indexInt + dealSize - currentSize;
					pageCache.put("backflushfinishnum", Integer.toString(indexInt));
					pageCache.put("opProgressPro", String.valueOf(indexInt * 100 / numInt));
				}
				// The stop flag is only checked between batches, so a stop request lets the
				// current batch finish saving.
				if (isStop(pageCacheOption)) {
					return;
				}
				String format = String.format(
						ResManager.loadKDString("生产倒冲平台生成倒冲领料单，共%1$s批，第%2$s批，耗时%3$s。",
								"MyTaskBackFlush_14", "scmc-mm-mdc", new Object[0]),
						size, i + 1, System.currentTimeMillis() - start);
				logger.info(format);
			}
		}
	}

	/**
	 * Counts rows that already carry any message, whether failure or "success"; progress and
	 * finish counts are built on this number.
	 */
	private int getResSize(Map<DynamicObject, String> res) {
		int i = 0;
		for (Map.Entry<DynamicObject, String> entry : res.entrySet()) {
			if (!"".equals(entry.getValue())) {
				i++;
			}
		}
		return i;
	}

	/**
	 * Returns the rows still marked "" for another push attempt.
	 */
	private List<DynamicObject> getResUn(Map<DynamicObject, String> res) {
		List<DynamicObject> unRes = new ArrayList<>(16);
		for (Map.Entry<DynamicObject, String> entry : res.entrySet()) {
			if ("".equals(entry.getValue())) {
				DynamicObject key = entry.getKey();
				// Clearing isuselog lets delTarget pick these rows again; it skips rows marked
				// "handleTarget" by an earlier attempt.
				key.set("isuselog", "");
				unRes.add(key);
			}
		}
		return unRes;
	}

	/**
	 * Treats only the page value "1" under opProgressStop as a stop; an absent or other value lets
	 * the job continue.
	 */
	private boolean isStop(String pageCacheOption) {
		PageCache pageCache = new PageCache(pageCacheOption);
		String startProgress = pageCache.get("opProgressStop");
		// 停止
		return "1".equals(startProgress);
	}

	/**
	 * Pushes one batch of rows from the stock source entity to targetName, with rights checks off
	 * and a conversion report requested. It records push failures per row, then passes the
	 * generated bills to delPushRes.
	 */
	private void autoBackFlushStock(List<DynamicObject> needPushList, Map<DynamicObject, String> res, String ruleId,
			String targetName, PageCache pageCache) {

		// Rows sharing a stockentryid go into one list and one selected row, so the conversion
		// service gets each stock entry once. stockBFMap is then the lookup that links target
		// entries back to their source rows.
		Map<Object, List<DynamicObject>> stockBFMap = new HashMap<>(16);
		String mftstockentity = pageCache.get("mftstockentity");
		logger.info("倒冲平台下推源单标识---mftstockentity--" + mftstockentity + "---ruleId---" + ruleId);
		PushArgs pushArgs = new PushArgs();
		pushArgs.setSourceEntityNumber(mftstockentity);
		pushArgs.setTargetEntityNumber(targetName);
		pushArgs.setHasRight(false);
		pushArgs.setRuleId(ruleId);
		pushArgs.setBuildConvReport(true);
		List<ListSelectedRow> needPushRows = new ArrayList<>(10);

		for (DynamicObject needPush : needPushList) {
			Object stockEntryId = needPush.get("stockentryid");
			List<DynamicObject> stockBFList;
			if (stockBFMap.get(stockEntryId) == null) {
				stockBFList = new ArrayList<>(1);
				ListSelectedRow srcBill1 = new ListSelectedRow(needPush.get("stockid"));
				srcBill1.setEntryEntityKey("stockentry");
				srcBill1.setEntryPrimaryKeyValue(stockEntryId);
				needPushRows.add(srcBill1);
			} else {
				stockBFList = stockBFMap.get(stockEntryId);
			}
			stockBFList.add(needPush);
			stockBFMap.put(stockEntryId, stockBFList);
		}
		pushArgs.setSelectedRows(needPushRows);
		long start1 = System.currentTimeMillis();
		ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);

		logger.info("生产倒冲平台调用下推引擎,耗时：" + (System.currentTimeMillis() - start1));

		// A failed push marks every row of the batch; delPushRes still runs and returns early if
		// no target bills were produced.
		if (!pushResult.isSuccess()) {
			StringBuilder errMessage = new StringBuilder()
					.append(ResManager.loadKDString("下推领料单失败：", "MyTaskBackFlush_0", "scmc-mm-mdc", new Object[0]));
			errMessage.append(pushResult.getMessage());

			for (DynamicObject needPush : needPushList) {
				res.put(needPush, errMessage.toString());
			}

		}

		// Per-entry failure reports overwrite the general message with that entry's own reason,
		// for every row in stockBFMap under the reported entry id.
		for (SourceBillReport billReport : pushResult.getBillReports()) {
			List<SourceRowReport> linkEntityRowReports = billReport.getLinkEntityRowReports();
			for (SourceRowReport sr : linkEntityRowReports) {
				Object entryId = sr.getEntryId();
				String resStr = String.format(ResManager.loadKDString("下推领料单失败：%1$s", "MyTaskBackFlush_15", "scmc-mm-mdc",
						new Object[0]), sr.getFailMessage());

				List<DynamicObject> list = stockBFMap.get(entryId);
				for (DynamicObject entry : list) {
					res.put(entry, resStr);
				}
			}

		}
		// The same stockBFMap goes on, because every later step maps target entries to rows
		// through mainbillentryid.
		delPushRes(pushResult, stockBFMap, res, targetName, pageCache);
	}

	// 处理下推结果
	private void delPushRes(ConvertOperationResult pushResult, Map<Object, List<DynamicObject>> stockBFMap,
			Map<DynamicObject, String> res, String targetName, PageCache pageCache) {

		// Fills the generated bills, runs the data extension, lot matching and stock-quantity
		// checks, then saves, submits and audits them. After each operation, row results are
		// recorded through StockBackFlushUtils.setErrlog. Each later operation only receives the
		// primary keys that succeeded in the step before.
		MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetName);

		// Loads the target bills built by the push as in-memory objects; none is stored until the
		// save below.
		List<DynamicObject> targetBillObjs =
				pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
		if (targetBillObjs.isEmpty()) {
			return;
		}
		// Must run before the extension and matching steps, because it writes the quantities,
		// source links and lot numbers they work on.
		handleTarget(targetBillObjs, stockBFMap);

		int size1 = targetBillObjs.size();
		long start11 = System.currentTimeMillis();
		logger.info("生产倒冲平台二开处理批号开始," + "共" + size1 + "条");
		// The extension receives the same list, map and result map, so any change it makes to them
		// is seen by the steps that follow.
		PluginProxy<IMftBackFlushDataExt> extPlugin =
				PluginProxy.create(null, IMftBackFlushDataExt.class, "IM_MFTBACKFLUSHDATA_EXT", null);
		extPlugin.callReplace(ext -> {
			ext.dealPickData(targetBillObjs, stockBFMap, res);
			return null;
		});
		logger.info("生产倒冲平台二开处理批号结束," + "共" + size1 + "条" + "，耗时：" + (System.currentTimeMillis() - start11));

		long start1 = System.currentTimeMillis();
		if (targetBillObjs.isEmpty()) {
			return;
		}
		// 加批次匹配规则
		String backflushrule = pageCache.get("backflushrule");
		BackFlushArg backFlushArg = new BackFlushArg();
		backFlushArg.setBackFlushRule(backflushrule);
		Map<String, List<Boolean>> warehouseMap = StockBackFlushUtils.queryWareHouseSetUp(targetBillObjs);
		backFlushArg.setWarehouseMap(warehouseMap);
		// 处理批次倒冲匹配规则，只处理 isautomatch 为真的单据
		List<DynamicObject> needBackFlushTargetBills = new ArrayList<>(16);
		// Bills with isautomatch set are taken out for lot matching and then appended again, so
		// they end up at the end of the list.
		for (DynamicObject targetBillObj : targetBillObjs) {
			boolean isAutoMatch = targetBillObj.getBoolean("isautomatch");
			if (isAutoMatch) {
				needBackFlushTargetBills.add(targetBillObj);
			}
		}
		if (needBackFlushTargetBills != null && needBackFlushTargetBills.size() > 0) {
			logger.info("生产倒冲平台批次倒冲," + "共" + needBackFlushTargetBills.size() + "条" + "，");
			// 过滤处理需要批次匹配的单据,在下面重新添加回去
			targetBillObjs.removeAll(needBackFlushTargetBills);
			// 下推后自动匹配批号操作
			StockBackFlushUtils.handleMatchingRule(needBackFlushTargetBills, pagecachebfinvqty, stockBFMap,
					res, backFlushArg);
			logger.info("生产倒冲平台批次倒冲," + "共成功" + needBackFlushTargetBills.size() + "条" + "，耗时："
					+ (System.currentTimeMillis() - start1));

			// 添加回去
			targetBillObjs.addAll(needBackFlushTargetBills);
		}
		if (targetBillObjs.isEmpty()) {
			return;
		}
		long start2 = System.currentTimeMillis();
		int size2 = targetBillObjs.size();
		// Runs on all remaining bills, including the lot-matched ones, using the
		// inventory-quantity setting read from the page in autoBackFlush.
		StockBackFlushUtils.handleInvQty(targetBillObjs, pagecachebfinvqty, stockBFMap, res);

		logger.info("生产倒冲平台按照库存数量," + "共" + size2 + "条" + "，" + ",耗时：" + (System.currentTimeMillis() - start2));

		// Any entry left without a parent is linked back to its bill before the real-time stock
		// check and the save.
		for (int j = 0; j < targetBillObjs.size(); j++) {
			DynamicObject targetBillObj = targetBillObjs.get(j);
			for (DynamicObject mftorderEntryObj : targetBillObj.getDynamicObjectCollection("billentry")) {

				Object parent = mftorderEntryObj.getParent();
				if (parent == null) {
					String error = "error 父实体赋值";
					logger.info(error);
					mftorderEntryObj.setParent(targetBillObj);
				}
			}
		}

		size2 = targetBillObjs.size();

		pageCache.get("mftstockentity");

		// The real-time stock filter only applies when targetName equals the pick-order constant;
		// return targets skip it.
		if (IM_MDC_MFTPROORDER.equals(targetName)) {
			// 即时库存
			long start8 = System.currentTimeMillis();
			logger.info("生产倒冲平台即时库存过滤," + "先共" + targetBillObjs.size() + "条" + "，");
			StockBackFlushUtils.dealInvRealbalance2(targetBillObjs, stockBFMap, res, backFlushArg);
			logger.info("生产倒冲平台即时库存过滤," + "后共" + targetBillObjs.size() + "条" + "，" + ",耗时："
					+ (System.currentTimeMillis() - start8));

		}

		if (targetBillObjs.isEmpty()) {
			return;
		}
		// 保存
		long start3 = System.currentTimeMillis();
		int size3 = targetBillObjs.size();
		OperationResult submitResult = null;

		OperateOption saveOption = StockBackFlushUtils.getOperateOption();
		// 执行保存
		OperationResult saveResult = OperationServiceHelper.executeOperate("save", targetName,
				targetBillObjs.toArray(new DynamicObject[0]), saveOption);
		logger.info("生产倒冲平台保存领料单," + "共" + size3 + "条" + "，" + ",耗时：" + (System.currentTimeMillis() - start3));

		// Results are recorded before the success check, so rows of bills that failed to save get
		// their message even when nothing else runs.
		StockBackFlushUtils.setErrlog(saveResult, targetBillObjs, stockBFMap, res, "save");
		List<Object> successPkIds = saveResult.getSuccessPkIds();

		// When nothing was saved, submit and audit are skipped and the save errors stay as the row
		// results.
		if (successPkIds.size() <= 0) {
			return;
		}
		long start4 = System.currentTimeMillis();
		int size4 = targetBillObjs.size();
		OperateOption submitOption = StockBackFlushUtils.getOperateOption();
		// Only bills that saved are submitted; bills that failed to save stay unsubmitted.
		submitResult =
				OperationServiceHelper.executeOperate("submit", targetName, successPkIds.toArray(), submitOption);
		logger.info("生产倒冲平台提交领料单," + "共" + size4 + "条" + "，" + ",耗时：" + (System.currentTimeMillis() - start4));

		StockBackFlushUtils.setErrlog(submitResult, targetBillObjs, stockBFMap, res, "submit");
		// Handed the save and submit results after the submit messages have been recorded.
		StockBackFlushUtils.deleteRes(saveResult, submitResult, targetName);
		if (targetBillObjs.isEmpty()) {
			return;
		}

		List<Object> submitSuccessPkIds = submitResult.getSuccessPkIds();

		if (submitSuccessPkIds.size() <= 0) {
			return;
		}

		// 审核
		OperateOption auditOption = StockBackFlushUtils.getOperateOption();
		long start5 = System.currentTimeMillis();
		int size5 = targetBillObjs.size();
		// Only bills whose submit succeeded are audited.
		OperationResult auditResult = OperationServiceHelper.executeOperate("audit", targetName,
				submitResult.getSuccessPkIds().toArray(), auditOption);
		logger.info("生产倒冲平台审核领料单," + "共" + size5 + "条" + "，" + ",耗时：" + (System.currentTimeMillis() - start5));

		StockBackFlushUtils.setErrlog(auditResult, targetBillObjs, stockBFMap, res, "audit");
		StockBackFlushUtils.deleteRes(submitResult, auditResult, targetName);

		// All entries of all target bills in the list are then passed to
		// StockBackFlushUtils.setErr with "success", after the save, submit and audit results have
		// been recorded.
		for (DynamicObject targetBillObj : targetBillObjs) {
			DynamicObjectCollection tbillEntrys = targetBillObj.getDynamicObjectCollection("billentry");

			for (DynamicObject entry : tbillEntrys) {
				String errmsg = "success";
				StockBackFlushUtils.setErr(entry, res, stockBFMap, errmsg);

			}

		}

	}

	/**
	 * Fills each target entry from its source row through delTarget and sets the bill's biztime on
	 * every pass. The bill therefore keeps the backflushtime of its last entry, or null if that
	 * entry found no unused row.
	 */
	private void handleTarget(List<DynamicObject> targetBillObjs, Map<Object, List<DynamicObject>> stockBFMap) {
		for (int j = 0; j < targetBillObjs.size(); j++) {
			DynamicObject targetBillObj = targetBillObjs.get(j);
			for (DynamicObject mftorderEntryObj : targetBillObj.getDynamicObjectCollection("billentry")) {
				targetBillObj.set("biztime", delTarget(mftorderEntryObj, stockBFMap));
			}
		}
		StockBackFlushUtils.initBookDate(targetBillObjs);
	}

	/**
	 * Copies quantities, secondary quantity, source links and lot number from the first row of
	 * this stock entry not yet used. It returns that row's backflushtime.
	 */
	private Object delTarget(DynamicObject mftorderEntryObj, Map<Object, List<DynamicObject>> stockBFMap) {
		Object bizName = null;
		DynamicObject masterid = mftorderEntryObj.getDynamicObject("material").getDynamicObject("masterid");
		DynamicObject unit = mftorderEntryObj.getDynamicObject("unit");
		DynamicObject baseunit = mftorderEntryObj.getDynamicObject("baseunit");
		Object stockEntryId = mftorderEntryObj.get("mainbillentryid");
		// Assumes every target entry's mainbillentryid is a key of stockBFMap, as the push was
		// built from those ids.
		List<DynamicObject> list = stockBFMap.get(stockEntryId);
		for (DynamicObject stockBFDym : list) {
			// Rows already used by another target entry are skipped. Two target entries for one
			// stock entry therefore take two different rows, in list order.
			if ("handleTarget".equals(stockBFDym.getString("isuselog"))) {
				bizName = null;
				continue;
			}
			// nowbfqty is treated as a base-unit quantity: it is converted to the entry's unit for
			// qty and rounded to the base unit's precision for baseqty.
			BigDecimal qtyByUnit = getQtyByUnit(masterid, baseunit, unit, stockBFDym.getBigDecimal("nowbfqty"));
			logger.info("delTarget---qtyByUnit---" + qtyByUnit);
			mftorderEntryObj.set("qty", qtyByUnit);
			mftorderEntryObj.set("baseqty",
					processPrecision(stockBFDym.getBigDecimal("nowbfqty"), baseunit));
			mftorderEntryObj.set("qtyunit2nd",
					stockBFDym.getBigDecimal("qtyunit2nd"));
			mftorderEntryObj.set("srcbillnumber", stockBFDym.get("sourcebillno"));
			mftorderEntryObj.set("srcbillid", stockBFDym.get("sourcebillid"));
			mftorderEntryObj.set("srcbillentryid",
					stockBFDym.get("sourcebillentryid"));
			mftorderEntryObj.set("srcbillentity",
					getSrcBillEntity(stockBFDym.getString("sourcebillentry")));
			mftorderEntryObj.set("lotnumber", stockBFDym.get("batchno"));

			bizName = stockBFDym.get("backflushtime");
			// Marks the row as used until getResUn clears the marker before a retry.
			stockBFDym.set("isuselog", "handleTarget");
			break;
		}
		return bizName;
	}

	/**
	 * Returns true only for rows that may be pushed; every rejected row gets its reason in res.
	 * The row must not be closed or have bfflag "C", and its nowbfqty must be non-zero. Its
	 * quantity must also meet the limit for its source type and transaction settings.
	 */
	private boolean backFlushVal(DynamicObject billEntryDym, Map<DynamicObject, String> res) {
		boolean isReturnBill = false;
		// 入库单、退库单
		String sourcebillentry = billEntryDym.getString("sourcebillentry");
		if ("G".equals(sourcebillentry)) {
			isReturnBill = true;
		}

		DynamicObject transactionType = billEntryDym.getDynamicObject("transactiontypeid");
		boolean backflushmore = transactionType.getBoolean("backflushmore");
		BigDecimal nowbfQty = billEntryDym.getBigDecimal("nowbfqty");
		BigDecimal cansendqty = billEntryDym.getBigDecimal("cansendqty");
		boolean bfclose = billEntryDym.getBoolean("bfclose");
		String bfflag = billEntryDym.getString("bfflag");
		// bfclose or bfflag "C" ends the check at once with the "already backflushed or closed"
		// message.
		if (!bfclose && !"C".equals(bfflag)) {
			// Uses compareTo, so 0.00 and 0 both count as zero.
			if (nowbfQty.compareTo(BigDecimal.ZERO) == 0) {
				res.put(billEntryDym, ResManager.loadKDString("本次倒冲数量为零,倒冲失败。",
						"MyTaskBackFlush_6", "scmc-mm-mdc", new Object[0]));
				return false;
			} else if (!isReturnBill) {
				// If the transaction type allows over-backflush, only over-issue control "B"
				// blocks quantities above cansendqty. Without it, any excess is rejected.
				if (backflushmore) {
					// 超发控制
					String overissuecontrl = billEntryDym.getString("overissuecontrl");
					if ("B".equals(overissuecontrl)) {
						if (nowbfQty.compareTo(cansendqty) > 0) {
							res.put(billEntryDym, ResManager.loadKDString("超发控制：不可超发，倒冲失败。",
									"MyTaskBackFlush_8", "scmc-mm-mdc", new Object[0]));
							return false;
						}
					}
				} else {
					// For example, nowbfqty 5 against cansendqty 3 is rejected here, while 3
					// against 3 passes, because only a greater value fails.
					if (nowbfQty.compareTo(cansendqty) > 0) {
						res.put(billEntryDym,
								ResManager.loadKDString("生产事务类型：倒冲数量应小于需求数量，倒冲失败。",
										"MyTaskBackFlush_7", "scmc-mm-mdc", new Object[0]));
						return false;
					}
				}
			} else {
				// 退库单按超发控制校验
				String overissuecontrl = billEntryDym.getString("overissuecontrl");
				// Return rows skip the transaction-type check; only over-issue control "B" limits
				// them to cansendqty.
				if ("B".equals(overissuecontrl)) {
					if (nowbfQty.compareTo(cansendqty) > 0) {
						res.put(billEntryDym, ResManager.loadKDString("超发控制：不可超发，倒冲失败。",
								"MyTaskBackFlush_8", "scmc-mm-mdc", new Object[0]));
						return false;
					}
				}
			}
		} else {
			res.put(billEntryDym, ResManager.loadKDString("已倒冲完成或倒冲关闭,倒冲失败。",
					"MyTaskBackFlush_5", "scmc-mm-mdc", new Object[0]));
			return false;
		}

		return true;
	}

	/**
	 * Rounds to the unit's own precision using the mode from getRoundType.
	 */
	private BigDecimal processPrecision(BigDecimal qty, DynamicObject unit) {
		int precision = unit.getInt("precision");
		return qty.setScale(precision, getRoundType(unit));
	}

	/**
	 * Converts a base-unit quantity into unit as baseqty * numerator / denominator, rounded to the
	 * unit's precision. It returns zero when the unit or the material's conversion is missing. For
	 * example, 10 with numerator 1, denominator 12, precision 2 and half-up rounding gives 0.83.
	 */
	private BigDecimal getQtyByUnit(DynamicObject masterid, DynamicObject baseunit, DynamicObject unit,
			BigDecimal baseqty) {
		if (unit == null) {
			return BigDecimal.ZERO;
		}
		DynamicObject muConv =
				BaseDataServiceHelper.getMUConv((Long) masterid.getPkValue(), (Long) baseunit.getPkValue(),
						(Long) unit.getPkValue());
		if (muConv == null) {
			return BigDecimal.ZERO;
		}
		BigDecimal numerator = muConv.getBigDecimal("numerator");
		BigDecimal denominator = muConv.getBigDecimal("denominator");
		int precision = unit.getInt("precision");
		return baseqty.multiply(numerator).divide(denominator, precision, getRoundType(unit));
	}

	// 将单位的精度处理方式转换为 BigDecimal 舍入模式
	private int getRoundType(DynamicObject unit) {
		String precisionAccount = unit.getString("precisionaccount");
		int roundType = 0;
		// The values are BigDecimal's legacy rounding constants: "1" gives 4 (ROUND_HALF_UP), "2"
		// gives 1 (ROUND_DOWN), and "3" or any other value gives 0 (ROUND_UP).
		switch (precisionAccount) {
		case "1":
			roundType = 4;
			break;
		case "2":
			roundType = 1;
			break;
		case "3":
			roundType = 0;
			break;
		default:

		}
		return roundType;
	}

	/**
	 * Builds one set of "srcbillentryid,mainbillentryid" pairs over all entries of all bills, in
	 * the same format used for the selected rows.
	 */
	private Set<String> getIdSet(DynamicObject[] bills) {
		Set<String> idSet = new HashSet<>(bills.length);
		for (DynamicObject bill : bills) {
			DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
			for (DynamicObject billEntry : billEntrys) {

				String srcbillentryid = billEntry.getString("srcbillentryid");
				String mainbillentryid = billEntry.getString("mainbillentryid");
				idSet.add(srcbillentryid + "," + mainbillentryid);
			}
		}
		return idSet;
	}

	/**
	 * Same pairs as getIdSet, but grouped by the bill's primary key as a string, so operation
	 * results keyed by bill id can be traced back to rows.
	 */
	private Map<String, Set<String>> getIdMap(DynamicObject[] bills) {
		Map<String, Set<String>> billIdMap = new HashMap<>(bills.length);
		for (DynamicObject bill : bills) {
			Set<String> idSet = new HashSet<>(bills.length);
			DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
			for (DynamicObject billEntry : billEntrys) {

				String srcbillentryid = billEntry.getString("srcbillentryid");
				String mainbillentryid = billEntry.getString("mainbillentryid");
				idSet.add(srcbillentryid + "," + mainbillentryid);
			}
			billIdMap.put(bill.getPkValue().toString(), idSet);
		}
		return billIdMap;
	}

	/**
	 * A null array is returned unchanged; otherwise each bill is added at most once, because the
	 * inner loop breaks on its first matching entry.
	 */
	private DynamicObject[] filterSelectedBills(DynamicObject[] bills, List<DynamicObject> billEntryList) {
		if (bills == null) {
			return bills;
		}
		Set<String> selectedSet = new HashSet<>(billEntryList.size());
		for (DynamicObject billEntry : billEntryList) {
			selectedSet.add(billEntry.getString("sourcebillentryid") + "," + billEntry.getString("stockentryid"));
		}
		List<DynamicObject> selectedBills = new ArrayList<>(bills.length);
		for (DynamicObject bill : bills) {
			for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
				if (selectedSet.contains(entry.getString("srcbillentryid") + "," + entry.getString("mainbillentryid"))) {
					selectedBills.add(bill);
					break;
				}
			}
		}
		return selectedBills.toArray(new DynamicObject[0]);
	}

	/**
	 * Unaudits and then deletes the given bills in batches of at least 100, even when batchbfqty
	 * is smaller. Each row ends with the last message that delErrMes wrote for its pair.
	 */
	private void delBackFlush(DynamicObject[] bills, Map<DynamicObject, String> res,
			Map<String, Set<String>> billIdMap, String pageCacheOption, String targetName) {
		int numInt = res.size();
		PageCache pageCache = new PageCache(pageCacheOption);
		List<Long> mftProOrderPKList = new ArrayList<>(bills.length);
		for (DynamicObject bill : bills) {
			mftProOrderPKList.add((Long) bill.getPkValue());
		}
		int pushNum = Integer.parseInt(pageCache.get("batchbfqty"));
		if (pushNum < 100) {
			pushNum = 100;
		}
		List<List<Long>> batchNeedPushList = StockBackFlushUtils.subList(mftProOrderPKList, pushNum);
		int size = batchNeedPushList.size();
		for (int i = 0; i < size; i++) {
			List<Long> needPush = batchNeedPushList.get(i);
			long start = System.currentTimeMillis();

			// One option object serves both the unaudit and the delete of the batch.
			OperateOption option = StockBackFlushUtils.getOperateOption();
			// 反审核
			OperationResult unAuditResult = OperationServiceHelper.executeOperate("unaudit", targetName,
					needPush.toArray(), option);

			if (unAuditResult != null) {
				List<IOperateInfo> errorInfos = unAuditResult.getAllErrorOrValidateInfo();
				List<Object> successPkIds = unAuditResult.getSuccessPkIds();
				// Bills missing from the success list give all their rows the combined error
				// detail of the unaudit.
				if (successPkIds.size() < needPush.size()) {
					for (Long needPushId : needPush) {
						if (!successPkIds.contains(needPushId)) {
							Set<String> set = billIdMap.get(needPushId.toString());
							if (set != null) {
								delErrMes(StockBackFlushUtils.getErrDetail(unAuditResult), set, res);
							}
						}
					}
				}
				// Per-bill titles and messages are applied after the combined detail, so a
				// specific message replaces the general one for that bill's rows.
				fillErrMes(res, errorInfos, billIdMap);
				// Only bills that unaudited are deleted. Rows of deleted bills get "success" last,
				// which overwrites any earlier message for the same pair.
				if (!successPkIds.isEmpty()) {
					// 删除
					OperationResult delResult = OperationServiceHelper.executeOperate("delete", targetName,
							successPkIds.toArray(), option);
					List<IOperateInfo> delErrorInfos = delResult.getAllErrorOrValidateInfo();
					fillErrMes(res, delErrorInfos, billIdMap);
					for (Object successPkId : delResult.getSuccessPkIds()) {
						Set<String> set = billIdMap.get(successPkId.toString());
						if (set != null) {
							delErrMes("success", set, res);
						}
					}
				}

			}
			// 按照每批进度更新
			int dealSize = getResSize(res);
			// Progress counts rows that have any message; res.size() is at least one here because
			// bills were found for selected rows.
			pageCache.put("opProgressPro", String.valueOf(dealSize * 100 / numInt));
			pageCache.put("backflushfinishnum", Integer.toString(dealSize));
			if (isStop(pageCacheOption)) {
				return;
			}
			String format = String.format(
					ResManager.loadKDString("生产倒冲平台生成倒冲领料单，共%1$s批，第%2$s批，耗时%3$s。",
							"MyTaskBackFlush_14", "scmc-mm-mdc", new Object[0]),
					size, i + 1, System.currentTimeMillis() - start);
			logger.info(format);

		}

	}

	/**
	 * Routes each operation error to the rows of the bill it names, with the text "title,message".
	 */
	private void fillErrMes(Map<DynamicObject, String> res, List<IOperateInfo> errorInfos,
			Map<String, Set<String>> billIdMap) {
		for (IOperateInfo errorInfo : errorInfos) {
			// An info with no primary key is looked up as "0"; it reaches no rows unless billIdMap
			// has a bill with that key.
			String pkValue = errorInfo.getPkValue() == null ? "0" : errorInfo.getPkValue().toString();
			Set<String> set = billIdMap.get(pkValue);
			if (set != null) {
				delErrMes(errorInfo.getTitle() + "," + errorInfo.getMessage(), set, res);
			}
		}
	}

	/**
	 * Overwrites the message of every selected row whose "sourcebillentryid,stockentryid" is in
	 * set, so of several calls for the same pair, the last one wins.
	 */
	private void delErrMes(String errorInfoStr, Set<String> set, Map<DynamicObject, String> res) {
		for (Map.Entry<DynamicObject, String> entry : res.entrySet()) {
			DynamicObject key = entry.getKey();
			String sourceBillIdEntryId = key.getString("sourcebillentryid");
			String stockEntryId = key.getString("stockentryid");

			if (set.contains(sourceBillIdEntryId + "," + stockEntryId)) {
				res.put(key, errorInfoStr);
			}
		}
	}

}
