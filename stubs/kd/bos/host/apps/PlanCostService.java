// Stand-in for another app's cost service (macc/cad/PlanCostService): checks that each requested line has a plan cost, from stored cad_plancost rows (material, effectdate). Written from this project's calls.
package kd.bos.host.apps;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class PlanCostService {

    /** {status: success|fail, detailMsg: {manuentryid: reason}} for lines whose material has no plan cost valid at the book date. */
    public Map<String, Object> planCostCalc(List<Map<String, Object>> lines) {
        Map<Long, String> fails = new HashMap<>();
        for (Map<String, Object> line : lines) {
            long material = AppData.id(line.get("material"));
            Date book = line.get("bookdate") instanceof Date ? (Date) line.get("bookdate") : null;
            boolean found = false;
            for (DynamicObject c : Store.all("cad_plancost")) {
                Date eff = c.getDate("effectdate");
                if (AppData.id(c.get("material")) == material && (book == null || eff == null || !eff.after(book))) found = true;
            }
            if (!found) fails.put(AppData.id(line.get("manuentryid")), "no plan cost for material " + material);
        }
        Map<String, Object> out = new HashMap<>();
        out.put("status", fails.isEmpty() ? "success" : "fail");
        out.put("detailMsg", fails);
        return out;
    }
}
