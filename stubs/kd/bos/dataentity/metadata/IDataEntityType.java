// Stand-in for the host platform: a data entity type (entity name and its properties). Written from this project's calls.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();
    DataEntityPropertyCollection getProperties();
    IDataEntityType getParent();
    String getDBRouteKey();
    String getAlias();
}
