// Stand-in for another app's component-list service (bd/mpdm/IMPDMMftGenStocksUtils): recomputes the used quantity of the component lists of production order entries from their audited in-bills. Written from this project's calls.
package kd.bos.host.apps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Journal;
import kd.bos.host.Store;

/**
 * Completed base qty of an order entry = sum of baseqty over billentry rows (manuentryid = the entry) of audited
 * (billstatus C) im_mdc_mftmanuinbill / im_mdc_omcmplinbill bills. Every stockentry row of the component lists
 * (header orderentryid = the entry) of the domain's component-list entity gets useqty = completed x qtynumerator /
 * qtydenominator. The domain is an order entity name (om_mftorder -> om_mftstock) or a production domain
 * (E -> prop_mftstock, else pom_mftstock).
 */
public class IMPDMMftGenStocksUtils {
    private static final String[] IN_BILLS = { "im_mdc_mftmanuinbill", "im_mdc_omcmplinbill" };

    /** Order entry id -> completed base qty, for the entries whose component lists were updated. */
    public Map<Long, BigDecimal> aculUseQtyByOrderEntryId(java.util.Collection<?> orderEntryIds, String productionDomain) {
        Map<Long, BigDecimal> out = new LinkedHashMap<>();
        String stock = productionDomain != null && productionDomain.endsWith("_mftorder")
                ? productionDomain.replace("_mftorder", "_mftstock") : "E".equals(productionDomain) ? "prop_mftstock" : "pom_mftstock";
        for (Long entryId : AppData.ids(orderEntryIds)) {
            if (out.containsKey(entryId)) continue;
            BigDecimal done = BigDecimal.ZERO;
            for (String inBill : IN_BILLS) {
                for (DynamicObject bill : Store.all(inBill)) {
                    if (!"C".equals(bill.getString("billstatus"))) continue;
                    for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
                        if (AppData.id(row.get("manuentryid")) == entryId) done = done.add(AppData.num(row, "baseqty"));
                    }
                }
            }
            boolean found = false;
            for (DynamicObject list : Store.all(stock)) {
                if (AppData.id(list.get("orderentryid")) != entryId) continue;
                found = true;
                for (DynamicObject row : list.getDynamicObjectCollection("stockentry")) {
                    BigDecimal den = AppData.num(row, "qtydenominator");
                    if (den.signum() == 0) continue;
                    row.set("useqty", done.multiply(AppData.num(row, "qtynumerator")).divide(den, 10, RoundingMode.HALF_UP).stripTrailingZeros());
                }
                Store.put(list);
            }
            if (found) {
                out.put(entryId, done);
                Journal.add("service", "bd/mpdm useqty of order entry " + entryId + " from completed " + done.toPlainString());
            }
        }
        return out;
    }
}
