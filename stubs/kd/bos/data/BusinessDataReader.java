// Stand-in for the host platform: reads data entities and fills their references from the store. Written from this project's calls.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) { BusinessDataServiceHelper.loadRefence(dataEntities, type); }
    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) { return BusinessDataServiceHelper.loadSingle(pk, type); }
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type, Boolean loadReferenceData) { return BusinessDataServiceHelper.load(pks, type); }
}
