// Stand-in for the host platform: the primary key property ("id") of an entity or entry. Written from this project's calls.
package kd.bos.entity.property;

public class PKFieldProp extends LongProp {
    public PKFieldProp(String name) { super(name); }
    public boolean isRefId() { return false; } // the store holds no primary keys that refer to another entity's id
    public Object defaultValue() { return 0L; }
    public String getAlias() { return parent instanceof kd.bos.entity.EntryType ? "fentryid" : "fid"; } // an entry row's id column, as the registry's tables have it
}
