// Stand-in for the host platform: one item (value) of a combo field. Written from this project's calls.
package kd.bos.entity;

public class ValueMapItem {
    private String value;
    public ValueMapItem(String value) { this.value = value; }
    public String getValue() { return value; }
}
