/*
 * After the operation transaction, starts one background worker per bill on a fixed pool of three
 * threads and passes it the rows the chosen action should touch. Inventory rows come from the bill
 * in memory, filtered by action, while work order rows are read back from the saved bill. Without
 * a progress page id, nothing is started.
 */
package kd.scmc.im.opplugin.mdc.backdiffshare;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 差异分摊单的分摊、取消分摊、分配、取消分配操作：启动后台任务 MyTaskBackDiffShare。
 * The edit plug-in (MftBackDiffShareEdit) checks the bill, hands its page id to the operation as
 * opProgressCache and shows the progress form; this plug-in starts the worker on that page id, so
 * the counts the worker writes (backflushnum, backflushlog) and the operation key are in the page
 * cache that the edit plug-in reads when the progress form closes. The combined actions run their
 * first step: shareandpush shares, unshareandpush cancels the assignment.
 */
public class BackDiffShareTaskOp extends AbstractOperationServicePlugIn {

	/**
	 * Shared by all invocations, so at most three workers run at once across all bills.
	 */
	private static final ThreadPool THREAD_POOL = ThreadPools.newFixedThreadPool("MyTaskBackDiffShare", 3);

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		// No page id means there is no progress form to report to, so no worker is started.
		String pageId = this.getOption().getVariableValue("opProgressCache", null);
		if (StringUtils.isEmpty(pageId)) {
			return;
		}
		String opKey = e.getOperationKey();
		// The combined keys are mapped first so that getSelectInv, the page cache and the worker
		// all see the plain action key.
		if ("shareandpush".equals(opKey)) {
			opKey = "bfshare";
		} else if ("unshareandpush".equals(opKey)) {
			opKey = "ungenerate";
		}
		for (DynamicObject bill : e.getDataEntities()) {
			Object pkid = bill.getPkValue();
			DynamicObject invorg = bill.getDynamicObject("invorg");
			DynamicObject org = bill.getDynamicObject("org");
			List<DynamicObject> selectInv = getSelectInv(bill.getDynamicObjectCollection("billentry"), opKey);
			List<DynamicObject> selectMft = getSelectMft(pkid);
			// Stored under operateKey in the page cache that the edit plug-in reads on close;
			// every bill of this call writes the same value.
			new PageCache(pageId).put("operateKey", opKey);
			// RequestContext.get() is taken here, on the operation thread, and handed to the task
			// that runs on a pool thread. A missing invorg or org is passed as null.
			THREAD_POOL.execute(new MyTaskBackDiffShare(RequestContext.get(), pageId, opKey, selectInv, selectMft,
					invorg == null ? null : invorg.getPkValue(), pkid, org == null ? null : org.getPkValue()));
		}
	}

	/**
	 * 分摊：勾选且差异数量不为 0 的库存行（与编辑插件的校验相同）；取消分摊：已分摊（状态不为 A）的行；分配、取消分配：全部行。
	 */
	private List<DynamicObject> getSelectInv(DynamicObjectCollection entries, String opKey) {
		List<DynamicObject> rows = new ArrayList<>(entries.size());
		for (DynamicObject row : entries) {
			// Example: checked rows with difnum 5 or -2 are taken; a checked row with difnum 0 or
			// null is not, and neither is an unchecked row.
			if ("bfshare".equals(opKey)) {
				BigDecimal difnum = row.getBigDecimal("difnum");
				if (row.getBoolean("difshare") && difnum != null && difnum.compareTo(BigDecimal.ZERO) != 0) {
					rows.add(row);
				}
			} else if ("unbfshare".equals(opKey)) {
				// sharestatus A means not shared, so only the other rows can be unshared.
				if (!"A".equals(row.getString("sharestatus"))) {
					rows.add(row);
				}
			} else {
				rows.add(row);
			}
		}
		return rows;
	}

	/**
	 * 已保存单据中勾选的工单信息行（billentry1.orderentryid / inbasenum）。
	 */
	private List<DynamicObject> getSelectMft(Object pkid) {
		// Read from the database by id, so it reflects the committed bill, one result row per
		// billentry1 entry.
		DynamicObjectCollection query = QueryServiceHelper.query("im_mdc_backdifshare",
				"billentry1.orderentryid,billentry1.inbasenum,billentry1.difshare1",
				new QFilter[] { new QFilter("id", "=", pkid) });
		List<DynamicObject> rows = new ArrayList<>(query.size());
		for (DynamicObject row : query) {
			if (row.getBoolean("billentry1.difshare1")) {
				rows.add(row);
			}
		}
		return rows;
	}
}
