// Stand-in for the host platform: a bill (or entry row) handed to validators and conversion plug-ins, with its position. Written from this project's calls.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final DynamicObject bill;
    private final int dataEntityIndex;
    private final int rowIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this(dataEntity, dataEntityIndex, rowIndex, dataEntity);
    }

    /** An entry row of {@code bill}. */
    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex, DynamicObject bill) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
        this.bill = bill;
    }

    public DynamicObject getDataEntity() { return dataEntity; }

    public int getDataEntityIndex() { return dataEntityIndex; }

    public int getRowIndex() { return rowIndex; }

    public Object getBillPkId() { return bill.getPkValue(); }

    public String getBillNo() { return bill.getString("billno"); }

    public Object getValue(String name) { return dataEntity.get(name); }
}
