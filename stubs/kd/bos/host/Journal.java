// Stand-in for the host platform: what the runner prints (messages, forms shown, operation results, events, calls), in order. Written from this project's calls.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

public final class Journal {
    private static final List<String> LINES = new ArrayList<>();

    private Journal() {}

    public static synchronized void add(String kind, String text) { LINES.add(kind + ": " + text); }

    public static synchronized List<String> lines() { return new ArrayList<>(LINES); }

    public static synchronized void clear() { LINES.clear(); }
}
