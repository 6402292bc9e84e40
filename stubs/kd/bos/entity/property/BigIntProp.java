// Stand-in for the host platform: a big-integer (long) field property. Written from this project's calls.
package kd.bos.entity.property;

public class BigIntProp extends LongProp {
    public BigIntProp(String name) { super(name); }
}
