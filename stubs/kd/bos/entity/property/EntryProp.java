// Stand-in for the host platform: an entry (row collection) property and its row type. Written from this project's calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicProperty {
    private DynamicObjectType itemType;

    public EntryProp(String name, DynamicObjectType itemType) { super(name); this.itemType = itemType; }

    public DynamicObjectType getItemType() { return itemType; }
}
