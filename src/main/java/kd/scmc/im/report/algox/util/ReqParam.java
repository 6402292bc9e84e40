/*
 * Carries an inventory report request through plain getters and setters. ImReportQueryHelper reads
 * endDate, the filter and orgIds from it.
 */
package kd.scmc.im.report.algox.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Request of an inventory report query: the period (dates as "yyyy-MM-dd"), the inventory
 * organizations and a filter on the balance columns.
 */
public class ReqParam implements Serializable {

	private static final long serialVersionUID = 1L;

	private String beginDate;
	/**
	 * Must be "yyyy-MM-dd" for the movement reversal; text that cannot be read leaves the balance
	 * unadjusted.
	 */
	private String endDate;
	private QFilter qFilter;
	/**
	 * Starts as an empty list, so a request with no orgs reads all organizations; setOrgIds may
	 * set null, which ImReportQueryHelper also treats as no restriction.
	 */
	private List<Long> orgIds = new ArrayList<>(2);

	public String getBeginDate() {
		return beginDate;
	}

	public void setBeginDate(String beginDate) {
		this.beginDate = beginDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public QFilter getqFilter() {
		return qFilter;
	}

	public void setqFilter(QFilter qFilter) {
		this.qFilter = qFilter;
	}

	public List<Long> getOrgIds() {
		return orgIds;
	}

	public void setOrgIds(List<Long> orgIds) {
		this.orgIds = orgIds;
	}
}
