// Stand-in for the host platform: grants new permission items to every role that holds a given old item, over the stored perm_roleperm rows (role, app, entity, permitem). Written from this project's calls.
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.permission.model.PermResult;

public final class AppendPermBySureAppEntPermItemUtil {
    private AppendPermBySureAppEntPermItemUtil() {}

    /** Each row: old app, entity, item, new app, entity, item, (unused). */
    public static PermResult upgrade(List<Object[]> oldToNew, StringBuilder processInfo) {
        for (Object[] row : oldToNew) {
            List<Object> roles = new ArrayList<>();
            for (DynamicObject p : Store.all("perm_roleperm")) {
                if (same(p, "app", row[0]) && same(p, "entity", row[1]) && same(p, "permitem", row[2])) roles.add(ref(p.get("role")));
            }
            for (Object role : roles) {
                boolean has = false;
                for (DynamicObject p : Store.all("perm_roleperm")) {
                    if (Objects.equals(String.valueOf(ref(p.get("role"))), String.valueOf(role)) && same(p, "app", row[3])
                            && same(p, "entity", row[4]) && same(p, "permitem", row[5])) has = true;
                }
                if (has) continue;
                JSONObject json = new JSONObject();
                json.put("role", role);
                json.put("app", row[3]);
                json.put("entity", row[4]);
                json.put("permitem", row[5]);
                Store.put(Store.fromJson("perm_roleperm", json));
                processInfo.append("role ").append(role).append(": ").append(row[4]).append(' ').append(row[5]).append(" added; ");
            }
        }
        return new PermResult(true);
    }

    private static Object ref(Object v) { return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v; }

    private static boolean same(DynamicObject p, String prop, Object value) {
        return Objects.equals(String.valueOf(ref(p.get(prop))), String.valueOf(value));
    }
}
