/*
 * Copies field values from a backflush entry onto a requisition-out entry and its bill header,
 * following the configured column mapping from BfMappingConfig. handle2Bf copies every mapped
 * field at once. handle4AutoBf first queries stock rows and source-bill rows and joins them on
 * orderentryid. From the joined rows it builds unsaved backflush entries keyed by
 * "stockentryid,sourcebillentryid", then copies only non-null, dirty values onto each out-bill
 * entry whose mainbillentryid and srcbillentryid form a matching key.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl.bf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生产领料出库单-编辑信息回写退料出库单
 * 
 */
public class BfEditInfo2ReqOutBillHandle {

	/**
	 * Cover mode: every mapped key present on the backflush entry is copied, null values included.
	 */
	public void handle2Bf(DynamicObject bfEntryDyc, DynamicObject reqOutEntryDyc) {
		if (bfEntryDyc == null || reqOutEntryDyc == null) {
			return;
		}
		this.carryInfo(bfEntryDyc, reqOutEntryDyc, true);
	}

	/**
	 * 将倒冲明细信息携带至主产品合格出库单上
	 *
	 * @param bfEntryDyc
	 * @param reqOutEntryDyc
	 * @param isCover-isCover=true时全部携带，false时仅携带有值且非默认值的字段
	 */
	private void carryInfo(DynamicObject bfEntryDyc, DynamicObject reqOutEntryDyc, boolean isCover) {
		// Both entries must belong to a bill, because the entity names used to pick the mapping
		// come from their parents.
		DynamicObject reqOutBillDyc = (DynamicObject) reqOutEntryDyc.getParent();
		String reqOutEntity = reqOutBillDyc.getDynamicObjectType().getName();
		String bfEntity = ((DynamicObject) bfEntryDyc.getParent()).getDynamicObjectType().getName();
		// The mapping is fetched here only to stop early; getBfKeyOutKeyMap asks for it again, and
		// that second lookup is served from the thread cache filled by the first.
		DynamicObject bfEntityReqMappingDyc = BfMappingConfig.getBfEntityReqMappingDyc(reqOutEntity, bfEntity);
		if (bfEntityReqMappingDyc == null) {
			return;
		}
		Map<String, String> bfKeyOutKeyMap = getBfKeyOutKeyMap(reqOutEntity, bfEntity);
		DataEntityPropertyCollection reqOutHeadProps = reqOutBillDyc.getDynamicObjectType().getProperties();
		DataEntityPropertyCollection reqOutEntProps = reqOutEntryDyc.getDataEntityType().getProperties();
		for (Entry<String, String> bfKeOutKeyEnt : bfKeyOutKeyMap.entrySet()) {
			String bfKey = bfKeOutKeyEnt.getKey();
			String reqOutKey = bfKeOutKeyEnt.getValue();
			DataEntityPropertyCollection bfEntProps = bfEntryDyc.getDynamicObjectType().getProperties();
			// Mapped keys that the backflush entry type does not have are skipped silently.
			if (!bfEntProps.containsKey(bfKey)) {
				continue;
			}
			Object bfEntryValue = bfEntryDyc.get(bfKey);
			// 判断值是否为默认值/是否有值
			boolean isDefault = isDefault(bfEntProps, bfKey, bfEntryDyc, bfEntryValue);
			// 为默认值，不覆盖，跳过
			if (!isCover && isDefault) {
				continue;
			}
			// 覆盖
			if (reqOutHeadProps.containsKey(reqOutKey)) {
				reqOutBillDyc.set(reqOutKey, bfEntryValue);
			}
			if (reqOutEntProps.containsKey(reqOutKey)) {
				reqOutEntryDyc.set(reqOutKey, bfEntryValue);
			}
		}
	}

	/**
	 * 判断是否为默认值,判断规则：值为空，或字段未被修改
	 * 
	 * @param bfEntProps
	 * @param bfKey
	 * @param bfEntryDyc
	 * @param bfEntryValue
	 * @return
	 */
	private boolean isDefault(DataEntityPropertyCollection bfEntProps, String bfKey, DynamicObject bfEntryDyc,
			Object bfEntryValue) {
		// A null value counts as default, so in non-cover mode a null never overwrites an existing
		// value.
		if (bfEntryValue == null) {
			return true;
		}
		List<IDataEntityProperty> dirtyProps = bfEntryDyc.getDataEntityState().GetDirtyProperties();
		// Both the key and key + "_id" are checked, because createBfEntInfo writes basedata values
		// through the "_id" key and the dirty mark may sit on that property.
		boolean isDefaultValue = !dirtyProps.contains(bfEntProps.get(bfKey))
				&& !dirtyProps.contains(bfEntProps.get(bfKey + "_id"));
		return isDefaultValue;
	}

	/**
	 * 处理生成退料出库单时进行倒冲的场景
	 * 
	 * @param reqOutDycs
	 * @param autoBfParamMap
	 */
	public void handle4AutoBf(List<DynamicObject> reqOutDycs, Map<String, Object> autoBfParamMap) {
		// Nothing is done when there are no bills or no parameters.
		if (reqOutDycs.isEmpty() || autoBfParamMap.isEmpty()) {
			return;
		}
		String stkEntity = (String) autoBfParamMap.get("stockname");
		String srcEntity = (String) autoBfParamMap.get("billentity");
		// The backflush entity is derived from the stock entity through the static mapper, not
		// passed in.
		String bfEntity = BfSrcBillEntityMapper.stkBfEntityMap.get(stkEntity);
		Set<String> srcEntitySet = new HashSet<>(16);
		srcEntitySet.add(stkEntity);
		srcEntitySet.add(srcEntity);
		// Both mappings are loaded in one query, and the method stops unless both the stock and
		// the source bill have an enabled mapping to the backflush entity.
		Map<String, DynamicObject> entityMappingDycMap = BfMappingConfig.getEntityMappingDycMap(srcEntitySet, bfEntity);
		DynamicObject stkBfMappingDyc = entityMappingDycMap.get(stkEntity);
		DynamicObject srcBfMappingDyc = entityMappingDycMap.get(srcEntity);
		if (srcBfMappingDyc == null || stkBfMappingDyc == null) {
			return;
		}
		// Datasets created inside this context are released when the try block ends.
		try (AlgoContext context = Algo.newContext()) {
			// 1.关联库存及上游单据,捞出需要的倒冲参数
			DataSet bfDs = getStkJoinSrcDs(autoBfParamMap, stkBfMappingDyc, srcBfMappingDyc);
			// 2.构建倒冲明细，key=库存id+上游单据原料分录id
			Map<String, DynamicObject> stkEntIdSrcEntIdBfEntDycMap = createBfEntInfo(autoBfParamMap, bfDs);
			// 3.将倒冲信息，写入主产品合格当
			for (DynamicObject reqOutDyc : reqOutDycs) {
				DynamicObjectCollection entryDycs = reqOutDyc.getDynamicObjectCollection("billentry");
				for (DynamicObject entryDyc : entryDycs) {
					Long reqSrcEntId = entryDyc.getLong("srcbillentryid");
					Long reqStkEntId = entryDyc.getLong("mainbillentryid");
					// The key must match the format built in createBfEntInfo. For example,
					// mainbillentryid 101 and srcbillentryid 202 give "101,202".
					String bfEntKey = reqStkEntId + "," + reqSrcEntId;
					DynamicObject bfEntDyc = stkEntIdSrcEntIdBfEntDycMap.get(bfEntKey);
					if (bfEntDyc == null) {
						// 未匹配到倒冲单
						continue;
					}
					// 倒冲信息携带至主产品合格出库单
					carryInfo(bfEntDyc, entryDyc, false);
				}
			}
		}
	}

	/**
	 * 生成倒冲单明细信息，key=库存分录id+上游单据分录id
	 * 
	 * @param autoBfParamMap
	 * @param bfDs
	 * @return
	 */
	private Map<String, DynamicObject> createBfEntInfo(Map<String, Object> autoBfParamMap, DataSet bfDs) {
		String stkEntity = (String) autoBfParamMap.get("stockname");
		String bfEntity = BfSrcBillEntityMapper.stkBfEntityMap.get(stkEntity);
		// An in-memory backflush bill hosts the new entries, so that carryInfo can read their
		// parent's entity name.
		DynamicObject newBfDyc = BusinessDataServiceHelper.newDynamicObject(bfEntity);
		DynamicObjectCollection bfEntDycs = newBfDyc.getDynamicObjectCollection("billentry");
		String[] finalFields = bfDs.getRowMeta().getFieldNames();
		Map<String, DynamicObject> stkEntIdSrcEntIdBfEntDycMap = new HashMap<>(16);
		// 将关联结果写入倒冲单
		for (Row row : bfDs) {
			DynamicObject newBfEntDyc = bfEntDycs.addNew();
			DataEntityPropertyCollection properties = newBfEntDyc.getDataEntityType().getProperties();
			for (String field : finalFields) {
				IDataEntityProperty property = properties.get(field);
				if (property == null) {
					continue;
				}
				// For basedata properties the dataset holds ids, so they are written through the
				// "_id" key.
				String bfEntField = property instanceof BasedataProp ? field + "_id" : field;
				newBfEntDyc.set(bfEntField, row.get(field));
			}
			Long stkEntId = row.getLong("stockentryid");
			Long srcENtId = row.getLong("sourcebillentryid");
			String bfEntKey = stkEntId + "," + srcENtId;
			// Rows that share a stock entry id and source entry id overwrite each other, so the
			// last row wins.
			stkEntIdSrcEntIdBfEntDycMap.put(bfEntKey, newBfEntDyc);
		}
		// Loading references turns the basedata ids set above into full objects before the values
		// are copied.
		BusinessDataServiceHelper.loadRefence(new Object[] { newBfDyc }, newBfDyc.getDataEntityType());
		return stkEntIdSrcEntIdBfEntDycMap;
	}

	@SuppressWarnings("resource")
	private DataSet getStkJoinSrcDs(Map<String, Object> autoBfParamMap, DynamicObject stkBfMappingDyc,
			DynamicObject srcBfMappingDyc) {
		String srcEntity = (String) autoBfParamMap.get("billentity");
		String stkEntity = (String) autoBfParamMap.get("stockname");
		String reqOutEntity = (String) autoBfParamMap.get("targetname");
		String bfEntity = BfSrcBillEntityMapper.stkBfEntityMap.get(stkEntity);
		// The needed fields are the three join/key fields plus every backflush key that maps onto
		// the out bill.
		Map<String, String> bfKeyOutKeyMap = getBfKeyOutKeyMap(reqOutEntity, bfEntity);
		Set<String> needBfFields = new HashSet<>(16);
		needBfFields.add("stockentryid");// 库存分录id
		needBfFields.add("sourcebillentryid");// 库存上游单据原料分录id
		needBfFields.add("orderentryid");// 库存上游汇报原料分录id
		needBfFields.addAll(bfKeyOutKeyMap.keySet());
		// 1.通过库存映射取出回写字段
		DataSet stockDs = getStkDs(autoBfParamMap, stkBfMappingDyc, needBfFields);
		// 2.通过上游单据映射取出回写字段，匹配比较项
		Map<String, String> bfKeySrcKeyPathMap = BfMappingConfig.buildBfKeySrcKeyPathMap(srcEntity, srcBfMappingDyc);
		DataSet srcDs = getSrcDs(bfKeySrcKeyPathMap, autoBfParamMap, needBfFields);
		// 3.关联结果集,库存为主，合并源单结果集
		// 去除两结果集重复的字段，通过select方式合并数据
		Set<String> stockFieldNames = new HashSet<>(Arrays.asList(stockDs.getRowMeta().getFieldNames()));
		String[] srcFieldNames = srcDs.getRowMeta().getFieldNames();
		List<String> fieldNames = new ArrayList<>(Arrays.asList(srcFieldNames));
		fieldNames.removeAll(stockFieldNames);
		srcDs = srcDs.join(stockDs).on("orderentryid", "orderentryid")
				.select(fieldNames.toArray(new String[] {}), stockFieldNames.toArray(new String[] {})).finish();
		return srcDs;
	}

	@SuppressWarnings("resource")
	private DataSet getSrcDs(Map<String, String> bfKeySrcKeyPathMap, Map<String, Object> autoBfParamMap,
			Set<String> needBfFields) {
		// This narrows the freshly built map in place to the needed keys only.
		bfKeySrcKeyPathMap.keySet().retainAll(needBfFields);
		Object idObj = autoBfParamMap.get("id");
		// A missing id or entryid becomes 0, and toString lets the value arrive as either a number
		// or a string.
		idObj = idObj == null ? Long.valueOf(0L) : idObj;
		Long srcId = Long.valueOf(idObj.toString());
		Object entryIdObj = autoBfParamMap.get("entryid");
		entryIdObj = entryIdObj == null ? Long.valueOf(0L) : entryIdObj;
		Long srcEntId = Long.valueOf(entryIdObj.toString());
		String srcEntity = (String) autoBfParamMap.get("billentity");
		String srcSels = buildSelFields(bfKeySrcKeyPathMap);
		// The source bill's own path for sourcebillentryid is used as the filter field for the
		// entry id.
		String srcBillEntId = bfKeySrcKeyPathMap.get("sourcebillentryid");
		QFilter srcFilter = new QFilter("id", "in", srcId);
		srcFilter.and(srcBillEntId, "in", srcEntId);
		DataSet srcDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), srcEntity, srcSels,
				srcFilter.toArray(), null, -1);
		return srcDs;
	}

	@SuppressWarnings("resource")
	private DataSet getStkDs(Map<String, Object> autoBfParamMap, DynamicObject stkBfMappingDyc,
			Set<String> needBfFields) {
		String stkEntity = (String) autoBfParamMap.get("stockname");
		Map<String, String> bfKeyStkKeyPathMap = BfMappingConfig.buildBfKeySrcKeyPathMap(stkEntity, stkBfMappingDyc);
		bfKeyStkKeyPathMap.keySet().retainAll(needBfFields);
		String stkSels = buildSelFields(bfKeyStkKeyPathMap);
		// These parameters are cast directly, so they must be Long instances.
		Long orderId = (Long) autoBfParamMap.get("orderid");
		Long orderEntId = (Long) autoBfParamMap.get("orderentryid");
		QFilter stkFilter = new QFilter("orderid", "in", String.valueOf(orderId));
		stkFilter.and("orderentryid", "in", orderEntId);
		DataSet stockDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), stkEntity, stkSels,
				stkFilter.toArray(), null, -1);
		return stockDs;
	}

	/**
	 * Produces a select list such as "billentry.qty as qty", so the dataset columns carry
	 * backflush key names. Entries with an empty path are skipped, and when none remain it falls
	 * back to "id".
	 */
	private String buildSelFields(Map<String, String> bfKeyStkKeyPathMap) {
		StringBuilder selSb = new StringBuilder();
		for (Entry<String, String> ent : bfKeyStkKeyPathMap.entrySet()) {
			String bfKey = ent.getKey();
			String fieldPath = ent.getValue();
			if (StringUtils.isEmpty(fieldPath)) {
				continue;
			}
			selSb.append(fieldPath).append(" as ").append(bfKey).append(",");
		}
		if (selSb.length() < 1) {
			return "id";
		}
		selSb.deleteCharAt(selSb.length() - 1);
		return selSb.toString();
	}

	/**
	 * 获取配置倒冲单主产品合格出库的回写字段，<倒冲明细字段，主产品写产品库存写入字段>，<BfKey,OutKey>
	 * 
	 * @param reqOutEntity
	 * @param bfEntity
	 * @return
	 */
	private Map<String, String> getBfKeyOutKeyMap(String reqOutEntity, String bfEntity) {
		// An empty map is returned when no mapping exists, and carryInfo then copies nothing.
		Map<String, String> bfKeyOutKeyMap = new HashMap<>(16);
		DynamicObject bfEntityReqMappingDyc = BfMappingConfig.getBfEntityReqMappingDyc(reqOutEntity, bfEntity);
		if (bfEntityReqMappingDyc == null) {
			return bfKeyOutKeyMap;
		}
		DynamicObjectCollection entryDycs = bfEntityReqMappingDyc.getDynamicObjectCollection("colsmap");
		for (DynamicObject entryDyc : entryDycs) {
			String reqOutKey = entryDyc.getString("targetobjcol");
			String bfKey = entryDyc.getString("sourcebillcol");
			if (StringUtils.isEmpty(reqOutKey) || StringUtils.isEmpty(bfKey)) {
				continue;
			}
			// The prefix is removed so keys are plain field names, e.g. "billentry.lot" becomes
			// "lot". When two rows share a backflush key, the later row wins.
			reqOutKey = reqOutKey.replace("billentry.", "");
			bfKey = bfKey.replace("billentry.", "");
			bfKeyOutKeyMap.put(bfKey, reqOutKey);
		}
		return bfKeyOutKeyMap;
	}

}
