// Stand-in for the host platform: a long-valued field property. Written from this project's calls.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public LongProp(String name) { super(name); }
    public Object defaultValue() { return 0L; }
    public Object convert(Object v) { return v instanceof Integer || v instanceof Short ? Long.valueOf(((Number) v).longValue()) : v; }
}
