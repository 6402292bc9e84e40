// Stand-in for the host platform: data entity cloning. Written from this project's calls.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.CloneUtils;

public class OrmUtils {
    public static Object clone(Object dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        return new CloneUtils(onlyDbProperty, clearPrimaryKeyValue).clone(dataEntity);
    }
}
