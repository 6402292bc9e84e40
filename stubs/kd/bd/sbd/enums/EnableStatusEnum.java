// Stand-in for another app's enable-status values. Written from this project's calls.
package kd.bd.sbd.enums;

public enum EnableStatusEnum {
    ENABLE("1");

    private final String value;

    EnableStatusEnum(String value) { this.value = value; }

    public String getValue() { return value; }
}
