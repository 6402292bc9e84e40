/*
 * Converts quantities and conversion rates between a material's units. The rate methods delegate
 * to MaterialUtils, and the caching variant stores each rate as a string per material and unit
 * pair. getDesQtyConv reads the conversion record itself, scales by numerator over denominator and
 * rounds with the target unit's precision settings.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.im.common.mdc.utils.MaterialUtils;

/**
 * Unit conversion of bill quantities through the material's unit conversion (numerator /
 * denominator from the source unit to the target unit).
 */
public final class BillUnitAndQtytHelper {

	private static final Log logger = LogFactory.getLog(BillUnitAndQtytHelper.class);

	private BillUnitAndQtytHelper() {
	}

	/**
	 * Rate from the source unit to the target unit: 1 for the same unit, 0 when any id is missing
	 * or no conversion exists.
	 */
	public static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long desUnitId) {
		return MaterialUtils.getUnitRateConv(materialId, srcUnitId, desUnitId);
	}

	/**
	 * Same rate as the three-argument form, kept in the given cache under
	 * "material_srcUnit_desUnit" (the cache may be null).
	 */
	public static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long desUnitId,
			Map<String, String> cache) {
		if (cache == null) {
			return getUnitRateConv(materialId, srcUnitId, desUnitId);
		}
		String key = materialId + "_" + srcUnitId + "_" + desUnitId;
		String rate = cache.get(key);
		if (rate == null) {
			// Stored with toPlainString so the text parses back to the same value. A zero rate is
			// cached too, so a missing conversion is not looked up again for the same key.
			rate = getUnitRateConv(materialId, srcUnitId, desUnitId).toPlainString();
			cache.put(key, rate);
		}
		return new BigDecimal(rate);
	}

	/**
	 * Converts a quantity from the source unit to the target unit. The result is rounded to the
	 * target unit's precision with its rounding mode (precisionaccount 1 half up, 2 down, 3 up).
	 * Zero when the quantity or a unit is missing or the material has no conversion.
	 */
	public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty,
			DynamicObject desUnit) {
		if (material == null || srcUnit == null || desUnit == null || srcQty == null) {
			return BigDecimal.ZERO;
		}
		BigDecimal desQty;
		// The same unit skips the conversion but is still rounded to the target unit's precision.
		if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
			desQty = srcQty;
		} else {
			DynamicObject muConv = BaseDataServiceHelper.getMUConv((Long) material.getPkValue(),
					(Long) srcUnit.getPkValue(), (Long) desUnit.getPkValue());
			if (muConv == null) {
				logger.info(String.format("物料%s的单位%s到%s没有换算关系", material.getPkValue(), srcUnit.getPkValue(),
						desUnit.getPkValue()));
				return BigDecimal.ZERO;
			}
			BigDecimal numerator = muConv.getBigDecimal("numerator");
			BigDecimal denominator = muConv.getBigDecimal("denominator");
			// A missing or zero denominator returns zero instead of failing in the division.
			if (numerator == null || denominator == null || denominator.signum() == 0) {
				return BigDecimal.ZERO;
			}
			// Ten decimals are kept before the final rounding: 3 units at 1/7 give 0.4285714286,
			// which becomes 0.43 with precisionaccount 3 and 0.42 with precisionaccount 2 at
			// precision 2.
			desQty = srcQty.multiply(numerator).divide(denominator, 10, RoundingMode.HALF_UP);
		}
		return desQty.setScale(desUnit.getInt("precision"), getRoundingMode(desUnit.getString("precisionaccount")));
	}

	/**
	 * Any value other than "2" or "3", null included, rounds half up.
	 */
	private static RoundingMode getRoundingMode(String precisionAccount) {
		if ("2".equals(precisionAccount)) {
			return RoundingMode.DOWN;
		}
		if ("3".equals(precisionAccount)) {
			return RoundingMode.UP;
		}
		return RoundingMode.HALF_UP;
	}
}
