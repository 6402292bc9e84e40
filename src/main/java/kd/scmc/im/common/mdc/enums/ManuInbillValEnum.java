/*
 * Pairs each validation key with a localisable message about inbound quantities on production work
 * orders. Each message reports an audit or unaudit that would push a quantity below zero or past
 * the inbound limit. Every template carries a %s slot or positional %1$s to %3$s slots for row
 * numbers and the work order number, which must be formatted before display. getValue loads the
 * text through the constant's MultiLangEnumBridge. The two static lookups scan all constants to
 * map a key to its text, or a text back to its key.
 */
package kd.scmc.im.common.mdc.enums;

public enum ManuInbillValEnum {
    INBILLVAL51("inbillval51", new MultiLangEnumBridge("第%s行分录对应的生产工单的下推入库基本数量小于0。","ManuInbillValEnum_0", "scmc-mm-mdc")),
    INBILLVAL52("inbillval52", new MultiLangEnumBridge("第%s行分录对应的生产工单：下推入库基本数量>入库上限基本数量。","ManuInbillValEnum_1", "scmc-mm-mdc")),
    INBILLVAL106("inbillval106", new MultiLangEnumBridge("生产工单“%1$s”第%2$s行合格品入库基本数量减去第%3$s行分录入库数量小于0，反审核失败。","ManuInbillValEnum_2", "scmc-mm-mdc")),
    INBILLVAL107("inbillval107", new MultiLangEnumBridge("生产工单“%1$s”第%2$s行不合格品入库基本数量减去第%3$s行分录入库数量小于0，反审核失败。","ManuInbillValEnum_3", "scmc-mm-mdc")),
    INBILLVAL108("inbillval108", new MultiLangEnumBridge("生产工单“%1$s”第%2$s行待检品入库数量减去第%3$s行分录入库数量小于0，反审核失败。","ManuInbillValEnum_4", "scmc-mm-mdc")),
    INBILLVAL109("inbillval109", new MultiLangEnumBridge("生产工单“%1$s”第%2$s行报废品入库基本数量减去第%3$s行分录入库数量小于0，反审核失败。","ManuInbillValEnum_5", "scmc-mm-mdc")),
    INBILLVAL118("inbillval118", new MultiLangEnumBridge("第%1$s行分录入库退回数量加上生产工单“%2$s”第%3$s行合格品入库基本数量小于0，审核失败。","ManuInbillValEnum_6", "scmc-mm-mdc")),
    INBILLVAL119("inbillval119", new MultiLangEnumBridge("第%1$s行分录入库退回数量加上生产工单“%2$s”第%3$s行不合格品入库基本数量小于0，审核失败。","ManuInbillValEnum_7", "scmc-mm-mdc")),
    INBILLVAL120("inbillval120", new MultiLangEnumBridge("第%1$s行分录入库退回数量加上生产工单“%2$s”第%3$s行待检品入库数量小于0，审核失败。","ManuInbillValEnum_8", "scmc-mm-mdc")),
    INBILLVAL121("inbillval121", new MultiLangEnumBridge("第%1$s行分录入库退回数量加上生产工单“%2$s”第%3$s行报废品入库基本数量小于0，审核失败。","ManuInbillValEnum_9", "scmc-mm-mdc")),
    INBILLVAL114("inbillval114", new MultiLangEnumBridge("第%1$s行分录入库数量加上生产工单“%2$s”第%3$s行合格品入库基本数量超出入库上限，审核失败。","ManuInbillValEnum_10", "scmc-mm-mdc")),
    INBILLVAL115("inbillval115", new MultiLangEnumBridge("第%1$s行分录入库数量加上生产工单“%2$s”第%3$s行不合格品入库基本数量，超出入库上限，审核失败。","ManuInbillValEnum_11", "scmc-mm-mdc")),
    INBILLVAL116("inbillval116", new MultiLangEnumBridge("第%1$s行分录入库数量加上生产工单“%2$s”第%3$s行待检品入库数量超出入库上限，审核失败。","ManuInbillValEnum_12", "scmc-mm-mdc")),
    INBILLVAL117("inbillval117", new MultiLangEnumBridge("第%1$s行的“入库数量”加上生产工单“%2$s”第%3$s行报废品“入库基本数量”之和超出入库上限，审核失败。","ManuInbillValEnum_13", "scmc-mm-mdc")),
    INBILLVAL104("inbillval104", new MultiLangEnumBridge("生产工单“%1$s”第%2$s行合格品入库基本数量加上第%3$s行分录入库数量超过入库上限，反审核失败。","ManuInbillValEnum_14", "scmc-mm-mdc"));

    private String name;
    private String value;
    /**
     * Built from the template text, a resource key and a project name. getValue reads the message
     * only through this bridge, not from a stored string.
     */
    private MultiLangEnumBridge bridge = null;

    private ManuInbillValEnum(String name,MultiLangEnumBridge bridge) {
        this.name = name;
        this.bridge = bridge;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Loads the text on every call instead of caching it in a field. The result is still the raw
     * template with its format slots unfilled.
     */
    public String getValue() {
        return bridge.loadKDString();
    }

    /**
     * Reverse lookup by message text. The argument must equal the loaded template exactly, slots
     * included, so a message that already has a row number filled in finds nothing. With no match
     * the result is null. The loop has no break, so if two texts matched, the later constant would
     * win.
     */
    public static String getName(String value) {
        String name = null;
        ManuInbillValEnum[] all = values();
        int count = all.length;
        for(int i = 0; i < count; ++i) {
            ManuInbillValEnum status = all[i];
            if (status.getValue().equals(value)) {
                name = status.name;
            }
        }

        return name;
    }

    /**
     * Looks up a message by key. For example, "inbillval52" returns the loaded template of
     * INBILLVAL52. An unknown or null key leaves value null, because each constant's name is
     * non-null and equals(null) is false.
     */
    public static String getValue(String name) {
        String value = null;
        ManuInbillValEnum[] all = values();
        int count = all.length;
        for(int i = 0; i < count; ++i) {
            ManuInbillValEnum status = all[i];
            if (status.getName().equals(name)) {
                value = status.getValue();
            }
        }

        return value;
    }
}
