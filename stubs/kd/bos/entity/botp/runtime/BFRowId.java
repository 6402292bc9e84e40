// Stand-in for the host platform: identifies one linked row (table, bill, entry row). Written from this project's calls.
package kd.bos.entity.botp.runtime;

import java.util.Objects;

public class BFRowId {
    private final Long tableId;
    private final Long billId;
    private final Long entryId;

    public BFRowId(Long tableId, Long billId, Long entryId) {
        this.tableId = tableId;
        this.billId = billId;
        this.entryId = entryId;
    }

    public Long getTableId() {
        return tableId;
    }

    /** The header table of the entity this row belongs to. */
    public Long getMainTableId() {
        TableDefine t = TableDefine.byId(tableId);
        return t == null ? tableId : TableDefine.of(t.getEntityNumber(), t.getEntityNumber()).getTableId();
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BFRowId r && Objects.equals(tableId, r.tableId) && Objects.equals(billId, r.billId) && Objects.equals(entryId, r.entryId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableId, billId, entryId);
    }

    @Override
    public String toString() {
        return TableDefine.byId(tableId) + ":" + billId + "/" + entryId;
    }
}
