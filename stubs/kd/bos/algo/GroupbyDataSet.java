// Stand-in for the host platform: a grouping being built (sum/count/max ... finish, or reduceGroup). Written from this project's calls.
package kd.bos.algo;

public interface GroupbyDataSet {
    GroupbyDataSet sum(String field);

    GroupbyDataSet count();

    GroupbyDataSet max(String field);

    DataSet finish();

    DataSet reduceGroup(ReduceGroupFunctionWithCollector function);
}
