/*
 * Appends a preset business-type entry to the JSON parameter data stored for three fixed form and
 * bill-type pairs during an upgrade. beforeExecuteSqlWithResult hands the repair calls to
 * ThreadPools.executeOnce under a fixed key and returns at once. Each repairBizType call reads the
 * matching FDATA rows and loads the business type's localized name. It then builds an entry with
 * one of two builders, chosen by the business-type id, adds it to the "entryentity" array, and
 * writes the whole JSON back. The two builders produce the same shape and differ only in the fixed
 * ids, the number and the locale pkids.
 */
package kd.scmc.im.mservice.mdc.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.dataentity.SingleORM;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillTypeRelevanceBizTypeServiceImpl implements IUpgradeService {


	private static final Log logger = LogFactory.getLog(BillTypeRelevanceBizTypeServiceImpl.class);

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		String withoutContext = "BillTypeRelevanceBizTypeServiceImpl";
		// The repairs run on a pool thread after this method returns. They share one try block, so
		// an exception in one call skips the calls after it and is only logged.
		ThreadPools.executeOnce(withoutContext, () -> {
			try {
				// The first and third calls pass the same business-type id and get the vmiTypeJSON
				// entry. The second call gets the vmiReturnTypeJSON entry.
				repairBizType(1924033538219326464L, 688864427902299136L, "im_mdc_mftproorder");
				repairBizType(1930694008388987904L, 688864617560337408L, "im_mdc_mftreturnorder");
				repairBizType(1919509092053871616L, 688864427902299136L, "im_mdc_mftfeedorder");

			} catch (Exception e) {
				logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
			}
		});
		// The result is built before the background task runs, so it never carries the repair
		// outcome.
		return new UpgradeResult();

	}


	/**
	 * Appends the preset business type entry to the bill type parameter data of the given form and bill type.
	 */
	public void repairBizType(Long billType, Long bizType, String formId) {

		String sql = "SELECT FDATA FROM T_BAS_BILLTYPEPARAMETER WHERE FFORMID=? AND FBILLTYPEID=?";
		List<SqlParameter> parameterslist = new ArrayList<>(3);
		parameterslist.add(new SqlParameter(":FFORMID", 12, formId));
		parameterslist.add(new SqlParameter(":FBILLTYPEID", -5, billType));
		DynamicObjectCollection existData = SingleORM.query(null, sql, parameterslist.toArray(new SqlParameter[0]));
		// If no parameter row exists for the form and bill type, there is nothing to extend and
		// the business type is never loaded.
		if (existData.isEmpty()) {
			return;
		}
		// The business type is loaded once, outside the loop, because every row gets the same
		// name. Only its "name" field is fetched.
		DynamicObject bizTypeDyn = BusinessDataServiceHelper.loadSingle(bizType, "bd_biztype", "name");
		ILocaleString name = bizTypeDyn.getLocaleString("name");
		for (DynamicObject existDatum : existData) {
			String data = existDatum.getString("FDATA");
			org.json.JSONObject dataJSON = new org.json.JSONObject(data);
			// org.json's getJSONArray throws if "entryentity" is absent or not an array. The
			// exception leaves this method and ends the remaining repairs in the caller's catch
			// block.
			org.json.JSONArray jsonArray = dataJSON.getJSONArray("entryentity");
			int entryLength = jsonArray.length();
			// Only these two ids lead to a write. For any other id the row is read but nothing is
			// updated. The Long parameter is unboxed for the comparison, so values are compared,
			// not references.
			if (bizType == 688864427902299136L) {
				// The new entry's seq is the current entry count plus one, so an array holding 3
				// entries receives an entry with seq 4.
				JSONObject jsonObject = vmiTypeJSON(entryLength + 1, name);
				jsonArray.put(jsonObject);
				String update = "UPDATE T_BAS_BILLTYPEPARAMETER SET FDATA = ? WHERE FFORMID= ? AND FBILLTYPEID= ?";
				// The update is keyed only by form and bill type, so every row sharing that key is
				// overwritten with this row's JSON.
				DB.execute(new DBRoute("sys"), update, new Object[]{dataJSON.toString(), formId, billType});
			}
			if (bizType == 688864617560337408L) {
				JSONObject jsonObject = vmiReturnTypeJSON(entryLength + 1, name);
				jsonArray.put(jsonObject);
				String update = "UPDATE T_BAS_BILLTYPEPARAMETER SET FDATA = ? WHERE FFORMID= ? AND FBILLTYPEID= ?";
				DB.execute(new DBRoute("sys"), update, new Object[]{dataJSON.toString(), formId, billType});
			}


		}

	}

	/**
	 * Builds one "entryentity" item with id 0 and isdefault false. Its nested biztypenumber object
	 * carries the same fixed id as biztypenumber_id, masterid and id. Only the zh_CN and zh_TW
	 * values of name are copied, both into the locale records and into the name map, so other
	 * locales are not carried over.
	 */
	private JSONObject vmiTypeJSON(int seq, ILocaleString name) {
		org.json.JSONObject dataItem = new org.json.JSONObject();
		dataItem.put("_Type_", "entryentity");
		dataItem.put("ispreset", true);
		dataItem.put("biztypenumber_id", 688864427902299136L);
		dataItem.put("id", 0);
		dataItem.put("isdefault", false);
		dataItem.put("seq", seq);
		org.json.JSONObject biztypenumber = new org.json.JSONObject();
		biztypenumber.put("number", "323");
		biztypenumber.put("masterid", 688864427902299136L);
		biztypenumber.put("_Type_", "bd_biztype");
		biztypenumber.put("ispreset", true);
		biztypenumber.put("id", 688864427902299136L);
		org.json.JSONArray multilanguagetext = new org.json.JSONArray();
		org.json.JSONObject zh_CNLanguageText = new org.json.JSONObject();

		zh_CNLanguageText.put("_Type_", "locale");
		zh_CNLanguageText.put("pkid", "04L9B=3PMEK9");
		zh_CNLanguageText.put("name", name.getLocaleValue_zh_CN());
		zh_CNLanguageText.put("description", "");
		zh_CNLanguageText.put("localeid", "zh_CN");
		multilanguagetext.put(zh_CNLanguageText);
		org.json.JSONObject zh_TWLanguageText = new org.json.JSONObject();
		zh_TWLanguageText.put("_Type_", "locale");
		zh_TWLanguageText.put("pkid", "04L9B=3PMEK=");
		zh_TWLanguageText.put("name", name.getLocaleValue_zh_TW());
		zh_TWLanguageText.put("description", "");
		zh_TWLanguageText.put("localeid", "zh_TW");
		multilanguagetext.put(zh_TWLanguageText);
		biztypenumber.put("multilanguagetext", multilanguagetext);
		org.json.JSONObject nameDesc = new org.json.JSONObject();

		nameDesc.put("zh_TW", name.getLocaleValue_zh_TW());
		nameDesc.put("zh_CN", name.getLocaleValue_zh_CN());
		biztypenumber.put("name", nameDesc);
		dataItem.put("biztypenumber", biztypenumber);
		return dataItem;

	}

	/**
	 * Builds the same structure as vmiTypeJSON, with a different fixed business-type id, number
	 * string and locale pkids.
	 */
	private JSONObject vmiReturnTypeJSON(int seq, ILocaleString name) {

		org.json.JSONObject dataItem = new org.json.JSONObject();
		dataItem.put("_Type_", "entryentity");
		dataItem.put("ispreset", true);
		dataItem.put("biztypenumber_id", 688864617560337408L);
		dataItem.put("id", 0);
		dataItem.put("isdefault", false);
		dataItem.put("seq", seq);
		org.json.JSONObject biztypenumber = new org.json.JSONObject();
		biztypenumber.put("number", "3231");
		biztypenumber.put("masterid", 688864617560337408L);
		biztypenumber.put("_Type_", "bd_biztype");
		biztypenumber.put("ispreset", true);
		biztypenumber.put("id", 688864617560337408L);
		org.json.JSONArray multilanguagetext = new org.json.JSONArray();
		org.json.JSONObject zh_CNLanguageText = new org.json.JSONObject();

		zh_CNLanguageText.put("_Type_", "locale");
		zh_CNLanguageText.put("pkid", "04L9CO/SJKWM");
		zh_CNLanguageText.put("name", name.getLocaleValue_zh_CN());
		zh_CNLanguageText.put("description", "");
		zh_CNLanguageText.put("localeid", "zh_CN");
		multilanguagetext.put(zh_CNLanguageText);
		org.json.JSONObject zh_TWLanguageText = new org.json.JSONObject();
		zh_TWLanguageText.put("_Type_", "locale");
		zh_TWLanguageText.put("pkid", "04L9CO/SJKWN");
		zh_TWLanguageText.put("name", name.getLocaleValue_zh_TW());
		zh_TWLanguageText.put("description", "");
		zh_TWLanguageText.put("localeid", "zh_TW");
		multilanguagetext.put(zh_TWLanguageText);
		biztypenumber.put("multilanguagetext", multilanguagetext);
		org.json.JSONObject nameDesc = new org.json.JSONObject();

		nameDesc.put("zh_TW", name.getLocaleValue_zh_TW());
		nameDesc.put("zh_CN", name.getLocaleValue_zh_CN());
		biztypenumber.put("name", nameDesc);
		dataItem.put("biztypenumber", biztypenumber);
		return dataItem;
	}
}
