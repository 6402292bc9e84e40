// Stand-in for the host platform: the Boolean field type of a DataSet. Written from this project's calls.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BooleanType extends DataType {
    private static final long serialVersionUID = 1L;

    public BooleanType() {
        super("Boolean");
    }
}
