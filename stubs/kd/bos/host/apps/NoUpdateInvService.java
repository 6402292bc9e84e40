// Stand-in for another app's requirement-type service (bd/sbd/NoUpdateInvService): the fields a requirement type keeps from updating stock, from stored bd_requiretype.noupdateinvfields. Written from this project's calls.
package kd.bos.host.apps;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class NoUpdateInvService {

    /** Requirement type id -> {"setnull":[fields]} for the types that name such fields (JSON or comma list). */
    public Map<Object, String> getNoUpdateFieldsByRequireTypes(String formId, String entryKey, String requireTypePath, Collection<?> reqIds) {
        Map<Object, String> out = new HashMap<>();
        for (Long id : AppData.ids(reqIds)) {
            DynamicObject type = Store.get("bd_requiretype", id);
            String fields = type == null ? null : type.getString("noupdateinvfields");
            if (fields == null || fields.trim().isEmpty()) continue;
            if (fields.trim().startsWith("{")) {
                out.put(id, fields.trim());
            } else {
                JSONArray list = new JSONArray();
                for (String f : fields.split(",")) if (!f.trim().isEmpty()) list.add(f.trim());
                JSONObject json = new JSONObject();
                json.put("setnull", list);
                out.put(id, json.toJSONString());
            }
        }
        return out;
    }
}
