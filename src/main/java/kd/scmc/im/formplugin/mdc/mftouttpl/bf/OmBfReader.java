/*
 * Supplies the outsourcing-domain settings: stock entity om_mftstock, domain "C", the outsourcing
 * outbound and return entities, no domain filtering, and the mapping from dynamic stock columns to
 * property paths.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl.bf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OmBfReader extends AbstractBfReader {

    @Override
    public String getStockEntity() {
        return "om_mftstock";
    }

    @Override
    public String getProductionDomain() {
        // Equals BfSrcBillEntityMapper.OM_DOMAIN_C, the domain registered for
        // im_mdc_ombackflushform.
        return "C";
    }

    @Override
    public List<String> getReqOutEntities() {
        List<String> outEntityNames = new ArrayList<>(16);
        outEntityNames.add("im_mdc_omoutbill");
        outEntityNames.add("im_mdc_omreturnbill");
        return outEntityNames;
    }

    @Override
    public boolean needFilterProductDomain() {
        // Outsourcing rows are not filtered by production domain.
        return false;
    }

    @Override
    public Map<String, String> buildStkDycFieldPathMap() {
        // The keys are the column names that BfReaderDycFilterHandle reads through getFieldIndex;
        // the values are the property paths on the stock entity that fill them.
        Map<String, String> dycFieldPathMap = new HashMap<>(16);
        dycFieldPathMap.put("returnbackflush_stk", "transactiontypeid.returnbackflush");
        dycFieldPathMap.put("baseqty_stk", "baseqty");
        dycFieldPathMap.put("precision_stk", "stockentry.materialunitid.precision");
        dycFieldPathMap.put("precisionaccount_stk", "stockentry.materialunitid.precisionaccount");
        dycFieldPathMap.put("demandqty_stk", "stockentry.demandqty");
        dycFieldPathMap.put("processseq_stk", "stockentry.processseq");
        dycFieldPathMap.put("oprno_stk", "stockentry.oprno");
        dycFieldPathMap.put("backflushtime_stk", "stockentry.backflushtime");
        dycFieldPathMap.put("isbackflush_stk", "stockentry.isbackflush");
        dycFieldPathMap.put("issuemode_stk", "stockentry.issuemode");
        dycFieldPathMap.put("qtytype_stk", "stockentry.qtytype");
        dycFieldPathMap.put("bizstatus_stk", "orderentryid.bizstatus");
        dycFieldPathMap.put("actissueqty_stk", "stockentry.actissueqty");
        return dycFieldPathMap;
    }

}
