// Stand-in for another app's common helper service (mpscmm/msbd/CommonHelperService): the invoice business type for an invoice category, from stored bd_invoicebiztype rows (invoicetype, appid). Written from this project's calls.
package kd.bos.host.apps;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class CommonHelperService {

    public DynamicObject getInvoiceBizType(Long invoiceTypeId, String appId) {
        DynamicObject any = null;
        for (DynamicObject t : Store.all("bd_invoicebiztype")) {
            if (invoiceTypeId == null || AppData.id(t.get("invoicetype")) != invoiceTypeId) continue;
            String app = t.getString("appid");
            if (app == null || app.isEmpty()) { if (any == null) any = t; continue; }
            if (app.equals(appId)) return t;
        }
        return any;
    }
}
