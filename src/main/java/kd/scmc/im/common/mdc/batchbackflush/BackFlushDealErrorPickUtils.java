/*
 * Tracks each running backflush by putting its uuid into a shared distributed cache and renewing
 * it from a background thread until the key is removed. The production order ids a run creates are
 * logged against that uuid in t_im_mdc_backflush_errorlog. The scheduled sweep treats any unmarked
 * log row whose uuid is missing from the cache as abandoned: it unsubmits and deletes those
 * orders, then marks the rows deleted. Separate cleanups purge marked rows and old
 * im_mdc_reqreserve records. The sweep depends on the key staying present for as long as its run
 * is alive.
 */
package kd.scmc.im.common.mdc.batchbackflush;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;

/**
 * @description: 后台线程调用清理和维护redis数据
 */
public class BackFlushDealErrorPickUtils {
	private static final Log logger = LogFactory.getLog(BackFlushDealErrorPickUtils.class);
	/**
	 * Shared by the renewal threads, the sweep and clearRedisCache; a key's presence is the only
	 * signal that its run is still alive.
	 */
	private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("scmc-mdc-backflush-clearerror");
	private static String insertlogSql = "insert into t_im_mdc_backflush_errorlog (fpickid,fbackflushflag, fmodifytime, fcreatetime, fisdelete) values (?, ?, ?, ?, ?)";
	/**
	 * Ends in "where ", so every caller appends its own condition; the two placeholders are the
	 * delete flag and the modify time.
	 */
	private static String updatelogSql = "update t_im_mdc_backflush_errorlog set fisdelete =? ,fmodifytime =?  where ";
	/**
	 * Only rows not yet marked deleted are read by the sweep.
	 */
	private static String querylogSql = "select fbackflushflag,fpickid from t_im_mdc_backflush_errorlog where fisdelete='0' ";
	private static String deletelogSql = "delete from t_im_mdc_backflush_errorlog where fisdelete='1' ";
	/**
	 * The "1=1" lets the cutoff condition be appended with " and ".
	 */
	private static String selectproreserveSql = "select fid from t_im_mdc_reqreserve where 1=1 ";
	private static String IM_MDC_MFTPROORDER = "im_mdc_mftproorder";

	private BackFlushDealErrorPickUtils() {
	}

	/**
	 * @description: 放到redis缓存并设置自动失效时间，后台线程定时续期，直到缓存被删除
	 */
	public static void startBackFlushCacheData(String backflushUuid) {
		// The key and value are both the uuid; the timeout of 67 is renewed every 29 seconds by
		// the loop below.
		cache.put(backflushUuid, backflushUuid, 67);
		// Runs the renewal loop on a pool thread so the caller returns at once; each call starts
		// its own loop for its own key.
		ThreadPools.executeOnce("refreshBackFlushCache", () -> {
			while (true) {
				try {
					// An interrupt during the sleep ends the loop by throwing.
					Thread.sleep(29000);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				// Locks the same monitor as clearRedisCache, so within this JVM a removal cannot
				// fall between contains and put and bring a removed key back.
				synchronized (cache) {
					if (cache.contains(backflushUuid)) {
						cache.put(backflushUuid, backflushUuid, 67);
					} else {
						// Once the key is gone, whether removed or expired, the thread stops and
						// the sweep may treat the run as abandoned.
						break;
					}
				}
			}
		});
	}

	/**
	 * @description: 删除已经清理的数据
	 */
	public static void deleteRelationData(Map<String, Object> paramMap) {
		logger.info("deleteRelationData---paramMap--" + paramMap);
		// predate counts days here and defaults to 0; a non-numeric value throws
		// NumberFormatException.
		int predate = 0;
		if (paramMap != null && paramMap.containsKey("predate")) {
			Object object = paramMap.get("predate");
			predate = Integer.parseInt(object.toString());
		}
		StringBuilder sb = new StringBuilder();
		sb.append(deletelogSql);
		// With predate 0 or below, every marked row is purged whatever its age.
		if (predate > 0) {
			Calendar instance = Calendar.getInstance();
			// Lenient Calendar rolls a day of month at or below zero back into the previous month;
			// the cutoff is 23:59:59 on the day predate days ago, so predate 1 keeps rows created
			// today.
			instance.set(Calendar.DAY_OF_MONTH, instance.get(Calendar.DAY_OF_MONTH) - predate);
			Date time = instance.getTime();
			SimpleDateFormat customFormat = new SimpleDateFormat("yyyy-MM-dd");
			String customString = customFormat.format(time) + " 23:59:59";
			sb.append(" and fcreatetime < '");
			sb.append(customString);
			sb.append("'");
		}
		DBRoute route = new DBRoute("scm");
		String sqlstr = sb.toString();
		logger.info("deleteRelationData---sqlstr--" + sqlstr);
		DB.execute(route, sqlstr);
	}

	/**
	 * @description: 删除预留的成品行
	 */
	public static void deleteProReserveData(Map<String, Object> paramMap) {
		logger.info("deleteProReserveData---paramMap--" + paramMap);
		// predate counts hours here and falls back to 12 when it is absent or not positive.
		int predate = 0;
		if (paramMap != null && paramMap.containsKey("predate")) {
			Object object = paramMap.get("predate");
			predate = Integer.parseInt(object.toString());
		}
		StringBuilder sb = new StringBuilder();
		sb.append(selectproreserveSql);
		Calendar instance = Calendar.getInstance();
		if (predate > 0) {
			// For example, predate 24 selects rows created more than 24 hours before now.
			instance.add(Calendar.HOUR, -predate);
		} else {
			instance.add(Calendar.HOUR, -12);
		}
		Date time = instance.getTime();
		SimpleDateFormat customFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String customString = customFormat.format(time);
		sb.append(" and fcreatetime < '");
		sb.append(customString);
		sb.append("'");
		DBRoute route = new DBRoute("scm");
		String execsql = sb.toString();
		// The set drops duplicate ids before the delete operation.
		Set<Long> deleteProreserveSet = new HashSet<>(16);
		logger.info("deleteProreserveSet---execsql--" + execsql);
		try (
				DataSet dataSet = DB.queryDataSet("deleteProReserveData-t_im_mdc_reqreserve", route, execsql);) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				deleteProreserveSet.add(row.getLong("fid"));
			}
		}
		logger.info("deleteProreserveSet---deleteProreserveSet--" + deleteProreserveSet);
		if (!deleteProreserveSet.isEmpty()) {
			// Rows are removed through the platform "delete" operation on im_mdc_reqreserve, using
			// the options from StockBackFlushUtils, rather than by SQL.
			OperateOption deleteOption = StockBackFlushUtils.getOperateOption();
			OperationServiceHelper.executeOperate("delete", "im_mdc_reqreserve", deleteProreserveSet.toArray(),
					deleteOption);
			logger.info("deleteProreserveSet---deleteProreserveSet-----end-------");
		}

	}

	/**
	 * @param backflushUuid 一次扣减的唯一标识
	 * @param successList   成品行ID
	 * @description: 保存成品行ID
	 */
	public static void insertBackFlushPickData(String backflushUuid, List<Object> successList) {
		logger.info("insertBackFlushPickData---backflushUuid--" + backflushUuid + "----successList----"
				+ successList.size());
		// Each id becomes one row holding the uuid, the same timestamp as both create and modify
		// time, and delete flag "0".
		List<Object[]> params = new ArrayList<>(successList.size());
		DBRoute route = new DBRoute("scm");
		Date now = new Date();
		for (Object id : successList) {
			Object[] param = {id, backflushUuid, now, now, "0"};
			params.add(param);
		}
		// An empty list issues no batch.
		if (!params.isEmpty()) {
			DB.executeBatch(route, insertlogSql, params);
		}

	}

	/**
	 * @param backflushUuid 一次扣减的唯一标识
	 * @param successList   成品行ID
	 * @description: 将这些成品行ID对应的记录更新为已删除
	 */
	public static void updateBackFlushPickData(String backflushUuid, List<Object> successList) {
		if (successList.isEmpty()) {
			return;
		}
		logger.info("updateBackFlushPickData---backflushUuid--" + backflushUuid
				+ "----successList----" + successList.size());
		DBRoute route = new DBRoute("scm");
		Date now = new Date();
		if (!successList.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			sb.append(updatelogSql);
			// Ids are joined by toString without quotes, so [5, 7] becomes "5,7".
			String inSqlAppend = inLongAppend(successList);
			sb.append("fpickid in (");
			sb.append(inSqlAppend);
			sb.append(")");
			// Rows are matched by pick id alone; the uuid is used only in the log line.
			DB.execute(route, sb.toString(), new Object[]{"1", now});
		}
	}

	/**
	 * @param backflushflagSet 一次请求的唯一标识
	 * @description: 更新改唯一标识的为已删除
	 */
	public static void updateBackFlushPickDataByUuid(Set<String> backflushflagSet) {
		logger.info("updateBackFlushPickDataByUuid---backflushflagSet--" + backflushflagSet);
		DBRoute route = new DBRoute("scm");
		Date now = new Date();
		StringBuilder sb = new StringBuilder();
		// An empty set executes nothing.
		if (!backflushflagSet.isEmpty()) {
			sb.append(updatelogSql);
			// Each uuid is wrapped in single quotes for the IN list.
			String inSqlAppend = inSqlAppend(backflushflagSet);
			sb.append("fbackflushflag in (");
			sb.append(inSqlAppend);
			sb.append(")");
			DB.execute(route, sb.toString(), new Object[]{"1", now});
		}
	}

	/**
	 * @description: 定时处理异常生产订单的方法
	 */
	public static void dealBackFlushPickData() {
		// Abandoned uuids and their order ids are gathered first, so the cache is checked once per
		// row.
		Set<String> backflushflagSet = new HashSet<>(16);
		Set<Long> deletePickSet = new HashSet<>();
		try (
				DataSet dataSet = DB.queryDataSet("dealBackFlushPickData-t_im_mdc_backflush_errorlog", new DBRoute("scm"),
						querylogSql);) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				String fbackflushflag = row.getString("fbackflushflag");
				Long fpickid = row.getLong("fpickid");
				// A uuid whose key has expired or been removed marks the row as abandoned; live
				// runs keep their keys renewed.
				if (!cache.contains(fbackflushflag)) {
					backflushflagSet.add(fbackflushflag);
					deletePickSet.add(fpickid);
				}
			}
		}
		logger.info("dealBackFlushPickData---backflushflagSet--" + backflushflagSet
				+ "----deletePickSet--" + deletePickSet);
		if (deletePickSet.isEmpty()) {
			return;
		}
		List<Object> submitPickList = new ArrayList<>(deletePickSet.size());
		List<Object> savePickList = new ArrayList<>(deletePickSet.size());
		QFilter qf = new QFilter("id", "in", deletePickSet);
		// Orders with status C are left untouched, yet their log rows are still marked deleted at
		// the end.
		qf.and("billstatus", "!=", "C");
		try (
				DataSet dataSet = QueryServiceHelper.queryDataSet("dealBackFlushPickData2-im_mdc_mftproorder", "im_mdc_mftproorder", "id,billstatus", qf.toArray(), null);) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				String billstatus = row.getString("billstatus");
				Long pickid = row.getLong("id");
				// Status A orders go straight to deletion, status B orders are unsubmitted first,
				// and any other status is skipped.
				if ("A".equals(billstatus)) {
					savePickList.add(pickid);
				} else if ("B".equals(billstatus)) {
					submitPickList.add(pickid);
				}
			}
		}
		logger.info("dealBackFlushPickData---submitPickList--" + submitPickList.size());
		logger.info("dealBackFlushPickData---savePickList--" + savePickList.size());
		if (!submitPickList.isEmpty()) {
			OperateOption operateOption = getOperateOption();
			OperationResult unSubmitResult = OperationServiceHelper.executeOperate("unsubmit", IM_MDC_MFTPROORDER,
					submitPickList.toArray(), operateOption);
			// Only orders that unsubmitted successfully are added for deletion; failures stay in
			// place.
			List<Object> successPkIds = unSubmitResult.getSuccessPkIds();
			savePickList.addAll(successPkIds);
		}
		logger.info("dealBackFlushPickData---savePickList--" + savePickList.size());
		if (!savePickList.isEmpty()) {
			OperateOption operateOption = getOperateOption();
			OperationServiceHelper.executeOperate("delete", IM_MDC_MFTPROORDER, savePickList.toArray(),
					operateOption);
		}
		// Marks every collected uuid deleted, including orders that were skipped or failed, so the
		// next sweep does not pick them up again.
		updateBackFlushPickDataByUuid(backflushflagSet);

	}

	/**
	 * @description: 获取撤销提交、删除操作的参数
	 */
	public static OperateOption getOperateOption() {
		// The options suppress warnings and interaction, relax validation and disable workflow, so
		// the operations run unattended.
		OperateOption saveOption = OperateOption.create();
		saveOption.setVariableValue("ignorewarn", String.valueOf(true));
		saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
		saveOption.setVariableValue("strictvalidation", String.valueOf(false));
		saveOption.setVariableValue("ignoreValidation", String.valueOf(true));
		saveOption.setVariableValue("WF", "false");
		return saveOption;
	}

	/**
	 * Joins values as quoted, comma-separated items, for example {a, b} gives 'a','b'; the counter
	 * leaves out the comma after the last item, and an empty set gives "".
	 */
	public static String inSqlAppend(Set<String> deleteSet) {
		int i = 0;
		StringBuilder sb = new StringBuilder();
		for (String str : deleteSet) {
			if (i == deleteSet.size() - 1) {
				sb.append("'");
				sb.append(str);
				sb.append("'");
			} else {
				sb.append("'");
				sb.append(str);
				sb.append("',");
			}
			i++;
		}
		return sb.toString();
	}

	/**
	 * Same joining as inSqlAppend but without quotes, using each element's toString.
	 */
	public static String inLongAppend(List<Object> successList) {
		int i = 0;
		StringBuilder sb = new StringBuilder();
		for (Object obj : successList) {
			if (i == successList.size() - 1) {
				sb.append(obj.toString());
			} else {
				sb.append(obj.toString());
				sb.append(",");
			}
			i++;
		}
		return sb.toString();
	}

	/**
	 * @description: 加锁删除缓存，与续期线程互斥
	 */
	public static void clearRedisCache(String clearkey) {
		// Holds the lock used by the renewal loop, so a pending renewal cannot recreate the key
		// after it is removed.
		synchronized (cache) {
			cache.remove(clearkey);
		}
	}
}
