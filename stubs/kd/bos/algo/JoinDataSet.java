// Stand-in for the host platform: a join being built (on ... select ... finish). Written from this project's calls.
package kd.bos.algo;

public interface JoinDataSet {
    JoinDataSet on(String leftField, String rightField);

    /** Fields taken from either side, by name (with optional alias). */
    JoinDataSet select(String[] fields);

    JoinDataSet select(String[] leftFields, String[] rightFields);

    DataSet finish();
}
