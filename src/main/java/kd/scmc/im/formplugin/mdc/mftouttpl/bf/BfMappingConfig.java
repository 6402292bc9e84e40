/*
 * Reads enabled field mapping configurations from sbs_billfieldmapping and turns their colsmap
 * rows into lookup maps for backflush processing. getBfEntityReqMappingDyc and
 * getCfgEntitySrcBillMap store their results in ThreadCache, so later calls on the same thread
 * reuse the first query. buildBfKeySrcKeyPathMap resolves formula expressions into full field
 * paths through getFieldPath.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl.bf;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 用于处理生产领料出库单倒冲参数（倒冲过程中涉及字段取值）相关
 * 
 */
public class BfMappingConfig {

	/**
	 * 获取信息打包映射map（业务单据到倒冲单）key：源单实体，value：映射单据
	 * 
	 * @param srcEntities
	 * @param bfEntityName
	 * @return
	 */
	public static Map<String, DynamicObject> getEntityMappingDycMap(Set<String> srcEntities, String bfEntityName) {
		// 业务单据到倒冲单得映射，<源单实体，映射单据>
		Map<String, DynamicObject> entityMappingDycMap = new HashMap<>(16);
		// Only enabled mappings targeting the backflush entity are loaded; an empty set adds no
		// source filter, so all source bills are included.
		QFilter filter = new QFilter("targetobj", "=", bfEntityName);
		filter.and("isenable", "=", true);
		if (srcEntities.size() > 0) {
			filter.and("sourcebill", "in", srcEntities);
		}
		Map<Object, DynamicObject> fieldMappingMap = BusinessDataServiceHelper.loadFromCache("sbs_billfieldmapping",
				filter.toArray());
		for (DynamicObject mappingDyc : fieldMappingMap.values()) {
			// Results are keyed by source bill id; if two enabled mappings share a source bill,
			// the one iterated last wins.
			entityMappingDycMap.put(mappingDyc.getString("sourcebill_id"), mappingDyc);
		}
		return entityMappingDycMap;
	}

	/**
	 * 获取单据的倒冲回写字段，<倒冲明细字段，单据明细字段>
	 * 
	 * @param entity
	 * @param srcMappingDyc
	 * @return
	 */
	public static Map<String, String> buildBfKeySrcKeyPathMap(String entity, DynamicObject srcMappingDyc) {
		// When formula_tag is set, its expression replaces sourcebillcol, and the first segment is
		// expanded to its full path. For example, "material.number" with material on entry
		// billentry becomes "billentry.material.number". Rows whose expression is empty or whose
		// first segment is unknown are dropped entirely.
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
		DynamicObjectCollection entryDycs = srcMappingDyc.getDynamicObjectCollection("colsmap");
		Map<String, String> bfKeySrcKeyPathMap = new HashMap<>(16);
		for (DynamicObject entryDyc : entryDycs) {
			String tgtKey = entryDyc.getString("targetobjcol");
			String srcKey = entryDyc.getString("sourcebillcol");
			String formulaTag = entryDyc.getString("formula_tag");
			if (StringUtils.isNotEmpty(formulaTag)) {
				CRCondition filterCondition = SerializationUtils.fromJsonString(formulaTag, CRCondition.class);
				String expression = filterCondition.getExpression();
				if (StringUtils.isEmpty(expression)) {
					continue;
				}
				String[] spitKeys = expression.split("\\.");
				String firstKey = spitKeys[0];
				IDataEntityProperty property = entityType.findProperty(firstKey);
				if (property == null) {
					continue;
				}
				String firstKeyPath = getFieldPath(firstKey, property.getParent());
				StringBuilder fieldPathSb = new StringBuilder();
				fieldPathSb.append(firstKeyPath);
				if (spitKeys.length > 1) {
					// 有多层嵌套字段
					for (int i = 1; i < spitKeys.length; i++) {
						fieldPathSb.append(".").append(spitKeys[i]);
					}
				}
				srcKey = fieldPathSb.toString();
			}
			tgtKey = tgtKey.replace("billentry.", "");
			bfKeySrcKeyPathMap.put(tgtKey, srcKey);
		}
		return bfKeySrcKeyPathMap;
	}

	/**
	 * 获取倒冲单到主产品合格出库单的映射单据
	 * 
	 * @param reqOutEntity
	 * @param bfEntityName
	 * @return
	 */
	public static DynamicObject getBfEntityReqMappingDyc(String reqOutEntity, String bfEntityName) {
		// The cache holds one map per backflush entity, keyed by out-bill entity. Only found
		// mappings are stored, so an out-bill entity with no match queries again on every call.
		String cacheKey = "BfMappingConfig_getBfEntityReqMappingDycMap-" + bfEntityName;
		Map<String, DynamicObject> reqOutBfEntityReqMappingDycMap = (Map<String, DynamicObject>) ThreadCache
				.get(cacheKey);
		reqOutBfEntityReqMappingDycMap = reqOutBfEntityReqMappingDycMap == null ? new HashMap<>(16)
				: reqOutBfEntityReqMappingDycMap;
		DynamicObject curMappingDyc = reqOutBfEntityReqMappingDycMap.get(reqOutEntity);
		if (reqOutBfEntityReqMappingDycMap.containsKey(reqOutEntity)) {
			return curMappingDyc;
		}
		// Mappings are loaded for both the given backflush entity and the generic
		// im_mdc_backflushform.
		QFilter filter = new QFilter("sourcebill", "in", new String[] { bfEntityName, "im_mdc_backflushform" });
		filter.and("isenable", "=", true);
		Map<Object, DynamicObject> fieldMappingMap = BusinessDataServiceHelper.loadFromCache("sbs_billfieldmapping",
				filter.toArray());
		// 步骤一：先取通用倒冲单映射作为默认值
		for (DynamicObject mappingDyc : fieldMappingMap.values()) {
			String cfgReqOutBillEntity = mappingDyc.getString("targetobj_id");
			String cfgSrcBillEntity = mappingDyc.getString("sourcebill_id");
			// The generic fallback is the im_mdc_backflushform mapping that targets
			// im_mdc_mftproorder, and it is used whatever reqOutEntity is.
			boolean isMatch = "im_mdc_backflushform".equals(cfgSrcBillEntity)
					&& "im_mdc_mftproorder".equals(cfgReqOutBillEntity);
			if (isMatch) {
				curMappingDyc = mappingDyc;
				reqOutBfEntityReqMappingDycMap.put(reqOutEntity, curMappingDyc);
			}
		}
		// 步骤二：存在当前出库单与倒冲单的具体映射时，以其覆盖
		for (DynamicObject mappingDyc : fieldMappingMap.values()) {
			String cfgReqOutBillEntity = mappingDyc.getString("targetobj_id");
			String cfgSrcBillEntity = mappingDyc.getString("sourcebill_id");
			boolean isMatch = reqOutEntity.equals(cfgReqOutBillEntity)
					&& bfEntityName.equals(cfgSrcBillEntity);
			if (isMatch) {
				curMappingDyc = mappingDyc;
				reqOutBfEntityReqMappingDycMap.put(reqOutEntity, curMappingDyc);
			}
		}
		// 写入cache防止后续重复查询
		ThreadCache.put(cacheKey, reqOutBfEntityReqMappingDycMap);
		return curMappingDyc;
	}

	/**
	 * 获取映射到倒冲单的单据及其来源单据分录表达式，仅一层,<单据实体,来源单据表达式>
	 * 
	 * @return
	 */
	public static Map<String, String> getCfgEntitySrcBillMap(String bfEntity) {
		String productionDomain = BfSrcBillEntityMapper.bfEntityDomainMap.get(bfEntity);
		// The cache key is the domain, not the entity, so backflush entities of the same domain
		// share whatever result was cached first.
		String cacheKey = "getCfgDomainEntitySrcBillMap-" + productionDomain;
		Map<String, String> tmpEntitySrcBillMap = (Map<String, String>) ThreadCache.get(cacheKey);
		if (tmpEntitySrcBillMap != null) {
			return tmpEntitySrcBillMap;
		}
		tmpEntitySrcBillMap = new HashMap<>(16);
		Map<String, DynamicObject> entityMappingDycMap = getEntityMappingDycMap(Collections.emptySet(), bfEntity);
		for (Entry<String, DynamicObject> ent : entityMappingDycMap.entrySet()) {
			DynamicObject srcMappingDyc = ent.getValue();
			String billEntityKey = ent.getKey();
			DynamicObjectCollection entryDycs = srcMappingDyc.getDynamicObjectCollection("colsmap");
			for (DynamicObject entryDyc : entryDycs) {
				String tgtKey = entryDyc.getString("targetobjcol");
				// Only the column mapping onto sourcebillentry is used, and its raw formula
				// expression is stored.
				if (!"billentry.sourcebillentry".equals(tgtKey)) {
					continue;
				}
				String formulaTag = entryDyc.getString("formula_tag");
				if (StringUtils.isNotEmpty(formulaTag)) {
					CRCondition filterCondition = SerializationUtils.fromJsonString(formulaTag, CRCondition.class);
					String expression = filterCondition.getExpression();
					if (StringUtils.isEmpty(expression)) {
						continue;
					}
					tmpEntitySrcBillMap.put(billEntityKey, expression);
				}
			}
		}
		ThreadCache.put(cacheKey, tmpEntitySrcBillMap);
		return tmpEntitySrcBillMap;
	}

	/**
	 * 获取映射到倒冲单的单据及其来源单据分录表达式，仅一层,<来源单据表达式,单据实体>
	 * 
	 * @return
	 */
	public static Map<String, String> getCfgSrcBillEntityMap(String bfEntity) {
		// Inverts getCfgEntitySrcBillMap; when two entities share an expression, one entry
		// overwrites the other.
		Map<String, String> cfgSrcBillEntityMap = new HashMap<>(16);
		Map<String, String> cfgDomainEntitySrcBillMap = getCfgEntitySrcBillMap(bfEntity);
		for (Entry<String, String> ent : cfgDomainEntitySrcBillMap.entrySet()) {
			cfgSrcBillEntityMap.put(ent.getValue(), ent.getKey());
		}
		return cfgSrcBillEntityMap;
	}

	/**
	 * 获取属性在主表上的路径
	 * 
	 * @param field
	 * @param parentProp
	 * @return
	 */
	private static String getFieldPath(String field, IDataEntityType parentProp) {
		// Walks up through each enclosing entry type and prefixes its name until a non-entry type
		// is reached. For example, qty in subentry "sub" under "billentry" becomes
		// "billentry.sub.qty".
		if (parentProp instanceof EntryType) {
			field = parentProp.getName() + "." + field;
			return getFieldPath(field, parentProp.getParent());
		} else {
			return field;
		}
	}

}
