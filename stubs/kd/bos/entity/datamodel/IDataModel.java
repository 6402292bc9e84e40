// Stand-in for the host platform: the data model of an open form: the bill being edited (header and entry rows). Written from this project's calls.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String name);
    Object getValue(String name, int rowIndex);
    void setValue(String name, Object value);
    void setValue(String name, Object value, int rowIndex);

    void beginInit();
    void endInit();

    DynamicObject getDataEntity();
    DynamicObject getDataEntity(boolean includeEntry);
    MainEntityType getDataEntityType();
    IDataEntityProperty getProperty(String name);

    DynamicObjectCollection getEntryEntity(String entryKey);
    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);
    int getEntryRowCount(String entryKey);
    int getFilterEntryRowCount(String entryKey);
    int getEntryCurrentRowIndex(String entryKey);
    void setEntryCurrentRowIndex(String entryKey, int rowIndex);

    int createNewEntryRow(String entryKey);
    int insertEntryRow(String entryKey, int rowIndex);
    int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values);
    void deleteEntryRow(String entryKey, int rowIndex);
    void deleteEntryRows(String entryKey, int[] rowIndexs);
    void deleteEntryData(String entryKey);

    java.util.Map<Object, DynamicObject> loadReferenceDataBatch(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, Object[] ids);
    void setDataChanged(boolean changed);
}
