/*
 * Decides, row by row, whether a joined stock and source row is kept for backflush collection.
 * handle stores the row metadata so getFieldIndex can resolve column names, then runs
 * checkPositive and calls checkNegative only when every positive condition holds. A row is kept
 * when the positive check passes and no negative condition fires. Each check computes all of its
 * flags and logs them through the context's log4BfDycHandleLimit with a prebuilt template. The
 * rowMeta field is set again by each handle call, so every lookup reads the metadata of the latest
 * call.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl.bf;

import static kd.scmc.im.formplugin.mdc.mftouttpl.bf.BfSrcBillEntityMapper.IM_MAN_IN_BILL_A;
import static kd.scmc.im.formplugin.mdc.mftouttpl.bf.BfSrcBillEntityMapper.IM_RETURN_IN_BILL_G;
import static kd.scmc.im.formplugin.mdc.mftouttpl.bf.BfSrcBillEntityMapper.POM_ORDER_REPORT_BILL_B;
import static kd.scmc.im.formplugin.mdc.mftouttpl.bf.BfSrcBillEntityMapper.PROP_ORDER_REPORT_H;
import static kd.scmc.im.formplugin.mdc.mftouttpl.bf.BfSrcBillEntityMapper.PROP_PROCESS_BILL_I;
import static kd.scmc.im.formplugin.mdc.mftouttpl.bf.BfSrcBillEntityMapper.SFC_MAN_FETCH_F;
import static kd.scmc.im.formplugin.mdc.mftouttpl.bf.BfSrcBillEntityMapper.SFC_PROCESS_BILL_C;
import static kd.scmc.im.formplugin.mdc.mftouttpl.bf.BfSrcBillEntityMapper.SFC_PRO_TRANS_BILL_D;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

public class BfReaderDycFilterHandle {

    /**
     * Supplies the backflush flag, the entity name, the close-order setting and the logging used
     * by the checks.
     */
    private final BfReaderContext ctx;
    /**
     * Replaced on each handle call; getFieldIndex reads it, so it is null until handle has run
     * once.
     */
    private RowMeta rowMeta;

    /**
     * Built once in the static block; each template's placeholder order matches the argument order
     * passed to log4BfDycHandleLimit: twelve values for the negative check and seven for the
     * positive one.
     */
    private static String CK_NEG_MSG_LOG;
    private static String CK_POS_MSG_LOG;

    static {
        StringBuilder negMsgSb = new StringBuilder();
        negMsgSb.append("BfReaderDycDealFunction-BfReaderDycFilterHandle-checkNegative，isNeedRemove==>{}：")
            .append("containBfFlag==>{}，isBfCloseOverBf==>{}，")
            .append("isNoCanBf==>{}，isOmWGTKBfFixQty==>{}，isOmWGTKNotReturnBf==>{}，")
            .append("isPropOrPomWGTKBfFixQty==>{}，isPropOrPomWGTKNotReturnBf==>{}")
            .append("，isDemandQtyZero==>{}，isWGRKQtyLessReturnQty==>{}，isOrderClose==>{}，")
            .append("isNotExistOderEnt==>{}");
        CK_NEG_MSG_LOG = negMsgSb.toString();

        StringBuilder posMsgSb = new StringBuilder();
        posMsgSb.append("BfReaderDycDealFunction-BfReaderDycFilterHandle-checkPositive，ckPass==>{}：")
            .append("containsBackFlushTime==>{}，isAlwaysBf==>{}，isNeedIssue==>{}，")
            .append("isSrcStockPropSeqEqual==>{}，isBfTimeBeginWorkSame==>{}，isWGTKNotFixAndReturnBf==>{}");
        CK_POS_MSG_LOG = posMsgSb.toString();

    }

    public BfReaderDycFilterHandle(BfReaderContext ctx) {
        this.ctx = ctx;
    }

    /***
     * 先做正向校验，通过后再做反向校验
     *
     * @param rowX
     * @param rowMeta
     * @return boolean  true=保留该行
     */
    public boolean handle(RowX rowX, RowMeta rowMeta) {
        // Has to be stored before the checks run, because every field lookup in them goes through
        // this metadata.
        this.rowMeta = rowMeta;
        boolean ckPass = checkPositive(rowX);
        if (!ckPass) {
            return false;
        }
        // Reached only for rows that passed the positive check, so rejected rows skip the negative
        // flags and their log line.
        boolean isNeedRemove = checkNegative(ctx, rowX);
        boolean isNeedCollect = !isNeedRemove;
        return isNeedCollect;
    }

    /***
     * < ---------------- negative ---------------- >
     * 1、反冲标记不为E且与行反冲标记不一致，过滤
     * 2、反冲标记为CLOSED&&可反冲<=实发反冲，过滤
     * 3、可反冲<=0且实发反冲<=0，过滤
     * 4、委外反冲单、来源类型A的负向单据：按产出反冲且固定数量，或不按产出反冲，过滤
     * 5、来源类型G：按产出反冲且固定数量，或不按产出反冲，过滤
     * 6、行领料需求量为空或为0，过滤
     * 7、来源类型A、不按产出反冲且产出数量<=退货数量，过滤
     * 8、订单行状态为C且不允许关闭订单反冲，过滤
     * 9、订单行状态为空（找不到订单分录），过滤
     *
     * @param ctx
     * @param row
     * @return boolean  true=过滤
     */
    private boolean checkNegative(BfReaderContext ctx, RowX row) {
        String backFlushFlag = ctx.getBackFlushFlag();
        String bfFlag = row.getString(getFieldIndex("bfflag"));

        // A context flag of "E" accepts any row flag; any other context flag must equal the row's
        // bfflag exactly, so context "A" with row "B" removes the row.
        boolean containBfFlag = !"E".equals(backFlushFlag) && !backFlushFlag.equals(bfFlag);
        // 2、反冲标记为CLOSED&&可反冲<=实发反冲，过滤
        BigDecimal canBfQty = row.getBigDecimal(getFieldIndex("canbfqty"));
        BigDecimal actIssueBfQty = row.getBigDecimal(getFieldIndex("actissuebfqty"));
        // Applies only when the context flag is "CLOSED"; compareTo ignores scale, so canbfqty
        // 5.00 against actissuebfqty 5 counts as equal and removes the row.
        boolean isBfCloseOverBf = "CLOSED".equals(backFlushFlag) && canBfQty.compareTo(actIssueBfQty) <= 0;
        // 3、可反冲与实发反冲均<=0
        boolean isNoCanBf = canBfQty.compareTo(BigDecimal.ZERO) <= 0
                && actIssueBfQty.compareTo(BigDecimal.ZERO) <= 0;
        // 4、委外反冲单、来源类型A的负向单据
        // 5、来源类型G
        boolean isOmBf = "im_mdc_ombackflushform".equals(ctx.getEntityName());
        String sourcebill = row.getString(getFieldIndex("sourcebillentry"));
        boolean isWGRK = "A".equals(sourcebill);
        String bizDirection = row.getString(getFieldIndex("bizdirection_src"));
        // "1" marks a negative-direction source document; any other value, including null, counts
        // as positive.
        boolean isNegDirection = "1".equals(bizDirection); // 负单据
        Boolean returnBf = row.getBoolean(getFieldIndex("returnbackflush_stk"));
        // A missing flag is read as false, so the unboxing in the boolean expressions below cannot
        // fail on null.
        returnBf = returnBf == null ? Boolean.FALSE : returnBf;
        String qtyType = row.getString(getFieldIndex("qtytype_stk"));
        // Outsourcing form, source type A and negative direction: the row is removed if it
        // backflushes by output with quantity type "B", or if it does not backflush by output at
        // all.
        boolean isOmWGTKBfFixQty = isOmBf && isWGRK && isNegDirection && returnBf
                && "B".equals(qtyType);
        boolean isOmWGTKNotReturnBf = isOmBf && isWGRK && isNegDirection && !returnBf;

        // Unlike the A rule, source type G is judged here regardless of entity name or direction.
        boolean isPropOrPomWGTK = "G".equals(sourcebill);
        boolean isPropOrPomWGTKBfFixQty = isPropOrPomWGTK && returnBf && "B".equals(qtyType);
        boolean isPropOrPomWGTKNotReturnBf = isPropOrPomWGTK && !returnBf;
        // 行领料需求量为空或为0
        BigDecimal demandQty = row.getBigDecimal(getFieldIndex("demandqty_stk"));
        // Null counts as zero, and compareTo treats 0.000 as zero too.
        boolean isDemandQtyZero = demandQty == null || demandQty.compareTo(BigDecimal.ZERO) == 0;
        // 来源类型A、不按产出反冲且产出数量<=退货数量
        BigDecimal srcQty = row.getBigDecimal(getFieldIndex("productqty"));
        BigDecimal srcReturnBaseQty = row.getBigDecimal(getFieldIndex("returnbaseqty_src"));
        // Applies to source type A in every domain, not only outsourcing: produced 10 and returned
        // 10 removes the row when return backflush is off.
        boolean isWGRKQtyLessReturnQty = !returnBf && "A".equals(sourcebill) && srcQty.compareTo(srcReturnBaseQty) <= 0;
        // 订单行关闭、订单行状态为空
        String orderBizStatus = row.getString(getFieldIndex("bizstatus_stk"));
        // Status "C" removes the row unless the context allows backflushing closed orders.
        boolean isOrderClose = !ctx.getCloseOrder() && "C".equals(orderBizStatus);
        // A null status means no order entry was joined to the row.
        boolean isNotExistOderEnt = orderBizStatus == null;

        // Every flag is already evaluated, so the log below records all of them even though any
        // single true flag removes the row.
        boolean isNeedRemove = containBfFlag || isBfCloseOverBf || isNoCanBf ||
                isOmWGTKBfFixQty || isOmWGTKNotReturnBf ||
                isPropOrPomWGTKBfFixQty || isPropOrPomWGTKNotReturnBf || isDemandQtyZero
                || isWGRKQtyLessReturnQty
                || isOrderClose || isNotExistOderEnt;
        ctx.log4BfDycHandleLimit(CK_NEG_MSG_LOG, isNeedRemove,
                containBfFlag, isBfCloseOverBf,
                isNoCanBf, isOmWGTKBfFixQty, isOmWGTKNotReturnBf,
                isPropOrPomWGTKBfFixQty, isPropOrPomWGTKNotReturnBf,
                isDemandQtyZero, isWGRKQtyLessReturnQty, isOrderClose, isNotExistOderEnt);
        return isNeedRemove;
    }

    /***
     * < ---------------- positive ---------------- >
     * 1、行反冲时机属于来源类型对应的反冲时机
     * 2、倒冲标记为B
     * 3、领料方式不为C
     * 4、来源类型C/D/F时工序序列+工序号一致，来源类型I时工序号一致
     * 5、反冲时机为A,B时需开工反冲，否则需非开工反冲
     * 6、来源类型G时，需非固定数量且按产出反冲
     * 返回true=通过
     *
     * @param rowX
     * @return
     */
    private boolean checkPositive(RowX rowX) {
        // Allowed backflush timings for the row's source type, as a comma-separated list.
        String backFlushTimeName = getBfTimeName(rowX);
        String sourceBill = rowX.getString(getFieldIndex("sourcebillentry"));
        String backFlushTime = rowX.getString(getFieldIndex("backflushtime_stk"));
        String isBackFlush = rowX.getString(getFieldIndex("isbackflush_stk"));
        String issueMode = rowX.getString(getFieldIndex("issuemode_stk"));
        String qtyType = rowX.getString(getFieldIndex("qtytype_stk"));
        // Boolean.TRUE.equals reads a null column as false.
        boolean transactionReturnBf = Boolean.TRUE.equals(rowX.getBoolean(getFieldIndex("returnbackflush_stk")));

        // Exact match against the split list: source F yields "A,B", so timing A or B passes;
        // source C yields "B", so timing A fails.
        boolean containsBackFlushTime = Arrays.asList(backFlushTimeName.split(",")).contains(backFlushTime);
        boolean isAlwaysBf = "B".equals(isBackFlush);
        boolean isNeedIssue = !"C".equals(issueMode);
        boolean isSrcStockPropSeqEqual = isSrcStockPropSeqEqual(rowX, sourceBill);
        boolean isBfTimeBeginWorkSame = isBfTimeBeginWorkSame(rowX, backFlushTimeName);
        // 6、来源类型为G时，需非固定数量且按产出反冲
        boolean isWGTKNotFixAndReturnBf = isWGTKNotFixAndReturnBf(sourceBill, qtyType,
                transactionReturnBf);

        // All six conditions must hold; one false value rejects the row before any negative check.
        boolean ckPass = containsBackFlushTime && isAlwaysBf && isNeedIssue
                && isSrcStockPropSeqEqual && isBfTimeBeginWorkSame
                && isWGTKNotFixAndReturnBf;

        ctx.log4BfDycHandleLimit(CK_POS_MSG_LOG, ckPass, containsBackFlushTime, isAlwaysBf,
                isNeedIssue, isSrcStockPropSeqEqual, isBfTimeBeginWorkSame,
                isWGTKNotFixAndReturnBf);
        return ckPass;
    }

    /**
     * Rows of any source type other than G pass; a G row passes only when its quantity type is not
     * "B" and return backflush is on, so G with type "A" and return backflush off fails.
     */
    private boolean isWGTKNotFixAndReturnBf(String sourceBill, String qtyType,
                                            boolean transactionReturnBf) {
        boolean isNotWGTK = !"G".equals(sourceBill);
        boolean isQtyTypeNotFixAndReturnBf = !"B".equals(qtyType);
        boolean isWGTKNotFixAndReturnBf = isNotWGTK || (isQtyTypeNotFixAndReturnBf && transactionReturnBf);
        return isWGTKNotFixAndReturnBf;
    }

    /***
     * 反冲时机为A,B时需开工反冲，否则需非开工反冲
     * @param rowX
     * @param backFlushTimeName
     * @return
     */
    private boolean isBfTimeBeginWorkSame(RowX rowX, String backFlushTimeName) {
        // Only source F produces exactly "A,B", so only F rows need beginworkbf true; every other
        // source type needs it false.
        boolean isInAnReportBf = "A,B".equals(backFlushTimeName);
        boolean isBeginWorkBf = rowX.getBoolean(getFieldIndex("beginworkbf_stk"));
        boolean isBfTimeBeginWorkSame = isInAnReportBf && isBeginWorkBf
                || (!isInAnReportBf && !isBeginWorkBf);
        return isBfTimeBeginWorkSame;
    }

    private boolean isSrcStockPropSeqEqual(RowX rowX, String sourceBill) {
        boolean isSrcStockPropSeqEqual = true;
        if (Arrays.asList(SFC_PROCESS_BILL_C, SFC_PRO_TRANS_BILL_D, SFC_MAN_FETCH_F)
                .contains(sourceBill)) {
            String processseq2 = rowX.getString(getFieldIndex("processseq_src"));
            String oprno2 = rowX.getString(getFieldIndex("oprno_src"));
            String reportKey = processseq2 + oprno2;
            String processseq = rowX.getString(getFieldIndex("processseq_stk"));
            String oprno = rowX.getString(getFieldIndex("oprno_stk"));
            String key = processseq + oprno;
            isSrcStockPropSeqEqual =  key.equals(reportKey);
        } else if (PROP_PROCESS_BILL_I.equals(sourceBill)) {
            String oprno2 = rowX.getString(getFieldIndex("oprno_src"));
            String oprno = rowX.getString(getFieldIndex("oprno_stk"));
            isSrcStockPropSeqEqual = oprno2.equals(oprno);
        }
        return isSrcStockPropSeqEqual;
    }

    private String getBfTimeName(RowX rowX) {
        String backFlushTimeName = "A";
        String sourceBill = rowX.getString(getFieldIndex("sourcebillentry"));
        if (IM_MAN_IN_BILL_A.equals(sourceBill) || IM_RETURN_IN_BILL_G.equals(sourceBill)) {
            backFlushTimeName = "A";
        } else if (POM_ORDER_REPORT_BILL_B.equals(sourceBill)
                || SFC_PROCESS_BILL_C.equals(sourceBill)
                || PROP_ORDER_REPORT_H.equals(sourceBill)
                || PROP_PROCESS_BILL_I.equals(sourceBill)) {
            backFlushTimeName =  "B";
        } else if (SFC_PRO_TRANS_BILL_D.equals(sourceBill)) {
            backFlushTimeName =  "B";
        } else if (SFC_MAN_FETCH_F.equals(sourceBill)) {
            backFlushTimeName =  "A,B";
        }
        return backFlushTimeName;
    }

    /**
     * Column position by name in the metadata stored by the latest handle call.
     */
    private int getFieldIndex(String key) {
        return rowMeta.getFieldIndex(key);
    }

}
