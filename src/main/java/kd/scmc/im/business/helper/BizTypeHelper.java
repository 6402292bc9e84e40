/*
 * Reads the bill type parameter rows for a form and bill type, scans each row's JSON for business
 * type ids and loads the chosen id as bd_biztype. The chosen id is logged in every case, null
 * included, before it is loaded.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.dataentity.SingleORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Business types allowed by a bill type. They are kept in the bill type parameter of the form
 * (T_BAS_BILLTYPEPARAMETER, JSON with an "entryentity" of business types, one flagged default).
 */
public final class BizTypeHelper {

	private static final Log logger = LogFactory.getLog(BizTypeHelper.class);

	private BizTypeHelper() {
	}

	/**
	 * The default business type of the bill type for the form, or the first one listed when none
	 * is flagged default. Null when the bill type has no parameter or no business type.
	 */
	public static DynamicObject getBizTypeByBillType(String formId, DynamicObject billType) {
		if (billType == null) {
			return null;
		}
		String sql = "SELECT FDATA FROM T_BAS_BILLTYPEPARAMETER WHERE FFORMID=? AND FBILLTYPEID=?";
		List<SqlParameter> params = new ArrayList<>(2);
		params.add(new SqlParameter(":FFORMID", 12, formId));
		params.add(new SqlParameter(":FBILLTYPEID", -5, billType.getPkValue()));
		DynamicObjectCollection rows = SingleORM.query(null, sql, params.toArray(new SqlParameter[0]));
		Object bizTypeId = null;
		for (DynamicObject row : rows) {
			String data = row.getString("FDATA");
			// Rows with empty data, or with no entryentity array, are skipped.
			if (data == null || data.isEmpty()) {
				continue;
			}
			JSONArray entries = new JSONObject(data).optJSONArray("entryentity");
			if (entries == null) {
				continue;
			}
			for (int i = 0; i < entries.length(); i++) {
				JSONObject entry = entries.getJSONObject(i);
				Object id = entry.opt("biztypenumber_id");
				// Entries without a business type id are ignored entirely and cannot be chosen
				// even when flagged.
				if (id == null) {
					continue;
				}
				// A flagged entry ends the scan of its own row and replaces any id found so far,
				// including one from an earlier row. Otherwise only the first id seen is kept.
				if (entry.optBoolean("isdefault")) {
					bizTypeId = id;
					break;
				}
				if (bizTypeId == null) {
					bizTypeId = id;
				}
			}
		}
		logger.info(String.format("getBizTypeByBillType formId=%s;billType=%s;bizType=%s", formId,
				billType.getPkValue(), bizTypeId));
		if (bizTypeId == null) {
			return null;
		}
		// The JSON id may be a number or a string; its text form is parsed as a Long.
		return BusinessDataServiceHelper.loadSingle(Long.valueOf(bizTypeId.toString()), "bd_biztype");
	}
}
