// Stand-in for the host platform: one item (value) of a combo list. Written from this project's calls.
package kd.bos.form.field;

public class ComboItem {
    private String value;

    public ComboItem(String value) { this.value = value; }

    public String getValue() { return value; }
    @Override public String toString() { return value; }
}
