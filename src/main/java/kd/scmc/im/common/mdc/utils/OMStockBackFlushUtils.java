/*
 * Works out outsourced backflush data: which components each source row must backflush, how much
 * is due, how much pick bills have already issued, and the resulting status. getBFBillInfo pairs
 * source rows with matching component rows, getBFQty turns these pairs into due quantities under
 * string keys, and getUnExistBFInfo sums the issued quantities per key from pick bills.
 * updateBFStatusByEntryId chains these steps, rates each key and writes the status to the in-bill
 * entries. The package-private overloads take the stock and pick entities as parameters so that
 * OMComponentBackFlushUtils can reuse the flow.
 */
package kd.scmc.im.common.mdc.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.mdc.backflush.BackFlushStatusUpdaterFactory;

/**
 * 委外倒冲：委外完工入库单（A）与委外工序汇报（C）按委外组件清单（om_mftstock）倒冲，倒冲结果为委外领料单
 * （im_mdc_omoutbill）与委外退料单（im_mdc_omreturnbill）。倒冲键与生产倒冲相同："来源类型,源单分录ID,组件清单分录ID"。
 */
public class OMStockBackFlushUtils {

	private static final Log logger = LogFactory.getLog(OMStockBackFlushUtils.class);

	private static final String OM_STOCK = "om_mftstock";

	private static final String[] OM_PICK_ENTITYS = { "im_mdc_omoutbill", "im_mdc_omreturnbill" };

	private OMStockBackFlushUtils() {
	}

	/**
	 * Outsourced completion in-bill fields, with the order fields exposed under the names the
	 * shared backflush code reads (billentry.mainbill*).
	 */
	public static String getMftInBillSelects() {
		// Each "field alias" pair renames an order field in the query; e.g. billentry.manuentryid
		// is read as billentry.mainbillentryid, the name getBFBillInfo uses to find the stock
		// list.
		return "id,billno,billentry.id,billentry.manubill billentry.mainbillnumber,"
				+ "billentry.manubillid billentry.mainbillid,billentry.manuentry billentry.mainbillentryseq,"
				+ "billentry.manuentryid billentry.mainbillentryid,billentry.baseqty,billentry.remainreturnbaseqty,"
				+ "billentry.returnbaseqty,billentry.materialmasterid,billentry.backflushstatus,billentry.seq,"
				+ "biztime,billentry.baseunit,invscheme,invscheme.bizdirection";
	}

	/**
	 * One item per source row and backflushed component row: [source row, component row, stock
	 * list]. Source type A matches components with backflush time A, type B (process report) those
	 * with time B.
	 * Only components flagged for backflush (isbackflush B), not issued by mode C and with a
	 * demand quantity are taken, and the page filters of model apply when a model is given.
	 */
	public static List<List<Object>> getBFBillInfo(DynamicObjectCollection bills, String sourcebill, IDataModel model) {
		return getBFBillInfo(bills, sourcebill, model, OM_STOCK);
	}

	static List<List<Object>> getBFBillInfo(DynamicObjectCollection bills, String sourcebill, IDataModel model,
			String stockEntityName) {
		// A process report (B) finds its order entry in sumentry.mftentryid and backflushes
		// components due at report time; every other source type uses the in-bill field and time
		// A.
		String orderEntryIdName = "B".equals(sourcebill) ? "sumentry.mftentryid" : "billentry.mainbillentryid";
		String backFlushTime = "B".equals(sourcebill) ? "B" : "A";
		Set<Object> orderEntryIds = new HashSet<>(bills.size());
		for (DynamicObject bill : bills) {
			// All order entry ids are gathered first, so the stock lists load in one query rather
			// than one query per row.
			orderEntryIds.add(bill.getLong(orderEntryIdName));
		}
		Map<Object, DynamicObject> stocks = getStockDym(orderEntryIds, stockEntityName);
		List<List<Object>> gridList = new ArrayList<>(16);
		for (DynamicObject bill : bills) {
			// A source row whose order entry has no loaded stock list, or whose list fails the
			// page filters, contributes nothing.
			DynamicObject stockDym = stocks.get(bill.getLong(orderEntryIdName));
			if (stockDym == null || !matchStock(stockDym, model)) {
				continue;
			}
			for (DynamicObject stockEntry : stockDym.getDynamicObjectCollection("stockentry")) {
				BigDecimal demandqty = stockEntry.getBigDecimal("demandqty");
				if (demandqty == null || demandqty.compareTo(BigDecimal.ZERO) == 0) {
					continue;
				}
				// Example: a component with backflushtime A, isbackflush B and issuemode A is
				// taken for an in-bill row; the same component with isbackflush C is loaded by
				// getStockDym but skipped here.
				if (backFlushTime.equals(stockEntry.getString("backflushtime"))
						&& "B".equals(stockEntry.getString("isbackflush"))
						&& !"C".equals(stockEntry.getString("issuemode")) && matchStockEntry(stockEntry, model)) {
					// Only three items are added, in the order in which getBFQty reads them back
					// by index.
					List<Object> grid = new ArrayList<>(5);
					grid.add(bill);
					grid.add(stockEntry);
					grid.add(stockDym);
					gridList.add(grid);
				}
			}
		}
		logger.info("委外倒冲---组件数据行数---" + gridList.size());
		return gridList;
	}

	/**
	 * Due quantity of one component for one source row: source quantity × demand ÷ stock list base
	 * quantity, at the component unit's precision and rounding. The source quantity is read from
	 * baseqtyName, or from sumentry.completbsqty for a process report (B). A zero base quantity
	 * gives 0; quantity type B gives the demand itself.
	 */
	public static BigDecimal getCanBFQty(DynamicObject stockEntry, DynamicObject stockDym, DynamicObject bill,
			String baseqtyName, String sourcebill) {
		String qtyName = "B".equals(sourcebill) ? "sumentry.completbsqty" : baseqtyName;
		// A negative source quantity is taken as positive, e.g. -10 counts as 10.
		BigDecimal srcQty = toDecimal(bill.get(qtyName)).abs();
		BigDecimal baseQty = toDecimal(stockDym.get("baseqty"));
		// This check comes before the quantity type test, so a zero base quantity gives 0 even for
		// quantity type B.
		if (baseQty.compareTo(BigDecimal.ZERO) == 0) {
			return BigDecimal.ZERO;
		}
		BigDecimal demandqty = toDecimal(stockEntry.get("demandqty"));
		if ("B".equals(stockEntry.getString("qtytype"))) {
			return demandqty;
		}
		DynamicObject unit = stockEntry.getDynamicObject("materialunitid");
		// Example: source 10, demand 3 and base 4, with unit precision 2 and half-up rounding,
		// give 10 × 3 ÷ 4 = 7.50.
		return srcQty.multiply(demandqty).divide(baseQty, unit.getInt("precision"), AutoBackFlushUtils.getRoundType(unit));
	}

	/**
	 * Fills, for the given source rows: billInfo (source entry id -> keys of its components with a
	 * demand), bfQty (key -> due quantity, at least 0), bfStockEntry (key -> component row) and
	 * existEntryIds (every key). An in-bill row (A) of a stock list whose transaction type does not
	 * backflush on return, with business direction 0, counts its remaining returnable quantity.
	 */
	public static void getBFQty(Map<Object, Set<String>> billInfo, Map<String, BigDecimal> bfQty,
			Map<String, DynamicObject> bfStockEntry, List<String> existEntryIds, DynamicObjectCollection bills,
			String sourcebill, String baseqtyName, String entryIdName) {
		getBFQty(billInfo, bfQty, bfStockEntry, existEntryIds, bills, sourcebill, baseqtyName, entryIdName, OM_STOCK);
	}

	static void getBFQty(Map<Object, Set<String>> billInfo, Map<String, BigDecimal> bfQty,
			Map<String, DynamicObject> bfStockEntry, List<String> existEntryIds, DynamicObjectCollection bills,
			String sourcebill, String baseqtyName, String entryIdName, String stockEntityName) {
		// Passing no model skips the page filters, so every backflushed component of each source
		// row is counted.
		for (List<Object> grid : getBFBillInfo(bills, sourcebill, null, stockEntityName)) {
			DynamicObject bill = (DynamicObject) grid.get(0);
			DynamicObject stockEntry = (DynamicObject) grid.get(1);
			DynamicObject stockDym = (DynamicObject) grid.get(2);
			// Example: an in-bill row with business direction 0, under a transaction type without
			// return backflush, has base quantity 10 with 4 still returnable; its due quantity is
			// worked out from 4, not from 10.
			boolean isReturnBackFlush = stockDym.getBoolean("transactiontypeid.returnbackflush");
			String qtyName = (!isReturnBackFlush && "A".equals(sourcebill)
					&& "0".equals(bill.getString("invscheme.bizdirection"))) ? "billentry.remainreturnbaseqty"
							: baseqtyName;
			BigDecimal canbfqty = getCanBFQty(stockEntry, stockDym, bill, qtyName, sourcebill);
			// Negative results are clamped to 0, so bfQty never holds a negative due quantity.
			if (canbfqty.compareTo(BigDecimal.ZERO) <= 0) {
				canbfqty = BigDecimal.ZERO;
			}
			Object entryId = bill.get(entryIdName);
			// The key has the form "type,source entry id,component entry id", e.g. "A,1001,2002";
			// getUnExistBFInfo splits it on commas and builds keys of the same form from pick
			// rows.
			String idStr = sourcebill + "," + entryId + "," + stockEntry.getPkValue();
			Set<String> set = billInfo.computeIfAbsent(entryId, k -> new HashSet<>(10));
			// getBFBillInfo has already dropped zero demands, so only a negative demand leaves a
			// key out of billInfo while the key still goes into the other three outputs.
			if (toDecimal(stockEntry.get("demandqty")).compareTo(BigDecimal.ZERO) > 0) {
				set.add(idStr);
			}
			existEntryIds.add(idStr);
			bfQty.put(idStr, canbfqty);
			bfStockEntry.put(idStr, stockEntry);
		}
	}

	/**
	 * Quantity already backflushed per key, summed over the outsourced pick and return bills made
	 * from that source row and component (charge-off bills excluded). Every key is in the result;
	 * index 0 of its list is the quantity, 0 when nothing was issued.
	 */
	public static Map<String, List<Object>> getUnExistBFInfo(List<String> unExistEntryIds) {
		return getUnExistBFInfo(unExistEntryIds, OM_PICK_ENTITYS);
	}

	static Map<String, List<Object>> getUnExistBFInfo(List<String> unExistEntryIds, String[] pickEntitys) {
		Map<String, List<Object>> res = new HashMap<>(unExistEntryIds.size());
		Set<Long> sourceBillEntryIds = new HashSet<>(16);
		Set<Long> stockEntryIds = new HashSet<>(16);
		for (String unExistEntryId : unExistEntryIds) {
			String[] split = unExistEntryId.split(",");
			// Each key needs three comma-separated parts with numeric ids, or this throws;
			// "A,1001,2002" adds 1001 to the source ids and 2002 to the component ids.
			sourceBillEntryIds.add(Long.parseLong(split[1]));
			stockEntryIds.add(Long.parseLong(split[2]));
			res.put(unExistEntryId, newInfo(BigDecimal.ZERO));
		}
		if (sourceBillEntryIds.isEmpty()) {
			return res;
		}
		QFilter filter = new QFilter("billentry.srcbillentryid", "in", sourceBillEntryIds);
		// The source and component id filters apply separately, so a pick row that pairs one
		// requested source row with another requested component is summed under its own key, which
		// may not have been requested.
		filter.and(new QFilter("billentry.mainbillentryid", "in", stockEntryIds));
		filter.and(new QFilter("ischargeoff", "=", false));
		filter.and(new QFilter("ischargeoffed", "=", false));
		Map<String, BigDecimal> qtyMap = new HashMap<>(16);
		for (String pickEntity : pickEntitys) {
			DynamicObjectCollection rows = QueryServiceHelper.query(pickEntity,
					"billentry.srcbillentity,billentry.srcbillentryid,billentry.mainbillentryid,billentry.remainreturnbaseqty",
					new QFilter[] { filter });
			for (DynamicObject row : rows) {
				// Pick rows made from om_processreport count as type B and rows from every other
				// source as type A, matching the key prefix that getBFQty builds.
				String type = "om_processreport".equals(row.getString("billentry.srcbillentity")) ? "B" : "A";
				String idStr = type + "," + row.getString("billentry.srcbillentryid") + ","
						+ row.getString("billentry.mainbillentryid");
				// Each pick row's remaining returnable quantity is made positive and added; e.g. 3
				// and -2 from two rows give 5.
				qtyMap.merge(idStr, toDecimal(row.get("billentry.remainreturnbaseqty")).abs(), BigDecimal::add);
			}
		}
		// Keys with a sum overwrite their starting value of 0.
		qtyMap.forEach((key, qty) -> res.put(key, newInfo(qty)));
		return res;
	}

	/**
	 * Recomputes the backflush status of these outsourced completion in-bill entries: F nothing
	 * due, A none issued, C all issued, E over-issued (with all), B otherwise, and the closed
	 * status when the closed components complete the entry. Listed entries without any backflushed
	 * component get F.
	 */
	public static void updateBFStatusByEntryId(List<Object> entryIdList, String entityName) {
		updateBFStatusByEntryId(entryIdList, entityName, getMftInBillSelects(), OM_STOCK, OM_PICK_ENTITYS);
	}

	static void updateBFStatusByEntryId(List<Object> entryIdList, String entityName, String selects,
			String stockEntityName, String[] pickEntitys) {
		if (entryIdList == null || entryIdList.isEmpty()) {
			return;
		}
		// Ids may come as strings or numbers; each is parsed from its string form, so a
		// non-numeric id throws.
		List<Long> entryIds = entryIdList.stream().map(e -> Long.parseLong(e.toString())).collect(Collectors.toList());
		QFilter entryFilter = new QFilter("billentry.id", "in", entryIds);
		DynamicObjectCollection bills = QueryServiceHelper.query(entityName, selects, new QFilter[] { entryFilter });
		Map<Object, Set<String>> billInfo = new HashMap<>(16);
		Map<String, BigDecimal> bfQty = new HashMap<>(16);
		Map<String, DynamicObject> bfStockEntry = new HashMap<>(16);
		List<String> existEntryIds = new ArrayList<>(16);
		// Runs as source type A on the base quantity, keyed by in-bill entry id, so the keys line
		// up with the entries being updated.
		getBFQty(billInfo, bfQty, bfStockEntry, existEntryIds, bills, "A", "billentry.baseqty", "billentry.id",
				stockEntityName);
		// existEntryIds is filled by getBFQty, so this call must come after it.
		Map<String, List<Object>> unExistRes = getUnExistBFInfo(existEntryIds, pickEntitys);
		Map<String, String> bfStatus = getStockBFStatus(unExistRes, bfQty, bfStockEntry);
		Map<Object, String> sourceBFStatus = new HashMap<>(16);
		// AutoBackFlushUtils.updateSourceBFStatus folds the component statuses into one status per
		// source entry, using billInfo to group them.
		AutoBackFlushUtils.updateSourceBFStatus(sourceBFStatus, billInfo, bfStatus);
		// For an entity with a registered updater, its statuses, which take closed components into
		// account, overwrite the ones just computed.
		if (BackFlushStatusUpdaterFactory.isSupported(entityName)) {
			sourceBFStatus.putAll(BackFlushStatusUpdaterFactory.getUpdater(entityName)
					.getSourceBillStatusWithClose(existEntryIds, billInfo, bfStatus));
		}
		logger.info("委外倒冲---倒冲状态---" + sourceBFStatus);
		// Loading with the same entry filter brings back whole bills with all their entries, not
		// only the listed ones.
		DynamicObject[] loads = BusinessDataServiceHelper.load(entityName, "billno,billentry,billentry.backflushstatus",
				new QFilter[] { entryFilter });
		for (DynamicObject load : loads) {
			for (DynamicObject billentry : load.getDynamicObjectCollection("billentry")) {
				String status = sourceBFStatus.get(billentry.getPkValue());
				if (status != null) {
					billentry.set("backflushstatus", status);
				} else if (entryIds.contains(billentry.getLong("id"))) {
					billentry.set("backflushstatus", "F");
				}
			}
		}
		SaveServiceHelper.update(loads);
	}

	/**
	 * Status per component key, from its due and issued quantities. For quantity type B the issued
	 * quantity is the component's actual issue.
	 */
	private static Map<String, String> getStockBFStatus(Map<String, List<Object>> unExistRes,
			Map<String, BigDecimal> bfQty, Map<String, DynamicObject> bfStockEntry) {
		Map<String, String> bfStatus = new HashMap<>(16);
		for (Map.Entry<String, List<Object>> resInfo : unExistRes.entrySet()) {
			String key = resInfo.getKey();
			DynamicObject stockEntry = bfStockEntry.get(key);
			// Keys without a component row, such as those brought in by the separate filters in
			// getUnExistBFInfo, get no status.
			if (stockEntry == null) {
				continue;
			}
			BigDecimal issued = (BigDecimal) resInfo.getValue().get(0);
			if ("B".equals(stockEntry.getString("qtytype"))) {
				issued = toDecimal(stockEntry.get("actissueqty"));
			}
			// getBFQty fills bfQty and bfStockEntry together, so every key that reaches this line
			// has a due quantity.
			BigDecimal due = bfQty.get(key);
			String status;
			// Example: with due 5, issued 3 gives B, issued 5 gives C and issued 7 gives E; due 0
			// with issued 2 also gives E.
			if (due.compareTo(BigDecimal.ZERO) == 0 && issued.compareTo(BigDecimal.ZERO) == 0) {
				status = "F";
			} else if (issued.compareTo(BigDecimal.ZERO) == 0) {
				status = "A";
			} else if (issued.compareTo(due) < 0) {
				status = "B";
			} else if (issued.compareTo(due) == 0) {
				status = "C";
			} else {
				status = "E";
			}
			bfStatus.put(key, status);
		}
		return bfStatus;
	}

	/**
	 * Stock lists of these order entries that hold a component to backflush, keyed by order entry
	 * id.
	 */
	private static Map<Object, DynamicObject> getStockDym(Set<Object> orderEntryIds, String stockEntityName) {
		Map<Object, DynamicObject> stockMap = new HashMap<>(16);
		if (orderEntryIds.isEmpty()) {
			return stockMap;
		}
		// The replace matches only the exact text ",stockentry.beginworkbf", so in the shared
		// selects that field must follow another field for it to be removed.
		String selects = StockBackFlushUtils.getStockSelects().replace(",stockentry.beginworkbf", "");
		// getBFBillInfo still checks each component row for isbackflush B, so rows marked C are
		// never backflushed by this class.
		DynamicObject[] stocks = BusinessDataServiceHelper.load(stockEntityName, selects,
				new QFilter[] { new QFilter("orderentryid", "in", orderEntryIds),
						new QFilter("stockentry.isbackflush", "in", new String[] { "B", "C" }) });
		for (DynamicObject stock : stocks) {
			Object orderEntry = stock.get("orderentryid");
			// orderentryid may load as a basedata object or as a bare id; either way it becomes a
			// Long key, matching the Long ids getBFBillInfo looks up with.
			Object orderEntryId = orderEntry instanceof DynamicObject ? ((DynamicObject) orderEntry).getPkValue()
					: orderEntry;
			if (orderEntryId != null) {
				// If two lists point to the same order entry, the later one wins.
				stockMap.put(Long.valueOf(orderEntryId.toString()), stock);
			}
		}
		return stockMap;
	}

	/**
	 * Page filters on the stock list: production department, and closed orders only when
	 * closeorder is ticked.
	 */
	private static boolean matchStock(DynamicObject stockDym, IDataModel model) {
		if (model == null) {
			return true;
		}
		// An empty department filter matches every list; a filled one requires the list's
		// production department to be the same record.
		DynamicObject producedept = (DynamicObject) model.getValue("producedept");
		if (producedept != null) {
			DynamicObject mftdept = stockDym.getDynamicObject("mftdeptorgid");
			if (mftdept == null || !mftdept.getPkValue().equals(producedept.getPkValue())) {
				return false;
			}
		}
		Object closeOrder = model.getValue("closeorder");
		// Example: an order entry with business status C passes only when closeorder is true; any
		// other status always passes.
		return Boolean.TRUE.equals(closeOrder) || !"C".equals(stockDym.getString("orderentryid.bizstatus"));
	}

	/**
	 * Page filters on a component row: selected materials, tracking number, project and WBS.
	 */
	private static boolean matchStockEntry(DynamicObject stockEntry, IDataModel model) {
		if (model == null) {
			return true;
		}
		DynamicObjectCollection materials = (DynamicObjectCollection) model.getValue("materialidmain");
		// An empty material selection leaves components unfiltered; otherwise the component's
		// material must be one of the selected records.
		if (materials != null && !materials.isEmpty()) {
			DynamicObject material = stockEntry.getDynamicObject("materielmasterid");
			boolean found = false;
			for (DynamicObject selected : materials) {
				DynamicObject basedata = selected.getDynamicObject("fbasedataid");
				if (material != null && basedata != null && material.getPkValue().equals(basedata.getPkValue())) {
					found = true;
					break;
				}
			}
			if (!found) {
				return false;
			}
		}
		// Tracking number, project and WBS each filter only when their page field holds a value.
		return sameRef(model.getValue("tracknumber"), stockEntry.getDynamicObject("entrytracknumber"))
				&& sameRef(model.getValue("projectmain"), stockEntry.getDynamicObject("entrybdproject"))
				&& sameRef(model.getValue("wbs"), stockEntry.getDynamicObject("entrywbs"));
	}

	private static boolean sameRef(Object pageValue, DynamicObject rowValue) {
		// A page value that is not a basedata object, null included, means no filter.
		if (!(pageValue instanceof DynamicObject)) {
			return true;
		}
		return rowValue != null && rowValue.getPkValue().equals(((DynamicObject) pageValue).getPkValue());
	}

	private static List<Object> newInfo(BigDecimal qty) {
		List<Object> info = new ArrayList<>(4);
		info.add(qty);
		// Slots 1 to 3 stay null; the code shown here reads only slot 0.
		info.add(null);
		info.add(null);
		info.add(null);
		return info;
	}

	private static BigDecimal toDecimal(Object value) {
		if (value == null) {
			return BigDecimal.ZERO;
		}
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		// Any other value is parsed from its text, e.g. "12.5" or a Long 3; text that is not a
		// number throws NumberFormatException.
		String text = value.toString().trim();
		return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
	}
}
