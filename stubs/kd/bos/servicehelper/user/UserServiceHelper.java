// Stand-in for the host platform: the current user (HostContext.userId), loaded from the stored bos_user when present. Written from this project's calls.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class UserServiceHelper {
    private UserServiceHelper() {}

    public static long getCurrentUserId() { return RequestContext.get().getCurrUserId(); }

    public static DynamicObject getCurrentUser(String selectFields) {
        long id = getCurrentUserId();
        DynamicObject user = Store.get("bos_user", id);
        if (user != null) return user;
        JSONObject json = new JSONObject();
        json.put("id", id);
        return Store.fromJson("bos_user", json);
    }

    /** The user's departments: bos_user entry rows (entryentity.dpt), main jobs first; part-time ones (ispartjob) only when asked for. */
    public static List<Long> getUserDepartment(Long userId, boolean includePartJob) {
        List<Long> main = new ArrayList<>(), part = new ArrayList<>();
        DynamicObject user = userId == null ? null : Store.get("bos_user", userId);
        if (user == null) return main;
        for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
            DynamicObject dpt = row.getDynamicObject("dpt");
            if (dpt == null) continue;
            (row.getBoolean("ispartjob") ? part : main).add(dpt.getLong("id"));
        }
        if (includePartJob) main.addAll(part);
        return main;
    }
}
