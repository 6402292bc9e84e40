/*
 * Configures the close flow for im_mdc_mftmanuinbill: source bill type "A", entries under
 * "billentry", should-quantity from billentry.baseqty, and select fields from
 * StockBackFlushUtils.getMftInBillSelects.
 */
package kd.scmc.im.business.mdc.backflush;

import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;

public class MftManuInBillStatusUpdater extends AbstractBackFlushStatusUpdater {

    @Override
    protected String getSourceBillType() {
        return "A";
    }

    @Override
    protected String getEntityName() {
        return "im_mdc_mftmanuinbill";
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
