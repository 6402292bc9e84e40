// Stand-in for the host platform: a page's string cache; every PageCache of one page id shares the same map. Written from this project's calls.
package kd.bos.mvc.cache;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();
    private final Map<String, String> values;

    public PageCache(String pageId) {
        values = PAGES.computeIfAbsent(String.valueOf(pageId), k -> new LinkedHashMap<>());
    }

    @Override public synchronized String get(String key) { return values.get(key); }
    @Override public synchronized void put(String key, String value) { values.put(key, value); }
}
