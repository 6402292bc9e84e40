/*
 * Reads two lot parameters of the "bd" app from the parameter cache on every call and turns their
 * raw values into a boolean and an int.
 */
package kd.scmc.im.business.helper;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Lot master file parameters of the base data app: whether lots are kept as master data (bd_lot)
 * and the scope in which a lot number is unique.
 */
public final class LotMainFileHelper {

	private static final String APP_ID = "bd";

	private LotMainFileHelper() {
	}

	/** Parameter "uselotmainfile". */
	public static boolean isUseLotMainFile() {
		Object value = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(APP_ID, 0L, 0L), "uselotmainfile");
		// The parameter may arrive as a Boolean or as text; any other value, null included (text
		// "null"), counts as false.
		return value instanceof Boolean ? (Boolean) value : "true".equalsIgnoreCase(String.valueOf(value));
	}

	/**
	 * Parameter "lotunqctrl", the lot number uniqueness scope (1 when not set). With 3 or 4 a lot
	 * number is unique within its creating organization only.
	 */
	public static int getUnqctrl() {
		Object value = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(APP_ID, 0L, 0L), "lotunqctrl");
		// Null, empty or blank values all fall back to scope 1.
		if (value == null || String.valueOf(value).trim().isEmpty()) {
			return 1;
		}
		// Surrounding spaces are trimmed, so " 3 " yields 3; text that is not an integer makes
		// parseInt throw NumberFormatException.
		return Integer.parseInt(String.valueOf(value).trim());
	}
}
