// Stand-in for the host platform: one selected list row (bill pk, optional entry pk). Written from this project's calls.
package kd.bos.entity.datamodel;

import java.io.Serializable;

public class ListSelectedRow implements Serializable {
    private Object primaryKeyValue;
    private Object entryPrimaryKeyValue;
    private String entryEntityKey;
    private String billNo;

    public ListSelectedRow(Object primaryKeyValue) { this.primaryKeyValue = primaryKeyValue; }

    public Object getPrimaryKeyValue() { return primaryKeyValue; }
    public Object getEntryPrimaryKeyValue() { return entryPrimaryKeyValue; }
    public void setEntryPrimaryKeyValue(Object v) { entryPrimaryKeyValue = v; }
    public String getEntryEntityKey() { return entryEntityKey; }
    public void setEntryEntityKey(String v) { entryEntityKey = v; }
    public String getBillNo() { return billNo; }
    public void setBillNo(String v) { billNo = v; }

    @Override public String toString() {
        return primaryKeyValue + (entryPrimaryKeyValue == null ? "" : "/" + entryPrimaryKeyValue) + (billNo == null ? "" : "(" + billNo + ")");
    }
}
