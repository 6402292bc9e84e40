/*
 * Builds the report data set in three steps. It copies every balance row into an array under the
 * balance's row meta, adds the netted movements dated from the day after the end date onto
 * matching rows, and wraps the arrays in a new in-memory DataSet with the same row meta.
 * getMovesAfter sums the movements once per key across all bill entities in MOVE_BILLS, and the
 * balance loop then consumes them. Both sides build keys the same way: the KEY_FIELDS values,
 * passed through keyValue and joined with '@'. Without a readable end date, the balance is
 * returned unchanged.
 */
package kd.scmc.im.report.algox.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Point-in-time inventory report. The stock at the end date is the real-time balance
 * (im_inv_realbalance, filtered by the request's filter and organizations) with the movements of
 * audited stock bills dated after that day taken back: issued quantities are added again and
 * received quantities removed. Movements are matched to balance rows by organization, material,
 * warehouse, location and lot number, and only rows present in the balance are adjusted.
 */
public final class ImReportQueryHelper {

	private static final Log logger = LogFactory.getLog(ImReportQueryHelper.class);

	private static final String BALANCE = "im_inv_realbalance";

	/** Same columns and aliases as the real-time balance query of the difference share. */
	private static final String BALANCE_SELECTS = "id,org,warehouse,location,ownertype,owner,keepertype,keeper,"
			+ "invstatus,invtype,material,auxpty,lotnum lotnumber,project,producedate,expirydate,baseunit,unit,"
			+ "baseqty baseqty_bal,qty qty_bal,wbs";

	/**
	 * The balance's lotnum is selected under the alias lotnumber so that both sides read the same
	 * five names; keys are joined in this order on both sides.
	 */
	private static final String[] KEY_FIELDS = { "org", "material", "warehouse", "location", "lotnumber" };

	/** Stock bills and their direction: 1 = issue (added back), -1 = receipt (taken back). */
	private static final Map<String, Integer> MOVE_BILLS = new HashMap<>(16);

	static {
		// For example, a pick bill of 10 dated after the end date adds 10 back to the stock, and
		// an in-bill of 4 takes 4 away.
		MOVE_BILLS.put("im_mdc_mftproorder", 1);
		MOVE_BILLS.put("im_mdc_mftfeedorder", 1);
		MOVE_BILLS.put("im_mdc_omoutbill", 1);
		MOVE_BILLS.put("im_mdc_omfeedbill", 1);
		MOVE_BILLS.put("im_mdc_mftreturnorder", -1);
		MOVE_BILLS.put("im_mdc_omreturnbill", -1);
		MOVE_BILLS.put("im_mdc_mftmanuinbill", -1);
		MOVE_BILLS.put("im_mdc_omcmplinbill", -1);
	}

	private ImReportQueryHelper() {
	}

	public static DataSet query(ReqParam param) {
		List<QFilter> filters = new ArrayList<>(2);
		// The request's filter and the org list are passed as separate filters; neither is
		// required, so an empty request reads every balance row.
		if (param.getqFilter() != null) {
			filters.add(param.getqFilter());
		}
		if (param.getOrgIds() != null && !param.getOrgIds().isEmpty()) {
			filters.add(new QFilter("org", "in", param.getOrgIds()));
		}
		RowMeta rowMeta;
		List<Object[]> rows = new ArrayList<>(16);
		try (DataSet balance = QueryServiceHelper.queryDataSet(ImReportQueryHelper.class.getName() + ".balance",
				BALANCE, BALANCE_SELECTS, filters.toArray(new QFilter[0]), null)) {
			// The row meta and the values are taken while the DataSet is open; the arrays outlive
			// it once the try block closes it.
			rowMeta = balance.getRowMeta();
			int count = rowMeta.getFieldCount();
			for (Row row : balance) {
				Object[] values = new Object[count];
				for (int i = 0; i < count; i++) {
					values[i] = row.get(i);
				}
				rows.add(values);
			}
		}
		// An end date D gives the start of D+1, so a movement dated on D itself stays in the
		// figures and only later ones are reversed.
		Date after = getDayAfter(param.getEndDate());
		// With no readable end date or no balance rows, the rows are returned as read.
		if (after != null && !rows.isEmpty()) {
			Map<String, BigDecimal[]> moves = getMovesAfter(after, param.getOrgIds());
			int[] keyIdx = new int[KEY_FIELDS.length];
			for (int i = 0; i < KEY_FIELDS.length; i++) {
				// Field indexes are resolved once, by alias, before the row loop.
				keyIdx[i] = rowMeta.getFieldIndex(KEY_FIELDS[i]);
			}
			int baseQtyIdx = rowMeta.getFieldIndex("baseqty_bal");
			int qtyIdx = rowMeta.getFieldIndex("qty_bal");
			for (Object[] values : rows) {
				StringBuilder key = new StringBuilder();
				for (int idx : keyIdx) {
					// keyValue turns a referenced object into its primary key and null into "0",
					// so a missing location matches on both sides; a key looks like
					// "1001@301@501@0@L1@".
					key.append(keyValue(values[idx])).append('@');
				}
				// The first balance row of a key takes the whole movement of that key.
				BigDecimal[] move = moves.remove(key.toString());
				// Keys that never appear in the balance stay in the map and are dropped.
				if (move != null) {
					// Worked example: a balance of 20 with an issue of 5 (sign 1) and a receipt of
					// 8 (sign -1) after the day gives a net of -3, so 17; a null balance value
					// counts as 0.
					values[baseQtyIdx] = toDecimal(values[baseQtyIdx]).add(move[0]);
					values[qtyIdx] = toDecimal(values[qtyIdx]).add(move[1]);
				}
			}
		}
		return Algo.create(ImReportQueryHelper.class.getName()).createDataSet(new CollectionInput(rowMeta, rows));
	}

	/**
	 * Net quantity to add back per key, from the audited rows of the stock bills whose business
	 * time is on or after the given day.
	 */
	private static Map<String, BigDecimal[]> getMovesAfter(Date after, List<Long> orgIds) {
		Map<String, BigDecimal[]> moves = new HashMap<>(16);
		String selects = "org,billentry.material.masterid material,billentry.warehouse warehouse,"
				+ "billentry.location location,billentry.lotnumber lotnumber,billentry.baseqty baseqty,billentry.qty qty";
		for (Map.Entry<String, Integer> bill : MOVE_BILLS.entrySet()) {
			// A fresh filter is built for each bill entity: status C, business time on or after
			// the day, and the org list when one is given.
			QFilter filter = new QFilter("billstatus", "=", "C");
			filter.and(new QFilter("biztime", ">=", after));
			if (orgIds != null && !orgIds.isEmpty()) {
				filter.and(new QFilter("org", "in", orgIds));
			}
			DynamicObjectCollection moveRows = QueryServiceHelper.query(bill.getKey(), selects, filter.toArray());
			BigDecimal sign = BigDecimal.valueOf(bill.getValue());
			for (DynamicObject moveRow : moveRows) {
				StringBuilder key = new StringBuilder();
				for (String field : KEY_FIELDS) {
					key.append(keyValue(moveRow.get(field))).append('@');
				}
				BigDecimal[] move = moves.computeIfAbsent(key.toString(),
						k -> new BigDecimal[] { BigDecimal.ZERO, BigDecimal.ZERO });
				// Index 0 holds the base quantity and index 1 the quantity, matching baseqty_bal
				// and qty_bal in the balance loop.
				move[0] = move[0].add(toDecimal(moveRow.get("baseqty")).multiply(sign));
				move[1] = move[1].add(toDecimal(moveRow.get("qty")).multiply(sign));
			}
		}
		logger.info("ImReportQueryHelper moves after " + after + ": " + moves.size());
		return moves;
	}

	private static String keyValue(Object value) {
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		if (value == null) {
			return "0";
		}
		return value.toString().trim();
	}

	private static BigDecimal toDecimal(Object value) {
		if (value == null) {
			return BigDecimal.ZERO;
		}
		// Values that are not BigDecimal go through their text, so text that is not a number
		// throws NumberFormatException.
		return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
	}

	/** The start of the day after the given "yyyy-MM-dd" date, or null when it cannot be read. */
	private static Date getDayAfter(String date) {
		if (date == null || date.isEmpty()) {
			return null;
		}
		try {
			Calendar cal = Calendar.getInstance();
			// parse reads from the start of the text and ignores anything after the date part;
			// Calendar then carries the added day across month and year ends.
			cal.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(date));
			cal.add(Calendar.DAY_OF_MONTH, 1);
			return cal.getTime();
		} catch (ParseException e) {
			logger.error("ImReportQueryHelper date " + date, e);
			return null;
		}
	}
}
