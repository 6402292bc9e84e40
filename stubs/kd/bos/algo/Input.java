// Stand-in for the host platform: a source of rows for Algo.createDataSet. Written from this project's calls.
package kd.bos.algo;

public interface Input {
    /** The rows of this input (read when the DataSet is created). */
    DataSet read();
}
