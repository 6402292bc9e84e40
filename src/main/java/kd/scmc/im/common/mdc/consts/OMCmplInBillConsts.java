/*
 * String constants for one bill: its entity key, an operation key, and keys of its fields and
 * entries.
 */
package kd.scmc.im.common.mdc.consts;

public class OMCmplInBillConsts {
    /**
     * Entity identifier of the bill; the field keys below belong to this entity.
     */
    public static final String KEY_ENTITY = "im_mdc_omcmplinbill";
    /**
     * Operation key, which is separate from the field and entry keys that follow.
     */
    public static final String OP_BACKFLUSHOUT = "backflushout";

    ///////////// 字段
    public static final String FIELD_BILLNO = "billno";
    /**
     * 表体
     */
    public static final String ENTRY_BILLENTRY = "billentry";

    /**
     * WBS
     */
    public static final String FIELD_ENTRY_WBS = "wbs";

    /**
     * 项目
     */
    public static final String FIELD_ENTRY_PROJECT = "project";

    /**
     * 工艺路线内码
     */
    public static final String FIELD_ENTRY_MANFETCHID = "manftechentryid";

    /**
     * 财务组织分录
     */
    public static final String ENTRY_ENTRYACCOUNTORG = "entryaccountorg";

}
