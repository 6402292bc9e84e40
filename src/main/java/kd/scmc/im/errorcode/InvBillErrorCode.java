/*
 * Builds inventory-bill error codes, each pairing a fixed code with a message localized through
 * ResManager from scmc-im-common. Every getter call creates a new ErrorCode.
 */
package kd.scmc.im.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 库存单据错误码
 */
public class InvBillErrorCode {

	/**
	 * These are instance methods, so callers need an InvBillErrorCode object; each resource key
	 * selects the translated text.
	 */
	public ErrorCode getSELECT_SUPPLIER() {
		return new ErrorCode("SELECT_SUPPLIER",
				ResManager.loadKDString("请先选择供应商。", "InvBillErrorCode_0", "scmc-im-common", new Object[0]));
	}

	public ErrorCode getSELECT_PROVIDERSUPPLIER() {
		return new ErrorCode("SELECT_PROVIDERSUPPLIER",
				ResManager.loadKDString("请先选择供货供应商。", "InvBillErrorCode_1", "scmc-im-common", new Object[0]));
	}

	public ErrorCode getNO_BIZTIME() {
		return new ErrorCode("NO_BIZTIME",
				ResManager.loadKDString("请先填写业务日期。", "InvBillErrorCode_2", "scmc-im-common", new Object[0]));
	}

	public ErrorCode getERROR_UNITDISAMOUNT() {
		return new ErrorCode("ERROR_UNITDISAMOUNT",
				ResManager.loadKDString("折扣额不能小于0，也不能大于价税合计（金额）。", "InvBillErrorCode_3", "scmc-im-common",
						new Object[0]));
	}
}
