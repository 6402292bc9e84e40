// Stand-in for other apps: small readers of stored values shared by the other-app stand-ins here. Written from this project's calls.
package kd.bos.host.apps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

final class AppData {
    private AppData() {}

    /** Id of a reference (DynamicObject), a number or numeric text; 0 if none. */
    static long id(Object v) {
        if (v instanceof DynamicObject) v = ((DynamicObject) v).getPkValue();
        if (v == null || v.toString().trim().isEmpty()) return 0L;
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    static BigDecimal num(DynamicObject o, String prop) {
        Object v = o.get(prop);
        return v == null || v.toString().isEmpty() ? BigDecimal.ZERO : new BigDecimal(v.toString());
    }

    static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    static List<Long> ids(Object values) {
        List<Long> out = new ArrayList<>();
        if (values instanceof Collection) for (Object v : (Collection<?>) values) out.add(id(v));
        else if (values instanceof Object[]) for (Object v : (Object[]) values) out.add(id(v));
        else if (values != null) out.add(id(values));
        return out;
    }
}
