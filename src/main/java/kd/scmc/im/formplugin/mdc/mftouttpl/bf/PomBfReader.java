/*
 * Supplies the domain "A" settings: stock entity pom_mftstock, the production outbound and return
 * entities, and the mapping from dynamic stock columns to property paths. PropBfReader extends
 * this class and reuses its field mapping.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl.bf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PomBfReader extends AbstractBfReader {

    @Override
    public String getStockEntity() {
        return "pom_mftstock";
    }

    @Override
    public String getProductionDomain() {
        // Equals BfSrcBillEntityMapper.POM_DOMAIN_A, the domain registered for
        // im_mdc_backflushform.
        return "A";
    }


    @Override
    public List<String> getReqOutEntities() {
        // A new list is built on each call, so callers can change it without affecting later
        // calls.
        List<String> outEntityNames = new ArrayList<>(16);
        outEntityNames.add("im_mdc_mftproorder");
        outEntityNames.add("im_mdc_mftreturnorder");
        return outEntityNames;
    }

    @Override
    public Map<String, String> buildStkDycFieldPathMap() {
        // Includes beginworkbf_stk, the column that isBfTimeBeginWorkSame reads for the begin-work
        // comparison.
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
        dycFieldPathMap.put("beginworkbf_stk", "stockentry.beginworkbf");
        dycFieldPathMap.put("qtytype_stk", "stockentry.qtytype");
        dycFieldPathMap.put("bizstatus_stk", "orderentryid.bizstatus");
        dycFieldPathMap.put("actissueqty_stk", "stockentry.actissueqty");
        return dycFieldPathMap;
    }

}
