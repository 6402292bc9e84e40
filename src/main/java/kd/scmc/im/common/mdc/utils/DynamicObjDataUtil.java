/*
 * Reads a basedata field from one row of a form's data model and spares callers the instanceof
 * check.
 */
package kd.scmc.im.common.mdc.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 数据模型取值
 */
public class DynamicObjDataUtil {

	/**
	 * The basedata value of the field on this row of the model, or null when it is empty or not a
	 * basedata value.
	 */
	public static DynamicObject getDataModelDynamicObjectData(IDataModel model, String field, int rowIndex) {
		Object value = model.getValue(field, rowIndex);
		return value instanceof DynamicObject ? (DynamicObject) value : null;
	}
}
