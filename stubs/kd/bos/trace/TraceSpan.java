// Stand-in for the host platform: a timing span; closing it records nothing. Written from this project's calls.
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {

    @Override
    public void close() {}
}
