/*
 * Derives the book date from the business date and the close date of the organization's company,
 * which comes from a remote cost-close service call. The date is stored on the bill itself.
 */
package kd.scmc.im.business.helper;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.im.utils.DateUtils;

/**
 * Book date of inventory bills. The book date is the business date, moved to the day after the
 * close date of the accounting organization when that period is already closed.
 */
public final class CloseDateHelper {

	private static final Log logger = LogFactory.getLog(CloseDateHelper.class);

	private CloseDateHelper() {
	}

	/**
	 * Fills "bookdate" of a bill whose book date is empty. The accounting organization is the
	 * company of the bill's organization; its close date comes from the cost close service.
	 */
	public static void initBookDate(String entityName, DynamicObject bill) {
		if (bill == null || bill.get("bookdate") != null) {
			return;
		}
		Date bizTime = bill.getDate("biztime");
		// The time of day is dropped, and a bill without a business time uses the current time.
		Date bookDate = DateUtils.getDayStartTime(bizTime == null ? TimeServiceHelper.now() : bizTime);
		// Without an organization no close date is checked, and the book date stays the business
		// day.
		DynamicObject org = bill.getDynamicObject("org");
		if (org != null) {
			Long acctOrgId = (Long) org.getPkValue();
			// The company of the organization becomes the accounting organization when one is
			// found; otherwise the organization itself is used.
			Map<String, Object> company = OrgUnitServiceHelper.getCompanyByOrg(acctOrgId, false, true);
			if (company != null && company.get("id") != null) {
				acctOrgId = Long.valueOf(company.get("id").toString());
			}
			// The service takes a set of ids and returns close dates keyed by id; a missing entry
			// means no close date.
			Map<Long, Date> closeDates = (Map<Long, Date>) DispatchServiceHelper.invokeBizService("fi", "cal",
					"CalCloseService", "getAcctOrgCloseDate", new Object[] { Collections.singleton(acctOrgId) });
			Date closeDate = closeDates == null ? null : closeDates.get(acctOrgId);
			// A book date on or before the close day moves to the day after the close day, and a
			// later date is kept. Comparing day starts means the close date's time of day plays no
			// part.
			if (closeDate != null && !bookDate.after(DateUtils.getDayStartTime(closeDate))) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(DateUtils.getDayStartTime(closeDate));
				cal.add(Calendar.DAY_OF_MONTH, 1);
				bookDate = cal.getTime();
			}
			logger.info(String.format("initBookDate entity=%s;acctOrg=%s;closeDate=%s;bookDate=%s", entityName,
					acctOrgId, closeDate, bookDate));
		}
		bill.set("bookdate", bookDate);
	}
}
