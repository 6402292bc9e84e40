/*
 * Recomputes each order entry's endworktime from the audited in-bills that reference the given
 * orders. One query folds the bill rows into a map from order entry id to the latest biztime. The
 * orders are then loaded and every entry is compared with that map, so an entry that no audited
 * bill points at is cleared. The bill status is read as stored, so a call made before the audit or
 * unaudit is saved gives the old result.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 根据已审核的完工入库单回写工单分录的最后作业（完工）时间。
 */
public class MftOrderCalWriteUtils {

	/**
	 * Each entry of the given orders gets endworktime = the latest biztime of the audited in-bills
	 * (im_mdc_omcmplinbill for om_mftorder, otherwise im_mdc_mftmanuinbill) that point at it, or
	 * null when none is left (after the last one is unaudited). Only orders whose value changes are
	 * saved.
	 *
	 * @param orderIds 工单id
	 * @param orderEntity 工单实体（pom_mftorder、prop_mftorder、om_mftorder）
	 */
	public static void updateMftEndworktime(Set<Long> orderIds, String orderEntity) {
		// With a null or empty id set, nothing is queried and nothing is saved.
		if (orderIds == null || orderIds.isEmpty()) {
			return;
		}
		boolean isOm = "om_mftorder".equals(orderEntity);
		String inBillEntity = isOm ? "im_mdc_omcmplinbill" : "im_mdc_mftmanuinbill";
		// Outsourced in-bills link the order through manubillid, the others through mainbillid;
		// the entry id is always read from manuentryid.
		String orderField = isOm ? "billentry.manubillid" : "billentry.mainbillid";
		QFilter filter = new QFilter(orderField, "in", orderIds);
		// Only bills in status C count.
		filter.and(new QFilter("billstatus", "=", "C"));
		Map<Long, Date> entryEndTime = new HashMap<>(16);
		try (DataSet ds = QueryServiceHelper.queryDataSet("MftOrderCalWriteUtils.updateMftEndworktime", inBillEntity,
				"biztime,billentry.manuentryid manuentryid", new QFilter[] { filter }, null)) {
			for (Row row : ds) {
				Long entryId = row.getLong("manuentryid");
				Date biztime = row.getDate("biztime");
				// Rows with no entry id or no business time are ignored.
				if (entryId == null || biztime == null) {
					continue;
				}
				// The later date is kept; for example, bills dated on days 3 and 5 for entry 701
				// leave day 5.
				entryEndTime.merge(entryId, biztime, (a, b) -> a.after(b) ? a : b);
			}
		}
		DynamicObject[] orders = BusinessDataServiceHelper.load(orderEntity, "id,treeentryentity.endworktime",
				new QFilter[] { new QFilter("id", "in", orderIds) });
		List<DynamicObject> changed = new ArrayList<>(orders.length);
		for (DynamicObject order : orders) {
			boolean orderChanged = false;
			for (DynamicObject entry : order.getDynamicObjectCollection("treeentryentity")) {
				Date endTime = entryEndTime.get(entry.getLong("id"));
				// Objects.equals treats two nulls as equal, so an entry that is already empty and
				// has no bill does not count as a change.
				if (!Objects.equals(endTime, entry.getDate("endworktime"))) {
					entry.set("endworktime", endTime);
					orderChanged = true;
				}
			}
			if (orderChanged) {
				changed.add(order);
			}
		}
		// Nothing is saved when every entry already holds its value.
		if (!changed.isEmpty()) {
			SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
		}
	}
}
