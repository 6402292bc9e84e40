// Stand-in for the host platform: a grouping being built (sum ... finish, or reduceGroup). Written from this project's calls.
package kd.bos.algo;

public interface GroupbyDataSet {
    GroupbyDataSet sum(String field);

    DataSet finish();

    DataSet reduceGroup(ReduceGroupFunctionWithCollector function);
}
