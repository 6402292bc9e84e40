/*
 * Picks the stock list entity for a manufacturing app and reads that app's parameters for an
 * organization.
 */
package kd.scmc.im.common.mdc.utils;

import java.util.HashMap;
import java.util.Map;

import kd.scmc.im.common.mdc.consts.MMCAppConst;

/**
 * 应用参数
 */
public class AppParameterUtils {

	/**
	 * The organization's parameters of the app with this id (om, pom or prop), read through
	 * ReserveBackFlushUtils.getPmAppParameterMap with that app's stock entity. Any other app id,
	 * including a blank one, gives an empty map.
	 */
	public static Map<String, Object> getAppParameterMap(String appId, Long orgId) {
		String stockName;
		if (MMCAppConst.OM.equals(appId)) {
			stockName = "om_mftstock";
		} else if (MMCAppConst.PROP.equals(appId)) {
			stockName = "prop_mftstock";
		} else if (MMCAppConst.POM.equals(appId)) {
			stockName = "pom_mftstock";
		} else {
			// No query is made for an unknown app, and the map returned is new and writable.
			return new HashMap<>(0);
		}
		return ReserveBackFlushUtils.getPmAppParameterMap(orgId, stockName);
	}
}
