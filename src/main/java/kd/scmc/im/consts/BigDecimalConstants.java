/*
 * Holds a shared BigDecimal value of one hundred, built from a string.
 */
package kd.scmc.im.consts;

import java.math.BigDecimal;

public class BigDecimalConstants {

	public static final BigDecimal ONEHUNDRED = new BigDecimal("100");
}
