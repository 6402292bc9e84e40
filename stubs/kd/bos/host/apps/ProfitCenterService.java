// Stand-in for another app's profit-center service (bd/bd/ProfitCenterService), from stored bd_profitcenter rows (org, internalcompany, enable). Written from this project's calls.
package kd.bos.host.apps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class ProfitCenterService {

    private static boolean enabled(DynamicObject pc) { return pc.get("enable") == null || AppData.bool(pc.get("enable")); }

    /** For each org: whether an enabled profit center belongs to it. */
    public Map<Long, Boolean> batchEnableProfitCenter(Collection<?> orgIds) {
        Map<Long, Boolean> out = new HashMap<>();
        for (Long org : AppData.ids(orgIds)) {
            boolean on = false;
            for (DynamicObject pc : Store.all("bd_profitcenter")) if (enabled(pc) && AppData.id(pc.get("org")) == org) on = true;
            out.put(org, on);
        }
        return out;
    }

    /** For each internal company that some enabled profit center is mapped to: those profit centers' ids. */
    public Map<Long, List<Long>> getProfitCenterIdsByUnitMapping(Collection<?> companyIds) {
        Map<Long, List<Long>> out = new HashMap<>();
        for (Long company : AppData.ids(companyIds)) {
            for (DynamicObject pc : Store.all("bd_profitcenter")) {
                if (enabled(pc) && AppData.id(pc.get("internalcompany")) == company) {
                    out.computeIfAbsent(company, k -> new ArrayList<>()).add(AppData.id(pc.getPkValue()));
                }
            }
        }
        return out;
    }
}
