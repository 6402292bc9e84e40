/*
 * Checks that the in-bill's business date is not before the release date of each referenced order
 * entry, on submit and audit only. Order entry ids are grouped by the entity for each bill's
 * productiondomain and queried once per entity, keeping billno, entry seq and release time per
 * entry. The rows are then compared one by one.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import java.text.SimpleDateFormat;
import java.util.Date;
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
 * 完工入库单业务日期校验：提交、审核时，业务日期不能早于对应生产工单分录的下达日期（按天比较）。Rows without an order
 * entry, or whose order entry has no release time, are not checked.
 */
public class ManuFactureorderInwarehsBizDateValidator extends AbstractValidator {

	@Override
	public void validate() {
		String operate = this.getOperateKey();
		// Save and all other operations are not checked.
		if (!("submit".equals(operate) || "audit".equals(operate))) {
			return;
		}
		Map<String, Set<Long>> entryIds = new HashMap<>(4);
		for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
			DynamicObject bill = dataEntity.getDataEntity();
			String orderEntity = GetEntityNameHelper.getOrderEntityName(bill.getString("productiondomain"));
			for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
				// Rows without an order entry (id 0) are left out here, so they are never checked.
				if (row.getLong("manuentryid") != 0L) {
					entryIds.computeIfAbsent(orderEntity, k -> new HashSet<>(16)).add(row.getLong("manuentryid"));
				}
			}
		}
		Map<Long, Object[]> transmitTimes = new HashMap<>(16);
		for (Map.Entry<String, Set<Long>> entry : entryIds.entrySet()) {
			QFilter filter = new QFilter("treeentryentity.id", "in", entry.getValue());
			try (DataSet ds = QueryServiceHelper.queryDataSet("ManuFactureorderInwarehsBizDateValidator", entry.getKey(),
					"billno,treeentryentity.id entryid,treeentryentity.seq seq,treeentryentity.transmittime transmittime",
					new QFilter[] { filter }, null)) {
				for (Row row : ds) {
					// Array slots: 0 is billno, 1 is the entry seq and 2 is the release time; all
					// three are read back for the message.
					transmitTimes.put(row.getLong("entryid"),
							new Object[] { row.getString("billno"), row.get("seq"), row.getDate("transmittime") });
				}
			}
		}
		// The yyyy-MM-dd text is zero-padded, so string order matches date order and the time of
		// day is ignored. A bill dated later on the release day passes, while one dated the day
		// before fails.
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
			DynamicObject bill = dataEntity.getDataEntity();
			Date biztime = bill.getDate("biztime");
			// A bill without a business date is skipped entirely.
			if (biztime == null) {
				continue;
			}
			for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
				Object[] order = transmitTimes.get(row.getLong("manuentryid"));
				Date transmittime = order == null ? null : (Date) order[2];
				if (transmittime != null && day.format(biztime).compareTo(day.format(transmittime)) < 0) {
					this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
							"第%1$s行分录的业务日期（%2$s）早于生产工单“%3$s”第%4$s行的下达日期（%5$s）。",
							"ManuFactureorderInwarehsBizDateValidator_0", "scmc-mm-mdc"), row.get("seq"), day.format(biztime),
							order[0], order[1], day.format(transmittime)));
				}
			}
		}
	}
}
