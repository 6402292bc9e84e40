/*
 * Reads the difference-share setting record and compares auxiliary properties. Both check methods
 * load the record whose source is systemparameter from the cache on every call, and treat a
 * missing record as off. The match method compares the JSON dimension values of stock and
 * component auxiliary properties, loading records from bd_flexauxprop by id when it needs them.
 */
package kd.scmc.im.opplugin.mdc.utils;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 差异分摊用户设置（im_mdc_diffshare_setdata，来源 systemparameter）及辅助属性匹配。
 * The setting record is the one edited by MftDiffShareParameterSet.
 */
public class BackDiffShareAuxMatchUtil {

	private static final String SETDATA = "im_mdc_diffshare_setdata";

	private static final String AUXPROP = "bd_flexauxprop";

	private static DynamicObject getSetData() {
		QFilter qFilter = new QFilter("source", "=", "systemparameter");
		// Only pfauxpty and allocationway are loaded; both callers test the result for null before
		// reading it.
		return BusinessDataServiceHelper.loadSingleFromCache(SETDATA, "pfauxpty, allocationway", qFilter.toArray());
	}

	/**
	 * 是否按已领分摊。分摊环节 allocationway 默认 "storage"（按入库），其他取值为按已领；无设置记录时为 false。
	 */
	public static boolean checkUserReceived() {
		DynamicObject setData = getSetData();
		if (setData == null) {
			return false;
		}
		String allocationway = setData.getString("allocationway");
		// An empty allocationway counts as storage too, so only a non-empty value other than
		// "storage" returns true.
		return StringUtils.isNotEmpty(allocationway) && !"storage".equals(allocationway);
	}

	/**
	 * 用户是否开启了辅助属性（计价属性）匹配；无设置记录时为 false。
	 */
	public static boolean checkUserAuxSet() {
		DynamicObject setData = getSetData();
		return setData != null && setData.getBoolean("pfauxpty");
	}

	/**
	 * 库存辅助属性是否满足组件的辅助属性：组件没有辅助属性时都满足；否则库存辅助属性必须存在，且组件辅助属性的每个维度值
	 * 在库存辅助属性上相同（库存可以多出维度）。Example: component {color: red} matches stock {color: red,
	 * size: L} but not stock {size: L}.
	 *
	 * @param auxpty 库存（差异）行的辅助属性
	 * @param childAuxId 组件行的辅助属性 id
	 */
	public static boolean matchAuxStockGreaterOrder(DynamicObject auxpty, String childAuxId) {
		// An empty or "0" component id means the component has no auxiliary property, which any
		// stock satisfies.
		if (StringUtils.isEmpty(childAuxId) || "0".equals(childAuxId.trim())) {
			return true;
		}
		if (auxpty == null) {
			return false;
		}
		// When both sides are the same record id, they match without loading either record.
		if (childAuxId.trim().equals(String.valueOf(auxpty.getPkValue()))) {
			return true;
		}
		// The component id must parse as a long here; text that is not a number throws
		// NumberFormatException.
		DynamicObject childAux = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(childAuxId.trim()), AUXPROP);
		Map<String, Object> childValues = parseValue(childAux);
		Map<String, Object> stockValues = parseValue(
				auxpty.containsProperty("value") ? auxpty : BusinessDataServiceHelper.loadSingleFromCache(auxpty.getPkValue(), AUXPROP));
		// An unreadable record on either side fails the match.
		if (childValues == null || stockValues == null) {
			return false;
		}
		for (Map.Entry<String, Object> entry : childValues.entrySet()) {
			Object stockValue = stockValues.get(entry.getKey());
			// Values compare as strings, so 1 and "1" are equal, and a component dimension with a
			// null value is not checked. For example, component {color: red} against stock {color:
			// blue} returns false here.
			if (entry.getValue() != null && (stockValue == null || !String.valueOf(stockValue).equals(String.valueOf(entry.getValue())))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The dimension values of an auxiliary property record, kept as JSON text in its "value" field.
	 */
	private static Map<String, Object> parseValue(DynamicObject aux) {
		if (aux == null || StringUtils.isEmpty(aux.getString("value"))) {
			return null;
		}
		try {
			// Text that is not valid JSON throws, and the catch below turns that into null, which
			// fails the match rather than stopping the caller.
			JSONObject json = JSON.parseObject(aux.getString("value"));
			return json;
		} catch (RuntimeException e) {
			return null;
		}
	}
}
