/*
 * String keys of the backflush record bill: its entity identifier, its field keys, and one value
 * of the status field (STATUS_CLOSE), which is a value and not a field key.
 */
package kd.scmc.im.common.mdc.consts;

/**
 * Holds only static final strings, so changing a value changes the key that every referencing
 * class uses.
 */
public class BackFlushRecordConst {

    /**
     * 回冲记录单-单据标识
     **/
    public static final String RECORD_BILL_KEY = "im_mdc_backflushstock";
    /**
     * 回冲记录单-源单分录内码
     **/
    public static final String SOURCE_BILL_ENTRY_ID = "sourcebillentryid";
    /**
     * 回冲记录单-单据出库分录内码
     **/
    public static final String STOCK_ENTRY_ID = "stockentryid";
    /**
     * 回冲记录单-操作人
     **/
    public static final String OP_USER = "opuser";
    /**
     * 回冲记录单-操作时间
     **/
    public static final String OP_TIME = "optime";
    /**
     * 回冲记录单-来源单据
     **/
    public static final String SOURCE_BILL_ENTITY = "sourcebillentity";
    /**
     * 回冲记录单-来源单据分录
     **/
    public static final String SOURCE_BILL_ENTITY_TAG = "sourcebillentry";
    /**
     * 回冲记录单-业务时间
     **/
    public static final String BIZ_TIME = "biztime";
    /**
     * 回冲记录单-生产域
     **/
    public static final String PRODUCTION_DOMAIN = "productiondomain";
    /**
     * 回冲记录单-回冲状态
     **/
    public static final String STATUS = "bfstatus";
    /**
     * 回冲记录单-回冲状态-关闭
     **/
    public static final String STATUS_CLOSE = "CLOSED";
    /**
     * 回冲记录单-创建时间
     **/
    public static final String CREATE_TIME = "createtime";

}
