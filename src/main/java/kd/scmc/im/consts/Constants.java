/*
 * Exposes BigDecimal.ZERO as a shared ZERO constant.
 */
package kd.scmc.im.consts;

import java.math.BigDecimal;

public class Constants {

	public static final BigDecimal ZERO = BigDecimal.ZERO;
}
