// Stand-in for the host platform: the rows of a multi-select basedata field (each row holds "fbasedataid"). Written from this project's calls.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    public MulBasedataDynamicObjectCollection(DynamicObjectType type, Object parent) { super(type, parent); }
}
