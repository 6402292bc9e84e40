// Stand-in for the host platform: the type of a main (header) entity. Written from this project's calls.
package kd.bos.entity;

public class MainEntityType extends EntityType {
    public MainEntityType(String name) { super(name); }

    /** the main org field: "org" when held, else the first reference to an org */
    public String getMainOrg() {
        if (getProperty("org") != null) return "org";
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : getProperties())
            if (p instanceof kd.bos.entity.property.BasedataProp b && b.getBaseEntityId().equals("bos_org")) return p.getName();
        return "org";
    }
}
