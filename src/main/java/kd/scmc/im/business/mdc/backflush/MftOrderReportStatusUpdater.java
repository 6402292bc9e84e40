/*
 * Configures the close flow for pom_mftorderreport: source bill type "B", entries under
 * "sumentry", should-quantity from sumentry.completbsqty, and select fields from
 * StockBackFlushUtils.getMftOrderReportSelects.
 */
package kd.scmc.im.business.mdc.backflush;

import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;

public class MftOrderReportStatusUpdater extends AbstractBackFlushStatusUpdater {

    @Override
    protected String getSourceBillType() {
        return "B";
    }

    @Override
    protected String getEntityName() {
        return "pom_mftorderreport";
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
