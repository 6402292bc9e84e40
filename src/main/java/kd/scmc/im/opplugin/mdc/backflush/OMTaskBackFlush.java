/*
 * Adapts the production backflush task to outsourcing by overriding its hooks: row classification,
 * the two target bills, the conversion rule and the source entity. Classifying a return needs the
 * inventory scheme of the completion in-bills, which is looked up lazily in one query over all
 * selected rows and then cached for the task. Unbackflush splits the rows by target and merges the
 * per-target results back into the shared result map.
 */
package kd.scmc.im.opplugin.mdc.backflush;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 委外倒冲平台（im_mdc_ombackflushform）生成/反倒冲后台任务。The production twin MyTaskBackFlush does the
 * work (page-cache progress, push from om_mftstock, save/submit/audit, unbackflush); this class only
 * changes the targets: rows of an outsourcing completion in-bill (source "A") whose inventory scheme
 * is a return (bizdirection 1) go to the outsourcing return bill, every other row to the
 * outsourcing pick bill, both pushed with the default conversion rule.
 */
public class OMTaskBackFlush extends MyTaskBackFlush {

	private static final String OM_CMPL_IN_BILL = "im_mdc_omcmplinbill";

	/**
	 * The selected rows; getReturnBillMap reads them to collect every completion in-bill id in one
	 * go.
	 */
	private final List<DynamicObject> selectDym;

	/**
	 * 委外完工入库单id -> 是否退库方向
	 */
	private Map<Long, Boolean> returnBillMap;

	public OMTaskBackFlush(RequestContext rc, String pageId, List<DynamicObject> selectDym, String operateKey) {
		// Passes null as the fifth argument and a new counter starting at 0 to the production
		// constructor.
		super(rc, pageId, selectDym, operateKey, null, new AtomicInteger());
		this.selectDym = selectDym;
	}

	@Override
	protected boolean isReturnRow(DynamicObject row) {
		// Only rows from an outsourcing completion in-bill can be returns; process-report rows
		// always go to the pick bill.
		if (!"A".equals(row.getString("sourcebillentry"))) {
			return false;
		}
		// Built on first use and then reused for every later row.
		if (returnBillMap == null) {
			returnBillMap = getReturnBillMap();
		}
		// A bill id missing from the map, for example a bill not found, gives false, so the row is
		// treated as a pick.
		return Boolean.TRUE.equals(returnBillMap.get(row.getLong("sourcebillid")));
	}

	@Override
	protected String getPickTarget() {
		return "im_mdc_omoutbill";
	}

	@Override
	protected String getReturnTarget() {
		return "im_mdc_omreturnbill";
	}

	/**
	 * The production rule ids do not apply to om_mftstock, so the default rule is used.
	 */
	@Override
	protected String getRuleId(String targetName, String standardRuleId) {
		return null;
	}

	@Override
	protected String getSrcBillEntity(String sourcebillentry) {
		// Any value other than "A", including null, maps to the process report.
		return "A".equals(sourcebillentry) ? OM_CMPL_IN_BILL : "om_processreport";
	}

	/**
	 * Pick rows and return rows are undone against their own target, each on its own result map so
	 * that one target does not mark the other target's rows as missing.
	 */
	@Override
	protected void unBackFlushByBillType(List<DynamicObject> billEntryList, Map<DynamicObject, String> res,
			String pageCacheOption, String billType) {
		// Each row is split with the same test that chooses its push target, so it is undone
		// against the bill type it was pushed to.
		List<DynamicObject> pickRows = new ArrayList<>(billEntryList.size());
		List<DynamicObject> returnRows = new ArrayList<>(billEntryList.size());
		for (DynamicObject row : billEntryList) {
			(isReturnRow(row) ? returnRows : pickRows).add(row);
		}
		unBackFlushGroup(pickRows, res, pageCacheOption, getPickTarget());
		unBackFlushGroup(returnRows, res, pageCacheOption, getReturnTarget());
	}

	private void unBackFlushGroup(List<DynamicObject> rows, Map<DynamicObject, String> res, String pageCacheOption,
			String targetName) {
		if (rows.isEmpty()) {
			return;
		}
		// part starts from each row's current result; a row with no entry in res gets null.
		Map<DynamicObject, String> part = new HashMap<>(rows.size());
		for (DynamicObject row : rows) {
			part.put(row, res.get(row));
		}
		unBackFlushByTarget(rows, part, pageCacheOption, targetName);
		// Each row belongs to exactly one group, so the pick merge and the return merge do not
		// overwrite each other's rows.
		res.putAll(part);
	}

	private Map<Long, Boolean> getReturnBillMap() {
		Set<Long> billIds = new HashSet<>(16);
		for (DynamicObject row : selectDym) {
			if ("A".equals(row.getString("sourcebillentry"))) {
				billIds.add(row.getLong("sourcebillid"));
			}
		}
		Map<Long, Boolean> map = new HashMap<>(billIds.size());
		// With no completion in-bill rows, the query is skipped and the empty map makes every
		// lookup false.
		if (billIds.isEmpty()) {
			return map;
		}
		try (DataSet ds = QueryServiceHelper.queryDataSet(OMTaskBackFlush.class.getName(), OM_CMPL_IN_BILL,
				"id,invscheme.bizdirection", new QFilter[] { new QFilter("id", "in", billIds) }, null)) {
			for (Row row : ds) {
				// bizdirection "1" marks a return; any other value, or no scheme, gives false.
				map.put(row.getLong("id"), "1".equals(row.getString("invscheme.bizdirection")));
			}
		}
		return map;
	}
}
