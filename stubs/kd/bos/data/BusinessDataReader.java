// Stand-in for the host platform: reads data entities and fills their references from the store. Written from this project's calls.
package kd.bos.data;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) { BusinessDataServiceHelper.loadRefence(dataEntities, type); }
}
