/*
 * Checks back-flush pick lines against the over-issue limit of their stock entries and returns the
 * lines that may be pushed. overissurecontrlData gathers the stock entry ids and loads each
 * entry's base quantities once through getStockEntryData, whose select list comes from
 * getMftstockSql. It then walks the lines in order and adds each line's quantity to a running
 * total per entry. A failed line gets a message in the caller's map and, when a back-flush id is
 * given, advances a progress counter that setProcessAdd keeps in a shared distributed cache.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl.ext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MftBackFlushOverissurecontrlExt implements IMftBackFlushOverissurecontrlExt {
    
    private static final Log logger = LogFactory.getLog(MftBackFlushOverissurecontrlExt.class);
    
    /**
     * Distributed cache region whose keys are the back-flush uuid plus a suffix: backflushnum
     * holds the total line count, backflushfinishnum the finished count, and opProgressPro the
     * progress percentage.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("scmc-mdc-backflush");
    
    /**
     * 
     * 功能说明：判断领料明细中，超发控制为不可超发-B的数据是否超发控制
     * 
     * @Return：List<DynamicObject>返回通过超发控制、可下推的领料明细list
     */
    @Override
    public List<DynamicObject> overissurecontrlData(List<DynamicObject> needPushList,
            Map<DynamicObject, String> res, String backflushUuid,String stockNum) {
        logger.info("MftBackFlushOverissurecontrlExt--"+needPushList.size()+"----backflushUuid--"+backflushUuid+"----stocknum--"+stockNum);
        List<DynamicObject> resultList = new ArrayList<>(needPushList.size());
        // A set, so several lines on the same stock entry give one query key.
        Set<Long> stockIdSet = new HashSet<>(needPushList.size());
        for (DynamicObject entryData : needPushList) {
            stockIdSet.add(entryData.getLong("stockentryid"));
        }
        Map<Long, Map<String, Object>> stockPushQtyMap = getStockEntryData(stockIdSet,stockNum);// 发料通知单单位转换基本单位后数据
        for (DynamicObject entryData : needPushList) {
            Long stockentryid = entryData.getLong("stockentryid");
            BigDecimal nowbfqty = entryData.getBigDecimal("nowbfqty");
            // A line whose stock entry returned no row is neither returned nor given an error
            // message.
            if (stockPushQtyMap.containsKey(stockentryid)) {
                Map<String, Object> stockMap = stockPushQtyMap.get(stockentryid);
                BigDecimal outqty= (BigDecimal) stockMap.get("outqty");
                BigDecimal actissueqty= (BigDecimal) stockMap.get("actissueqty");
                BigDecimal rejectedqty= (BigDecimal) stockMap.get("rejectedqty");
                BigDecimal scrapqty= (BigDecimal) stockMap.get("scrapqty");
                BigDecimal extraratioqty= (BigDecimal) stockMap.get("extraratioqty");
                // The quantities read from stockMap and nowbfqty must not be null, because add and
                // compareTo are called on them.
                String overissuecontrl = (String) stockMap.get("overissuecontrl");
                // 超发控制为不可超发-对于可超发不需判断
                if ("B".equals(overissuecontrl)) {
                    // Only lines with control B are checked. The totals include this line, e.g.
                    // with limit 10, outqty 6 and two lines of 3 each, the first reaches 9 and
                    // passes, and the second reaches 12 and fails.
                    outqty=outqty.add(nowbfqty);
                    actissueqty=actissueqty.add(nowbfqty);
                    if (outqty.compareTo(extraratioqty) > 0) {
                        String errmsg = String.format(ResManager.loadKDString("超发控制：不可超发，下推领料基本数量大于领料上限基本数量，倒冲失败。","MftBackFlushOverissurecontrlExt_1","scmc-mm-mdc",new Object[0]));
                        res.put(entryData, errmsg);
                        if (StringUtils.isNotEmpty(backflushUuid)) {
                            setProcessAdd(backflushUuid);
                        }
                        // The failed line's quantity is not written back, so it does not use up
                        // the limit for later lines.
                        continue;
                    }
                    // Second check, e.g. actissueqty 8 plus 3 gives 11, and subtracting rejected 1
                    // and scrap 0 gives 10, which is not above a limit of 10, so the line passes.
                    if ((actissueqty.subtract(rejectedqty).subtract(scrapqty)).compareTo(extraratioqty) > 0) {
                        String errmsg = String.format(ResManager.loadKDString("超发控制：不可超发，实发基本数量-退料基本数量-报废基本数量>领料上限基本数量=倒冲失败。","MftBackFlushOverissurecontrlExt_2","scmc-mm-mdc",new Object[0]));
                        res.put(entryData, errmsg);
                        if (StringUtils.isNotEmpty(backflushUuid)) {
                            setProcessAdd(backflushUuid);
                        }
                        continue;
                    }
                    // Only passing lines update the stored totals, and later lines on the same
                    // stock entry build on them.
                    stockMap.put("outqty", outqty);
                    stockMap.put("actissueqty", actissueqty);
                }
                resultList.add(entryData);
            }
        }
        return resultList;
    }

    /**
     * Counts one more finished line and raises the stored progress percentage by at most one point
     * per call. The total under backflushnum must be a non-zero integer string, or the parse or
     * the division fails. E.g. a total of 200 with 5 finished gives 5*100/200 = 2, so a stored
     * progress of 1 becomes 2. With 1 finished the integer division gives 0, which leaves a
     * progress of 0 unchanged.
     */
    public void setProcessAdd(String backflushUuid) {
         int numInt=Integer.parseInt((String)cache.get(backflushUuid+"backflushnum")) ;
         long val = cache.incrBy(backflushUuid+"backflushfinishnum", 1);
         String p=(String)cache.get(backflushUuid+"opProgressPro");
         // A missing progress value counts as zero.
         if (StringUtils.isEmpty(p)) {
             p="0";
        }
         Integer intp=Integer.parseInt(p);
         if((val * 100) / numInt > intp) {
             cache.incrBy(backflushUuid+"opProgressPro", 1);
         }
         
    }

    /**
     * 
     * 功能说明：获取发料通知单单位转换基本单位后数据
     * 
     */
    public Map<Long, Map<String, Object>> getStockEntryData(Set<Long> stockIdSet,String stockNum) {
        // A blank entity number falls back to pom_mftstock.
        if(StringUtils.isBlank(stockNum)) {
            stockNum  = "pom_mftstock";
        }
        Map<Long, Map<String, Object>> stockPushQtyMap = new HashMap<>(16);
        // An empty id set returns an empty map without a query.
        if (!stockIdSet.isEmpty()) {
            QFilter qf = new QFilter("stockentry.id", "in", stockIdSet);
            String mftstockSql=getMftstockSql();
            // try-with-resources closes the DataSet once the rows have been read.
            try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("overissurecontrlData_query", stockNum, mftstockSql,
                    qf.toArray(), null)) {
                for (Row row : queryDataSet) {
                    // overissurecontrlData changes outqty and actissueqty in this map, so it must
                    // stay mutable. If an id came back twice, the later row would replace the
                    // earlier.
                    Map<String, Object> stockentryMap = new HashMap<>(16);
                    Long entryid = row.getLong("stockentry.id");
                    stockentryMap.put("outqty", row.getBigDecimal("stockentry.outqty"));
                    stockentryMap.put("actissueqty", row.getBigDecimal("stockentry.actissueqty"));
                    stockentryMap.put("feedingqty", row.getBigDecimal("stockentry.feedingqty"));
                    stockentryMap.put("rejectedqty", row.getBigDecimal("stockentry.rejectedqty"));
                    stockentryMap.put("scrapqty", row.getBigDecimal("stockentry.scrapqty"));
                    stockentryMap.put("extraratioqty", row.getBigDecimal("stockentry.extraratioqty"));
                    stockentryMap.put("overissuecontrl", row.getString("stockentry.overissuecontrl"));
                    stockPushQtyMap.put(entryid, stockentryMap);
                }
            }
        }
        return stockPushQtyMap;
    }
    
    /**
     * 
     * 功能说明：构造领料单数据库查询参数
     * 
     */
    public String getMftstockSql() {
        // Builds the comma-separated select list. Every stockentry field that getStockEntryData
        // reads by name must appear here.
        StringBuilder sb = new StringBuilder();
        sb.append("stockentry.id");
        sb.append(" , stockentry.outqty ");// 下推领料基本数量
        sb.append(" ,stockentry.actissueqty ");// 实发基本数量
        sb.append(" ,stockentry.unissueqty ");// 未发数量
        sb.append(" ,stockentry.demandqty ");// 子件需求数量
        sb.append(" ,stockentry.useqty ");// 领用数量
        sb.append(" ,stockentry.overissuecontrl ");// 超发控制
        sb.append(" ,stockentry.extraratioqty ");// 领料上限基本数量
        sb.append(" ,stockentry.rejectedqty ");// 退料基本数量
        sb.append(" ,stockentry.feedingqty ");
        sb.append(" ,stockentry.scrapqty ");// 报废基本数量
        sb.append(" ,stockentry.cansendqty ");// 可发数量
        sb.append(" ,stockentry.wipqty  ");// 在途数量
        sb.append(" ,stockentry.issuemode ");//发料方式
        sb.append(" ,stockentry.isjumplevel ");//是否跳阶领料
        sb.append(" ,stockentry.isbulkmaterial ");//是否大宗物料
        return sb.toString();
    }
    
}
