// Stand-in for another app's material unit-conversion directions (value of bd_material.unitconvertdir). Written from this project's calls.
package kd.bd.sbd.enums;

public enum UnitConvertDirEnum {
    /** Inventory unit converts to the second unit. */
    UINV_U2ND("A"),
    /** Second unit converts to the inventory unit. */
    U2ND_UINV("B"),
    /** Both ways. */
    UINVANDU2ND("C");

    private final String value;

    UnitConvertDirEnum(String value) { this.value = value; }

    public String getValue() { return value; }
}
