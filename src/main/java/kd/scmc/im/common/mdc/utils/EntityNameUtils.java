/*
 * Translates between the order, component list and process plan entities of the pom, om and prop
 * domains. A table holds one row per domain, and getEntityName finds the row that holds a name in
 * one column and reads another column of that row.
 */
package kd.scmc.im.common.mdc.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * 生产域单据标识：订单、组件清单、工序计划。
 */
public class EntityNameUtils {

	/** 订单 */
	private static final int ORDER = 0;
	/** 组件清单 */
	private static final int STOCK = 1;
	/** 工序计划 */
	private static final int TECH = 2;

	/**
	 * Each row lists one domain's order, stock and process-route entities, in the order of the
	 * constants above.
	 */
	private static final List<String[]> ENTITYS = Arrays.asList(
			new String[] { "pom_mftorder", "pom_mftstock", "sfc_manftech" },
			new String[] { "om_mftorder", "om_mftstock", "om_manftech" },
			new String[] { "prop_mftorder", "prop_mftstock", "prop_manftech" });

	/** 委外组件清单（委外工单组件清单、委外订单组件清单） */
	private static final List<String> OM_STOCKS = Collections
			.unmodifiableList(Arrays.asList("om_mftstock", "om_componentlist"));

	public static Collection<String> getAllOmStockName() {
		return OM_STOCKS;
	}

	/**
	 * Finds the domain whose entity of kind srcType is entityName, and returns that domain's
	 * entity of kind tgtType. Example: (0, 1, "om_mftorder") gives "om_mftstock". An unknown name
	 * gives the pom entity of kind tgtType.
	 */
	public static String getEntityName(int srcType, int tgtType, String entityName) {
		for (String[] entitys : ENTITYS) {
			// srcType and tgtType index the row directly, so a value outside 0 to 2 throws
			// ArrayIndexOutOfBoundsException; a null entityName matches nothing.
			if (entitys[srcType].equals(entityName)) {
				return entitys[tgtType];
			}
		}
		// Example: (0, 2, "xx_order") finds no row and gives "sfc_manftech".
		return ENTITYS.get(0)[tgtType];
	}
}
