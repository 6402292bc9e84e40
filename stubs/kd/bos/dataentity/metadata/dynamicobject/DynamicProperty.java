// Stand-in for the host platform: a property of a dynamic entity type (name, owner type, default value). Written from this project's calls.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    protected String name;
    protected DynamicObjectType parent;
    protected boolean declared;

    public DynamicProperty(String name) { this.name = name; }

    public String getName() { return name; }
    public String getAlias() { return "f" + name; }
    public String getTableGroup() { return ""; }
    public LocaleString getDisplayName() { return new LocaleString(name); }
    public DynamicObjectType getParent() { return parent; }
    public void setParent(DynamicObjectType parent) { this.parent = parent; }
    /** a field the entity declares (scenario data names it): an object that has not set it reads its default, else null */
    public boolean isDeclared() { return declared; }
    public void setDeclared(boolean declared) { this.declared = declared; }
    /** value a newly made object holds for this property */
    public Object defaultValue() { return null; }
    /** value as this property stores it */
    public Object convert(Object value) { return value; }
    @Override public String toString() { return name; }
}
