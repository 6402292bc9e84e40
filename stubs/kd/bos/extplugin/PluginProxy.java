// Stand-in for the host platform: calls an extension point: the caller's default implementation and the project's own implementations registered as kind `ext`. Written from this project's calls.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.host.Registry;

public class PluginProxy<T> {
    private final T defaultImpl;
    private final List<T> plugins;

    private PluginProxy(T defaultImpl, List<T> plugins) {
        this.defaultImpl = defaultImpl;
        this.plugins = plugins;
    }

    /** {@code filter} is not used by the stand-in. */
    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String extPoint, Object filter) {
        return new PluginProxy<>(defaultImpl, Registry.create("ext", extPoint));
    }

    public static <T> PluginProxy<T> create(Class<T> type, String extPoint) {
        return create(null, type, extPoint, null);
    }

    /** The registered implementations (without the default). */
    public List<T> getPlugins() { return plugins; }

    /** The registered implementations replace the default: their results, else the default's. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        if (plugins.isEmpty()) {
            if (defaultImpl != null) results.add(call.apply(defaultImpl));
        } else {
            for (T p : plugins) results.add(call.apply(p));
        }
        return results;
    }

    public <R> List<R> callReplaceIfPresent(Function<T, R> call) { return callReplace(call); }

    /** The default first, then every registered implementation. */
    public <R> List<R> callAfter(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        if (defaultImpl != null) results.add(call.apply(defaultImpl));
        for (T p : plugins) results.add(call.apply(p));
        return results;
    }
}
