/*
 * Holds the single-letter codes stored in a work order's pick status field, from nothing picked to
 * over-picked.
 */
package kd.scmc.im.common.mdc.utils;

/**
 * 生产工单领料状态（pickstatus）。
 */
public enum ManuBillPickStatusEnum {

    /** 未领 */
    NOPICK("A"),
    /** 部分领 */
    SOMEPICK("B"),
    /** 已领完 */
    ALLPICK("C"),
    /** 超领 */
    MOREPICK("D");

    private final String value;

    private ManuBillPickStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
