/*
 * Loads a material's unit conversion rows so callers can list its units; only the three selected
 * fields are loaded.
 */
package kd.scmc.im.common.mdc.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料计量单位
 */
public class MeasureUnitUtils {

	/**
	 * The material's multi-unit rows (bd_multimeasureunit), each with its measureunitid.
	 */
	public static DynamicObject[] getMeasureUnit(long materialId) {
		QFilter filter = new QFilter("materialid", "=", materialId);
		return BusinessDataServiceHelper.load("bd_multimeasureunit", "materialid,measureunitid,converttype",
				new QFilter[] { filter });
	}
}
