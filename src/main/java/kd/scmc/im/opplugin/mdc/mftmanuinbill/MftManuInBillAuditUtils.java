/*
 * Undoes, when manufacturing in-bills are unaudited, the order entries that audit created for
 * added rows. A first pass over the bills' rows collects, per order entity and order id, the entry
 * ids to drop, and remembers each affected row with its parent entry id. A second pass loads each
 * entity's orders, removes those entries, records the seq of every entry kept and saves the
 * orders. A last pass points the rows back at their parents using those seqs and saves only the
 * bills that had such a row. The seq map must be filled before the rows are reset, so the passes
 * cannot be reordered.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.common.mdc.helper.GetEntityNameHelper;

/**
 * 完工入库单反审核：撤销审核时为联副产品新增行生成的工单分录（见 MftManuInBillAuditOp.writeBackMftOrder）。
 */
public class MftManuInBillAuditUtils {

	/**
	 * For every added row (isadd, product type not C) that audit relinked to a new order entry (its
	 * manuentryid differs from its parent pid), the new order entry is removed from the order and the
	 * row is linked back to the parent entry with an empty manuentry and no link rows, so a later
	 * audit creates the entry again. Orders and in-bills are saved.
	 */
	public static void dealManuInbillData(DynamicObject[] inbills) {
		// Null or empty input returns before anything is loaded or saved.
		if (inbills == null || inbills.length == 0) {
			return;
		}
		// order entity -> order id -> ids of the order entries to remove
		Map<String, Map<Long, Set<Long>>> removeMap = new HashMap<>(4);
		// row -> parent order entry id
		Map<DynamicObject, Long> resetRows = new HashMap<>(16);
		List<DynamicObject> changedBills = new ArrayList<>(inbills.length);
		for (DynamicObject inbill : inbills) {
			// The order entity comes from the bill's production domain, so bills of different
			// domains fall into separate groups of removeMap and are loaded from different
			// entities.
			String orderEntity = GetEntityNameHelper.getOrderEntityName(inbill.getString("productiondomain"));
			boolean changed = false;
			for (DynamicObject row : inbill.getDynamicObjectCollection("billentry")) {
				// pid goes through toLong because it may come back as a number, as text or as
				// null; a missing value becomes 0 and the row is skipped below.
				long pid = toLong(row.get("pid"));
				long manuentryid = row.getLong("manuentryid");
				// Rows are skipped when they are not added rows, are of type C, have no parent
				// (pid 0), have no order entry (manuentryid 0) or still sit on the parent entry.
				// For example, pid 501 with manuentryid 502 is kept, and entry 502 is marked for
				// removal.
				if (!row.getBoolean("isadd") || "C".equals(row.getString("producttype")) || pid == 0L
						|| manuentryid == 0L || manuentryid == pid) {
					continue;
				}
				// Entries are grouped by manubillid under the order entity; the set collapses
				// duplicates when several rows share one new entry.
				removeMap.computeIfAbsent(orderEntity, k -> new HashMap<>(16))
						.computeIfAbsent(row.getLong("manubillid"), k -> new HashSet<>(8)).add(manuentryid);
				// Keyed by the row object itself, so each row is reset once.
				resetRows.put(row, pid);
				changed = true;
			}
			if (changed) {
				changedBills.add(inbill);
			}
		}
		// With nothing to undo, no order is loaded and no bill is saved.
		if (resetRows.isEmpty()) {
			return;
		}
		// Holds the seq of every entry that survives removal, across all orders and entities, and
		// is read when the rows are reset.
		Map<Long, Integer> parentSeq = new HashMap<>(16);
		for (Map.Entry<String, Map<Long, Set<Long>>> orderEntry : removeMap.entrySet()) {
			Map<Long, Set<Long>> orderRemove = orderEntry.getValue();
			DynamicObject[] orders = BusinessDataServiceHelper.load(orderEntry.getKey(), "id,billno,treeentryentity.seq,treeentryentity.pid",
					new QFilter[] { new QFilter("id", "in", orderRemove.keySet()) });
			for (DynamicObject order : orders) {
				// removeIds is null for a loaded order that has no set in orderRemove; the guard
				// in removeIf then keeps all of that order's entries.
				Set<Long> removeIds = orderRemove.get(order.getLong("id"));
				DynamicObjectCollection entries = order.getDynamicObjectCollection("treeentryentity");
				entries.removeIf(entry -> removeIds != null && removeIds.contains(entry.getLong("id")));
				// Seqs are recorded after removal and taken as the loaded entries hold them; this
				// code does not renumber them.
				for (DynamicObject entry : entries) {
					parentSeq.put(entry.getLong("id"), entry.getInt("seq"));
				}
			}
			// Saved once per order entity, before any in-bill row is changed.
			SaveServiceHelper.save(orders);
		}
		for (Map.Entry<DynamicObject, Long> reset : resetRows.entrySet()) {
			DynamicObject row = reset.getKey();
			Long pid = reset.getValue();
			// A parent that is not among the loaded entries gives seq 0.
			int seq = parentSeq.getOrDefault(pid, 0);
			// The row goes back to the parent for both manuentryid and mainbillentryid, the source
			// entry link is zeroed and its link rows are cleared.
			row.set("manuentryid", pid);
			row.set("manuentry", "");
			row.set("mainbillentryid", pid);
			row.set("mainbillentryseq", seq);
			row.set("srcbillentryid", 0L);
			row.set("srcbillentryseq", 0);
			row.getDynamicObjectCollection("billentry_lk").clear();
		}
		// Only bills with at least one reset row are saved; their rows were changed in place
		// through the map keys.
		SaveServiceHelper.save(changedBills.toArray(new DynamicObject[0]));
	}

	/**
	 * Null and blank text give 0, numbers are narrowed with longValue, and any other text must
	 * parse as a long or NumberFormatException is thrown.
	 */
	private static long toLong(Object value) {
		if (value == null) {
			return 0L;
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		String text = value.toString().trim();
		return text.isEmpty() ? 0L : Long.parseLong(text);
	}
}
