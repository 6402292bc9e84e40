// Stand-in for the host platform: calls another app's (or this project's) service in process: the class registered as kind service under cloud/app/ServiceName; each call is recorded in the Journal. Written from this project's calls.
package kd.bos.servicehelper;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.host.Journal;
import kd.bos.host.Registry;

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
            return JSON.toJSONString(value);
        } catch (RuntimeException | StackOverflowError e) {
            return String.valueOf(value);
        }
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
