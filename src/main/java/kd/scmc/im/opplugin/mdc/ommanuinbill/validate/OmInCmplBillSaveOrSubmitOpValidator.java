/*
 * Checks each row of the outsourced completion in-bill during save and submit. It adds one error
 * per failed rule, tagged with the row's seq, so that all problems on all rows are reported
 * together rather than stopping at the first one.
 */
package kd.scmc.im.opplugin.mdc.ommanuinbill.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 委外完工入库单保存/提交校验（由 OmInCmplBillSaveOrSubmitOp 加入）：每行须关联委外工单（manubill/manuentryid）；
 * 仓库、调出仓库启用仓位管理时须录入仓位、调出仓位。Only submit requires the order; both operations check the
 * locations.
 */
public class OmInCmplBillSaveOrSubmitOpValidator extends AbstractValidator {

	@Override
	public void validate() {
		// The operate key decides whether the order link is checked; any key other than "submit"
		// checks only the locations.
		boolean isSubmit = "submit".equals(this.getOperateKey());
		for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
			DynamicObject bill = dataEntity.getDataEntity();
			for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
				Object seq = row.get("seq");
				// The check fails if either id is 0, that is, when the row lacks the order or the
				// order entry.
				if (isSubmit && (row.getLong("manuentryid") == 0L || row.getLong("manubillid") == 0L)) {
					this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行分录请录入委外工单。",
							"OmInCmplBillSaveOrSubmitOpValidator_0", "scmc-mm-mdc"), seq));
				}
				// Checked for the receiving warehouse here and for the transfer-out warehouse
				// below, each against its own location field.
				if (needLocation(row.getDynamicObject("warehouse"), row.getDynamicObject("location"))) {
					this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行分录的仓库启用了仓位管理，请录入仓位。",
							"OmInCmplBillSaveOrSubmitOpValidator_1", "scmc-mm-mdc"), seq));
				}
				if (needLocation(row.getDynamicObject("outwarehouse"), row.getDynamicObject("outlocation"))) {
					this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行分录的调出仓库启用了仓位管理，请录入调出仓位。",
							"OmInCmplBillSaveOrSubmitOpValidator_2", "scmc-mm-mdc"), seq));
				}
			}
		}
	}

	/**
	 * True only when a warehouse is set, it has location management on and no location is chosen;
	 * a row with no warehouse needs no location.
	 */
	private static boolean needLocation(DynamicObject warehouse, DynamicObject location) {
		return warehouse != null && warehouse.getBoolean("isopenlocation") && location == null;
	}
}
