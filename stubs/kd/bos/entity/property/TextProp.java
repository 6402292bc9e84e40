// Stand-in for the host platform: a text field property. Written from this project's calls.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp(String name) { super(name); }
    public Object defaultValue() { return ""; }
}
