/*
 * Connects the backflush entry points to TailDiffBackFlush. An automatic run calls
 * setSrcBillAutoBFHolderData with the bills about to be backflushed, then excuteAuto once per
 * stock entry, then clearSrcBillAutoBFHolderData. The two ThreadLocals carry the source rows, and
 * one calculator per stock and source entity pair, between those calls on the same thread. The
 * manual path holds no state: it groups the selected rows by source entity and runs a fresh
 * calculator per group, with getReflectInfo supplying the field names each calculator reads.
 */
package kd.scmc.im.business.mdc.backflush;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Entry points of the tail-difference backflush (TailDiffBackFlush) for the automatic and the
 * manual backflush. It tells TailDiffBackFlush where each source bill keeps its order entry id and
 * base quantity, and, for an automatic run, holds the source rows of the run that are not saved
 * yet.
 */
public final class TailDiffBackFlushHelper {

	private static final Log logger = LogFactory.getLog(TailDiffBackFlushHelper.class);

	/** Source rows of the current automatic run by order entry id: [{entryid, baseqty}]. */
	private static final ThreadLocal<Map<Long, List<Map<String, Object>>>> SRC_BILL_ROWS = new ThreadLocal<>();

	/** Calculators of the current automatic run by "stock entity@source entity". */
	private static final ThreadLocal<Map<String, TailDiffBackFlush>> AUTO_CALCULATORS = new ThreadLocal<>();

	/** Source bill type codes of the backflush forms. */
	private static final Map<String, String> SOURCE_BILLS = new HashMap<>(16);

	static {
		// Code "A" is mapped again in excuteHand when the stock entity is om_mftstock.
		SOURCE_BILLS.put("A", "im_mdc_mftmanuinbill");
		SOURCE_BILLS.put("B", "pom_mftorderreport");
		SOURCE_BILLS.put("C", "sfc_processreportbill");
		SOURCE_BILLS.put("D", "sfc_protransferbill");
		SOURCE_BILLS.put("F", "sfc_manftech");
		SOURCE_BILLS.put("G", "im_mdc_mftreturnbill");
		SOURCE_BILLS.put("H", "prop_mftorderreport");
		SOURCE_BILLS.put("I", "prop_processreportbill");
	}

	private TailDiffBackFlushHelper() {
	}

	/**
	 * Keeps the rows of the bills about to be backflushed (bfParam: billentry = entry id ->
	 * {orderentryid, baseqty, ...}) for the current thread, so their quantities count before they
	 * are saved.
	 */
	public static void setSrcBillAutoBFHolderData(List<Map<String, Object>> bfParam) {
		// The map is rebuilt on every call and replaces whatever an earlier call held on this
		// thread.
		Map<Long, List<Map<String, Object>>> rows = new HashMap<>(16);
		if (bfParam != null) {
			for (Map<String, Object> objInfo : bfParam) {
				// The billentry value must be a map keyed by entry id, and a bill without it adds
				// nothing.
				Map<Object, Map<String, Object>> entries = (Map<Object, Map<String, Object>>) objInfo.get("billentry");
				if (entries == null) {
					continue;
				}
				for (Map.Entry<Object, Map<String, Object>> entry : entries.entrySet()) {
					Object orderEntryId = entry.getValue().get("orderentryid");
					// Entries without orderentryid cannot be tied to an order row and are left
					// out.
					if (orderEntryId == null) {
						continue;
					}
					Map<String, Object> row = new HashMap<>(4);
					// Entry and order ids are parsed through toString, so Long, Integer or numeric
					// String keys all work; any other text throws NumberFormatException.
					row.put("entryid", Long.valueOf(entry.getKey().toString()));
					row.put("baseqty", entry.getValue().get("baseqty"));
					// Entries of the same order row are grouped; for example, entries 11 and 12,
					// both with orderentryid 5, give 5 -> [{entryid 11, ...}, {entryid 12, ...}].
					rows.computeIfAbsent(Long.valueOf(orderEntryId.toString()), k -> new ArrayList<>(4)).add(row);
				}
			}
		}
		SRC_BILL_ROWS.set(rows);
		// A fresh calculator cache starts with each run, so calculators from an earlier run are
		// dropped.
		AUTO_CALCULATORS.set(new HashMap<>(4));
	}

	public static void clearSrcBillAutoBFHolderData() {
		// Both values must be removed when the run ends; otherwise later work on the same thread
		// would see this run's rows and calculators.
		SRC_BILL_ROWS.remove();
		AUTO_CALCULATORS.remove();
	}

	/**
	 * Automatic backflush of one stock entry: may raise judgeResult "qualitydefault" to take the
	 * whole remainder (see TailDiffBackFlush.caleAutoNowbfqtyTailDiff).
	 */
	public static void excuteAuto(Map<String, Object> judgeResult, HashMap<String, Object> judgeParam,
			Map<String, Object> backFlushBillParam) {
		String stockName = (String) backFlushBillParam.get("stockname");
		String billEntity = (String) backFlushBillParam.get("billentity");
		// Without prior setup the source rows are an empty map, so the calculator sees no held
		// rows.
		if (SRC_BILL_ROWS.get() == null) {
			SRC_BILL_ROWS.set(new HashMap<>(0));
		}
		Map<String, TailDiffBackFlush> calculators = AUTO_CALCULATORS.get();
		TailDiffBackFlush calculator;
		// Outside a prepared run no cache exists, so each call builds a new calculator.
		if (calculators == null) {
			calculator = new TailDiffBackFlush(stockName, getReflectInfo(billEntity));
		} else {
			// Within a run, one calculator is reused per stock and source entity pair, keyed for
			// example as "om_mftstock@im_mdc_omcmplinbill".
			calculator = calculators.computeIfAbsent(stockName + "@" + billEntity,
					k -> new TailDiffBackFlush(stockName, getReflectInfo(billEntity)));
		}
		// The ThreadLocal itself is passed, so the calculator reads the rows held by the current
		// thread.
		calculator.caleAutoNowbfqtyTailDiff(SRC_BILL_ROWS, judgeResult, judgeParam);
	}

	/**
	 * Manual backflush: rewrites nowbfqty of the selected backflush rows, grouped by the source bill
	 * type of each row (its own "sourcebill", else the form's).
	 */
	public static void excuteHand(List<DynamicObject> selectRows, String stockName) {
		Map<String, List<DynamicObject>> rowsBySource = new LinkedHashMap<>(4);
		for (DynamicObject row : selectRows) {
			String sourceBill = row.containsProperty("sourcebill") ? row.getString("sourcebill") : null;
			// A row without its own sourcebill falls back to the sourcebill of its parent object.
			if ((sourceBill == null || sourceBill.isEmpty()) && row.getParent() instanceof DynamicObject) {
				sourceBill = ((DynamicObject) row.getParent()).getString("sourcebill");
			}
			String billEntity = SOURCE_BILLS.get(sourceBill);
			// With om_mftstock, code "A" reads from im_mdc_omcmplinbill instead of
			// im_mdc_mftmanuinbill.
			if ("A".equals(sourceBill) && "om_mftstock".equals(stockName)) {
				billEntity = "im_mdc_omcmplinbill";
			}
			// Unknown or missing codes, null included, are logged and the row is skipped, so it is
			// not recalculated.
			if (billEntity == null) {
				logger.info("excuteHand: no source bill for type " + sourceBill);
				continue;
			}
			rowsBySource.computeIfAbsent(billEntity, k -> new ArrayList<>(16)).add(row);
		}
		for (Map.Entry<String, List<DynamicObject>> rows : rowsBySource.entrySet()) {
			// Each group gets its own calculator, and groups run in the order their source entity
			// was first met.
			new TailDiffBackFlush(stockName, getReflectInfo(rows.getKey())).caleNowbfqtyTailDiff(rows.getValue());
		}
	}

	/**
	 * Where the source bill keeps the order entry id and the base quantity. Empty for source bills
	 * without such rows, which turns the tail-difference adjustment off.
	 */
	private static Map<String, String> getReflectInfo(String billEntity) {
		Map<String, String> info = new HashMap<>(8);
		// A null entity, and any entity not listed below, returns an empty map.
		if (billEntity == null) {
			return info;
		}
		switch (billEntity) {
			case "im_mdc_mftmanuinbill":
			case "im_mdc_mftreturnbill":
			case "im_mdc_omcmplinbill":
				// The inbound bills keep the order entry id as a String in billentry; the report
				// and transfer bills keep it as a Long in their own entry.
				put(info, billEntity, "billentry", "mainbillentryid", "baseqty", "String");
				break;
			case "pom_mftorderreport":
			case "prop_mftorderreport":
				put(info, billEntity, "sumentry", "mftentryid", "completbsqty", "Long");
				break;
			case "sfc_processreportbill":
			case "prop_processreportbill":
				put(info, billEntity, "sumentry", "manufactureentryid", "completbaseqty", "Long");
				break;
			case "sfc_protransferbill":
				put(info, billEntity, "outentryentity", "manufactureentryid", "transferbaseqty", "Long");
				break;
			default:
				break;
		}
		return info;
	}

	private static void put(Map<String, String> info, String billEntity, String entryName, String mftEntryIdName,
			String baseQtyName, String mftEntryIdType) {
		info.put("sourcebillNumber", billEntity);
		info.put("entryName", entryName);
		info.put("mftentryidName", mftEntryIdName);
		// Every source bill reads its entry id from "id".
		info.put("entryIdName", "id");
		info.put("baseqtyName", baseQtyName);
		info.put("mftentryidType", mftEntryIdType);
	}
}
