// Stand-in for the host platform: a timing span; closing it records nothing. Written from this project's calls.
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {
    private final String type;
    private final String name;

    TraceSpan(String type, String name) {
        this.type = type;
        this.name = name;
    }

    @Override
    public void close() {}
}
