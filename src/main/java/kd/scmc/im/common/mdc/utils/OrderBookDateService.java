/*
 * Decides whether a closed order's book date falls in a period that is already closed.
 * queryMaxBookDate takes the later close date of an organization and of its accounting
 * organization, and memoises it per organization in a map the caller supplies. isIntertemporal
 * then tests a close book date against that result.
 */
package kd.scmc.im.common.mdc.utils;

import java.util.Date;
import java.util.Map;

import kd.scmc.im.utils.DateUtils;

/**
 * 工单关闭记账日期跨期判断
 */
public class OrderBookDateService {

	/**
	 * The latest closed book date that applies to an order of this organization: the later of the
	 * close dates of the accounting organization and of the organization itself, as given in
	 * closeDateMap. The result is kept in cache by organization id. Null when neither is closed.
	 */
	public static Date queryMaxBookDate(long orgId, long acctOrgId, Map<Long, Date> cache,
			Map<Long, Date> closeDateMap) {
		// containsKey is used rather than a null check, so a cached null also counts as known and
		// closeDateMap is not read again for that orgId; the key is orgId alone, whatever
		// acctOrgId is passed.
		if (cache != null && cache.containsKey(orgId)) {
			return cache.get(orgId);
		}
		Date maxBookDate = null;
		if (closeDateMap != null) {
			maxBookDate = later(closeDateMap.get(acctOrgId), closeDateMap.get(orgId));
		}
		if (cache != null) {
			cache.put(orgId, maxBookDate);
		}
		return maxBookDate;
	}

	/**
	 * True when the order's close book date falls on or before the closed date, compared by day.
	 * Nothing is closed when maxBookDate is null, so the answer is then false.
	 */
	public static boolean isIntertemporal(Date closeBookDate, Date maxBookDate) {
		if (closeBookDate == null || maxBookDate == null) {
			return false;
		}
		return !DateUtils.getDayStartTime(closeBookDate).after(DateUtils.getDayStartTime(maxBookDate));
	}

	/**
	 * Either date may be null: null and D give D, two dates give the later one, and equal dates
	 * give b.
	 */
	private static Date later(Date a, Date b) {
		if (a == null) {
			return b;
		}
		if (b == null) {
			return a;
		}
		return a.after(b) ? a : b;
	}
}
