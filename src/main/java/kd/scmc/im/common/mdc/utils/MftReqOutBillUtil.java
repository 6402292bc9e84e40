/*
 * Reads work orders and component lists for pick bill checks and flattens each query row into a
 * map keyed by the selected field names. Each query method returns an empty result without
 * querying when it gets no ids or a blank entity. toMap builds each map from the same select
 * string the query used, so a field added to a select constant appears in every map built from it.
 */
package kd.scmc.im.common.mdc.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 领料类单据校验用的工单、组件清单数据，以值映射的形式返回（键为查询字段名）。
 */
public class MftReqOutBillUtil {

	/**
	 * Each select string is both the query's field list and the set of map keys, so it must have
	 * no spaces around its commas, because toMap splits on commas alone.
	 */
	private static final String ORDER_SELECTS = "id,billno,billstatus,treeentryentity.id,treeentryentity.seq,"
			+ "treeentryentity.producttype,treeentryentity.material,treeentryentity.materielmasterid,"
			+ "treeentryentity.iscontrolqty,treeentryentity.inwarmax,treeentryentity.inwarmin,"
			+ "treeentryentity.quainwaqty,treeentryentity.unquainwaqty,treeentryentity.waitcheckqty,"
			+ "treeentryentity.scrinwaqty,treeentryentity.bizstatus,treeentryentity.planstatus,"
			+ "transactiontype,transactiontype.iswarehousingpick,transactiontype.warehouscontrol,"
			+ "transactiontype.isprocedure";

	private static final String MFTSTOCK_SELECTS = "id,billno,billstatus,orderentryid,transactiontypeid,"
			+ "transactiontypeid.isreturn,transactiontypeid.returncontrol,stockentry.id,stockentry.seq,"
			+ "stockentry.actissueqty,stockentry.rejectedqty,stockentry.feedingqty,stockentry.useqty,"
			+ "stockentry.overissuecontrl,stockentry.iscannegative";

	private static final String STOCK_SELECTS = "id,orderentryid,baseqty,transactiontypeid,"
			+ "transactiontypeid.warehousrang,transactiontypeid.isconsiderloss,stockentry.id,stockentry.seq,"
			+ "stockentry.issuemode,stockentry.isbackflush,stockentry.isbulkmaterial,stockentry.iskeypart,"
			+ "stockentry.qtytype,stockentry.demandqty,stockentry.fixscrap,stockentry.issinlowlimit,"
			+ "stockentry.lackraitioqty,stockentry.actissueqty,stockentry.rejectedqty,stockentry.feedingqty,"
			+ "stockentry.overissuecontrl,stockentry.replaceplan,stockentry.replaceplan.number,"
			+ "stockentry.replaceplan.name,stockentry.newreplacegroupid,stockentry.materialunitid,"
			+ "stockentry.materialunitid.precision,stockentry.materialunitid.precisionaccount,"
			+ "stockentry.materialid,stockentry.materialid.masterid.number,stockentry.materialid.masterid.name";

	/**
	 * Legacy BigDecimal rounding constant for a unit's precisionaccount code, as
	 * AutoBackFlushUtils.getRoundType gives it: "1" half up, "2" down, "3" up. A blank code rounds
	 * half up.
	 */
	public static int getPrecisionaccount(String precisionaccount) {
		if (StringUtils.isBlank(precisionaccount)) {
			return BigDecimal.ROUND_HALF_UP;
		}
		// A detached unit object carries only the code, which lets the rounding rule stay in
		// AutoBackFlushUtils.getRoundType; nothing is saved.
		DynamicObject unit = BusinessDataServiceHelper.newDynamicObject("bd_measureunits");
		unit.set("precisionaccount", precisionaccount);
		return AutoBackFlushUtils.getRoundType(unit);
	}

	/**
	 * Rows of the given orders, one per order entry, keyed by the entry id (the in-bills'
	 * manuentryid). Each value holds the header fields, the treeentryentity.* fields and the
	 * transaction type flags; transactiontype.isprocedure is given as the string "true" or
	 * "false".
	 */
	public static Map<Long, Map<String, Object>> getOrderById(Set<Long> orderIds, String orderEntity) {
		Map<Long, Map<String, Object>> result = new HashMap<>(16);
		if (orderIds == null || orderIds.isEmpty() || StringUtils.isBlank(orderEntity)) {
			return result;
		}
		DynamicObjectCollection rows = QueryServiceHelper.query(orderEntity, ORDER_SELECTS,
				new QFilter[] { new QFilter("id", "in", orderIds) });
		for (DynamicObject row : rows) {
			Map<String, Object> map = toMap(row, ORDER_SELECTS);
			// Replaces the raw value with its string form, so callers compare the flag with "true"
			// instead of casting it to Boolean.
			map.put("transactiontype.isprocedure", String.valueOf(row.getBoolean("transactiontype.isprocedure")));
			// An order with three entries yields three rows and three keys; if an entry id
			// repeats, the last row wins.
			result.put(row.getLong("treeentryentity.id"), map);
		}
		return result;
	}

	/**
	 * Component rows of the stock entity whose stockentry.id is in the set, keyed by that id as a
	 * string. Each value holds the header, the transaction type and the stockentry.* fields.
	 */
	public static Map<String, Map<String, Object>> getMftStockByMainBillEntryIds(Set<Long> mainBillEntryIds,
			String stockEntity) {
		Map<String, Map<String, Object>> result = new HashMap<>(16);
		if (mainBillEntryIds == null || mainBillEntryIds.isEmpty() || StringUtils.isBlank(stockEntity)) {
			return result;
		}
		DynamicObjectCollection rows = QueryServiceHelper.query(stockEntity, MFTSTOCK_SELECTS,
				new QFilter[] { new QFilter("stockentry.id", "in", mainBillEntryIds) });
		for (DynamicObject row : rows) {
			// The key is the id as a string, so a lookup with a Long finds nothing.
			result.put(row.getString("stockentry.id"), toMap(row, MFTSTOCK_SELECTS));
		}
		return result;
	}

	/**
	 * Every component row of the stock lists of these order entries, one map per row, with the
	 * order entry id under "orderentryid".
	 */
	public static List<Map<String, Object>> getStockByOrderEntryIdV1(Set<Long> orderEntryIds, String stockEntity) {
		List<Map<String, Object>> result = new ArrayList<>(16);
		if (orderEntryIds == null || orderEntryIds.isEmpty() || StringUtils.isBlank(stockEntity)) {
			return result;
		}
		DynamicObjectCollection rows = QueryServiceHelper.query(stockEntity, STOCK_SELECTS,
				new QFilter[] { new QFilter("orderentryid", "in", orderEntryIds) });
		for (DynamicObject row : rows) {
			Map<String, Object> map = toMap(row, STOCK_SELECTS);
			Object precision = map.get("stockentry.materialunitid.precision");
			if (precision instanceof Number) {
				// The precision may come back as another Number type; storing it as an Integer
				// lets callers cast it directly. Example: a Long 2 is stored as Integer 2.
				map.put("stockentry.materialunitid.precision", ((Number) precision).intValue());
			}
			result.add(map);
		}
		return result;
	}

	private static Map<String, Object> toMap(DynamicObject row, String selects) {
		// Each field path becomes its own key, dots included, e.g. "stockentry.seq".
		String[] fields = selects.split(",");
		// Twice the field count keeps the map below the default load factor, so it never resizes.
		Map<String, Object> map = new HashMap<>(fields.length * 2);
		for (String field : fields) {
			map.put(field, row.get(field));
		}
		return map;
	}
}
