// Stand-in for the host platform: a text field property. Written from this project's calls.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp() {}
    public TextProp(String name) { super(name); }
    public Object defaultValue() { return ""; }
    /** a whole number written into a text field is held as its text (J6b) */
    public Object convert(Object v) { return v instanceof Integer || v instanceof Long || v instanceof Short ? v.toString() : v; }
}
