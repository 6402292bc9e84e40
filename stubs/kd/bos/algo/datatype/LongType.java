// Stand-in for the host platform: the Long field type of a DataSet. Written from this project's calls.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class LongType extends DataType {
    private static final long serialVersionUID = 1L;

    public LongType() {
        super("Long");
    }
}
