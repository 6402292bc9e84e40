// Stand-in for the host platform: the row type of an entry, named after its entry property. Written from this project's calls.
package kd.bos.entity;

public class EntryType extends EntityType {
    public EntryType(String name) { super(name); }
}
