// Stand-in for the host platform: the data entity cache of a type (the store keeps no cache, so removing is empty). Written from this project's calls.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityCacheManager {
    public DataEntityCacheManager(IDataEntityType type) {}
    public void removeByDt() { }
}
