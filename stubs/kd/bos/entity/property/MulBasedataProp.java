// Stand-in for the host platform: a multi-select basedata property (its rows hold "fbasedataid"). Written from this project's calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends FieldProp {
    private DynamicObjectType itemType;

    public MulBasedataProp(String name, DynamicObjectType itemType) { super(name); this.itemType = itemType; }

    public DynamicObjectType getItemType() {
        if (itemType == null) { itemType = new kd.bos.entity.EntryType(name); itemType.setParent(parent); }
        return itemType;
    }
}
