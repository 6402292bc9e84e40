/*
 * Maps the precision-handling codes to rounding modes, with each constant carrying its numeric
 * code.
 */
package kd.scmc.im.common.mdc.consts;

import java.math.RoundingMode;

import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;

/**
 * 计量单位精度处理方式（precisionaccount）：1 四舍五入，2 舍位，3 进位。
 */
public enum PrecisionAccountEnum {

    ROUNDHALFUP(1),
    ROUNDDOWN(2),
    ROUNDUP(3);

    private final int value;

    private PrecisionAccountEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Returns the rounding mode for setScale. The code-to-mode mapping is the one of
     * MftReqOutBillUtil.getPrecisionaccount.
     */
    public static RoundingMode getEnumByVal(int value) {
        // The code is passed as text, and the returned name is resolved with RoundingMode.valueOf,
        // which throws IllegalArgumentException when the name is not a RoundingMode constant.
        return RoundingMode.valueOf(MftReqOutBillUtil.getPrecisionaccount(String.valueOf(value)));
    }
}
