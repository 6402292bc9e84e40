/*
 * Reads on/off parameters of the "mpscmm" app from the parameter cache by code.
 */
package kd.scmc.im.business.helper;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Supply chain parameters, such as INV0009 (quantities kept in the base unit only).
 */
public final class SupplyChainParameterHelper {

	private static final String APP_ID = "mpscmm";

	private SupplyChainParameterHelper() {
	}

	/** Whether the supply chain parameter with this code is on; off when it is not set. */
	public static boolean getEnableScmParam(String code) {
		Object value = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(APP_ID, 0L, 0L), code);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		// Text values count as on for "true" in any letter case or for "1"; null, "0", "false" and
		// any other text are off.
		return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
	}
}
