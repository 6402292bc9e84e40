/*
 * Lets a bill's execsqlwb flag cancel write-back rules whose target entity is im_mdc_mftproorder.
 * preparePropertys asks for execsqlwb to be loaded. beforeTrack copies it into iscancel for each
 * tracked bill, and beforeExecWriteBackRule hands that value to setCancel. This shared field means
 * beforeTrack must run for a bill before its rules execute. beforeReadSourceBill widens the
 * source-bill read with quantity, order-link and issue fields, and most other overrides only
 * delegate to the base class.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCalcWriteValueEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCloseRowEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.AfterReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCloseRowEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCreateArticulationRowEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeExecWriteBackRuleEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeTrackEventArgs;
import kd.bos.entity.botp.plugin.args.FinishWriteBackEventArgs;
import kd.bos.entity.botp.plugin.args.PreparePropertysEventArgs;
import kd.bos.entity.botp.plugin.args.RollbackSaveEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 生产领料制单回写执行SQL，取消该制单单据类型的回写任务
 */
public class MftOutBackWrite extends AbstractWriteBackPlugIn {

    private static final Log logger = LogFactory.getLog(MftOutBackWrite.class);

    public static final String KEY_TRANSACTIONTYPE = "transactiontype";

    public static final String KEY_TRANSACTPRODUCT = "mpdm_transactproduct";

    /**
     * Starts as im_mdc_mftproorder; afterCommitAmount overwrites it with the target entity number
     * of each rule whose amounts were committed.
     */
    private String targetName = "im_mdc_mftproorder";

    /**
     * Carries the execsqlwb flag from beforeTrack to beforeExecWriteBackRule. Each plugin
     * instance holds its own value, which is set again for every tracked bill.
     */
    private Boolean iscancel = false;

    /**
     * The accessor and context overrides here only pass through to the base implementation.
     */
    @Override
    public LinkSetItemElement getCurrLinkSetItem() {
        return super.getCurrLinkSetItem();
    }

    @Override
    public String getOpType() {
        return super.getOpType();
    }

    @Override
    public BillEntityType getTargetSubMainType() {
        return super.getTargetSubMainType();
    }

    @Override
    public void setContext(BillEntityType targetSubMainType, String opType, LinkSetItemElement linkSetItem) {
        super.setContext(targetSubMainType, opType, linkSetItem);
    }

    @Override
    public void preparePropertys(PreparePropertysEventArgs e) {
        super.preparePropertys(e);
        // Adding execsqlwb to the loaded field keys lets beforeTrack read it with getBoolean from
        // the tracked bill.
        e.getFieldKeys().add("execsqlwb");
    }

    @Override
    public void beforeTrack(BeforeTrackEventArgs e) {
        super.beforeTrack(e);
        DynamicObject dataEntity = e.getDataEntity();
        String name = dataEntity.getDataEntityType().getName();
        // Only a production pick template bill sets the flag; bills of other entities clear it.
        if ("im_mdc_mftproorder".equalsIgnoreCase(name)){
            // A true flag here makes every later rule targeting im_mdc_mftproorder be cancelled
            // until the next bill is tracked.
            iscancel = dataEntity.getBoolean("execsqlwb");
        } else {
            iscancel = false;
        }
    }

    @Override
    public void beforeCreateArticulationRow(BeforeCreateArticulationRowEventArgs e) {
        super.beforeCreateArticulationRow(e);
    }

    /**
     * 回写执行sql入口
     */
    @Override
    public void beforeExecWriteBackRule(BeforeExecWriteBackRuleEventArgs e) {
        super.beforeExecWriteBackRule(e);
        // The test uses the rule's target entity, not the tracked bill's, so rules writing back to
        // any other entity are never cancelled by this plugin.
        String targetEntityNumber = e.getRule().getTargetEntityNumber();
        if ("im_mdc_mftproorder".equalsIgnoreCase(targetEntityNumber)) {
            logger.info("beforeExecWriteBackRule----execsqlwb----"+iscancel);
            // Example: a bill tracked with execsqlwb true gives setCancel(true) and the rule is
            // skipped; false, or a bill of another entity, lets it run.
            e.setCancel(iscancel);
        }
    }

    @Override
    public void afterCalcWriteValue(AfterCalcWriteValueEventArgs e) {
        super.afterCalcWriteValue(e);
    }

    @Override
    public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
        super.beforeReadSourceBill(e);
        // These fields are added to what is read from the source bill so that its quantity,
        // order-link and issue-mode values are present on the loaded rows.
        e.getFieldKeys().add("demandqty");
        e.getFieldKeys().add("extraratioqty");
        e.getFieldKeys().add("actissueqty");
        e.getFieldKeys().add("rejectedqty");
        e.getFieldKeys().add("wipqty");
        e.getFieldKeys().add("feedingqty");
        e.getFieldKeys().add("scrapqty");
        e.getFieldKeys().add("feedingqty");
        e.getFieldKeys().add("useqty");
        e.getFieldKeys().add("cansendqty");
        e.getFieldKeys().add("unissueqty");
        e.getFieldKeys().add("orderno");
        e.getFieldKeys().add("orderentryid");
        e.getFieldKeys().add("orderid");
        e.getFieldKeys().add("fixscrap");
        e.getFieldKeys().add("qtytype");
        e.getFieldKeys().add("isbackflush");
        e.getFieldKeys().add("iskeypart");
        e.getFieldKeys().add("issuemode");
        e.getFieldKeys().add("standqty");
    }

    /**
     * Unlike the other handlers, this override does not call super, so the base handling for this
     * event does not run.
     */
    @Override
    public void afterReadSourceBill(AfterReadSourceBillEventArgs e) {
    }

    @Override
    public void afterCommitAmount(AfterCommitAmountEventArgs e) {
        super.afterCommitAmount(e);
        // Records the target entity of the rule just committed; the field is overwritten on every
        // commit.
        targetName = e.getRule().getTargetEntityNumber();
    }

    @Override
    public void beforeExcessCheck(BeforeExcessCheckEventArgs e) {
        super.beforeExcessCheck(e);
    }

    @Override
    public void afterExcessCheck(AfterExcessCheckEventArgs e) {
        super.afterExcessCheck(e);
    }

    @Override
    public void beforeCloseRow(BeforeCloseRowEventArgs e) {
        super.beforeCloseRow(e);
    }

    @Override
    public void afterCloseRow(AfterCloseRowEventArgs e) {
        super.afterCloseRow(e);
    }

    @Override
    public void beforeSaveSourceBill(BeforeSaveSourceBillEventArgs e) {
        super.beforeSaveSourceBill(e);

    }

    @Override
    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
        super.afterSaveSourceBill(e);
    }

    /**
     * Maps a bill entity name to an order entity. The three om bills give om_mftorder, and any
     * other name gives pom_mftorder, e.g. im_mdc_omfeedbill → om_mftorder.
     */
    private String getOrderName(String entity) {
        //根据制单单据名获取关联的制造订单单据名
        String name = "pom_mftorder";
        // The literals are on the left of equals, so a null entity falls through to pom_mftorder.
        if ("im_mdc_omoutbill".equals(entity) || "im_mdc_omreturnbill".equals(entity) ||
            "im_mdc_omfeedbill".equals(entity)) {
            name = "om_mftorder";
        }
        return name;
    }

    @Override
    public void finishWriteBack(FinishWriteBackEventArgs e) {
        super.finishWriteBack(e);
    }

    @Override
    public void rollbackSave(RollbackSaveEventArgs e) {
        super.rollbackSave(e);
    }

}
