package kd.scmc.im.opplugin.mdc.utils;

/**
 * 操作资源排斥的常量
 */
public class RepeatOpPointConstant {

    /**
     * 保存并提交并删除操作的before_1方法
     */
    public static final String MFTReqOutBillSaveAndSubmitAndDeleteOp_1="before_1";

    /**
     * 保存并提交操作的saveOrSubmitOp方法
     */
    public static final String MFTReqOutBillSaveAndSubmitOp_1="saveOrSubmitOp";
}
