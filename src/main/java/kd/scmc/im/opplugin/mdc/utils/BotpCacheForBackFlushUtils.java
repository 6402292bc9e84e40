/*
 * Per-thread caches let a push reuse target bills already built for the same conversion group.
 * groupSourceAndCache queries the origin entity and indexes its source entry ids by the rule's
 * group-by field values. groupTargetAndCache uses that index to store one target bill per group
 * key. getBotpResultFromCache takes the selected rows that are already covered out of the push
 * arguments and returns renumbered deep copies of the cached bills. clear empties all three maps
 * of the current thread.
 */
package kd.scmc.im.opplugin.mdc.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.GroupByMode;
import kd.bos.entity.botp.GroupByPolicy;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ThreadLocals;

public class BotpCacheForBackFlushUtils {
    private static final Log log = LogFactory.getLog(BotpCacheForBackFlushUtils.class);
    /**
     * Rule id maps to group key, which maps to the list of source entry ids, one map per thread;
     * it is filled by groupSourceAndCache.
     */
    private static final ThreadLocal<Map<String/*转化规则*/, Map<String/*转换键值*/, List<String>/*源头单据分录Id*/>>> originGroupKeyEntryIds =
        ThreadLocals.create(() -> new ConcurrentHashMap<>());
    /**
     * This is the reverse index, from entry id to group key, and it is the one both later methods
     * read.
     */
    private static final ThreadLocal<Map<String/*转化规则*/, Map<String/*源头单据分录Id*/, String/*转换键值*/>>> originEntryIdGroupKey =
        ThreadLocals.create(() -> new ConcurrentHashMap<>());
    /**
     * Rule id maps to group key, which maps to one cached target bill. groupSourceAndCache never
     * clears it; only clear does.
     */
    private static final ThreadLocal<Map<String/*转化规则*/, Map<String/*转换键值*/, DynamicObject/*目标单据*/>>> groupKeyTargetObj =
        ThreadLocals.create(() -> new ConcurrentHashMap<>());

    /**
     * Only the calling thread's maps are emptied; entries otherwise stay on the thread across
     * calls.
     */
    public static void clear() {
        originGroupKeyEntryIds.get().clear();
        originEntryIdGroupKey.get().clear();
        groupKeyTargetObj.get().clear();
    }

    /**
     * 按转换规则的分组字段对源头单据分录分组并缓存
     *
     * @param originEntityName
     * @param qFilter
     * @param ruleId
     */
    public static void groupSourceAndCache(String originEntityName, QFilter qFilter, String ruleId) {
        // A null or empty rule id leaves the caches untouched.
        if (!StringUtils.isNotEmpty(ruleId)) {
            return;
        }
        ConvertRuleElement convertRuleElement = ConvertRuleCache.loadRule(ruleId);
        GroupByPolicy groupByPolicy = convertRuleElement.getGroupByPolicy();
        String sourceEntryKey = convertRuleElement.getLinkEntityPolicy().getSourceEntryKey();
        // Grouping runs only when the origin entity name differs from the rule's source entry key
        // and the rule groups by field.
        if (!originEntityName.equals(sourceEntryKey) && groupByPolicy.getGroupByMode() == GroupByMode.GroupByField) {
            MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(originEntityName);
            String groupByFieldStr = groupByPolicy.getGroupByField();
            List<String> groupByFields = Arrays.stream(groupByFieldStr.split(",")).map(String::valueOf).collect(Collectors.toList());
            StringJoiner selectFields = new StringJoiner(",");
            for (String groupByField : groupByFields) {
                // Each group field becomes "entry.field" when it belongs to an entry, or the bare
                // name when it is a header field.
                IDataEntityProperty prop = targetMainType.findProperty(groupByField);
                IDataEntityType parent = prop.getParent();
                if (parent instanceof EntryType) {
                    selectFields.add(parent.getName() + "." + prop.getName());
                } else if (parent instanceof MainEntityType) {
                    selectFields.add(prop.getName());
                }
            }
            // The source entry id is always selected, because every grouped row is indexed by it.
            if (!selectFields.toString().contains(sourceEntryKey + ".id")) {
                selectFields.add(sourceEntryKey + ".id");
            }
            String[] fields = selectFields.toString().split(",");
            DynamicObjectCollection targetBillObj = QueryServiceHelper.query(originEntityName, selectFields.toString(), new QFilter[]{qFilter});
            Map<String/*转换键值*/, List<String>/*源头单据分录Id*/> groupKeyEntryIds = new HashMap<>();
            Map<String/*源头单据分录Id*/, String/*转换键值*/> entryIdGroupKey = new HashMap<>();
            for (DynamicObject targetObj : targetBillObj) {
                StringBuilder groupKey = new StringBuilder();
                for (String field : fields) {
                    // A selected field counts toward the key when it is a group field itself or
                    // its part after the dot is one. For example, "billentry.material" matches
                    // group field "material".
                    if (groupByFields.contains(field) || (field.contains(".") && groupByFields.contains(field.split("\\.")[1]))) {
                        Object fieldValue = targetObj.get(field);
                        // Values are joined with no separator. Material id 10 and unit id 5 give
                        // the key "105".
                        groupKey.append(getStringValue(fieldValue));
                    }
                }
                String entryId = targetObj.getString(sourceEntryKey + ".id");
                groupKeyEntryIds.computeIfAbsent(groupKey.toString(), k -> new ArrayList<>()).add(entryId);
                entryIdGroupKey.put(entryId, groupKey.toString());
            }
            // Both origin maps are emptied for all rules first, so only the most recent rule's
            // grouping stays on this thread.
            originGroupKeyEntryIds.get().clear();
            originEntryIdGroupKey.get().clear();
            originGroupKeyEntryIds.get().put(ruleId, groupKeyEntryIds);
            originEntryIdGroupKey.get().put(ruleId, entryIdGroupKey);
        }

    }

    /**
     * 按源头单据分录的转换键值缓存目标单据
     *
     * @param targetBillObjs
     * @param ruleId
     * @param targetEntryName
     * @param srcEntryIdKeyName
     */
    public static void groupTargetAndCache(List<DynamicObject> targetBillObjs, String ruleId, String targetEntryName, String srcEntryIdKeyName) {
        Map<String, String> entryIdGroupKey = originEntryIdGroupKey.get().get(ruleId);
        // Nothing is cached unless groupSourceAndCache has already indexed this rule on the same
        // thread.
        if (targetBillObjs.isEmpty() || entryIdGroupKey == null || entryIdGroupKey.isEmpty()) {
            return;
        }
        Map<String, DynamicObject> groupKTargetObj = groupKeyTargetObj.get().computeIfAbsent(ruleId, k -> new HashMap<>());
        for (DynamicObject targetBillObj : targetBillObjs) {
            //targetBillObj是一张单据，循环它下面的每一行
            DynamicObjectCollection entrys = targetBillObj.getDynamicObjectCollection(targetEntryName);
            for (DynamicObject entry : entrys) {
                String entryId = entry.getString(srcEntryIdKeyName);
                //按源头单据分录id取转换键值
                String groupKey = entryIdGroupKey.get(entryId);
                if (groupKey == null) {
                    continue;
                }
                // The first bill seen for a group key is stored as a reference. The loop then
                // breaks, so that bill's remaining entries are not examined.
                DynamicObject cachedTargetObj = groupKTargetObj.get(groupKey);
                if (cachedTargetObj != null) {
                    DynamicObjectCollection cachedEntrys = cachedTargetObj.getDynamicObjectCollection(targetEntryName);
                    Optional<DynamicObject> cachedEntry = cachedEntrys.stream().filter(k -> k.getString(srcEntryIdKeyName).equals(entryId)).findAny();
                    if (!cachedEntry.isPresent()) {
                        // Later bills in the same group contribute each entry whose source entry
                        // id is not already present. The entry is added straight into the cached
                        // bill's collection.
                        cachedEntrys.add(entry);
                    }
                } else {
                    groupKTargetObj.put(groupKey, targetBillObj);
                    break;
                }
            }
        }
    }
    /**
     * Returns copies of cached target bills for the selected rows that the cache covers. It
     * removes those rows from the list returned by pushArgs.getSelectedRows, so only rows without
     * a cached match are left there.
     */
    public static List<DynamicObject> getBotpResultFromCache(PushArgs pushArgs, String targetEntryName, String srcEntryIdKeyName) {
        List<DynamicObject> result = new ArrayList<>(8);
        String ruleId = pushArgs.getRuleId();
        Map<String, String> entryIdGroupKey = originEntryIdGroupKey.get().get(ruleId);
        Map<String, DynamicObject> groupKTargetObj = groupKeyTargetObj.get().get(ruleId);
        if (entryIdGroupKey == null || entryIdGroupKey.isEmpty() || groupKTargetObj == null || groupKTargetObj.isEmpty()) {
            return result;
        }
        List<ListSelectedRow> needPushRows = pushArgs.getSelectedRows();
        //将所有传进来的数据按照转换规则分组起来
        Map<String/*转化键值*/, List<ListSelectedRow>/*本次要转的源头单*/> groupKeySelectedRows = new HashMap<>(needPushRows.size());
        for (ListSelectedRow needPushRow : needPushRows) {
            Object entryPrimaryKeyValue = needPushRow.getEntryPrimaryKeyValue();
            // The entry primary key is turned into a string to match the ids stored through
            // getString.
            String groupKey = entryIdGroupKey.get(String.valueOf(entryPrimaryKeyValue));
            if (StringUtils.isNotEmpty(groupKey)) {
                groupKeySelectedRows.computeIfAbsent(groupKey, k -> new ArrayList<>()).add(needPushRow);
            }
        }
        //根据转化键值将分组后的单据判断是缓存中是否有，若有，取出
        Map<String/*转化键值*/, List<ListSelectedRow>/*有缓存的源头单*/> groupKeyHasCacheRows = new HashMap<>(needPushRows.size());
        for (Map.Entry<String, List<ListSelectedRow>> entry : groupKeySelectedRows.entrySet()) {
            String groupKey = entry.getKey();
            List<ListSelectedRow> selectedRows = entry.getValue();
            if (!groupKTargetObj.containsKey(groupKey)) {
                continue;
            }

            DynamicObject cachedTargetObj = groupKTargetObj.get(groupKey);
            DynamicObjectCollection cachedEntrys = cachedTargetObj.getDynamicObjectCollection(targetEntryName);
            List<String> cachedEntryIds = cachedEntrys.stream().map(k -> k.getString(srcEntryIdKeyName)).collect(Collectors.toList());
            for (ListSelectedRow selectedRow : selectedRows) {
                String originEntryId = String.valueOf(selectedRow.getEntryPrimaryKeyValue());
                // A row counts as cached only when its source entry id appears among the cached
                // bill's entries.
                if (cachedEntryIds.contains(String.valueOf(originEntryId))) {
                    groupKeyHasCacheRows.computeIfAbsent(groupKey, k -> new ArrayList<>()).add(selectedRow);
                }
            }
        }
        //取缓存单据时，剔除缓存中已有的行
        for (List<ListSelectedRow> hasCacheRow : groupKeyHasCacheRows.values()) {
            for (ListSelectedRow row : hasCacheRow) {
                // This runs after all groups are scanned, so the list is not changed while it is
                // being iterated.
                needPushRows.remove(row);
            }
        }
        //将缓存中已有的单据及分录取出，为了防止污染缓存，需要深克隆一份出来，并且将单据id和分录id，更换成新的
        for (Map.Entry<String, List<ListSelectedRow>> entry : groupKeyHasCacheRows.entrySet()) {
            String groupKey = entry.getKey();
            List<ListSelectedRow> hasCachedRow = entry.getValue();
            List<String> cachedEntryIds = hasCachedRow.stream().map(k -> String.valueOf(k.getEntryPrimaryKeyValue())).collect(Collectors.toList());
            DynamicObject cachedTargetObj = groupKTargetObj.get(groupKey);
            DynamicObject targetBillObjNew = (DynamicObject) OrmUtils.clone(cachedTargetObj, true, true);
            DynamicObjectCollection targetEntrysNew = targetBillObjNew.getDynamicObjectCollection(targetEntryName);
            // The copy keeps only the entries for this call's hit rows.
            targetEntrysNew.removeIf(k -> {
                String originEntryId = k.getString(srcEntryIdKeyName);
                return !cachedEntryIds.contains(originEntryId);
            });
            // Fresh bill and entry ids keep returned bills separate from the cached one and from
            // each other.
            targetBillObjNew.set("id", ID.genLongId());
            targetEntrysNew.forEach(k -> k.set("id", ID.genLongId()));
            result.add(targetBillObjNew);
        }
        if (!result.isEmpty()) {
            log.info("botpcache:use cache size{}", result.size());
        }
        return result;
    }

    /**
     * A reference value contributes its id, and any other value its toString. A null value
     * contributes an empty string.
     */
    private static String getStringValue(Object fieldValue) {
        if (fieldValue instanceof String) {
            return fieldValue.toString();
        } else if (fieldValue instanceof DynamicObject) {
            return ((DynamicObject) fieldValue).getString("id");
        } else if (fieldValue instanceof Number) {
            return fieldValue.toString();
        } else if (fieldValue instanceof Boolean) {
            return fieldValue.toString();
        } else {
            return fieldValue == null ? "" : fieldValue.toString();
        }
    }

}
