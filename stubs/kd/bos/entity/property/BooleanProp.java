// Stand-in for the host platform: a boolean field property. Written from this project's calls.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp(String name) { super(name); }
    public Object defaultValue() { return Boolean.FALSE; }
}
