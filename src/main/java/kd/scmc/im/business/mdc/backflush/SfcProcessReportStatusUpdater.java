/*
 * Configures the close flow for sfc_processreportbill: source bill type "C", entries under
 * "sumentry", should-quantity from sumentry.completbaseqty, and select fields from
 * StockBackFlushUtils.getSfcReportSelects.
 */
package kd.scmc.im.business.mdc.backflush;

import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;

public class SfcProcessReportStatusUpdater extends AbstractBackFlushStatusUpdater {

    @Override
    protected String getSourceBillType() {
        return "C";
    }

    @Override
    protected String getEntityName() {
        return "sfc_processreportbill";
    }

    @Override
    protected String getSelectString() {
        return StockBackFlushUtils.getSfcReportSelects();
    }

    @Override
    protected String getBaseQtyFieldName() {
        return "sumentry.completbaseqty";
    }

    @Override
    public String getEntryKey() {
        return "sumentry";
    }
}
