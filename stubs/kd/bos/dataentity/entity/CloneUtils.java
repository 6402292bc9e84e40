// Stand-in for the host platform: deep copy of a data entity (entry rows copied, references shared, ids optionally cleared). Written from this project's calls.
package kd.bos.dataentity.entity;

import java.util.*;

public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    /**
     * In this stub the onlyDbProperty argument is ignored, so every held value is copied; in the
     * platform, passing true limits the copy to properties stored in the database.
     */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) { this.clearPrimaryKeyValue = clearPrimaryKeyValue; }

    public Object clone(Object dataEntity) {
        if (dataEntity instanceof DynamicObjectCollection c) return cloneRows(c, c.getParent());
        return dataEntity instanceof DynamicObject d ? cloneObject(d) : dataEntity;
    }

    private DynamicObject cloneObject(DynamicObject d) {
        DynamicObject c = new DynamicObject(d.getDynamicObjectType());
        c.setParent(d.getParent());
        for (Map.Entry<String, Object> e : d.valueMap().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection rows) v = cloneRows(rows, c);
            else if (v instanceof LocaleString l) { LocaleString n = l instanceof OrmLocaleValue ? new OrmLocaleValue() : new LocaleString(); n.putAll(l); v = n; }
            else if (v instanceof Date t) v = new Date(t.getTime());
            if (clearPrimaryKeyValue && e.getKey().equals("id")) continue;
            c.valueMap().put(e.getKey(), v);
        }
        return c;
    }

    private DynamicObjectCollection cloneRows(DynamicObjectCollection rows, Object parent) {
        DynamicObjectCollection out = rows instanceof MulBasedataDynamicObjectCollection
                ? new MulBasedataDynamicObjectCollection(rows.getDynamicObjectType(), parent)
                : new DynamicObjectCollection(rows.getDynamicObjectType(), parent);
        for (DynamicObject r : rows) out.add(cloneObject(r));
        return out;
    }
}
