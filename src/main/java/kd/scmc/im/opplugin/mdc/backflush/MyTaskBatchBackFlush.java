/*
 * Takes the rows chosen on the production backflush platform and runs one batch of backflush or
 * reverse backflush for them. It first groups the rows by source bill and source entry, and reads
 * the run's backflush rule from the shared distributed cache, keyed by backflushUuid. The
 * operatekey in the JSON parameters then picks MyTaskBackFlushExec.autoBackFlush or
 * MyTaskBackFlushExec.unBackFlush. Both fill the same result map. StockBackFlushUtils then writes
 * that map to the log. Last, it compares the finished count with the total count in the cache and
 * marks progress as complete once every batch is done.
 */
package kd.scmc.im.opplugin.mdc.backflush;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.im.common.mdc.model.BackFlushArg;
import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;

/**
 * 生产倒冲平台自动生成领料单
 *
 *
 */
public class MyTaskBatchBackFlush {

	private static Log logger = LogFactory.getLog(MyTaskBatchBackFlush.class);
	// 缓存
	private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("scmc-mdc-backflush");
	private static String targetName = "im_mdc_mftproorder";

	  /**
	   * selectDym holds the rows of this batch, and each row must carry sourcebillid,
	   * sourcebillentryid, stockentryid and canbfqty. paramStr is a JSON string with
	   * backflushUuid, operatekey, pageid and backflushlog. backFlushArg is changed in place.
	   */
	  public void dealBackFlush(List<DynamicObject> selectDym, String paramStr, BackFlushArg backFlushArg)
	  {
	    logger.info(new StringBuilder().append("生产倒冲平台批量开始：dealBackFlush---").append(paramStr).toString());
	    List<DynamicObject> selectDyms = selectDym;

	    // Every row starts with an empty result string, so each selected row ends up with a log
	    // entry even if the exec step never writes to it.
	    Map<DynamicObject, String> res = new HashMap(selectDyms.size());
	    List<DynamicObject> billEntryList = new ArrayList(selectDyms.size());
	    JSONObject paramJson = JSONObject.parseObject(paramStr);
	    String backflushUuid = paramJson.getString("backflushUuid");
	    // Maps each source bill id to the set of its entry ids; for example, rows (100,200),
	    // (100,201) and (100,200) give 100 -> {200, 201}, since repeats fold into the set.
	    Map<Long, Set<Long>> sourceMap = new HashMap(16);
	    for (DynamicObject select : selectDyms) {
	      billEntryList.add(select);
	      res.put(select, "");
	      Long sourcebillid = Long.valueOf(select.getLong("sourcebillid"));
	      Long sourcebillentryid = Long.valueOf(select.getLong("sourcebillentryid"));
	      Set sourceEntrySet = (Set)sourceMap.get(sourcebillid);
	      if (sourceEntrySet == null) {
	        sourceEntrySet = new HashSet(16);
	      }
	      sourceEntrySet.add(sourcebillentryid);
	      sourceMap.put(sourcebillid, sourceEntrySet);
	    }
	    backFlushArg.setSourceMap(sourceMap);

	    // Another step must have stored the rule under backflushUuid + "backflushrule"; if nothing
	    // is cached, null is passed on.
	    String backflushrule = (String)cache.get(new StringBuilder().append(backflushUuid).append("backflushrule").toString());
	    backFlushArg.setBackFlushRule(backflushrule);

	    // inBill maps "sourcebillid,sourcebillentryid" to a list of stockentryid values; two rows
	    // for bill 100, entry 200, with stock entries 300 and 301, give "100,200" -> [300, 301].
	    Map inBill = new HashMap(billEntryList.size());
	    Map<String, DynamicObject> billEntryId = new HashMap(billEntryList.size());
	    Map<String, BigDecimal> billCanbfqty = new HashMap(billEntryList.size());

	    for (DynamicObject billEntry : billEntryList)
	    {
	      String sourceBillId = billEntry.getString("sourcebillid");
	      String sourceBillIdEntryId = billEntry.getString("sourcebillentryid");
	      String key = new StringBuilder().append(sourceBillId).append(",").append(sourceBillIdEntryId).toString();
	      List stockEntry;
	      if (((List)inBill.get(key)) == null) {
	        stockEntry = new ArrayList();
	      }
	      else {
	        stockEntry = (List)inBill.get(key);
	      }
	      stockEntry.add((Long)billEntry.get("stockentryid"));
	      inBill.put(key, stockEntry);
	      // qtyKey adds the stock entry to that key ("100,200,300"), so each row can be found
	      // again by its full id path.
	      String qtyKey = new StringBuilder().append(key).append(",").append(billEntry.getString("stockentryid")).toString();
	      billEntryId.put(qtyKey, billEntry);
	      // This key leaves out the bill id ("200@300"); it holds the quantity that row can still
	      // backflush.
	      String billKey = new StringBuilder().append(billEntry.getString("sourcebillentryid")).append("@").append(billEntry.getString("stockentryid")).toString();
	      billCanbfqty.put(billKey, billEntry.getBigDecimal("canbfqty"));
	    }

	    String operateKey = paramJson.getString("operatekey");
	    // Any other operatekey skips both branches, but the log and progress steps below still
	    // run.
	    if ("backflush".equals(operateKey))
	    {
	      long start = System.currentTimeMillis();
	      logger.info("生产倒冲平台批量生成领料单开始：");
	      MyTaskBackFlushExec.autoBackFlush(inBill, billEntryId, res, paramJson.getString("pageid"), billCanbfqty, backflushUuid, backFlushArg);
	      logger.info(new StringBuilder().append("生产倒冲平台批量生成领料单结束，耗时：").append(System.currentTimeMillis() - start).toString());
	    }
	    else if ("unbackflush".equals(operateKey))
	    {
	      long start = System.currentTimeMillis();
	      logger.info(new StringBuilder().append("生产倒冲平台批量反倒冲开始：").append(billEntryList.size()).toString());
	      MyTaskBackFlushExec.unBackFlush(billEntryList, res, paramJson.getString("pageid"), backflushUuid);
	      logger.info(new StringBuilder().append("生产倒冲平台批量反倒冲结束，耗时：").append(System.currentTimeMillis() - start).toString());
	    }

	    long start1 = System.currentTimeMillis();
	    logger.info(new StringBuilder().append("生产倒冲平台批量生成日志开始：").append(operateKey).toString());
	    // The result map now holds the outcome of each row; it is saved under the log id that came
	    // in the parameters.
	    StockBackFlushUtils.delResLog(res, paramJson.getString("operatekey"), Long.valueOf(paramJson.getLongValue("backflushlog")));

	    // Both counters are strings in the cache; if either is missing or not numeric,
	    // Integer.parseInt throws and the progress check is skipped.
	    int indexNum = Integer.parseInt((String)cache.get(new StringBuilder().append(backflushUuid).append("backflushfinishnum").toString()));
	    int numInt = Integer.parseInt((String)cache.get(new StringBuilder().append(backflushUuid).append("backflushnum").toString()));
	    logger.info(new StringBuilder().append("生产倒冲平台执行已下推总量backflushfinishnum：").append(indexNum).append("需要下推的数据总量backflushnum:").append(numInt).toString());
	    // With backflushfinishnum 5 and backflushnum 5, progress is set to "100" and the log id is
	    // cached so the run's result can be read back.
	    if (indexNum >= numInt) {
	      cache.put(new StringBuilder().append(backflushUuid).append("opProgressPro").toString(), "100");
	      cache.put(new StringBuilder().append(backflushUuid).append("backflushlog").toString(), paramJson.getString("backflushlog"));
	    }

	    logger.info(new StringBuilder().append("生产倒冲平台批量生成日志结束，耗时：").append(System.currentTimeMillis() - start1).toString());
	  }
}
