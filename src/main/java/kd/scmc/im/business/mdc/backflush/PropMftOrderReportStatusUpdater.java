/*
 * Configures the close flow for prop_mftorderreport with the same select list, entry key and
 * quantity field as MftOrderReportStatusUpdater, but source bill type "H" to set its keys apart.
 */
package kd.scmc.im.business.mdc.backflush;

import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;

public class PropMftOrderReportStatusUpdater extends AbstractBackFlushStatusUpdater {

    @Override
    protected String getSourceBillType() {
        return "H";
    }

    @Override
    protected String getEntityName() {
        return "prop_mftorderreport";
    }

    @Override
    protected String getSelectString() {
        return StockBackFlushUtils.getMftOrderReportSelects();
    }

    @Override
    protected String getBaseQtyFieldName() {
        return "sumentry.completbsqty";
    }

    @Override
    public String getEntryKey() {
        return "sumentry";
    }
}
