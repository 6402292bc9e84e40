/*
 * Looks up the conversion rate between two measurement units of a material and uses it to turn a
 * base-unit quantity into another unit.
 */
package kd.scmc.im.common.mdc.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class MaterialUtils {

	private static final Log log = LogFactory.getLog(MaterialUtils.class);

	/**
	 * Divides the base quantity by the unit-to-base rate, rounding half-up to unitPrecision; for
	 * example rate 12 and base quantity 30 at precision 2 give 2.50. A zero rate, which also
	 * stands for a failed lookup, returns 0.
	 */
	public static BigDecimal calculateQtyByBaseQty(BigDecimal matchBaseQty, long materialId, long unitId,
			long baseUnitId, int unitPrecision) {
		BigDecimal unitRate = getUnitRateConv(materialId, unitId, baseUnitId);
		if (BigDecimal.ZERO.compareTo(unitRate) == 0) {
			return BigDecimal.ZERO;
		}
		return matchBaseQty.divide(unitRate, unitPrecision, RoundingMode.HALF_UP);
	}

	public static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long desUnitId) {
		BigDecimal unitRate = null;
		if (materialId != null && srcUnitId != null && desUnitId != null) {
			if (srcUnitId.longValue() == desUnitId.longValue()) {
				unitRate = BigDecimal.ONE;
			} else {
				// The rate is numerator/denominator to 10 places; a missing conversion, a zero
				// numerator or any exception (logged) leaves it null, which becomes 0 below.
				try {
					DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
					if (muConv != null && muConv.getInt("numerator") != 0) {
						unitRate = new BigDecimal(muConv.getInt("numerator"))
								.divide(new BigDecimal(muConv.getInt("denominator")), 10, RoundingMode.HALF_UP);
					}
				} catch (Exception e) {
					log.error("获取两个单位的换算率出现异常", e);
				}
			}
		} else {
			unitRate = BigDecimal.ZERO;
		}

		if (unitRate == null) {
			unitRate = BigDecimal.ZERO;
		}

		return unitRate;
	}

}
