// Stand-in for another app's internal-trade price service (scmc/ism/ProfitCenterGetPriceService): keeps one ism_pricetable row per bill it is asked for. Written from this project's calls.
package kd.bos.host.apps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class ProfitCenterGetPriceService {

    /** Makes a price-table row (billentity, billid, billno) for each bill that has none; gives back the bill ids handled. */
    public List<Long> genPriceTable(String entity, Collection<?> billIds) {
        List<Long> done = new ArrayList<>();
        for (Long id : AppData.ids(billIds)) {
            boolean has = false;
            for (DynamicObject r : Store.all("ism_pricetable")) if (AppData.id(r.get("billid")) == id) has = true;
            if (!has) {
                DynamicObject bill = Store.get(entity, id);
                JSONObject json = new JSONObject();
                json.put("billentity", entity);
                json.put("billid", id);
                json.put("billno", bill == null ? null : bill.getString("billno"));
                Store.put(Store.fromJson("ism_pricetable", json));
            }
            done.add(id);
        }
        return done;
    }

    /** Removes the price-table rows of the bills; gives back how many. */
    public int deletePriceTable(Collection<?> billIds) {
        List<Long> ids = AppData.ids(billIds);
        int n = 0;
        for (DynamicObject r : Store.all("ism_pricetable")) {
            if (ids.contains(AppData.id(r.get("billid")))) {
                Store.delete("ism_pricetable", r.getPkValue());
                n++;
            }
        }
        return n;
    }
}
