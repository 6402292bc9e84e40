/*
 * Remembers, per thread, which operation key last ran for each combination of entity name, class
 * and point name, so a later call can tell that a different operation has arrived for the same
 * combination. cacheRepeat writes the operation into a map kept in ThreadCache under one fixed
 * key, and checkRepeat reads that map. checkRepeat can only see what cacheRepeat stored earlier in
 * the same thread's cache. The operations "unaudit" and "delete" are never reported as repeats.
 */
package kd.scmc.im.opplugin.mdc.utils;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.utils.StringUtils;

public class RepeatOpUtil {

    private static String REPEAT_CACHE_KEY = "repeat_cache_key";
    /**
     * 不参与重复判断的操作
     **/
    private static Set<String> NOT_CK_OPS = new HashSet<>(16);

    static {
        // checkRepeat returns false for these operation keys whatever was cached for the key.
        NOT_CK_OPS.addAll(Lists.newArrayList("unaudit", "delete"));
    }

    /**
     * 判断操作是否重复
     *
     * @param entityName
     * @param classType
     * @param pointName
     * @param operationKey
     * @return isRepeat
     */
    public static boolean checkRepeat(String entityName, Class classType, String pointName, String operationKey) {
        boolean isRepeat = false;
        String key = getKey(entityName, classType, pointName);
        Map<String, String> keyOpMap = (Map<String, String>) ThreadCache.get(REPEAT_CACHE_KEY);
        // With no map cached yet, an empty map means nothing ran before, so the result is false;
        // this method does not store the new map.
        keyOpMap = keyOpMap == null ? new HashMap<>(16) : keyOpMap;
        String hasExeOp = keyOpMap.get(key);
        // Example: if "audit" was cached for this key and "submit" now arrives, the call counts as
        // a repeat; "audit" arriving again does not.
        if (StringUtils.isNotEmpty(hasExeOp) && !operationKey.equals(hasExeOp)) {
            isRepeat = true;
        }
        boolean isNotCkOps = NOT_CK_OPS.contains(operationKey);
        if (isNotCkOps) {
            isRepeat = false;
        }
        return isRepeat;
    }

    /**
     * 缓存已执行的操作
     *
     * @param entityName
     * @param classType
     * @param pointName
     * @param operationKey
     */
    public static void cacheRepeat(String entityName, Class classType, String pointName, String operationKey) {
        String key = getKey(entityName, classType, pointName);
        Map<String, String> keyOpMap = (Map<String, String>) ThreadCache.get(REPEAT_CACHE_KEY);
        keyOpMap = keyOpMap == null ? new HashMap<>(16) : keyOpMap;
        keyOpMap.put(key, operationKey);
        // Writing the map back is what stores a newly created map, so later calls on this thread
        // find it.
        ThreadCache.put(REPEAT_CACHE_KEY, keyOpMap);
    }

    /**
     * Example: entity "im_bill", class com.x.Plugin and point "beforeExecute" give
     * "im_bill_com.x.Plugin_beforeExecute".
     */
    private static String getKey(String entityName, Class classType, String pointName) {
        return entityName + "_" + classType.getName() + "_" + pointName;
    }
}
