// Stand-in for another app's WBS service (bd/bd/BdWbsService): the WBS elements of a project, from stored bd_project and bd_wbs (project, number, name). Written from this project's calls.
package kd.bos.host.apps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class BdWbsService {

    /** {success, data: [{wbsId, wbsNumber, wbsName}]} for the project number (and the WBS number when given). */
    public Map<String, Object> queryBdWbs(String projectNumber, String wbsNumber, String a, String b, String c) {
        Map<String, Object> result = new HashMap<>();
        Long projectId = null;
        for (DynamicObject p : Store.all("bd_project")) {
            if (projectNumber != null && projectNumber.equals(p.getString("number"))) projectId = AppData.id(p.getPkValue());
        }
        if (projectId == null) {
            result.put("success", Boolean.FALSE);
            result.put("errorMsg", "project " + projectNumber + " not found");
            return result;
        }
        List<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObject w : Store.all("bd_wbs")) {
            if (AppData.id(w.get("project")) != projectId) continue;
            if (wbsNumber != null && !wbsNumber.isEmpty() && !wbsNumber.equals(w.getString("number"))) continue;
            Map<String, Object> row = new HashMap<>();
            row.put("wbsId", w.getPkValue());
            row.put("wbsNumber", w.getString("number"));
            row.put("wbsName", w.get("name") == null ? null : w.get("name").toString());
            data.add(row);
        }
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }
}
