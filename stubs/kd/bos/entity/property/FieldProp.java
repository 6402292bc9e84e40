// Stand-in for the host platform: a field property of an entity (untyped until a value is seen). Written from this project's calls.
package kd.bos.entity.property;

public class FieldProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicProperty {
    public FieldProp(String name) { super(name); }
}
