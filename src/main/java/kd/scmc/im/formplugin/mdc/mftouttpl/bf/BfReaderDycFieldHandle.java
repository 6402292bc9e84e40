/*
 * Computes the backflush quantities of one read row in place on a RowX, resolving field names
 * through the RowMeta passed to handle. The steps set the can, issued, remaining and current
 * backflush quantities, then the ratio, the flag, the absolute completed quantity and any recorded
 * operation status. Their order matters because each later step reads fields written by earlier
 * ones. BfReaderDycDealFunction calls handle for each row after batch-loading remaining
 * quantities, then filters the row.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl.bf;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.scmc.im.common.mdc.utils.ManTechRemainQtyHelper;

/**
 * <p>对倒冲读取的行数据进行字段处理</p>
 */
public class BfReaderDycFieldHandle {

    /** 上下文对象 */
    private final BfReaderContext ctx;
    /** 行元数据 */
    private RowMeta rowMeta;

    /**
     * 构造方法
     * @param ctx BfReaderContext
     */
    public BfReaderDycFieldHandle(BfReaderContext ctx) {
        this.ctx = ctx;
    }

    /**
     * 设置倒冲相关字段数值
     * @param rowX RowX
     * @param rowMeta RowMeta
     */
    public void handle(final RowX rowX, final RowMeta rowMeta) {
        ctx.log4BfDycHandleLimit("BfReaderDycDealFunction-BfReaderDycFieldHandle-handle-before，rowX==>{}, RowMeta==>{}",
            rowX, rowMeta);
        // The meta is kept in a field so getFieldIndex can resolve names; it is replaced on every
        // call, so each row is resolved against the meta passed with it.
        this.rowMeta = rowMeta;
        // 计算可倒冲数
        this.setCanBfQty(rowX);
        // 计算已倒冲数
        this.setActIssueBfQty(rowX);
        // 计算未倒数
        this.setUnBfQty(rowX);
        // 当前倒冲数
        this.setNowBfQty(rowX);
        // 倒冲比率
        this.setBfRatio(rowX);
        // 倒冲标志
        this.setBfFlag(rowX);
        // 绝对值的完工数量
        this.setProductQtyAbs(rowX);
        // 倒冲记录信息
        this.setBfRecordInfo(rowX);
        ctx.log4BfDycHandleLimit("BfReaderDycDealFunction-BfReaderDycFieldHandle-handle-after，rowX==>{}, RowMeta==>{}",
            rowX, rowMeta);
    }

    /**
     * 设置操作人记录等信息
     * @param rowX RowX
     */
    private void setBfRecordInfo(RowX rowX) {
        // Only rows with a recorded backflush status are touched; that status then overwrites the
        // bfflag computed by setBfFlag, which is why this step runs after it.
        String bfStatus = rowX.getString(getFieldIndex("bfstatus_bfr"));
        if (StringUtils.isEmpty(bfStatus)) {
            return;
        }
        Long opUser = rowX.getLong(getFieldIndex("opuser_bfr"));
        Date opTime = rowX.getDate(getFieldIndex("optime_bfr"));
        rowX.set(getFieldIndex("bfflag"), bfStatus);
        rowX.set(getFieldIndex("closer"), opUser);
        rowX.set(getFieldIndex("closetime"), opTime);
        // bfclose is only set to true here; other statuses leave its read value as it was.
        if ("CLOSED".equals(bfStatus)) {
            rowX.set(getFieldIndex("bfclose"), true);
        }
    }

    /**
     * 获取生产数量的绝对值
     * @param rowX RowX
     */
    private void setProductQtyAbs(RowX rowX) {
        BigDecimal productQty = rowX.getBigDecimal(getFieldIndex("productqty"));
        productQty = productQty == null ? BigDecimal.ZERO : productQty;
        productQty = productQty.abs();
        rowX.set(getFieldIndex("productqty"), productQty);
    }

    /**
     * 设置已倒冲数（取绝对值）
     * @param rowX RowX
     */
    private void setActIssueBfQty(RowX rowX) {
        // A null remaining return quantity counts as zero; for quantity type B the stock's actual
        // issue quantity is used instead, and the chosen value is stored as its absolute value.
        BigDecimal reqOutQty = rowX.getBigDecimal(getFieldIndex("remainreturnbaseqty_req"));
        reqOutQty = reqOutQty == null ? BigDecimal.ZERO : reqOutQty;
        String qtyType = rowX.getString(getFieldIndex("qtytype"));
        if ("B".equals(qtyType)) {
            reqOutQty = rowX.getBigDecimal(getFieldIndex("actissueqty_stk"));
        }
        reqOutQty = reqOutQty.abs();
        rowX.set(getFieldIndex("actissuebfqty"), reqOutQty);
    }

    /**
     * 根据可倒冲数、已倒数计算倒冲标志
     * @param row RowX
     */
    private void setBfFlag(RowX row) {
        // A-未倒冲 B-部分倒冲 C-全部倒冲 EE-超倒冲
        String bfFlag = "";
        BigDecimal actIssueBfQty = row.getBigDecimal(getFieldIndex("actissuebfqty"));// 已倒数
        BigDecimal canBfQty = row.getBigDecimal(getFieldIndex("canbfqty"));// 可倒数

        // Example with canbfqty 8: actissuebfqty 0 gives A, 3 gives B, 8 gives C and 10 gives EE;
        // zero is tested first, so it yields A even when canbfqty is also 0.
        if (actIssueBfQty.compareTo(BigDecimal.ZERO) == 0) {
            bfFlag = "A";
        } else if (actIssueBfQty.compareTo(canBfQty) < 0) {
            bfFlag = "B";
        } else if (actIssueBfQty.compareTo(canBfQty) == 0) {
            bfFlag = "C";
        } else if (actIssueBfQty.compareTo(canBfQty) > 0) {
            bfFlag = "EE";
        }
        row.set(getFieldIndex("bfflag"), bfFlag);
    }

    /**
     * 计算倒冲比率等于已倒数除以可倒冲数（百分比）
     * @param row RowX
     */
    private void setBfRatio(RowX row) {
        BigDecimal canBfQty = row.getBigDecimal(getFieldIndex("canbfqty"));
        BigDecimal bfRatio = BigDecimal.ZERO;
        // A zero canbfqty gives a ratio of 0 instead of dividing by zero.
        if (BigDecimal.ZERO.compareTo(canBfQty) == 0) {
            bfRatio = BigDecimal.ZERO;
        } else {
            BigDecimal actIssueBfQty = row.getBigDecimal(getFieldIndex("actissuebfqty"));
            // Divides to 4 decimal places with rounding mode 4 (ROUND_HALF_UP) before scaling to
            // percent, e.g. 3 / 8 = 0.3750, times 100 = 37.5000.
            bfRatio = actIssueBfQty.divide(canBfQty, 4, 4).multiply(new BigDecimal(100));
        }
        row.set(getFieldIndex("bfratio"), bfRatio);
    }

    /**
     * 本次倒冲数=未倒数，未倒数小于0时取0
     * @param row RowX
     */
    private void setNowBfQty(RowX row) {
        BigDecimal unBfQty = row.getBigDecimal(getFieldIndex("unbfqty"));
        // Over-backflushed rows are clamped: canbfqty 8 with actissuebfqty 10 gives unbfqty -2 and
        // nowbfqty 0.
        BigDecimal nowBfQty = unBfQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : unBfQty;
        row.set(getFieldIndex("nowbfqty"), nowBfQty);
    }

    /**
     * 计算未倒数 公式：未倒数=可倒冲数-已倒数
     * @param row RowX
     */
    private void setUnBfQty(RowX row) {
        // 未倒数(基本单位)
        BigDecimal canbfqty = row.getBigDecimal(getFieldIndex("canbfqty"));
        BigDecimal actIssueBfQty = row.getBigDecimal(getFieldIndex("actissuebfqty"));
        BigDecimal unBfQty = canbfqty.subtract(actIssueBfQty);
        row.set(getFieldIndex("unbfqty"), unBfQty);
    }

    /**
     * 计算可倒冲数=完工数量*计划用量/基本计划数量
     * @param row RowX
     */
    private void setCanBfQty(RowX row) {
        // 可倒冲数（基本单位）
        int canBfQtyIndex = getFieldIndex("canbfqty");
        String sourceBill = row.getString(getFieldIndex("sourcebillentry"));
        // 是否为退冲退料
        boolean isReturnBackFlush = Boolean.TRUE.equals(row.getBoolean(getFieldIndex("returnbackflush_stk")));
        // productqty is still the raw read value here, so its absolute value is taken now;
        // setProductQtyAbs only runs later.
        BigDecimal qualityA = row.getBigDecimal(getFieldIndex("productqty")).abs();
        // For source type A, unless the row is a return backflush, the incoming canbfqty (null as
        // zero, made absolute) replaces the completed quantity as the multiplier, before this
        // method overwrites that field.
        if (!isReturnBackFlush && StringUtils.equals("A", sourceBill)) {
            BigDecimal cfgCanBfQty = row.getBigDecimal(getFieldIndex("canbfqty"));
            cfgCanBfQty = cfgCanBfQty == null ? BigDecimal.ZERO : cfgCanBfQty;
            qualityA = cfgCanBfQty.abs();
        }
        // 基本计划数量
        BigDecimal baseQty = row.getBigDecimal(getFieldIndex("baseqty_stk"));
        // A zero planned base quantity sets canbfqty to 0 and stops, which also avoids the
        // division below.
        if (baseQty.compareTo(BigDecimal.ZERO) == 0) {
            row.set(canBfQtyIndex, BigDecimal.ZERO);
            return;
        }
        // 精度
        Integer precision = row.getInteger(getFieldIndex("precision_stk"));
        precision = precision == null ? 0 : precision;

        // 数量类型为B时直接取计划用量
        String qtyType = row.getString(getFieldIndex("qtytype"));
        // Quantity type B takes the planned usage unchanged, with no scaling by completed
        // quantity, precision or rounding.
        if ("B".equals(qtyType)) {
            row.set(canBfQtyIndex, row.getBigDecimal(getFieldIndex("demandqty_stk")));
            return;
        }
        // 计划用量（基本单位）
        BigDecimal demandQty = row.getBigDecimal(getFieldIndex("demandqty_stk"));
        demandQty = demandQty == null ? BigDecimal.ZERO : demandQty;
        String precisionType = row.getString(getFieldIndex("precisionaccount_stk"));

        // 源单类型为C时，基本计划数量取剩余数量
        if ("C".equals(sourceBill))
        {
            // For source type C, a non-null, non-zero remaining base quantity from
            // ManTechRemainQtyHelper replaces the planned base quantity as divisor; otherwise the
            // planned one stays.
            BigDecimal remainBaseQty = new ManTechRemainQtyHelper().getRemainBaseQty(rowMeta, row);
            if (remainBaseQty != null && remainBaseQty.compareTo(BigDecimal.ZERO) != 0) {
                baseQty = remainBaseQty;
            }
        }

        // Example: completed 10, usage 5, base 2, precision 2 and rounding code 1 give 10 * 5 / 2
        // = 25.00; with a remaining base of 4 under type C it gives 12.50.
        qualityA = qualityA.multiply(demandQty).divide(baseQty, precision, getRoundType(precisionType));
        row.set(canBfQtyIndex, qualityA);
    }

    /**
     * 获取字段索引值
     * @param key String
     * @return int
     */
    private int getFieldIndex(String key) {
        return rowMeta.getFieldIndex(key);
    }

    /**
     * 获取舍入方式：1-四舍五入；2-去尾法；3-进一法；为空时四舍五入
     * @param precisionAccount String
     * @return int
     */
    public static int getRoundType(String precisionAccount) {
        // An empty code maps to 4, the BigDecimal ROUND_HALF_UP mode.
        if (StringUtils.isEmpty(precisionAccount)) {
            return 4;
        }
        int roundType = 0;
        // Results are BigDecimal rounding modes, e.g. 10 / 3 at precision 0 gives 3 for code 2
        // (ROUND_DOWN) and 4 for code 3 (ROUND_UP); other non-empty codes get 0, ROUND_UP.
        switch (precisionAccount) {
            case "1":
                roundType = 4;// 四舍五入
                break;
            case "2":
                roundType = 1;// 去尾法
                break;
            case "3":
                roundType = 0;// 进一法
                break;
            default:
                break;
        }
        return roundType;
    }
}
