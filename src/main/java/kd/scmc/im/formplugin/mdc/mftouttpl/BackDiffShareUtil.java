/*
 * Keeps the generation status of difference-sharing detail rows in t_im_mdc_shdifsharedetail
 * current while pick and return bills are generated from them. getupdateDetailMap traces bills
 * back to detail entry ids through srcbillentryid. The update methods batch-write status, message,
 * target entity and bill number per entry id on the scm route. checkCloseOrderBookDate separately
 * decides whether a work order may still take part in sharing, by comparing its close book date
 * with the inbound organization's close date.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 差异分摊明细（t_im_mdc_shdifsharedetail）的生成状态维护，以及工单关闭记账日期跨期判断。
 * Generation status of a detail row: A not generated (or generation failed / cancelled), C
 * generated. The row also keeps the last message and the generated pick/return bill.
 */
public class BackDiffShareUtil {

	/**
	 * Every SQL update in this class runs on this route.
	 */
	private static final DBRoute ROUTE = new DBRoute("scm");

	/**
	 * A bill id is looked up in both entities, so callers can pass pick and return bill ids
	 * together.
	 */
	private static final String[] TARGETS = { "im_mdc_mftproorder", "im_mdc_mftreturnorder" };

	/**
	 * 分录id（Map 的键）拼成 IN 列表，例如 "101,102"。
	 */
	public static String getSqlId(Map<Long, BigDecimal> resultMap) {
		return resultMap.keySet().stream().map(String::valueOf).collect(Collectors.joining(","));
	}

	/**
	 * 领料单/退料单 id 对应的差异分摊明细分录 id（目标行 srcbillentryid）及目标行数量。
	 */
	public static Map<Long, BigDecimal> getupdateDetailMap(Set<Long> billIds) {
		Map<Long, BigDecimal> detailMap = new HashMap<>(16);
		// Null or empty input returns an empty map without querying.
		if (billIds == null || billIds.isEmpty()) {
			return detailMap;
		}
		for (String target : TARGETS) {
			QFilter filter = new QFilter("id", "in", billIds);
			try (DataSet ds = QueryServiceHelper.queryDataSet("BackDiffShareUtil.getupdateDetailMap", target,
					"billentry.srcbillentryid srcbillentryid,billentry.qty qty", new QFilter[] { filter }, null)) {
				for (Row row : ds) {
					Long detailEntryId = row.getLong("srcbillentryid");
					// Target rows with no source entry, or with source entry 0, did not come from
					// a detail row and are skipped.
					if (detailEntryId == null || detailEntryId == 0L) {
						continue;
					}
					BigDecimal qty = row.getBigDecimal("qty") == null ? BigDecimal.ZERO : row.getBigDecimal("qty");
					// Quantities of target rows that point at the same detail entry are summed,
					// also across both entities: rows of 3 and 2 for entry 101 give 101 -> 5, and
					// a null qty counts as zero.
					detailMap.merge(detailEntryId, qty, BigDecimal::add);
				}
			}
		}
		return detailMap;
	}

	/**
	 * 按状态更新明细行（Map 的键）的生成状态与信息；状态 A（取消生成）同时清除已生成单据。billIds are the pick/return
	 * bills the rows were traced from.
	 */
	public static void updateDetailMsg(String status, Map<Long, BigDecimal> detailMap, Set<Long> billIds, String msg) {
		if (detailMap == null || detailMap.isEmpty()) {
			return;
		}
		// Status A also resets fgeneratebillno to a single space, dropping the generated bill;
		// other statuses keep it. Only the map's keys are used.
		if ("A".equals(status)) {
			update("update t_im_mdc_shdifsharedetail set fgeneratestatus = ?, fgeneratemsg = ?, fgeneratebillno = ' ' where fentryid = ?",
					detailMap.keySet(), status, msg);
		} else {
			update("update t_im_mdc_shdifsharedetail set fgeneratestatus = ?, fgeneratemsg = ? where fentryid = ?",
					detailMap.keySet(), status, msg);
		}
	}

	/**
	 * 下推失败：明细行（Map 的键，明细分录id）记录状态、目标单据类型及错误信息。
	 */
	public static void updateDiffShareDetail(String msg, Map<Long, DynamicObject> detailMap, String target, String status) {
		if (detailMap == null || detailMap.isEmpty()) {
			return;
		}
		// Only the keys, the detail entry ids, are written; the DynamicObject values are not read.
		updateWithTarget(detailMap.keySet(), msg, target, status);
	}

	/**
	 * 保存/提交/审核失败：按明细分录id记录状态、目标单据类型及错误信息。
	 */
	public static void updateDiffShareDetailError(String msg, List<Long> detailEntryIds, String target, String status) {
		if (detailEntryIds == null || detailEntryIds.isEmpty()) {
			return;
		}
		updateWithTarget(detailEntryIds, msg, target, status);
	}

	/**
	 * 审核成功：明细行标记为已生成（C），并记下生成的单据编号。The bill of each detail row is found through the target
	 * rows' srcbillentryid; billNos maps the audited bill ids to their numbers.
	 */
	public static void updateSuccessDiffShareDetail(Map<Object, String> billNos, List<Long> detailEntryIds, String target) {
		if (detailEntryIds == null || detailEntryIds.isEmpty()) {
			return;
		}
		Map<Long, String> detailBillNo = new HashMap<>(detailEntryIds.size());
		QFilter filter = new QFilter("billentry.srcbillentryid", "in", detailEntryIds);
		try (DataSet ds = QueryServiceHelper.queryDataSet("BackDiffShareUtil.updateSuccessDiffShareDetail", target,
				"id,billno,billentry.srcbillentryid srcbillentryid", new QFilter[] { filter }, null)) {
			for (Row row : ds) {
				// A bill number from billNos takes precedence over the number read from the
				// database; it is looked up by the row's id as the query returns it.
				String billno = billNos == null ? null : billNos.get(row.get("id"));
				// When several target rows point at one detail entry, the last row read decides
				// that entry's bill number.
				detailBillNo.put(row.getLong("srcbillentryid"), billno == null ? row.getString("billno") : billno);
			}
		}
		String msg = ResManager.loadKDString("生成成功。", "BackDiffShareUtil_0", "scmc-mm-mdc");
		List<Object[]> params = new ArrayList<>(detailEntryIds.size());
		for (Long detailEntryId : detailEntryIds) {
			String billno = detailBillNo.get(detailEntryId);
			// Detail entries with no matching target row still become C, with a single-space bill
			// number.
			params.add(new Object[] { "C", msg, target, billno == null ? " " : billno, detailEntryId });
		}
		DB.executeBatch(ROUTE, "update t_im_mdc_shdifsharedetail set fgeneratestatus = ?, fgeneratemsg = ?, "
				+ "fgenerateentity = ?, fgeneratebillno = ? where fentryid = ?", params);
	}

	/**
	 * 工单是否可参与分摊：未关闭（bizstatus 不为 C）的工单可参与；已关闭的工单取关闭记账日期（为空取关闭日期），两者都为空视为跨期；
	 * 晚于入库组织关账日期才可参与，没有关账日期时可参与。
	 *
	 * @param morder 工单查询行（treeentryentity.*）
	 * @param acctOrgCloseDateMap 入库组织id -> 关账日期
	 * @return true 未跨期
	 */
	public static Boolean checkCloseOrderBookDate(DynamicObject morder, Map<Long, Date> acctOrgCloseDateMap) {
		// Any status other than C, including null, means the order is not closed and may take
		// part.
		if (!"C".equals(morder.getString("treeentryentity.bizstatus"))) {
			return Boolean.TRUE;
		}
		Date closeBookDate = morder.getDate("treeentryentity.closebookdate");
		if (closeBookDate == null) {
			// When there is no close book date, the close time is used instead.
			closeBookDate = morder.getDate("treeentryentity.closetime");
		}
		// A closed order with neither date counts as intertemporal and is left out.
		if (closeBookDate == null) {
			return Boolean.FALSE;
		}
		Date closeDate = acctOrgCloseDateMap == null ? null
				: acctOrgCloseDateMap.get(morder.getLong("treeentryentity.inwardept"));
		// No close date for the order's inwardept means no period is closed, so the order takes
		// part.
		if (closeDate == null) {
			return Boolean.TRUE;
		}
		// The comparison is strictly later, including time of day: a close book date equal to the
		// close date gives false.
		return closeBookDate.after(closeDate);
	}

	/**
	 * Builds one parameter row per entry id and sends them in a single batch; status, message and
	 * target are the same for every row.
	 */
	private static void updateWithTarget(Collection<Long> detailEntryIds, String msg, String target, String status) {
		List<Object[]> params = new ArrayList<>(detailEntryIds.size());
		for (Long detailEntryId : detailEntryIds) {
			params.add(new Object[] { status, msg, target, detailEntryId });
		}
		DB.executeBatch(ROUTE, "update t_im_mdc_shdifsharedetail set fgeneratestatus = ?, fgeneratemsg = ?, "
				+ "fgenerateentity = ? where fentryid = ?", params);
	}

	/**
	 * The parameters follow the placeholder order of both SQL texts that updateDetailMsg passes:
	 * status, message, then entry id.
	 */
	private static void update(String sql, Collection<Long> detailEntryIds, String status, String msg) {
		List<Object[]> params = new ArrayList<>(detailEntryIds.size());
		for (Long detailEntryId : detailEntryIds) {
			params.add(new Object[] { status, msg, detailEntryId });
		}
		DB.executeBatch(ROUTE, sql, params);
	}
}
