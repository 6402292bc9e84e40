/*
 * Checks bills before unbackflush, only when the option's opKey is "unbackflush". An
 * im_mdc_ominbill whose inventory scheme direction is "1" is rejected outright. Any other bill
 * passes only if checkBill finds at least one entry whose backflushstatus is neither "D" nor "A".
 */
package kd.scmc.im.opplugin.mdc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;

public class UnBackFlushOpValidator extends AbstractValidator {
    private static final String KEY_BILLENTRY = "billentry";

    public void validate() {
        // The operation is identified from the opKey option variable, so without it no bill is
        // checked.
        String operationKey = this.getOption().getVariableValue("opKey");
        if ("unbackflush".equals(operationKey)) {
            for(int i = 0; i < this.dataEntities.length; ++i) {
                DynamicObject obj = this.dataEntities[i].getDataEntity();
                boolean isOminbill = false;
                if("im_mdc_ominbill".equals(this.getEntityKey())) {
                    String bizDirection = StockBackFlushUtils.getBizDirection(obj.getDynamicObject("invscheme"));
                    if("1".equals(bizDirection)) {
                        isOminbill = true;
                    }
                }
                // Reverse-direction bills skip checkBill, so they get only that one error.
                if(isOminbill) {
                    this.addErrorMessage(this.dataEntities[i], ResManager.loadKDString("库存事务业务方向为反向,不允许反倒冲。", "UnBackFlushOpValidator_3", "scmc-mm-mdc", new Object[0]));
                } else {
                    this.checkBill(this.dataEntities[i]);
                }
            }
        }

    }

	private boolean checkBill(ExtendedDataEntity extendedDataEntity) {
		DynamicObject obj = extendedDataEntity.getDataEntity();
		DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("billentry");
		boolean isNeedUnbackflush = false;
		// Example: entries with statuses D and A give an error; statuses D and B pass, since the B
		// entry sets isNeedUnbackflush.
		for (int i = 0; i < entryCol.size(); i++) {
			DynamicObject entryObj = entryCol.get(i);
			if (!"D".equals(entryObj.get("backflushstatus").toString())
					&& !"A".equals(entryObj.get("backflushstatus").toString()))//判断是否反倒冲过或者未反倒冲
				isNeedUnbackflush = true;
		}
		// The error is attached to the whole bill, not to an entry.
		if (!isNeedUnbackflush) {
			this.addErrorMessage(extendedDataEntity, String.format(
					ResManager.loadKDString("没有需要反倒冲的数据。", "UnBackFlushOpValidator_2", "scmc-mm-mdc", new Object[0])));
		}
		return isNeedUnbackflush;
	}
}
