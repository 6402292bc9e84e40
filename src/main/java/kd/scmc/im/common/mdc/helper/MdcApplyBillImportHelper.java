/*
 * Gives form plugins of the pick application bill a static entry for the after-import step, which
 * runs in MdcApplyBillImport, plus id and emptiness checks on field values.
 */
package kd.scmc.im.common.mdc.helper;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scmc.im.botp.mdc.MdcApplyToOrderConvertPlugin;

/**
 * 领料申请单引入辅助
 */
public class MdcApplyBillImportHelper {

	/**
	 * 引入后事件：校验并补全引入的领料申请单
	 */
	public static void afterImportData(ImportDataEventArgs e, IDataModel model, IFormView view, AbstractFormPlugin plugin) {
		// A new MdcApplyBillImport is made for each event, so no state carries over from one
		// import to the next.
		new MdcApplyBillImport(e, model, view, plugin).doAfterImportData();
	}

	/**
	 * Id of a basedata value given as a DynamicObject or a Long; null otherwise.
	 */
	public static Long getDyObjId(Object dyObj) {
		return MdcApplyToOrderConvertPlugin.getDyObjId(dyObj);
	}

	/**
	 * True for null, a blank string, a zero number, a DynamicObject without a primary key (or
	 * with key 0), and an empty collection or map.
	 */
	public static boolean isEmpty(Object obj) {
		if (obj == null) {
			return true;
		}
		if (obj instanceof CharSequence) {
			return obj.toString().trim().isEmpty();
		}
		if (obj instanceof Number) {
			// Compared as a double, so BigDecimal 0.00, Integer 0 and -0.0 all count as empty,
			// while 0.0001 does not.
			return ((Number) obj).doubleValue() == 0D;
		}
		if (obj instanceof DynamicObject) {
			return isEmpty(((DynamicObject) obj).getPkValue());
		}
		if (obj instanceof Collection) {
			return ((Collection<?>) obj).isEmpty();
		}
		if (obj instanceof Map) {
			return ((Map<?, ?>) obj).isEmpty();
		}
		// Booleans, dates and every other type never count as empty.
		return false;
	}
}
