/*
 * Holds the settings and working collections for one backflush run as a mutable bean. Most tuning
 * values are kept as raw strings that default to empty. The wait limit and wait interval are
 * parsed to integers when they are set. Collections start empty and the getters hand them out by
 * reference, so a caller that fills one through a getter shares that state with every other holder
 * of the object. Two boolean flags are normalised so that null never comes back, and enabling
 * enableBfInvQty forces the execreserve getters to report true.
 */
package kd.scmc.im.common.mdc.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

public class BackFlushArg {

	/**
	 * Maps each Long key to a set of Long ids. It starts as an empty HashMap, and the getter
	 * returns this same instance, not a copy.
	 */
	private Map<Long,Set<Long>>sourceMap=new HashMap<>(16);
	private Set<Long>deletebillIdSet=new HashSet<>(16);
	private Set<Long>deleteEntryIdSet=new HashSet<>(16);
	/**
	 * Keyed by plain Object, so lookups depend on the key type's equals: a Long key and an Integer
	 * key with the same number do not match.
	 */
	private Map <Object, List<DynamicObject>> stockBFMap=new HashMap<>(16);
	private Map<Long, DynamicObject>cloneMap=new HashMap<>(16);
	
	/**
	 * Text settings default to the empty string rather than null, so callers can compare them
	 * without a null check. This class never parses them.
	 */
	private String backFlushRule = "";
	private String execreserve="";
	private String querymax="";
	private String xtasknum="";
	private String downgrade="";
	private String tasknum="";
	private String batchtask="";
	private String retrynum="";
	private String auditbatchnum="";
	private String auditthreadnum="";
	
	private String backflushmode="";
	private String reserveId="";
	private Map<String, List<Boolean>> warehouseMap=new HashMap<>(16);
	/**
	 * getEnableBfInvQty and setEnableBfInvQty both turn a null value into FALSE, so unboxing the
	 * flag in getExecreserve cannot fail on null.
	 */
	private Boolean enableBfInvQty=Boolean.FALSE;
	
	/**
	 * These are held as integers, unlike the other settings, because their setters parse the
	 * incoming text. Both stay 0 until set.
	 */
	private Integer waitLimit = 0;
	private Integer waitInterval = 0;
	
	private Boolean isManualBackFlush=Boolean.FALSE;
	private String matchingruleoutThreadNum="";


	public Map<String, List<Boolean>> getWarehouseMap() {
		return warehouseMap;
	}
	public void setWarehouseMap(Map<String, List<Boolean>> warehouseMap) {
		this.warehouseMap = warehouseMap;
	}
	public String getReserveId() {
		return reserveId;
	}
	public void setReserveId(String reserveId) {
		this.reserveId = reserveId;
	}
	public Map<Long, DynamicObject> getCloneMap() {
		return cloneMap;
	}
	public void setCloneMap(Map<Long, DynamicObject> cloneMap) {
		this.cloneMap = cloneMap;
	}


	public String getRetrynum() {
		return retrynum;
	}
	public void setRetrynum(String retrynum) {
		this.retrynum = retrynum;
	}
	public String getDowngrade() {
		return downgrade;
	}
	public void setDowngrade(String downgrade) {
		this.downgrade = downgrade;
	}

	/**
	 * Returns "true" whenever enableBfInvQty is set, whatever execreserve holds; otherwise it
	 * returns the stored text unchanged. For example, execreserve "false" with enableBfInvQty TRUE
	 * yields "true".
	 */
	public String getExecreserve() {
		Boolean enableBfInvQty = this.getEnableBfInvQty();
		if(enableBfInvQty) {
			return "true";
		}
		return execreserve;
	}

	/**
	 * The comparison is exact and case-sensitive: "TRUE", " true" and the empty default all give
	 * false.
	 */
	public boolean getExecReserveBoolean() {
		String execReserveStr = this.getExecreserve();
		return "true".equals(execReserveStr);
	}

	public void setEnableBfInvQty(Boolean enableBfInvQty) {
		enableBfInvQty=enableBfInvQty==null?Boolean.FALSE:enableBfInvQty;
		this.enableBfInvQty = enableBfInvQty;
	}

	public Boolean getEnableBfInvQty() {
		enableBfInvQty=enableBfInvQty==null?Boolean.FALSE:enableBfInvQty;
		return enableBfInvQty;
	}
	
	public void setExecreserve(String execreserve) {
		this.execreserve = execreserve;
	}
	private String targetNumber="";
	public String getQuerymax() {
		return querymax;
	}
	public void setQuerymax(String querymax) {
		this.querymax = querymax;
	}
	public String getXtasknum() {
		return xtasknum;
	}
	public void setXtasknum(String xtasknum) {
		this.xtasknum = xtasknum;
	}
	public String getTasknum() {
		return tasknum;
	}
	public void setTasknum(String tasknum) {
		this.tasknum = tasknum;
	}
	public String getBatchtask() {
		return batchtask;
	}
	public void setBatchtask(String batchtask) {
		this.batchtask = batchtask;
	}
	public String getBackflushmode() {
		return backflushmode;
	}
	public void setBackflushmode(String backflushmode) {
		this.backflushmode = backflushmode;
	}
	public Map<Long, Set<Long>> getSourceMap() {
		return sourceMap;
	}
	public void setSourceMap(Map<Long, Set<Long>> sourceMap) {
		this.sourceMap = sourceMap;
	}
	public String getBackFlushRule() {
		return backFlushRule;
	}
	public void setBackFlushRule(String backFlushRule) {
		this.backFlushRule = backFlushRule;
	}
	public Set<Long> getDeletebillIdSet() {
		return deletebillIdSet;
	}
	public void setDeletebillIdSet(Set<Long> deletebillIdSet) {
		this.deletebillIdSet = deletebillIdSet;
	}
	public Set<Long> getDeleteEntryIdSet() {
		return deleteEntryIdSet;
	}
	public void setDeleteEntryIdSet(Set<Long> deleteEntryIdSet) {
		this.deleteEntryIdSet = deleteEntryIdSet;
	}
	public Map<Object, List<DynamicObject>> getStockBFMap() {
		return stockBFMap;
	}
	public void setStockBFMap(Map<Object, List<DynamicObject>> stockBFMap) {
		this.stockBFMap = stockBFMap;
	}
	public String getTargetNumber() {
		return targetNumber;
	}
	public void setTargetNumber(String targetNumber) {
		this.targetNumber = targetNumber;
	}
	public String getAuditbatchnum() {
		return auditbatchnum;
	}
	public void setAuditbatchnum(String auditbatchnum) {
		this.auditbatchnum = auditbatchnum;
	}
	public String getAuditthreadnum() {
		return auditthreadnum;
	}
	public void setAuditthreadnum(String auditthreadnum) {
		this.auditthreadnum = auditthreadnum;
	}

	public Integer getWaitLimit() {
		return waitLimit;
	}

	/**
	 * Empty text gives 0. Anything else goes through Integer.valueOf, so "30" becomes 30, while
	 * text such as "30s" or " 30" throws NumberFormatException.
	 */
	public void setWaitLimit(String waitLimitStr) {
		this.waitLimit = StringUtils.isEmpty(waitLimitStr) ? 0 : Integer.valueOf(waitLimitStr);
	}

	public Integer getWaitInterval() {
		return waitInterval;
	}

	/**
	 * Parsed the same way as setWaitLimit: empty text gives 0.
	 */
	public void setWaitInterval(String waitIntervalStr) {
		this.waitInterval = StringUtils.isEmpty(waitIntervalStr) ? 0 : Integer.valueOf(waitIntervalStr);
	}

	public Boolean getIsManualBackFlush() {
		// Both the getter and the setter map null to FALSE, so callers can unbox the result
		// directly.
		return (this.isManualBackFlush == null) ? Boolean.FALSE : this.isManualBackFlush;
	}

	public void setIsManualBackFlush(Boolean isManualBackFlush) {
		this.isManualBackFlush = (isManualBackFlush == null) ? Boolean.FALSE : isManualBackFlush;
	}

	public String getMatchingruleoutThreadNum() {
		return matchingruleoutThreadNum;
	}

	public void setMatchingruleoutThreadNum(String matchingruleoutThreadNum) {
		this.matchingruleoutThreadNum = matchingruleoutThreadNum;
	}



}
