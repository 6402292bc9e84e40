/*
 * Collects cached app parameters for each organization, with the app id taken from the prefix of
 * the form id.
 */
package kd.scmc.im.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * App parameters of the app a bill belongs to, read per organization.
 */
public final class AppParameterHelper {

	private AppParameterHelper() {
	}

	/**
	 * Loads the parameters of the form's app for each organization. The app is the prefix of the
	 * form id (im_mdc_mftproorder belongs to "im"). Keyed by the organization id as a string.
	 */
	public static Map<String, Map<String, Object>> getBatchAppParameterByFormId(String formId, List<Long> orgIds) {
		Map<String, Map<String, Object>> result = new HashMap<>(16);
		// A null or empty list returns an empty map without any lookup.
		if (orgIds == null || orgIds.isEmpty()) {
			return result;
		}
		String appId = getAppIdByFormId(formId);
		for (Long orgId : orgIds) {
			if (orgId == null) {
				continue;
			}
			Map<String, Object> params = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(appId, orgId, 0L));
			// Every non-null organization in the list gets a map, never null, so a missing
			// parameter set reads as empty.
			result.put(orgId.toString(), params == null ? new HashMap<>(0) : params);
		}
		return result;
	}

	private static String getAppIdByFormId(String formId) {
		if (formId == null) {
			return "im";
		}
		int index = formId.indexOf('_');
		// With no underscore, or one at position 0, the whole id is kept: "_ab" stays "_ab".
		return index > 0 ? formId.substring(0, index) : formId;
	}
}
