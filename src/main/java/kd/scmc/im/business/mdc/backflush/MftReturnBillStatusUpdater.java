/*
 * Configures the close flow for im_mdc_mftreturnbill with the same select list, entry key and
 * quantity field as MftManuInBillStatusUpdater, but source bill type "G".
 */
package kd.scmc.im.business.mdc.backflush;

import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;

public class MftReturnBillStatusUpdater extends AbstractBackFlushStatusUpdater {

    @Override
    protected String getSourceBillType() {
        return "G";
    }

    @Override
    protected String getEntityName() {
        return "im_mdc_mftreturnbill";
    }

    @Override
    protected String getSelectString() {
        return StockBackFlushUtils.getMftInBillSelects();
    }

    @Override
    protected String getBaseQtyFieldName() {
        return "billentry.baseqty";
    }

    @Override
    public String getEntryKey() {
        return "billentry";
    }
}
