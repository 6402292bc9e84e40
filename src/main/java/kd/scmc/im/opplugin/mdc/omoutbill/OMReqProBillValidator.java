/*
 * Checks, for each bill entry, the in-process quantity of the linked outsourcing component list
 * row, and warns or blocks when that quantity is negative. validate first gathers every entry's
 * main bill entry id across all bills, then branches on the operation key. For submit and audit,
 * only the return bill entity is checked. Unaudit of the return bill only refuses manual unaudit
 * of backflush bills, while unaudit of other entities and charge-against of any entity run the
 * quantity check. calcPickingNum loads all component rows in one call, keyed by main bill entry
 * id, and reports against the bill that owns each entry.
 */
package kd.scmc.im.opplugin.mdc.omoutbill;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.common.mdc.enums.OperateEnum;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;

/**
 * 校验委外组件清单的“在制数量”：
 * 勾选“冲销”时，在制数=实发数量-（退料数量-本次数量）+补料数量-消耗数量；
 * 未勾选“冲销”时，在制数=实发数量-（退料数量+本次数量）+补料数量-消耗数量。
 * 在制数为负时，按业务类型的退料控制给出提示（A）或阻止（B）。
 */
public class OMReqProBillValidator extends AbstractValidator {

	private static final Log logger = LogFactory.getLog(OMReqProBillValidator.class);

	@Override
	public void validate() {

		String operate = getOperateKey();

		// Ids are gathered before the switch so component list data for all bills can be fetched
		// in one batch; the set drops duplicates when several entries share a main entry.
		Set<Long> mainBillEntryId = new HashSet<>(10);
		for (int i = 0; i < this.dataEntities.length; i++) {
			final DynamicObject obj = dataEntities[i].getDataEntity();
			for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
				final DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
				mainBillEntryId.add(entryObj.getLong("mainbillentryid"));
			}
		}

		switch (operate) {
		case "audit":
		case "submit":
			// Submit and audit of any other entity return here with no checks at all.
			if (!"im_mdc_omreturnbill".equals(this.entityKey)) {
				return;
			}
			this.calcPickingNum(operate, mainBillEntryId);
			break;
		case "unaudit":
			if ("im_mdc_omreturnbill".equals(this.entityKey)) {
				for (int i = 0; i < this.dataEntities.length; i++) {
					ExtendedDataEntity extendedDataEntity = this.dataEntities[i];
					DynamicObject dataEntity = extendedDataEntity.getDataEntity();
					// 手工并且勾选了倒冲状态，不允许反审核
					if ((this.getOption().containsVariable("ismanual"))&&
							dataEntity.getBoolean("isbackflush")) {
						this.addErrorMessage(extendedDataEntity, ResManager
								.loadKDString("倒冲委外退料单，不允许手工反审核。", "OMReqProBillValidator_10", "scmc-mm-mdc",
										new Object[0]));
					}
				}
				// Return bill unaudit ends here, so the in-process quantity check never runs for
				// it.
				return;
			}
			// Other entities on unaudit get the manual backflush check inside calcPickingNum, in
			// the same pass as the quantity check.
			this.calcPickingNum(operate, mainBillEntryId);
			break;
		case "chargeagainst":
			logger.debug("冲销开始");
			this.calcPickingNum(operate, mainBillEntryId);
			break;
		default:
			break;
		}

	}

	/**
	 * Adds an error only when the operation option carries the ismanual variable and the bill has
	 * isbackflush set; otherwise it adds nothing.
	 */
	private void validateinvsheme(ExtendedDataEntity extendedDataEntity) {
		DynamicObject dataEntity = extendedDataEntity.getDataEntity();
		// 手工并且勾选了倒冲状态，不允许反审核
		if((this.getOption().containsVariable("ismanual")) &&
				dataEntity.getBoolean("isbackflush")) {
			this.addErrorMessage(extendedDataEntity, ResManager
					.loadKDString("倒冲委外领料单，不允许手工反审核。", "OMReqProBillValidator_7", "scmc-mm-mdc",
							new Object[0]));
		}
	}


	/**
	 * The component map is keyed by the main bill entry id as a string, so each entry looks up its
	 * row with getString. A negative result leads to a warning whose text asks whether to
	 * continue, or to an error that stops the operation.
	 */
	private void calcPickingNum(String operate, Set<Long> mainBillEntryId) {
		// 主单据分录对应的委外组件清单数据
		Map<String, Map<String, Object>> mftStock = MftReqOutBillUtil
				.getMftStockByMainBillEntryIds(mainBillEntryId, "om_mftstock");

		for (int i = 0; i < this.dataEntities.length; i++) {
			final DynamicObject obj = this.dataEntities[i].getDataEntity();

			if ("unaudit".equals(operate)) {
				this.validateinvsheme(this.dataEntities[i]);
			}
			// 校验在制为负
			for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
				// 本单领料数量
				final DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
				final BigDecimal qty = entryObj.getBigDecimal("baseqty");

				// 委外组件清单信息
				Map<String, Object> manuObj = mftStock.get(entryObj.getString("mainbillentryid"));
				// An entry with no component list row is only logged and gets no message, so it
				// never blocks the operation.
				if (manuObj == null) {
					logger.error("组件清单没有数据");
					continue;
				}
				// 组件清单实发数量
				BigDecimal actissueQty = (BigDecimal) manuObj.get("stockentry.actissueqty");
				// 组件清单退料数量
				BigDecimal rejectedQty = (BigDecimal) manuObj.get("stockentry.rejectedqty");
				// 组件清单补料数量
				BigDecimal feedingQty = (BigDecimal) manuObj.get("stockentry.feedingqty");
				// 组件清单消耗数量
				BigDecimal useQty = (BigDecimal) manuObj.get("stockentry.useqty");
				// （实发数量-退料数量+本次数量+补料数量-消耗数量）--冲销
				// （实发数量-退料数量-本次数量+补料数量-消耗数量）--不冲销
				BigDecimal bigDecimal = actissueQty.subtract(rejectedQty.subtract(qty)).add(feedingQty)
						.subtract(useQty);
				// Example: actual issue 100, returned 20, this qty 30, feeding 10, used 70. With
				// charge-off, 100-(20-30)+10-70 = 50. Without it, 100-(20+30)+10-70 = -10, which
				// is negative and goes on to the control check.
				if (!obj.getBoolean("ischargeoff")) {
					    bigDecimal = actissueQty.subtract(rejectedQty.add(qty)).add(feedingQty).subtract(useQty);
				}
				logger.debug("领料基本数量" + qty.toPlainString());
				logger.debug("实发数量" + actissueQty.toPlainString());
				logger.debug("退料数量" + rejectedQty.toPlainString());
				logger.debug("补料数量" + feedingQty.toPlainString());
				logger.debug("消耗数量" + useQty.toPlainString());

				logger.debug("在制数量" + bigDecimal.toPlainString());

				// 在制数量为负时，按业务类型的退料控制给出提示或阻止
				if (bigDecimal.compareTo(BigDecimal.ZERO) < 0) {
					// The transaction type is loaded only for negative results, so entries with a
					// non-negative quantity skip the cache lookup.
					DynamicObject transactionType = BusinessDataServiceHelper
								.loadSingleFromCache(manuObj.get("transactiontypeid"), "mpdm_transactproduct");
					// 必须是退料类型业务类型
					if (transactionType.getBoolean("isreturn")) {
						// A type not flagged as return, or a returncontrol value other than A or
						// B, adds no message at all.
						if ("A".equals(transactionType.get("returncontrol"))) {
							// j + 1 gives the 1-based row in this bill; stockentry.seq is the row
							// number inside the component list.
							final String format = String.format(ResManager
									.loadKDString(
											"第%1$d行分录对应委外组件清单“%2$s” 第%3$s行分录的“在制数量”为负数，是否继续%4$s？",
											"OMReqProBillValidator_11", "scmc-mm-mdc", new Object[0]),
									j + 1, manuObj.get("billno"), manuObj.get("stockentry.seq"),
									OperateEnum.getValue(operate));
							this.addWarningMessage(this.dataEntities[i], format);
						} else if ("B".equals(transactionType.get("returncontrol"))) {
							// 不允许负数在制，业务单据为负时提交阻止并给出提示。
							final String format = String.format(ResManager.loadKDString(
									"第%1$d行分录对应委外组件清单“%2$s” 第%3$s行分录的“在制数量”为负数，不允许%4$s。",
									"OMReqProBillValidator_12", "scmc-mm-mdc", new Object[0]),
									j + 1, manuObj.get("billno"), manuObj.get("stockentry.seq"),
									OperateEnum.getValue(operate));
							this.addErrorMessage(this.dataEntities[i], format);
						}
					}
				}
			}
		}
	}

}
