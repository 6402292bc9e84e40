/*
 * Checks a close request on request bills before the close runs. The bill status is checked first;
 * only when specific rows are named are those rows checked. parseEntryIds turns the operation
 * option into a set of row ids, and the unclose validator reuses it, so both validators read the
 * option the same way.
 */
package kd.scmc.im.formplugin.mdc.mftreqbill;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 领料申请单关闭校验。The option "entryids" ("1" = the whole bill, otherwise row ids joined by '@') is
 * the one MdcReqBillCloseOp reads: the bill must be audited and not closed, and each row to close
 * must not be closed already.
 */
public class MdcReqBillCloseOnAddVal extends AbstractValidator {

	@Override
	public void validate() {
		// A missing option defaults to "1", so the whole bill is closed and no row checks run.
		Set<Long> ids = parseEntryIds(this.getOption().getVariableValue("entryids", "1"));
		for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
			DynamicObject bill = dataEntity.getDataEntity();
			String billstatus = bill.getString("billstatus");
			// The closed status D is tested before C, so a closed bill gets only the repeat-close
			// message and not the not-audited one as well.
			if ("D".equals(billstatus)) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("单据已关闭，不能重复关闭。", "MdcReqBillCloseOnAddVal_0", "scmc-mm-mdc"));
				continue;
			}
			if (!"C".equals(billstatus)) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("只有已审核的单据才能关闭。", "MdcReqBillCloseOnAddVal_1", "scmc-mm-mdc"));
				continue;
			}
			// For a whole-bill close, the status checks above are all that apply.
			if (ids == null) {
				continue;
			}
			boolean found = false;
			for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
				if (!ids.contains(entry.getLong("id"))) {
					continue;
				}
				found = true;
				if ("D".equals(entry.getString("rowstatus"))) {
					this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行分录已关闭，不能重复关闭。",
							"MdcReqBillCloseOnAddVal_2", "scmc-mm-mdc"), entry.get("seq")));
				}
			}
			// None of the listed ids matched a row of this bill, so nothing on this bill would be
			// closed.
			if (!found) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择需要关闭的分录。", "MdcReqBillCloseOnAddVal_3", "scmc-mm-mdc"));
			}
		}
	}

	/**
	 * null for "1" (whole bill), otherwise the row ids. Example: "101@102" gives {101, 102}.
	 */
	static Set<Long> parseEntryIds(String entryids) {
		if (entryids == null || "1".equals(entryids)) {
			return null;
		}
		Set<Long> ids = new HashSet<>(16);
		// Empty pieces from a leading, trailing or doubled '@' are skipped; a piece that is not a
		// number makes Long.parseLong throw NumberFormatException.
		for (String s : entryids.split("@")) {
			if (!s.trim().isEmpty()) {
				ids.add(Long.parseLong(s.trim()));
			}
		}
		return ids;
	}
}
