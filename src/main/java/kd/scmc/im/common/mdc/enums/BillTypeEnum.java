/*
 * Maps the six production and outsourced pick, feed and return bill entities to their display
 * names. Each constant pairs the entity id with a bridge whose text is resolved only when getValue
 * is called, and the static getValue finds a constant by its entity id.
 */
package kd.scmc.im.common.mdc.enums;

/**
 * 生产/委外领料类单据：name 为单据标识，value 为单据名称。
 */
public enum BillTypeEnum {

    /** 生产领料单 */
    PRO_ORDER("im_mdc_mftproorder", new MultiLangEnumBridge("生产领料单", "BillTypeEnum_0", "scmc-mm-mdc")),
    /** 生产补料单 */
    FEED_ORDER("im_mdc_mftfeedorder", new MultiLangEnumBridge("生产补料单", "BillTypeEnum_1", "scmc-mm-mdc")),
    /** 生产退料单 */
    RETURN_ORDER("im_mdc_mftreturnorder", new MultiLangEnumBridge("生产退料单", "BillTypeEnum_2", "scmc-mm-mdc")),
    /** 委外领料单 */
    PRO_BILL("im_mdc_omoutbill", new MultiLangEnumBridge("委外领料单", "BillTypeEnum_3", "scmc-mm-mdc")),
    /** 委外补料单 */
    FEED_BILL("im_mdc_omfeedbill", new MultiLangEnumBridge("委外补料单", "BillTypeEnum_4", "scmc-mm-mdc")),
    /** 委外退料单 */
    RETURN_BILL("im_mdc_omreturnbill", new MultiLangEnumBridge("委外退料单", "BillTypeEnum_5", "scmc-mm-mdc"));

    private final String name;
    private final MultiLangEnumBridge bridge;

    private BillTypeEnum(String name, MultiLangEnumBridge bridge) {
        this.name = name;
        this.bridge = bridge;
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.bridge.loadKDString();
    }

    /**
     * Display name of the bill with this entity id, or null when the id is not one of these
     * bills.
     */
    public static String getValue(String name) {
        // The constant's id is the receiver of equals, so a null argument matches nothing and ends
        // in null rather than an exception.
        for (BillTypeEnum type : values()) {
            if (type.getName().equals(name)) {
                return type.getValue();
            }
        }
        return null;
    }
}
