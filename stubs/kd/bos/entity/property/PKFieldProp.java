// Stand-in for the host platform: the primary key property ("id") of an entity or entry. Written from this project's calls.
package kd.bos.entity.property;

public class PKFieldProp extends LongProp {
    public PKFieldProp() {}
    public PKFieldProp(String name) { super(name); }
    private boolean refId;
    public boolean isRefId() { return refId; }
    public Object defaultValue() { return 0L; }
}
