// Stand-in for the host platform: the type of a DataSet field (one shared instance per type). Written from this project's calls.
package kd.bos.algo;

import java.io.Serializable;

import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.datatype.DoubleType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algo.datatype.TimestampType;

public abstract class DataType implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final DataType BooleanType = new BooleanType();
    public static final DataType IntegerType = new IntegerType();
    public static final DataType LongType = new LongType();
    public static final DataType DoubleType = new DoubleType();
    public static final DataType BigDecimalType = new BigDecimalType();
    public static final DataType StringType = new StringType();
    public static final DataType DateType = new DateType();
    public static final DataType TimestampType = new TimestampType();
    public static final DataType AnyType = new AnyType();

    private final String name;

    protected DataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
