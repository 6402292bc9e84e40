// Stand-in for the host platform: a form page's string cache. Written from this project's calls.
package kd.bos.form;

public interface IPageCache {
    String get(String key);
    void put(String key, String value);
}
