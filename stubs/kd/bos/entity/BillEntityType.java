// Stand-in for the host platform: the type of a bill entity (bill number and status fields). Written from this project's calls.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    public BillEntityType() {}
    public BillEntityType(String name) { super(name); }
    public String getBillNo() { return "billno"; }
    public String getBillStatus() { return "billstatus"; }
}
