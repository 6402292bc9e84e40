// Stand-in for the host platform: calls another app's (or this project's) service in process: the class registered as kind service under cloud/app/ServiceName; each call is recorded in the Journal. Written from this project's calls.
package kd.bos.servicehelper;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.ValueFilter;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Journal;
import kd.bos.host.Registry;
import kd.bos.host.Runner;
import kd.bos.host.Store;

public final class DispatchServiceHelper {
    private DispatchServiceHelper() {}

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        return call(cloud + "/" + app + "/" + service, method, args);
    }

    /** Host side: the call itself (also used by the runner's call action). */
    public static Object call(String key, String method, Object... args) {
        Object[] a = args == null ? new Object[0] : args;
        Journal.add("service", key + "." + method + "(" + text(Arrays.asList(a)) + ")");
        List<String> classes = Registry.classes("service", key);
        if (classes.isEmpty()) throw new IllegalStateException("no service registered for " + key);
        try {
            Class<?> cls = Class.forName(classes.get(0));
            Object target = cls.getDeclaredConstructor().newInstance();
            for (Method m : cls.getMethods()) {
                if (!m.getName().equals(method) || m.getParameterCount() != a.length) continue;
                Object[] converted = convert(m, a);
                if (converted == null) continue;
                Object result = m.invoke(target, converted);
                Journal.add("service", key + "." + method + " -> " + text(result));
                return result;
            }
            throw new IllegalStateException("no method " + method + " with " + a.length + " arguments on " + cls.getName());
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable t = e.getTargetException();
            Journal.add("service", key + "." + method + " failed: " + t);
            if (t instanceof RuntimeException) throw (RuntimeException) t;
            throw new IllegalStateException(t);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** JSON text of a value (its string form when it does not serialize). */
    public static String text(Object value) {
        try {
            ValueFilter bills = (o, n, v) -> v instanceof DynamicObject || v instanceof DynamicObjectCollection ? Runner.toJson(v) : v;
            return JSON.toJSONString(bills.process(null, null, value), bills);
        } catch (RuntimeException | StackOverflowError e) {
            return String.valueOf(value);
        }
    }

    /** JSON whole numbers as Long, as the host's remote calls hand them over (used for the runner's arguments). */
    public static Object longs(Object v) {
        if (v instanceof Integer n) return n.longValue();
        // {"_int": n} stays an Integer and {"_date": "yyyy-MM-dd[ HH:mm:ss]"} is a Date, as the calling app hands them over
        if (v instanceof JSONObject j && j.size() == 1 && j.containsKey("_int")) return j.getInteger("_int");
        if (v instanceof JSONObject j && j.size() == 1 && j.containsKey("_date")) return TypeUtils.castToDate(j.getString("_date"));
        if (v instanceof JSONObject j) {
            j.replaceAll((k, x) -> longs(x));
            // an object keyed by ids ({"70011": ...}) is the caller's map keyed by Long ids
            if (!j.isEmpty() && j.keySet().stream().allMatch(k -> k.matches("\\d+"))) {
                java.util.Map<Object, Object> byId = new java.util.LinkedHashMap<>();
                j.forEach((k, x) -> byId.put(Long.valueOf(k), x));
                return byId;
            }
        }
        if (v instanceof JSONArray a) a.replaceAll(DispatchServiceHelper::longs);
        return v;
    }

    /** A bill given as JSON {"_entity": e, ...}: the stored one when only its id is given, else built from the JSON. */
    private static DynamicObject bill(JSONObject j) {
        String entity = j.getString("_entity");
        if (entity != null && j.size() == 2 && j.get("id") != null) {
            DynamicObject stored = Store.get(entity, j.get("id"));
            if (stored != null) return stored;
        }
        return Store.fromJson(entity == null ? "arg" : entity, j);
    }

    /** A list parameter that takes data entities (raw, or of DynamicObject), not e.g. a List<Map>. */
    private static boolean wantsRows(Type t) {
        if (!(t instanceof java.lang.reflect.ParameterizedType p)) return true;
        Type a = p.getActualTypeArguments()[0];
        return a instanceof Class<?> c && c.isAssignableFrom(DynamicObject.class);
    }

    /** The arguments fitted to the method's parameter types (JSON values are cast), or null when they do not fit. */
    private static Object[] convert(Method m, Object[] args) {
        Class<?>[] types = m.getParameterTypes();
        Type[] generic = m.getGenericParameterTypes();
        Object[] out = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Object v = args[i];
            if (v == null) {
                if (types[i].isPrimitive()) return null;
            } else if (v instanceof JSONObject j && types[i].isAssignableFrom(DynamicObject.class)) {
                v = bill(j);
            } else if (v instanceof JSONArray rows && types[i].isAssignableFrom(DynamicObjectCollection.class) && wantsRows(generic[i])
                    && rows.stream().allMatch(o -> o instanceof JSONObject)) {
                JSONObject holder = new JSONObject();
                holder.put("entry", rows);
                v = Store.fromJson("arg", holder).getDynamicObjectCollection("entry");
            } else if (!TypeUtils.getClass(generic[i]).isInstance(v) && !(types[i].isPrimitive())) {
                try {
                    v = TypeUtils.cast(v, generic[i], ParserConfig.getGlobalInstance());
                } catch (RuntimeException e) {
                    return null;
                }
            } else if (types[i].isPrimitive()) {
                try {
                    v = TypeUtils.cast(v, types[i], ParserConfig.getGlobalInstance());
                } catch (RuntimeException e) {
                    return null;
                }
            }
            out[i] = v;
        }
        return out;
    }
}
