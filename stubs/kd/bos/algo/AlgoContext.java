// Stand-in for the host platform: the scope of DataSet work; closing it does nothing here. Written from this project's calls.
package kd.bos.algo;

public class AlgoContext implements AutoCloseable {
    @Override
    public void close() {
    }
}
