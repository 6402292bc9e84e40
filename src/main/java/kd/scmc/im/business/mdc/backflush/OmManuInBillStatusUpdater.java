/*
 * Configures the close flow for im_mdc_omcmplinbill and replaces both quantity steps with
 * OMStockBackFlushUtils versions; classification, CLOSED merge, roll-up and SQL update stay
 * inherited. It shares source bill type "A" with MftManuInBillStatusUpdater, so CLOSED-record keys
 * built by both begin the same way.
 */
package kd.scmc.im.business.mdc.backflush;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scmc.im.common.mdc.utils.OMStockBackFlushUtils;

public class OmManuInBillStatusUpdater extends AbstractBackFlushStatusUpdater {

    @Override
    protected String getSourceBillType() {
        return "A";
    }

    @Override
    protected String getEntityName() {
        return "im_mdc_omcmplinbill";
    }

    @Override
    protected String getSelectString() {
        return OMStockBackFlushUtils.getMftInBillSelects();
    }

    @Override
    protected String getBaseQtyFieldName() {
        return "billentry.baseqty";
    }

    @Override
    public String getEntryKey() {
        return "billentry";
    }

    @Override
    protected BackFlushQuantityInfo getShouldFlushQuantities(DynamicObjectCollection bills) {
        BackFlushQuantityInfo info = new BackFlushQuantityInfo();
        String sourceBillType = getSourceBillType();
        String baseQtyName = getBaseQtyFieldName();
        String entryIdName = getEntryKey() + ".id";
        // Unlike the base version, no entity name is passed to getBFQty; the four info collections
        // are still filled in place.
        OMStockBackFlushUtils.getBFQty(
                info.getOriginEntryId_stockInfo(),
                info.getStockInfo_bfQty(),
                info.getStockInfo_StockEntry(),
                info.getStockInfoKeys(),
                bills, sourceBillType, baseQtyName, entryIdName
        );
        return info;
    }

    @Override
    protected Map<String, List<Object>> getActualIssueQuantities(List<String> originEntryIdStockEntryIds) {
        // Returned keys must match those built above, since calculateComponentStatus classifies
        // only keys found in both maps.
        return OMStockBackFlushUtils.getUnExistBFInfo(originEntryIdStockEntryIds);
    }
}
