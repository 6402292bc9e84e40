// Stand-in for the host platform: the plug-in bindings (the host's metadata) read from host-registry.txt. Written from this project's calls.
package kd.bos.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Lines {@code <kind> <key> <fully.qualified.Class>} (kind {@code table}: {@code table <entity>[.<entry>] <tableName>}); {@code #} starts a comment. */
public final class Registry {
    public static final String FILE = "host-registry.txt";
    private static Map<String, List<String>> bindings;

    private Registry() {}

    private static synchronized Map<String, List<String>> bindings() {
        if (bindings == null) {
            bindings = new HashMap<>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(open(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    int hash = line.indexOf('#');
                    String[] parts = (hash < 0 ? line : line.substring(0, hash)).trim().split("\\s+");
                    if (parts.length < 3) continue;
                    bindings.computeIfAbsent(parts[0] + " " + parts[1], k -> new ArrayList<>()).add(parts[2]);
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + FILE, e);
            }
        }
        return bindings;
    }

    private static InputStream open() throws IOException {
        InputStream in = Registry.class.getClassLoader().getResourceAsStream(FILE);
        return in != null ? in : Files.newInputStream(Path.of("src/main/resources", FILE));
    }

    /** The class names bound to {@code kind key}, in file order. */
    public static List<String> classes(String kind, String key) {
        return bindings().getOrDefault(kind + " " + key, List.of());
    }

    /** The keys bound under {@code kind}, each with its values in file order (e.g. kind {@code table}: entity -> table names). */
    public static Map<String, List<String>> all(String kind) {
        Map<String, List<String>> out = new java.util.LinkedHashMap<>();
        bindings().forEach((k, v) -> { if (k.startsWith(kind + " ")) out.put(k.substring(kind.length() + 1), v); });
        return out;
    }

    /** New instances of the classes bound to {@code kind key}. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> create(String kind, String key) {
        List<T> list = new ArrayList<>();
        for (String name : classes(kind, key)) {
            try {
                list.add((T) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("registry " + kind + " " + key + ": cannot create " + name, e);
            }
        }
        return list;
    }
}
