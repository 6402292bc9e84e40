// Stand-in for the host platform: the type of a bill entity. Written from this project's calls.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    public BillEntityType(String name) { super(name); }
}
