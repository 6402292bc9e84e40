/*
 * Turns a map of balance-column conditions into filters, runs one DataSet query over the real-time
 * balance, and copies each row into a plain map. Each condition adds one filter, and an empty
 * condition map queries without any restriction.
 */
package kd.scmc.im.business.helper.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Query of the real-time inventory balance (im_inv_realbalance) for use inside the app.
 */
public class InvRealAccQueryService {

	private static final Log logger = LogFactory.getLog(InvRealAccQueryService.class);

	private static final String BALANCE = "im_inv_realbalance";

	private static final String SELECTS = "id,org,material,warehouse,location,ownertype,owner,keepertype,keeper,"
			+ "invstatus,invtype,auxpty,lotnum,project,wbs,producedate,expirydate,baseunit,unit,unit2nd,baseqty,qty,qty2nd";

	/**
	 * Balance rows matching params.data. Each key of data is a balance column; its value is either
	 * {"id": id} or {"id": collection of ids} for base data, or a plain value (ownertype,
	 * keepertype, lotnum). Each row comes back as column values plus the available quantities
	 * avbbaseqty, avbbqty and avbbtndqty (base, unit and second unit).
	 */
	public List<Map<String, Object>> invAccQueryExtForInner(Map<String, Object> params) {
		List<Map<String, Object>> result = new ArrayList<>(16);
		Object data = params == null ? null : params.get("data");
		// Null params, a missing data entry, or data that is not a Map returns an empty list
		// without querying.
		if (!(data instanceof Map)) {
			return result;
		}
		List<QFilter> filters = new ArrayList<>(16);
		for (Map.Entry<String, Object> condition : ((Map<String, Object>) data).entrySet()) {
			Object value = condition.getValue();
			// For base data only the "id" entry is used, so a Map without "id" drops the
			// condition.
			if (value instanceof Map) {
				value = ((Map<String, Object>) value).get("id");
			}
			if (value == null) {
				continue;
			}
			// A collection becomes an "in" filter and anything else an "=" filter; for example,
			// {"material": {"id": [1, 2]}} gives material in (1, 2).
			if (value instanceof Collection) {
				filters.add(new QFilter(condition.getKey(), "in", value));
			} else {
				filters.add(new QFilter(condition.getKey(), "=", value));
			}
		}
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(InvRealAccQueryService.class.getName(), BALANCE, SELECTS,
				filters.toArray(new QFilter[0]), null)) {
			// Field names come from the row meta, so each map holds exactly the SELECTS columns.
			String[] fields = dataSet.getRowMeta().getFieldNames();
			for (Row row : dataSet) {
				Map<String, Object> map = new HashMap<>(fields.length + 3);
				for (String field : fields) {
					map.put(field, row.get(field));
				}
				// The available quantities copy the balance quantities as they stand, and this
				// method deducts nothing from them.
				map.put("avbbaseqty", row.getBigDecimal("baseqty"));
				map.put("avbbqty", row.getBigDecimal("qty"));
				map.put("avbbtndqty", row.getBigDecimal("qty2nd"));
				result.add(map);
			}
		}
		logger.info("invAccQueryExtForInner rows:" + result.size());
		return result;
	}
}
