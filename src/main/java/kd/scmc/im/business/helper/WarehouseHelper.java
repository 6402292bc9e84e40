/*
 * Two read-only lookups over DataSets, each closed by try-with-resources: the ids of warehouses
 * started in one inventory organization, and the location ids of warehouses that use locations.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Warehouses of inventory organizations (im_warehousesetup) and their locations (bd_warehouse).
 */
public final class WarehouseHelper {

	private WarehouseHelper() {
	}

	/** The warehouses started (startstatus B) in the organization. */
	public static Long[] getAllWarehouseIDs(Long orgId) {
		QFilter filter = new QFilter("org", "=", orgId);
		filter.and(new QFilter("startstatus", "=", "B"));
		Set<Long> result = new LinkedHashSet<>(16);
		// The DataSet name joins the class and method names; the query returns one row per setup
		// record, and warehouse is read as its id.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(WarehouseHelper.class.getName() + ".getAllWarehouseIDs",
				"im_warehousesetup", "warehouse", new QFilter[] { filter }, null)) {
			for (Row row : dataSet) {
				Long warehouseId = row.getLong("warehouse");
				// Null and zero ids are skipped and the set drops repeats, so the array holds each
				// warehouse once in first-seen order.
				if (warehouseId != null && warehouseId != 0L) {
					result.add(warehouseId);
				}
			}
		}
		return result.toArray(new Long[0]);
	}

	/**
	 * The locations of each given warehouse that uses locations, keyed by the warehouse's primary
	 * key. Warehouses without locations are not in the map.
	 */
	public static Map<Object, List<Long>> getWarehouseAndLocationIds(Set<Object> warehousePks) {
		Map<Object, List<Long>> result = new HashMap<>(16);
		if (warehousePks == null || warehousePks.isEmpty()) {
			return result;
		}
		QFilter filter = new QFilter("id", "in", warehousePks);
		// Warehouses whose isopenlocation is false are filtered out in the query, so they never
		// appear as keys.
		filter.and(new QFilter("isopenlocation", "=", Boolean.TRUE));
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(
				WarehouseHelper.class.getName() + ".getWarehouseAndLocationIds", "bd_warehouse",
				"id,entryentity.location location", new QFilter[] { filter }, null)) {
			for (Row row : dataSet) {
				Long warehouseId = row.getLong("id");
				// Keys are the Long ids read from the rows, so lookups need Long keys. The list is
				// created before the location check, so a row whose location is null or 0 still
				// puts the warehouse in the map with an empty list.
				List<Long> locations = result.computeIfAbsent(warehouseId, k -> new ArrayList<>(8));
				Long locationId = row.getLong("location");
				if (locationId != null && locationId != 0L) {
					locations.add(locationId);
				}
			}
		}
		return result;
	}
}
