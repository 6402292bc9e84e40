/*
 * Copies the warehouse and location of a work center onto request-bill rows. The matching bills
 * are loaded once and the work center ids of rows in the given projects are gathered. Those work
 * centers are then loaded in one query, rows whose warehouse or location differs are rewritten,
 * and only the bills that changed are saved. Both passes over the rows apply the same test (the
 * row has a work center and its project is in the set), so the second pass only meets work centers
 * the first pass asked for.
 */
package kd.scmc.im.formplugin.mdc.mftreqbill;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 按工作中心带出领料申请行的仓库、仓位。
 */
public class WorkcenterWarehouseUtils {

	private static final String REQ_BILL = "im_mdc_mftreqbill";

	private static final String WORKCENTRE = "mpdm_workcentre";

	/**
	 * The unaudited (A, B) request bills of the org whose rows belong to one of the projects take, on
	 * each row with a work center, that work center's warehouse and location. Rows whose work center
	 * has no warehouse are left as they are; only changed bills are saved.
	 *
	 * @param projectIdSet 项目id
	 * @param orgId 申请组织
	 */
	public static void updateReqWarehouseInfo(Set<Long> projectIdSet, Long orgId) throws ParseException {
		// With an empty project set or no org, return without any query or save.
		if (projectIdSet == null || projectIdSet.isEmpty() || orgId == null) {
			return;
		}
		QFilter filter = new QFilter("org", "=", orgId);
		filter.and(new QFilter("billstatus", "in", new String[] { "A", "B" }));
		// Selects bills that have at least one row in the projects; the other rows of those bills
		// are loaded too, hence the inProjects checks below.
		filter.and(new QFilter("billentry.project", "in", projectIdSet));
		DynamicObject[] bills = BusinessDataServiceHelper.load(REQ_BILL,
				"id,org,billstatus,billentry.project,billentry.workcenter,billentry.warehouse,billentry.location",
				new QFilter[] { filter });
		Set<Object> workcenterIds = new HashSet<>(16);
		for (DynamicObject bill : bills) {
			for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
				DynamicObject workcenter = row.getDynamicObject("workcenter");
				if (workcenter != null && inProjects(row, projectIdSet)) {
					workcenterIds.add(workcenter.getPkValue());
				}
			}
		}
		// No row qualifies, so the work-center load and the save are skipped.
		if (workcenterIds.isEmpty()) {
			return;
		}
		Map<Object, DynamicObject> workcenters = new HashMap<>(16);
		for (DynamicObject workcenter : BusinessDataServiceHelper.load(WORKCENTRE, "id,warehouse,location",
				new QFilter[] { new QFilter("id", "in", workcenterIds) })) {
			workcenters.put(workcenter.getPkValue(), workcenter);
		}
		List<DynamicObject> changed = new ArrayList<>(bills.length);
		for (DynamicObject bill : bills) {
			boolean billChanged = false;
			for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
				DynamicObject workcenter = row.getDynamicObject("workcenter");
				if (workcenter == null || !inProjects(row, projectIdSet)) {
					continue;
				}
				DynamicObject center = workcenters.get(workcenter.getPkValue());
				// A work center missing from the load, or one without a warehouse, leaves the row
				// unchanged.
				DynamicObject warehouse = center == null ? null : center.getDynamicObject("warehouse");
				if (warehouse == null) {
					continue;
				}
				DynamicObject location = center.getDynamicObject("location");
				// Compared by primary key, so a row that already holds the same warehouse and
				// location, including both locations empty, is not a change. A differing location
				// alone also triggers the overwrite, and that can set the row's location to null.
				if (!Objects.equals(idOf(row.getDynamicObject("warehouse")), warehouse.getPkValue())
						|| !Objects.equals(idOf(row.getDynamicObject("location")), idOf(location))) {
					row.set("warehouse", warehouse);
					row.set("location", location);
					billChanged = true;
				}
			}
			if (billChanged) {
				changed.add(bill);
			}
		}
		if (!changed.isEmpty()) {
			// One save call covers all changed bills.
			SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
		}
	}

	private static boolean inProjects(DynamicObject row, Set<Long> projectIdSet) {
		DynamicObject project = row.getDynamicObject("project");
		// A row without a project never matches.
		return project != null && projectIdSet.contains(project.getLong("id"));
	}

	private static Object idOf(DynamicObject obj) {
		return obj == null ? null : obj.getPkValue();
	}
}
