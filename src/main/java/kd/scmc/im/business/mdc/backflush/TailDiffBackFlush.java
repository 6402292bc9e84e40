/*
 * Absorbs small tail differences in backflush quantities when an organization's application
 * parameters turn on isadjustbf. A backflush quantity is snapped to the component's remaining
 * unclaimed quantity in two cases: when it would overshoot that quantity, or when it falls short
 * by no more than adjustbfcoe units of the unit's last decimal place. Either case also depends on
 * how the total base quantity of source bills already raised for the order entry compares with the
 * product quantity; those bills are read through field names held in the reflect-info map.
 * caleAutoNowbfqtyTailDiff adjusts one judged result during automatic calculation, while
 * caleNowbfqtyTailDiff rewrites nowbfqty across a list of bill entries. Parameters per
 * organization and source totals per order entry are cached in instance maps that stay filled for
 * the instance's lifetime.
 */
package kd.scmc.im.business.mdc.backflush;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.common.mdc.model.MftStockEntryBFModel;
import kd.scmc.im.common.mdc.utils.AppParameterUtils;

public class TailDiffBackFlush {
    private final static Log logger = LogFactory.getLog(TailDiffBackFlush.class);
    /**
     * Source-bill base quantity totals per order entry id, filled only by
     * caleAutoNowbfqtyTailDiff; a null total is stored as well, so a later call for that entry
     * queries again.
     */
    private Map<Long, BigDecimal> mSrcBillBaseQtyMap = new HashMap(16);
    /**
     * Application parameters per organization id, filled lazily by getAppParameterByOrg; every
     * caller passes mStockName, so the organization id alone is enough as the key.
     */
    private Map<Long, Map<String, Object>> mAppParam = new HashMap(16);
    /**
     * Keys read from this map: sourcebillNumber (source entity), entryName (entry prefix),
     * mftentryidName, entryIdName, baseqtyName and mftentryidType; an empty map stops the
     * automatic adjustment.
     */
    private Map<String, String> mReflectInfoMap = new HashMap(16);
    /**
     * Decides which application id supplies the parameters and names the entity queried for
     * component rows.
     */
    private String mStockName = "";

    public TailDiffBackFlush(String stockName, Map<String, String> reflectInfoMap) {
        this.mStockName = stockName;
        this.mReflectInfoMap = reflectInfoMap;
    }

    /**
     * judgeParam supplies the component entry (mftstockEntryObj) and the product base quantity
     * (baseQty). judgeResult must hold isPass and qualitydefault, and qualitydefault is
     * overwritten when a tail difference is absorbed. srcBillRowMap holds, for the current thread,
     * source rows per order entry id, each with entryid and baseqty, which are added to the
     * queried totals.
     */
    public void caleAutoNowbfqtyTailDiff(ThreadLocal<Map<Long, List<Map<String, Object>>>> srcBillRowMap, Map<String, Object> judgeResult, HashMap<String, Object> judgeParam) {
        logger.info("caleAutoNowbfqtyTailDiff begin");
        logger.info(String.format("judgeResult=%s;judgeParam=%s;mStockName=%s", judgeResult, judgeParam, this.mStockName));
        DynamicObject mftstockEntryObj = (DynamicObject)judgeParam.get("mftstockEntryObj");
        // Stays 0 only when no component entry is given; in that case orgscObj stays null and the
        // method does nothing.
        Long mftentryid = 0L;
        DynamicObject orgscObj = null;
        if (mftstockEntryObj != null) {
            DynamicObject mftStock = (DynamicObject)mftstockEntryObj.getParent();
            mftentryid = (Long)mftStock.get("orderentryid.id");
            orgscObj = mftStock.getDynamicObject("org");
        }

        boolean isPass = (Boolean)judgeResult.get("isPass");
        if (orgscObj != null && isPass) {
            Map<String, Object> appParams = this.getAppParameterByOrg((Long)orgscObj.getPkValue(), this.mStockName);
            Boolean isadjustbf = appParams.get("isadjustbf") == null ? Boolean.FALSE : (Boolean)appParams.get("isadjustbf");
            Integer adjustbfcoeInt = appParams.get("adjustbfcoe") == null ? 1 : (Integer)appParams.get("adjustbfcoe");
            logger.info(String.format("isadjustbf=%s;adjustbfcoeInt=%s", isadjustbf, adjustbfcoeInt));
            if (!isadjustbf) {
                return;
            } else {
                Map<String, String> reflectInfoMap = this.mReflectInfoMap;
                if (reflectInfoMap.size() <= 0) {
                    return;
                } else {
                    // Only the first call for an order entry merges the thread's source rows into
                    // the total; later calls reuse the cached non-null total as it stands.
                    BigDecimal srcBillBaseQtyTotal = this.mSrcBillBaseQtyMap.get(mftentryid);
                    if (srcBillBaseQtyTotal == null) {
                        Set<Long> orderentryidSet = new HashSet(1);
                        orderentryidSet.add(mftentryid);
                        Map<Long, BigDecimal> srcBillBaseQtyTotalMap = this.getSrcBFBillBaseQty(orderentryidSet, reflectInfoMap, srcBillRowMap.get());
                        srcBillBaseQtyTotal = srcBillBaseQtyTotalMap.get(mftentryid);
                        this.mSrcBillBaseQtyMap.put(mftentryid, srcBillBaseQtyTotal);
                    }

                    if (srcBillBaseQtyTotal == null) {
                        srcBillBaseQtyTotal = BigDecimal.ZERO;
                    }

                    BigDecimal unclaimedQty = mftstockEntryObj.getBigDecimal("cansendqty");
                    BigDecimal productQty = (BigDecimal)judgeParam.get("baseQty");
                    BigDecimal canbfqty = (BigDecimal)judgeResult.get("qualitydefault");
                    BigDecimal nowbfqty = null;
                    DynamicObject materialunitidObj = mftstockEntryObj.getDynamicObject("materialunitid");
                    logger.info(String.format("canbfqty=%s;unclaimedQty=%s;srcBillBaseQtyTotal=%s;productQty=%s", canbfqty, unclaimedQty, srcBillBaseQtyTotal, productQty));
                    // Overshoot case, e.g. canbfqty 10, unclaimedQty 8 and a source total of 90
                    // not above productQty 100: the result becomes 8.
                    if (canbfqty.compareTo(unclaimedQty) > 0 && unclaimedQty.compareTo(BigDecimal.ZERO) > 0 && srcBillBaseQtyTotal.compareTo(productQty) <= 0) {
                        nowbfqty = unclaimedQty;
                    } else if (canbfqty.compareTo(unclaimedQty) < 0 && unclaimedQty.compareTo(BigDecimal.ZERO) > 0 && srcBillBaseQtyTotal.compareTo(productQty) >= 0) {
                        // take the whole remainder when the gap, in units of the last decimal place, is within the adjustment coefficient
                        Integer precisInt = materialunitidObj.getInt("precision");
                        BigDecimal difValX = unclaimedQty.subtract(canbfqty);
                        // E.g. unclaimedQty 5.003, canbfqty 5.000, precision 3 and coefficient 5
                        // give 0.003×1000−5 = −2 ≤ 0, so 5.003 is taken; a gap of 0.006 gives 1
                        // and the value is left alone.
                        BigDecimal res = difValX.multiply(BigDecimal.valueOf(Math.pow(10.0, (double)precisInt.intValue()))).subtract(new BigDecimal(adjustbfcoeInt.intValue()));
                        if (res.compareTo(BigDecimal.ZERO) <= 0) {
                            nowbfqty = unclaimedQty;
                        }
                    }

                    // When neither case applies, qualitydefault keeps its judged value.
                    if (nowbfqty != null) {
                        judgeResult.put("qualitydefault", nowbfqty);
                        logger.info(String.format("qualitydefault:%s", nowbfqty));
                    }

                    logger.info("caleAutoNowbfqtyTailDiff end");
                }
            }
        }
    }

    /**
     * Returns the distinct order entry ids of all rows, or an empty set when no row's organization
     * has isadjustbf on. A single enabling organization keeps the ids of every row, including rows
     * with no organization, and the per-row check is left to caleNowbfqtyTailDiff.
     */
    private Set<Long> getOrderEntryIDTailDiffDF(List<DynamicObject> billEntryList) {
        Set<Long> orderentryids = (Set)billEntryList.stream().map((p) -> {
            return p.getDynamicObject("orderentryid").getLong("id");
        }).collect(Collectors.toSet());
        List<Long> orgIdLst = (List)billEntryList.stream().filter((p) -> {
            return p.getDynamicObject("orgsc") != null;
        }).map((p) -> {
            return p.getDynamicObject("orgsc").getLong("id");
        }).collect(Collectors.toList());
        int orgMeetCount = 0;
        Iterator<Long> orgIdIter = orgIdLst.iterator();

        while(orgIdIter.hasNext()) {
            Long orgId = orgIdIter.next();
            Map<String, Object> appParams = this.getAppParameterByOrg(orgId, this.mStockName);
            Boolean isadjustbf = appParams.get("isadjustbf") == null ? Boolean.FALSE : (Boolean)appParams.get("isadjustbf");
            if (isadjustbf) {
                ++orgMeetCount;
            }
        }

        // no organization enables tail-difference adjustment: nothing to process
        if (orgMeetCount <= 0) {
            orderentryids.clear();
        }

        return orderentryids;
    }

    /**
     * Rows are processed in list order. The unclaimed quantity of each stock entry starts at the
     * unissueqty of its first row and drops by each row's nowbfqty, so later rows of the same
     * stock entry see only what earlier rows left. Source totals here come only from the database,
     * through the two-argument getSrcBFBillBaseQty.
     */
    public void caleNowbfqtyTailDiff(List<DynamicObject> billEntryList) {
        Map<Long, MftStockEntryBFModel> mftstockMap = new HashMap(16);
        Map<String, String> reflectInfoMap = this.mReflectInfoMap;
        logger.info("caleNowbfqtyTailDiff begin");
        Set<Long> orderentryids = this.getOrderEntryIDTailDiffDF(billEntryList);
        if (orderentryids.size() <= 0) {
            return;
        } else {
            // One batch query each: source totals keyed by order entry id and component rows keyed
            // by stock entry id.
            Map<Long, BigDecimal> srcBillBaseQtyMap = this.getSrcBFBillBaseQty(orderentryids, reflectInfoMap);
            Map<Long, List<DynamicObject>> mftStockMap = this.getMftstocks(this.mStockName, orderentryids);
            Iterator<DynamicObject> billEntryIter = billEntryList.iterator();

            while(billEntryIter.hasNext()) {
                DynamicObject billEntry = billEntryIter.next();
                DynamicObject orgscObj = billEntry.getDynamicObject("orgsc");
                if (orgscObj == null) {
                    continue;
                }

                Map<String, Object> appParams = this.getAppParameterByOrg((Long)orgscObj.getPkValue(), this.mStockName);
                Boolean isadjustbf = appParams.get("isadjustbf") == null ? Boolean.FALSE : (Boolean)appParams.get("isadjustbf");
                Integer adjustbfcoeInt = appParams.get("adjustbfcoe") == null ? 1 : (Integer)appParams.get("adjustbfcoe");
                if (!isadjustbf) {
                    continue;
                }

                Long mftEntryID = billEntry.getLong("orderentryid.id");
                Long stockentryID = billEntry.getLong("stockentryid");
                BigDecimal nowbfqty = billEntry.getBigDecimal("nowbfqty");
                DynamicObject materialunitidObj = billEntry.getDynamicObject("materialunitid");
                // mftstockMap is the running model built in this loop, and mftStockMap holds the
                // queried component rows; both are keyed by stock entry id.
                MftStockEntryBFModel mftStockModel = mftstockMap.get(stockentryID);
                List<DynamicObject> mftStockLst = mftStockMap.get(stockentryID);
                // Only the first row of a stock entry seeds the model from its unissueqty; the
                // unissueqty of later rows of that entry is not read.
                if (mftStockModel == null) {
                    mftStockModel = new MftStockEntryBFModel();
                    mftStockModel.setEntryId(stockentryID);
                    BigDecimal unissueqty = billEntry.getBigDecimal("unissueqty");
                    mftStockModel.setUnclaimedQty(unissueqty);
                    mftstockMap.put(stockentryID, mftStockModel);
                }

                if (mftStockModel != null) {
                    BigDecimal unclaimedQty = mftStockModel.getUnclaimedQty();
                    BigDecimal canbfqty = billEntry.getBigDecimal("canbfqty");
                    BigDecimal srcBillBaseQtyTotal = srcBillBaseQtyMap.get(mftEntryID);
                    if (srcBillBaseQtyTotal == null) {
                        srcBillBaseQtyTotal = BigDecimal.ZERO;
                    }

                    BigDecimal productQty = null;
                    if (mftStockLst != null && mftStockLst.size() > 0) {
                        // The product quantity is the baseqty of the first component row found for
                        // this stock entry.
                        productQty = mftStockLst.get(0).getBigDecimal("baseqty");
                    }

                    // E.g. unclaimed 3 left by an earlier row and canbfqty 5 set nowbfqty to 3
                    // when the source total does not exceed the product quantity.
                    if (canbfqty.compareTo(unclaimedQty) > 0 && unclaimedQty.compareTo(BigDecimal.ZERO) > 0 && srcBillBaseQtyTotal.compareTo(productQty) <= 0) {
                        billEntry.set("nowbfqty", unclaimedQty);
                        nowbfqty = unclaimedQty;
                        logger.info(String.format("upper nowbfqty:%s", nowbfqty));
                    } else if (canbfqty.compareTo(unclaimedQty) < 0 && unclaimedQty.compareTo(BigDecimal.ZERO) > 0 && srcBillBaseQtyTotal.compareTo(productQty) >= 0) {
                        Integer precisInt = materialunitidObj.getInt("precision");
                        BigDecimal difValX = unclaimedQty.subtract(canbfqty);
                        BigDecimal res = difValX.multiply(BigDecimal.valueOf(Math.pow(10.0, (double)precisInt.intValue()))).subtract(new BigDecimal(adjustbfcoeInt.intValue()));
                        if (res.compareTo(BigDecimal.ZERO) <= 0) {
                            billEntry.set("nowbfqty", unclaimedQty);
                            nowbfqty = unclaimedQty;
                            logger.info(String.format("lower nowbfqty:%s", nowbfqty));
                        }
                    }

                    // remaining quantity is shared by later rows of the same stock entry
                    unclaimedQty = unclaimedQty.subtract(nowbfqty);
                    // The row's nowbfqty is subtracted whether or not it was changed; e.g.
                    // unclaimed 8 and two rows of 5 leave 3 after the first row, and 3 becomes the
                    // ceiling for the second.
                    mftStockModel.setUnclaimedQty(unclaimedQty);
                }
            }

            logger.info("caleNowbfqtyTailDiff end");
        }
    }

    /**
     * Groups the component rows of the given order entries by stock entry id; callers read baseqty
     * from the first row of each group.
     */
    private Map<Long, List<DynamicObject>> getMftstocks(String stockName, Set<Long> orderentryids) {
        QFilter qfilters = new QFilter("orderentryid.id", "in", orderentryids);
        DynamicObjectCollection curMftStockRows = QueryServiceHelper.query(stockName, "orderentryid,stockentry.id,baseqty", qfilters.toArray());
        Map<Long, List<DynamicObject>> curMftStockMap = (Map)curMftStockRows.stream().collect(Collectors.groupingBy((p) -> {
            return p.getLong("stockentry.id");
        }));
        return curMftStockMap;
    }

    /**
     * Database-only variant: the empty row map keeps the status filter at billstatus C alone.
     */
    private Map<Long, BigDecimal> getSrcBFBillBaseQty(Set<Long> orderentryids, Map<String, String> reflectInfoMap) {
        return this.getSrcBFBillBaseQty(orderentryids, reflectInfoMap, new HashMap(16));
    }

    /**
     * Sums the base quantity of source-bill entries per order entry id, with field paths built as
     * entryName.field from reflectInfoMap and ids compared as text when mftentryidType is String.
     * A supplied row counts only if its entryid was not already read from the database, so a row
     * present in both places is counted once. An order entry with no matching database rows gets
     * no total even when supplied rows exist for it, and callers treat a missing total as zero.
     */
    private Map<Long, BigDecimal> getSrcBFBillBaseQty(Set<Long> orderentryids, Map<String, String> reflectInfoMap, Map<Long, List<Map<String, Object>>> srcBillRowMap) {
        logger.info("getSrcBFBillBaseQty begin");
        Map<Long, BigDecimal> srcMap = new HashMap(16);
        if (orderentryids.size() <= 0) {
            return srcMap;
        } else {
            if (srcBillRowMap == null) {
                srcBillRowMap = new HashMap(16);
            }

            String sourcebillNumber = reflectInfoMap.get("sourcebillNumber");
            // E.g. an entryName of entry with a mftentryidName of srcid gives the path
            // entry.srcid.
            String mftentryidName = this.getEntryFieldFix("mftentryidName", reflectInfoMap);
            String entryIdName = this.getEntryFieldFix("entryIdName", reflectInfoMap);
            String baseqtyName = this.getEntryFieldFix("baseqtyName", reflectInfoMap);
            QFilter qFilters = new QFilter(mftentryidName, "in", orderentryids);
            String mftentryidType = reflectInfoMap.get("mftentryidType");
            if (StringUtils.equalsIgnoreCase(mftentryidType, "String")) {
                Set<String> orderentryidStrs = (Set)orderentryids.stream().map(Object::toString).collect(Collectors.toSet());
                qFilters = new QFilter(mftentryidName, "in", orderentryidStrs);
            }

            // unsaved source rows passed in: also count submitted bills
            QFilter qfStatus = new QFilter("billstatus", "=", "C");
            if (srcBillRowMap.size() > 0) {
                qfStatus = new QFilter("billstatus", "in", new String[]{"B", "C"});
            }

            qFilters.and(qfStatus);
            StringBuilder sbStr = new StringBuilder();
            sbStr.append(mftentryidName);
            sbStr.append(",");
            sbStr.append(entryIdName);
            sbStr.append(",");
            sbStr.append(baseqtyName);
            DynamicObjectCollection rows = QueryServiceHelper.query(sourcebillNumber, sbStr.toString(), new QFilter[]{qFilters});
            Map<Long, List<DynamicObject>> mftRowsGrp = (Map)rows.stream().collect(Collectors.groupingBy((p) -> {
                return p.getLong(mftentryidName);
            }));
            Iterator<Map.Entry<Long, List<DynamicObject>>> mftRowsIter = mftRowsGrp.entrySet().iterator();

            while(mftRowsIter.hasNext()) {
                Map.Entry<Long, List<DynamicObject>> mftRowsE = mftRowsIter.next();
                List<DynamicObject> mftRows = mftRowsE.getValue();
                Long mftentryid = mftRowsE.getKey();
                // Adds up the database rows first and records their entry ids so that the supplied
                // rows below are not counted twice.
                BigDecimal baseQtyTotoal = BigDecimal.ZERO;
                Set<Long> calmftIDs = new HashSet(16);
                Iterator<DynamicObject> mftRowIter = mftRows.iterator();

                while(mftRowIter.hasNext()) {
                    DynamicObject mftRow = mftRowIter.next();
                    Long entryId = mftRow.getLong(entryIdName);
                    BigDecimal baseqty = mftRow.getBigDecimal(baseqtyName);
                    baseQtyTotoal = baseQtyTotoal.add(baseqty);
                    calmftIDs.add(entryId);
                }

                // add passed-in rows not already counted from the database
                List<Map<String, Object>> srcBillRows = srcBillRowMap.get(mftentryid);
                if (srcBillRows != null) {
                    Iterator<Map<String, Object>> srcBillRowIter = srcBillRows.iterator();

                    while(srcBillRowIter.hasNext()) {
                        Map<String, Object> srcBillRow = srcBillRowIter.next();
                        Long entryId = (Long)srcBillRow.get("entryid");
                        if (!calmftIDs.contains(entryId)) {
                            BigDecimal baseqty = (BigDecimal)srcBillRow.get("baseqty");
                            baseQtyTotoal = baseQtyTotoal.add(baseqty);
                        }
                    }
                }

                srcMap.put(mftentryid, baseQtyTotoal);
            }

            logger.info(String.format("getSrcBFBillBaseQty orderentryids=%s;srcMap=%s;srcBillRowMap=%s", orderentryids, srcMap, srcBillRowMap));
            logger.info("getSrcBFBillBaseQty end");
            return srcMap;
        }
    }

    /**
     * Joins the entry prefix and the mapped field name with a dot; a missing key puts the text
     * null into that part of the path.
     */
    private String getEntryFieldFix(String fieldName, Map<String, String> srcReflectInfoMap) {
        String entryVal = srcReflectInfoMap.get("entryName");
        String fieldeVal = srcReflectInfoMap.get(fieldName);
        String filedNameFix = entryVal + "." + fieldeVal;
        return filedNameFix;
    }

    /**
     * Picks the application id from stockName: om_mftstock and om_componentlist share one id,
     * pom_mftstock uses another, and any other name gets an empty id. Parameters are fetched once
     * per organization; a null result is cached as an empty map, so isadjustbf then reads as off
     * and adjustbfcoe as 1.
     */
    private Map<String, Object> getAppParameterByOrg(Long orgId, String stockName) {
        Map<String, Object> curAppParam = this.mAppParam.get(orgId);
        String appId = "";
        if (!StringUtils.equalsIgnoreCase(stockName, "om_mftstock") && !StringUtils.equalsIgnoreCase(stockName, "om_componentlist")) {
            if (StringUtils.equalsIgnoreCase(stockName, "pom_mftstock")) {
                appId = "064+TL0DU6T9";
            }
        } else {
            appId = "1/OY+A2+47UY";
        }

        if (curAppParam == null) {
            logger.info(String.format("stockName=%s;appId=%s;orgId=%s", stockName, appId, orgId));
            curAppParam = AppParameterUtils.getAppParameterMap(appId, orgId);
            if (curAppParam == null) {
                curAppParam = new HashMap(16);
            }

            this.mAppParam.put(orgId, curAppParam);
        }

        logger.info("getAppParameterByOrg:" + this.mAppParam);
        return curAppParam;
    }
}
