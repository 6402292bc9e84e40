// Stand-in for the host platform: a combo (enumerated text) field property. Written from this project's calls.
package kd.bos.entity.property;

public class ComboProp extends TextProp {
    public ComboProp(String name) { super(name); }
}
