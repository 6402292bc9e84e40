/*
 * Gathers id helpers for basedata values, delegating to the validator and the conversion plugin
 * that hold the logic.
 */
package kd.scmc.im.common.mdc.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.botp.mdc.MdcApplyToOrderConvertPlugin;
import kd.scmc.im.opplugin.mdc.MftReqOutApiBeforeOpValidator;

/**
 * 动态对象取值
 */
public class MDCDyObjUtil {

	/**
	 * Id of the basedata field baseIdKey on info, whether it holds a loaded object or a bare id.
	 */
	public static Long getBaseId(DynamicObject info, String baseIdKey) {
		return MftReqOutApiBeforeOpValidator.getBaseId(info, baseIdKey);
	}

	/**
	 * Id of a basedata value given as a DynamicObject or a Long; null otherwise.
	 */
	public static Long getDyObjId(Object dyObj) {
		return MdcApplyToOrderConvertPlugin.getDyObjId(dyObj);
	}

	public static boolean isNotEmptyId(Long id) {
		// Both null and 0 mean no id; any other value, negative ones included, counts as an id.
		return id != null && id.longValue() != 0L;
	}
}
