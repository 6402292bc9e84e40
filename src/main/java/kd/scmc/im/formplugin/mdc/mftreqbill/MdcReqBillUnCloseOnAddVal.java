/*
 * Checks an unclose request on request bills. The row ids in the option are parsed once with the
 * close validator's parser. One query per order entity then finds which linked order entries are
 * closed, and validate walks each bill's listed rows against that map. Errors are collected per
 * bill, so one bill can report several rows.
 */
package kd.scmc.im.formplugin.mdc.mftreqbill;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 领料申请单反关闭校验。With the option "entryids" of MdcReqBillUnCloseOp: a whole bill must be closed
 * (or hold a closed row); each listed row must be closed; and a row linked to a work order entry
 * (orderentryid) cannot be reopened while that order entry is closed (bizstatus C). The order
 * entity follows the bill's materialtype (A pom, B mro, C om, E prop).
 */
public class MdcReqBillUnCloseOnAddVal extends AbstractValidator {

	@Override
	public void validate() {
		Set<Long> ids = MdcReqBillCloseOnAddVal.parseEntryIds(this.getOption().getVariableValue("entryids", "1"));
		// Built once for all bills before the loop, so each order entity is queried once per batch
		// and not once per bill.
		Map<Long, String> closedOrderEntries = getClosedOrderEntries(ids);
		for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
			DynamicObject bill = dataEntity.getDataEntity();
			// Starts from the bill status, and any closed listed row also sets it, so a whole-bill
			// unclose passes when only some rows were closed.
			boolean hasClosed = "D".equals(bill.getString("billstatus"));
			for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
				// With no id list, every row is in scope.
				boolean listed = ids == null || ids.contains(entry.getLong("id"));
				if (!listed) {
					continue;
				}
				boolean closed = "D".equals(entry.getString("rowstatus"));
				hasClosed |= closed;
				// Only a named row must itself be closed; in a whole-bill unclose, open rows are
				// skipped without an error.
				if (ids != null && !closed) {
					this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行分录未关闭，不能反关闭。",
							"MdcReqBillUnCloseOnAddVal_1", "scmc-mm-mdc"), entry.get("seq")));
				} else if (closed && closedOrderEntries.containsKey(entry.getLong("orderentryid"))) {
					// A closed row whose order entry is closed is refused. Rows with no order link
					// carry orderentryid 0, which the map never holds because 0 is filtered out
					// when the ids are collected.
					this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行分录对应的工单“%2$s”已关闭，不能反关闭。",
							"MdcReqBillUnCloseOnAddVal_2", "scmc-mm-mdc"), entry.get("seq"),
							closedOrderEntries.get(entry.getLong("orderentryid"))));
				}
			}
			// The whole-bill case where neither the bill nor any row is closed.
			if (ids == null && !hasClosed) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("单据未关闭，不能反关闭。", "MdcReqBillUnCloseOnAddVal_0", "scmc-mm-mdc"));
			}
		}
	}

	/**
	 * Closed order entries (id -> order number) among the listed rows' orderentryid.
	 */
	private Map<Long, String> getClosedOrderEntries(Set<Long> ids) {
		Map<String, Set<Long>> orderEntryIds = new HashMap<>(4);
		for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
			DynamicObject bill = dataEntity.getDataEntity();
			String materialtype = bill.getString("materialtype");
			// A bill whose materialtype has no mapped entity contributes no ids, so its rows are
			// never found closed on the order side.
			if (!MdcApplyBillUtils.entityNameMap.containsKey(materialtype)) {
				continue;
			}
			// The entity the ids are queried in; all bills of the same materialtype add to one id
			// set.
			String orderEntity = MdcApplyBillUtils.getEntityName(materialtype, 0);
			for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
				if ((ids == null || ids.contains(entry.getLong("id"))) && entry.getLong("orderentryid") != 0L) {
					orderEntryIds.computeIfAbsent(orderEntity, k -> new HashSet<>(16)).add(entry.getLong("orderentryid"));
				}
			}
		}
		Map<Long, String> closed = new HashMap<>(16);
		for (Map.Entry<String, Set<Long>> entry : orderEntryIds.entrySet()) {
			// Because of the bizstatus C filter, only closed entries come back, so an id missing
			// from the result means the entry is open or was not found.
			QFilter filter = new QFilter("treeentryentity.id", "in", entry.getValue());
			filter.and(new QFilter("treeentryentity.bizstatus", "=", "C"));
			try (DataSet ds = QueryServiceHelper.queryDataSet("MdcReqBillUnCloseOnAddVal", entry.getKey(),
					"billno,treeentryentity.id entryid", new QFilter[] { filter }, null)) {
				for (Row row : ds) {
					// Keyed by order entry id; the value is the order's billno, shown in the error
					// message.
					closed.put(row.getLong("entryid"), row.getString("billno"));
				}
			}
		}
		return closed;
	}
}
