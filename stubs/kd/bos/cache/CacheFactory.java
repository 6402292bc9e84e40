// Stand-in for the host platform: hands out the in-memory caches, one per region. Written from this project's calls.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() { return COMMON; }

    public DistributeSessionlessCache getDistributeSessionlessCache() { return getDistributeSessionlessCache("default"); }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, k -> new DistributeSessionlessCache());
    }

    /** Host-side: empties every region (the runner starts each scenario with empty caches). */
    public void clearAll() { regions.values().forEach(DistributeSessionlessCache::clear); }
}
