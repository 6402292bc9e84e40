// Stand-in for the host platform: receives the rows a reduce function gives out. Written from this project's calls.
package kd.bos.algo;

public interface Collector {
    void collect(Object[] values);
}
