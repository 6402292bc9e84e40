// Stand-in for the host platform: a multi-language text (language code -> text; the current language is zh_CN). Written from this project's calls.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {
    public static final String CURRENT = "zh_CN";
    public LocaleString() {}
    public LocaleString(String value) { setLocaleValue(value); }
    public static LocaleString fromMap(java.util.Map<String, String> m) { LocaleString l = new LocaleString(); l.putAll(m); return l; }
    public String getLocaleValue() {
        String v = get(CURRENT);
        return v != null || isEmpty() ? v : values().iterator().next();
    }
    public void setLocaleValue(String value) { put(CURRENT, value); }
    public String getLocaleValue_zh_CN() { return get("zh_CN"); }
    public String getLocaleValue_zh_TW() { return get("zh_TW"); }
    @Override public String toString() { String v = getLocaleValue(); return v == null ? "" : v; }
}
