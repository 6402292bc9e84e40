// Stand-in for the host platform: creates DataSets from inputs (the union of their rows). Written from this project's calls.
package kd.bos.algo;

public class Algo {
    public static Algo create(String key) {
        return new Algo();
    }

    public static AlgoContext newContext() {
        return new AlgoContext();
    }

    public DataSet createDataSet(Input... inputs) {
        DataSet first = inputs[0].read();
        if (inputs.length == 1) return first;
        DataSet[] rest = new DataSet[inputs.length - 1];
        for (int i = 1; i < inputs.length; i++) rest[i - 1] = inputs[i].read();
        return first.union(rest);
    }
}
