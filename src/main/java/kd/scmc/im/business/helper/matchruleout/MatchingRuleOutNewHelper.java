/*
 * Allocates stock greedily, row by row. For each row it filters balance rows by org, material
 * master and the dimensions the row fills, walks them in the configured order, and takes what each
 * still offers until the row's base quantity is covered. One map of balance id to quantity taken
 * is shared by all rows of a call, so earlier rows have priority on the same balance. Nothing is
 * written back; the caller receives split descriptions.
 */
package kd.scmc.im.business.helper.matchruleout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;

/**
 * Matching-rule outbound: draws each row's base quantity from the real-time balance
 * (im_inv_realbalance) rows that match the dimensions the row already names, in the order of the
 * configuration (default: earliest expiry first), and splits the row over the balance rows used.
 */
public final class MatchingRuleOutNewHelper {

	private static final Log logger = LogFactory.getLog(MatchingRuleOutNewHelper.class);

	private static final String BALANCE = "im_inv_realbalance";

	private static final String SELECTS = "id,warehouse,location,lotnum,producedate,expirydate,baseqty";

	/**
	 * Used when no enabled configuration gives an orderby; id breaks ties between equal expiry
	 * dates, which keeps the order stable.
	 */
	private static final String DEFAULT_ORDER = "expirydate,id";

	/** Row field -> balance column, used as a filter when the row has a value. */
	private static final String[][] DIMS = { { "warehouse", "warehouse" }, { "location", "location" },
			{ "lotnumber", "lotnum" }, { "auxpty", "auxpty" }, { "project", "project" },
			{ "outinvtype", "invtype" }, { "outinvstatus", "invstatus" }, { "outownertype", "ownertype" },
			{ "outowner", "owner" }, { "outkeepertype", "keepertype" }, { "outkeeper", "keeper" } };

	private MatchingRuleOutNewHelper() {
	}

	/**
	 * One result per row, in row order. A row without material or quantity gets an empty map.
	 * Otherwise the map holds qty (the row's base quantity), plusQty (the part no stock covers),
	 * materialname, materialmasterid and entryInfo: one map per balance row used, with entryId (the
	 * row's own id for the first, a new id for the others), invaccId, warehouse, location,
	 * lotnumber, producedate, expirydate, baseqty and qty (in the row's unit).
	 * Stock taken by one row is not available to the later rows.
	 */
	public static List<Map<String, Object>> getMatchingResultFromDynobj(String billName, String entryKey,
			String opKey, DynamicObject bill, DynamicObjectCollection entries) {
		List<Map<String, Object>> results = new ArrayList<>(entries.size());
		// The order is looked up once per call and applies to every row.
		String orderBy = getOrderBy(billName, entryKey, opKey);
		DynamicObject org = bill.getDynamicObject("org");
		// This map lives only for this call, so quantities taken by an earlier call are not known
		// here.
		Map<Object, BigDecimal> usedQty = new HashMap<>(16);
		for (DynamicObject entry : entries) {
			DynamicObject material = entry.getDynamicObject("material");
			DynamicObject master = material == null ? null : material.getDynamicObject("masterid");
			BigDecimal demand = entry.getBigDecimal("baseqty");
			// Empty maps keep the results aligned with the entries by index; rows with zero or
			// negative baseqty are skipped this way too.
			if (master == null || demand == null || demand.signum() <= 0) {
				results.add(new HashMap<>(0));
				continue;
			}
			List<QFilter> filters = new ArrayList<>(16);
			// With no org on the bill, the filter uses 0.
			filters.add(new QFilter("org", "=", org == null ? 0L : org.getPkValue()));
			filters.add(new QFilter("material", "=", master.getPkValue()));
			// Only balance rows with a positive base quantity are read.
			filters.add(new QFilter("baseqty", ">", BigDecimal.ZERO));
			for (String[] dim : DIMS) {
				Object value = entry.get(dim[0]);
				if (value instanceof DynamicObject) {
					value = ((DynamicObject) value).getPkValue();
				}
				// A dimension is filtered only when the row names it; blank text, 0 and "0" count
				// as unnamed, so an empty lot number matches every lot.
				if (value != null && !"".equals(value.toString().trim()) && !"0".equals(value.toString())) {
					filters.add(new QFilter(dim[1], "=", value));
				}
			}
			BigDecimal remain = demand;
			List<Map<String, Object>> splits = new ArrayList<>(4);
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(MatchingRuleOutNewHelper.class.getName(), BALANCE,
					SELECTS, filters.toArray(new QFilter[0]), orderBy)) {
				for (Row row : dataSet) {
					// Reading stops once the demand is covered, and the remaining balance rows are
					// left unread.
					if (remain.signum() <= 0) {
						break;
					}
					Object balanceId = row.get("id");
					// For example, a balance row of 10 from which an earlier row took 4 offers 6.
					BigDecimal avb = row.getBigDecimal("baseqty").subtract(usedQty.getOrDefault(balanceId, BigDecimal.ZERO));
					if (avb.signum() <= 0) {
						continue;
					}
					// For example, demand 8 against offers of 6 and then 5 takes 6 and then 2,
					// leaving remain at 0 with splits of 6 and 2.
					BigDecimal take = avb.min(remain);
					usedQty.merge(balanceId, take, BigDecimal::add);
					remain = remain.subtract(take);
					Map<String, Object> split = new HashMap<>(16);
					// The first split keeps the row's own id; each further split gets a fresh id
					// from ID.genLongId.
					split.put("entryId", splits.isEmpty() ? entry.getPkValue() : ID.genLongId());
					split.put("invaccId", balanceId);
					split.put("warehouse", row.get("warehouse"));
					split.put("location", row.get("location"));
					split.put("lotnumber", row.getString("lotnum"));
					split.put("producedate", row.getDate("producedate"));
					split.put("expirydate", row.getDate("expirydate"));
					split.put("baseqty", take);
					// Converts the base quantity taken into the row's unit, using the material
					// master, the base unit and the unit.
					split.put("qty", BillUnitAndQtytHelper.getDesQtyConv(master, entry.getDynamicObject("baseunit"), take,
							entry.getDynamicObject("unit")));
					splits.add(split);
				}
			}
			Map<String, Object> result = new HashMap<>(8);
			result.put("qty", demand);
			// plusQty is the part no stock covered, and it equals qty when no balance row matched.
			result.put("plusQty", remain);
			result.put("materialname", master.getString("name"));
			result.put("materialmasterid", master.getLong("id"));
			result.put("entryInfo", splits);
			result.put("errMsg", null);
			results.add(result);
		}
		logger.info(String.format("getMatchingResultFromDynobj bill=%s;rows=%s;used=%s", billName, entries.size(), usedQty));
		return results;
	}

	private static String getOrderBy(String billName, String entryKey, String opKey) {
		// The first configuration with a non-blank orderby wins, with "first" following the
		// iteration order of the loaded map.
		for (DynamicObject cfg : MatchingRuleOutHandler.getInvQueryCfgs(billName, entryKey, opKey).values()) {
			String orderBy = cfg.getString("orderby");
			if (orderBy != null && !orderBy.trim().isEmpty()) {
				return orderBy;
			}
		}
		return DEFAULT_ORDER;
	}
}
