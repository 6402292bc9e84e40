/*
 * Checks that a quantity fits the stored integer digits before it is written, and otherwise throws
 * a business exception naming the field and the value.
 */
package kd.scmc.im.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;

/**
 * 数值工具
 */
public class BigDecimalUtils {

	/**
	 * Quantity fields are stored as decimal(23,10), so at most 13 integer digits fit.
	 */
	private static final int MAX_INTEGER_DIGITS = 13;

	/**
	 * Stops with an error naming the field when the value has more integer digits than a quantity
	 * field can store. A null value passes.
	 */
	public static void showBigDecimalErrorTip(IDataModel model, BigDecimal value, String field) {
		if (value == null) {
			return;
		}
		// Worked example: 12345678901234.5 has precision 15 and scale 1, so 14 integer digits, and
		// fails; 0.005 gives 1 - 3 = -2 and passes; stripTrailingZeros turns 100000000000000 into
		// 1E+14 (precision 1, scale -14), which gives 15 and fails.
		BigDecimal abs = value.abs().stripTrailingZeros();
		int integerDigits = abs.precision() - abs.scale();
		if (integerDigits > MAX_INTEGER_DIGITS) {
			throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”的值“%2$s”超出允许的范围，请检查单位换算或数量。",
					"BigDecimalUtils_0", "scmc-im-common", new Object[0]), field, value.toPlainString()));
		}
	}
}
