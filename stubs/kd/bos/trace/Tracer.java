// Stand-in for the host platform: opens trace spans. Written from this project's calls.
package kd.bos.trace;

public final class Tracer {
    private Tracer() {}

    public static TraceSpan create(String type, String name) { return new TraceSpan(); }
}
