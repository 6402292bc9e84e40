// Stand-in for the host platform: a multi-language text. Written from this project's calls.
package kd.bos.dataentity.entity;

public interface ILocaleString extends java.util.Map<String, String> {
    String getLocaleValue();
    void setLocaleValue(String value);
    String getLocaleValue_zh_CN();
    String getLocaleValue_zh_TW();
}
