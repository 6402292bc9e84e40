/*
 * Turns a user's warehouse isolation rows into warehouse objects. One query collects the distinct
 * warehouse ids for the user across the given organizations, then one cache load fetches them, and
 * the result keeps the order in which ids were first seen.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Warehouse isolation: the warehouses a user is authorized for within inventory organizations.
 * The authorizations are the enabled rows of im_warehouseisolate (user, org, warehouse).
 */
public final class WareHouseIsolateHelper {

	private static final String ENTITY = "im_warehouseisolate";

	private WareHouseIsolateHelper() {
	}

	/** The warehouses (bd_warehouse) the user is authorized for in the organizations. */
	public static List<DynamicObject> getWarehouseByUserIdAndOrgId(long userId, List<Long> orgIds) {
		List<DynamicObject> result = new ArrayList<>(16);
		// A null or empty org list returns an empty, modifiable list without querying.
		if (orgIds == null || orgIds.isEmpty()) {
			return result;
		}
		QFilter filter = new QFilter("user", "=", userId);
		filter.and(new QFilter("org", "in", orgIds));
		filter.and(new QFilter("enable", "=", "1"));
		DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "warehouse", filter.toArray());
		Set<Object> warehouseIds = new LinkedHashSet<>(rows.size());
		for (DynamicObject row : rows) {
			Object warehouseId = row.get("warehouse");
			// The warehouse column is reduced to its pk whether the query returns an id or a
			// DynamicObject.
			if (warehouseId instanceof DynamicObject) {
				warehouseId = ((DynamicObject) warehouseId).getPkValue();
			}
			// Null and 0 mean no warehouse; the LinkedHashSet reduces a warehouse authorized in
			// several orgs to one entry and keeps first-seen order.
			if (warehouseId != null && !Long.valueOf(0L).equals(warehouseId)) {
				warehouseIds.add(warehouseId);
			}
		}
		if (warehouseIds.isEmpty()) {
			return result;
		}
		Map<Object, DynamicObject> warehouses = BusinessDataServiceHelper.loadFromCache(warehouseIds.toArray(), "bd_warehouse");
		// The result follows the order of the collected ids, not the map's order, and ids the
		// cache cannot load are left out.
		for (Object warehouseId : warehouseIds) {
			DynamicObject warehouse = warehouses.get(warehouseId);
			if (warehouse != null) {
				result.add(warehouse);
			}
		}
		return result;
	}
}
