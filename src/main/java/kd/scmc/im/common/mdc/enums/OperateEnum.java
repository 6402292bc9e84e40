/*
 * Maps the six bill operation keys, from save to delete, to translated operation names. The static
 * getValue scans the constants by key and, unlike BillTypeEnum, falls back to the key itself, so
 * it always has some text to show.
 */
package kd.scmc.im.common.mdc.enums;

/**
 * 操作：name 为操作编码，value 为操作名称。
 */
public enum OperateEnum {

    SAVE("save", new MultiLangEnumBridge("保存", "OperateEnum_0", "scmc-mm-mdc")),
    SUBMIT("submit", new MultiLangEnumBridge("提交", "OperateEnum_1", "scmc-mm-mdc")),
    UNSUBMIT("unsubmit", new MultiLangEnumBridge("撤销", "OperateEnum_2", "scmc-mm-mdc")),
    AUDIT("audit", new MultiLangEnumBridge("审核", "OperateEnum_3", "scmc-mm-mdc")),
    UNAUDIT("unaudit", new MultiLangEnumBridge("反审核", "OperateEnum_4", "scmc-mm-mdc")),
    DELETE("delete", new MultiLangEnumBridge("删除", "OperateEnum_5", "scmc-mm-mdc"));

    private final String name;
    private final MultiLangEnumBridge bridge;

    private OperateEnum(String name, MultiLangEnumBridge bridge) {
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
     * Display name of the operation with this key. An unknown key is returned as it is.
     */
    public static String getValue(String name) {
        for (OperateEnum operate : values()) {
            if (operate.getName().equals(name)) {
                return operate.getValue();
            }
        }
        // Example: "close" is not a constant, so "close" comes back unchanged; a null key comes
        // back as null.
        return name;
    }
}
