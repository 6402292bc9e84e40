// Stand-in for the host platform: an integer field property. Written from this project's calls.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    public IntegerProp(String name) { super(name); }
    public Object defaultValue() { return 0; }
    public Object convert(Object v) { return v instanceof Short || v instanceof Byte ? Integer.valueOf(((Number) v).intValue()) : v; }
}
