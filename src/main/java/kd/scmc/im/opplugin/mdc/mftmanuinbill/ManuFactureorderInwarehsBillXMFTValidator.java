/*
 * Runs only for the completion in-bill's audit and unaudit and routes each to one check. Both
 * checks cover joint/by-product rows, meaning added rows whose producttype is not C. Each gathers
 * ids from all bills first, queries in bulk, then walks the rows again and adds one error per
 * offending row. Orders are grouped by the entity named for each bill's productiondomain, so bills
 * of different domains are queried separately.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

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
import kd.scmc.im.common.mdc.helper.GetEntityNameHelper;

/**
 * 完工入库单联副产品行与工单变更（新增工单分录）的校验。Audit turns added joint/by-product rows into new order
 * entries; unaudit removes them again (MftManuInBillAuditUtils.dealManuInbillData).
 * <ul>
 * <li>audit: the order of such a row must exist and be audited.</li>
 * <li>unaudit: the order entry the row created must not be used by another in-bill.</li>
 * </ul>
 */
public class ManuFactureorderInwarehsBillXMFTValidator extends AbstractValidator {

	@Override
	public void validate() {
		String operate = this.getOperateKey();
		// Other entity keys or operations return without any error.
		if (!"im_mdc_mftmanuinbill".equals(this.getEntityKey())
				|| !("audit".equals(operate) || "unaudit".equals(operate))) {
			return;
		}
		if ("audit".equals(operate)) {
			checkOrderAudited();
		} else {
			checkCreatedEntryUsed();
		}
	}

	private static boolean isJointRow(DynamicObject row) {
		// isadd marks a row added on the in-bill; rows with producttype C are left out of both
		// checks.
		return row.getBoolean("isadd") && !"C".equals(row.getString("producttype"));
	}

	private void checkOrderAudited() {
		Map<String, Set<Long>> orderIds = new HashMap<>(4);
		for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
			DynamicObject bill = dataEntity.getDataEntity();
			for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
				if (isJointRow(row) && row.getLong("manubillid") != 0L) {
					orderIds.computeIfAbsent(GetEntityNameHelper.getOrderEntityName(bill.getString("productiondomain")), k -> new HashSet<>(16)).add(row.getLong("manubillid"));
				}
			}
		}
		// Ids the query does not return stay absent, so the check below treats a missing order the
		// same as an unaudited one.
		Map<Long, String> orderStatus = new HashMap<>(16);
		for (Map.Entry<String, Set<Long>> entry : orderIds.entrySet()) {
			QFilter filter = new QFilter("id", "in", entry.getValue());
			try (DataSet ds = QueryServiceHelper.queryDataSet("ManuFactureorderInwarehsBillXMFTValidator", entry.getKey(),
					"id,billstatus", new QFilter[] { filter }, null)) {
				for (Row row : ds) {
					orderStatus.put(row.getLong("id"), row.getString("billstatus"));
				}
			}
		}
		for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
			for (DynamicObject row : dataEntity.getDataEntity().getDynamicObjectCollection("billentry")) {
				if (!isJointRow(row) || row.getLong("manubillid") == 0L) {
					continue;
				}
				// Only billstatus C passes. An order in status B, or one not found, yields the
				// error with the row's seq and manubill.
				if (!"C".equals(orderStatus.get(row.getLong("manubillid")))) {
					this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
							"第%1$s行联副产品分录对应的生产工单“%2$s”不存在或未审核，不能新增工单分录。",
							"ManuFactureorderInwarehsBillXMFTValidator_0", "scmc-mm-mdc"), row.get("seq"), row.get("manubill")));
				}
			}
		}
	}

	private void checkCreatedEntryUsed() {
		Set<Long> createdEntryIds = new HashSet<>(16);
		Set<Long> billIds = new HashSet<>(16);
		for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
			DynamicObject bill = dataEntity.getDataEntity();
			billIds.add(bill.getLong("id"));
			for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
				// A null or blank pid reads as 0, so the row is skipped; a pid that is not a
				// number makes Long.parseLong throw NumberFormatException.
				long pid = row.get("pid") == null || row.getString("pid").trim().isEmpty() ? 0L : Long.parseLong(row.getString("pid").trim());
				// A non-zero pid that differs from manuentryid is taken to mean the row's order
				// entry was created for it; when the two are equal, the row is not collected.
				if (isJointRow(row) && pid != 0L && row.getLong("manuentryid") != pid) {
					createdEntryIds.add(row.getLong("manuentryid"));
				}
			}
		}
		if (createdEntryIds.isEmpty()) {
			return;
		}
		QFilter filter = new QFilter("billentry.manuentryid", "in", createdEntryIds);
		// The bills being unaudited are excluded, so a created entry referenced only within this
		// batch does not block the unaudit.
		filter.and(new QFilter("id", "not in", billIds));
		Map<Long, String> usedBy = new HashMap<>(16);
		try (DataSet ds = QueryServiceHelper.queryDataSet("ManuFactureorderInwarehsBillXMFTValidator", this.getEntityKey(),
				"billno,billentry.manuentryid manuentryid", new QFilter[] { filter }, null)) {
			for (Row row : ds) {
				// putIfAbsent keeps the first billno returned for an entry, so the message names
				// one referencing bill even when several reference it.
				usedBy.putIfAbsent(row.getLong("manuentryid"), row.getString("billno"));
			}
		}
		for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
			for (DynamicObject row : dataEntity.getDataEntity().getDynamicObjectCollection("billentry")) {
				// Looked up by manuentryid; a row with no match gets null and adds no error.
				String otherBillNo = usedBy.get(row.getLong("manuentryid"));
				if (isJointRow(row) && otherBillNo != null) {
					this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
							"第%1$s行联副产品分录生成的工单“%2$s”第%3$s行已被完工入库单“%4$s”引用，不允许反审核。",
							"ManuFactureorderInwarehsBillXMFTValidator_1", "scmc-mm-mdc"), row.get("seq"), row.get("manubill"),
							row.get("manuentry"), otherBillNo));
				}
			}
		}
	}
}
