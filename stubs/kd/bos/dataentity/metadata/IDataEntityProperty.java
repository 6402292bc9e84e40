// Stand-in for the host platform: a property of a data entity type. Written from this project's calls.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();
    String getAlias();
    String getTableGroup();
    LocaleString getDisplayName();
    IDataEntityType getParent();
}
