/*
 * Picks the line type a new row should start with for a business type, reading that type's
 * line-type rows in sequence order.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Line types allowed by a business type (bd_biztype.linetypeentry).
 */
public final class LineTypeHelper {

	private LineTypeHelper() {
	}

	/**
	 * The line type flagged default in the business type, else its first line type. Null when the
	 * business type has none.
	 */
	public static Long getDefaultLineType(Long bizTypeId) {
		if (bizTypeId == null) {
			return null;
		}
		// Sorting by linetypeentry.seq makes the fallback the lowest-sequence line type, and one
		// row comes back per line-type entry.
		DynamicObjectCollection rows = QueryServiceHelper.query("bd_biztype",
				"id,linetypeentry.seq,linetypeentry.linetypeid linetypeid,linetypeentry.isdefault isdefault",
				new QFilter[] { new QFilter("id", "=", bizTypeId) }, "linetypeentry.seq");
		Long first = null;
		for (DynamicObject row : rows) {
			long lineTypeId = row.getLong("linetypeid");
			// Entries with no line type read as 0 and are skipped, so they can be neither the
			// default nor the first.
			if (lineTypeId == 0L) {
				continue;
			}
			// A flagged entry wins even after others; for example, seq 1 = A and seq 2 = B
			// (default) gives B.
			if (row.getBoolean("isdefault")) {
				return lineTypeId;
			}
			if (first == null) {
				first = lineTypeId;
			}
		}
		return first;
	}
}
