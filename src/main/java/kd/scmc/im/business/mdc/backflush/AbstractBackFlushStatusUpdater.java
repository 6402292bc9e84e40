/*
 * Closes the backflush status on source bill entries when at least one of their components is
 * closed and the rest are fully or over backflushed. The close flow loads the given bill entries
 * and has a utility derive each component's key and should-backflush quantity. It then fetches
 * actual issued quantities, classifies each component, overlays CLOSED records from
 * im_mdc_backflushstock, rolls component states up per source entry, and writes the close value
 * into the entry table by direct SQL. A BackFlushQuantityInfo carries the shared key maps between
 * steps. Subclasses supply the entity, entry key, select list, base quantity field and a
 * one-letter source bill type.
 */
package kd.scmc.im.business.mdc.backflush;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityType;
import kd.bos.fs.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.common.mdc.enums.BackFlushStatus;
import kd.scmc.im.common.mdc.utils.AutoBackFlushUtils;
import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;

public abstract class AbstractBackFlushStatusUpdater implements IBackFlushStatusUpdater {

    protected static final Log logger = LogFactory.getLog(AbstractBackFlushStatusUpdater.class);

    /**
     * The steps depend on each other in order: the keys and maps built in step 3 drive both
     * quantity lookups and the roll-up, and the CLOSED merge must follow classification so it can
     * override it. Each id is re-parsed from its string form, so a null element fails at once. The
     * only effect is the SQL update in step 8.
     */
    @Override
    public void updateSourceBillBackFlushStatus_close(List<Long> entryIdList) {
        // 1. 转换ID列表
        List<Long> entryIds = entryIdList.stream()
                .map(e -> Long.parseLong(e.toString()))
                .collect(Collectors.toList());

        // 2. 基础信息查询
        DynamicObjectCollection bills = getSourceBills(getEntityName(), entryIds);

        // 3. 计算应发料数量
        BackFlushQuantityInfo quantityInfo = getShouldFlushQuantities(bills);

        // 4. 获取实发料数量
        Map<String, List<Object>> actualQuantities = getActualIssueQuantities(quantityInfo.getStockInfoKeys());

        // 5. 计算组件状态
        Map<String, String> componentStatus = calculateComponentStatus(
                actualQuantities,
                quantityInfo.getStockInfo_bfQty(),
                quantityInfo.getStockInfo_StockEntry()
        );

        // 6. 合并关闭领料的状态
        Map<String, String> backFlushRecord = getBackFlushRecord(quantityInfo.getStockInfoKeys());
        // putAll lets a CLOSED entry replace the computed status letter for the same key, and adds
        // keys that had no status at all.
        componentStatus.putAll(backFlushRecord);

        // 7. 计算源头单据状态
        Map<Object, String> sourceBFStatus = calculateSourceStatus_close(
                quantityInfo.getOriginEntryId_stockInfo(),
                componentStatus
        );

        // 8. 更新回写表单
        updateSourceBillStatus(sourceBFStatus);

    }

    /**
     * Same CLOSED merge and roll-up as the close flow, but on keys and statuses the caller already
     * computed and without writing to the database; the merge goes into a copy, so the caller's
     * componentStatus is left as it was.
     */
    @Override
    public Map<Object, String> getSourceBillStatusWithClose(List<String> stockInfoKeys,
                                                                 Map<Object, Set<String>> originEntryId_stockInfo,
                                                                 Map<String, String> componentStatus) {
        Map<String, String> componentStatusCopy = new HashMap<>();
        componentStatusCopy.putAll(componentStatus);
        // 合并关闭领料的状态
        Map<String, String> backFlushRecord = getBackFlushRecord(stockInfoKeys);
        componentStatusCopy.putAll(backFlushRecord);
        // 计算源头单据状态
        Map<Object, String> sourceBFStatus = calculateSourceStatus_close(originEntryId_stockInfo, componentStatusCopy);
        return sourceBFStatus;
    }


    /**
     * 获取源单信息
     */
    protected DynamicObjectCollection getSourceBills(String entityName, List<Long> entryIds) {
        // Reads the bills owning any of the given entries with the subclass's select list; the
        // filter path is the entry key plus ".id", for example "billentry.id".
        String entryIdName = getEntryKey() + ".id";
        QFilter q = new QFilter(entryIdName, "in", entryIds);
        return QueryServiceHelper.query(entityName, getSelectString(), new QFilter[]{q});
    }

    /**
     * 获取需发料数量
     */
    protected BackFlushQuantityInfo getShouldFlushQuantities(DynamicObjectCollection bills) {
        BackFlushQuantityInfo info = new BackFlushQuantityInfo();
        String sourceBillType = getSourceBillType();
        String baseQtyName = getBaseQtyFieldName();
        String entryIdName = getEntryKey() + ".id";
        String entityName = getEntityName();
        // Relies on getBFQty to fill the four empty collections of info in place; info is returned
        // holding those same objects, so an override must fill them the same way.
        AutoBackFlushUtils.getBFQty(
                info.getOriginEntryId_stockInfo(),
                info.getStockInfo_bfQty(),
                info.getStockInfo_StockEntry(),
                info.getStockInfoKeys(),
                bills, sourceBillType, baseQtyName, entryIdName, entityName
        );
        return info;
    }

    /**
     * 获取实发料数量
     */
    protected Map<String, List<Object>> getActualIssueQuantities(List<String> originEntryIdStockEntryIds) {
        // Passes the component keys from step 3 to StockBackFlushUtils.getUnExistBFInfo;
        // OmManuInBillStatusUpdater swaps in its own source.
        return StockBackFlushUtils.getUnExistBFInfo(originEntryIdStockEntryIds);
    }


    /**
     * 计算组件被发料状态
     */
    protected Map<String, String> calculateComponentStatus(
            Map<String, List<Object>> actualQuantities,
            Map<String, BigDecimal> shouldQuantities,
            Map<String, DynamicObject> stockEntries) {

        // Only keys present in both actualQuantities and stockEntries get a status; a key missing
        // here later blocks its entry's close unless a CLOSED record supplies it.
        Map<String, String> statusMap = new HashMap<>();

        // 计算组件发料状态
        for (Map.Entry<String, List<Object>> entry : actualQuantities.entrySet()) {
            String key = entry.getKey();
            List<Object> list = entry.getValue();
            // The first element of each value list is read as the actual backflushed quantity; the
            // cast fails if it is not a BigDecimal.
            BigDecimal actualBfQty = (BigDecimal) list.get(0);
            DynamicObject stockEntry = stockEntries.get(key);

            if (stockEntries.containsKey(key)) {
                // 获取应被重新计算后的bfqty
                if ("B".equals(stockEntry.getString("qtytype"))) {
                    // For stock entries of qtytype "B", the stock entry's actissueqty replaces the
                    // looked-up actual quantity before comparing.
                    actualBfQty = stockEntry.getBigDecimal("actissueqty");
                }

                // 比对
                BigDecimal shouldBfQty = shouldQuantities.get(key);
                // 如果应被反冲数量等于0且实际被反冲数量等于0，则表示不需要反冲
                if (shouldBfQty.compareTo(BigDecimal.ZERO) == 0 && actualBfQty.compareTo(BigDecimal.ZERO) == 0) {
                    // 不需要反冲
                    statusMap.put(key, "F");
                } else if (actualBfQty.compareTo(BigDecimal.ZERO) == 0) {
                    // Reached when actual is zero but should is not, for example should 10, actual
                    // 0.
                    statusMap.put(key, "A");
                } else if (actualBfQty.compareTo(shouldBfQty) < 0) {
                    // Checks run top down: with should 10, actual 4 gives "B", 10 gives "C" and 12
                    // gives "E"; should 0 with actual 3 skips "F" and "A" and lands on "E".
                    statusMap.put(key, "B");
                } else if (actualBfQty.compareTo(shouldBfQty) == 0) {
                    statusMap.put(key, "C");
                } else if (actualBfQty.compareTo(shouldBfQty) > 0) {
                    statusMap.put(key, "E");
                }
            }
        }

        return statusMap;
    }

    /**
     * 合并关闭领料的状态
     */
    protected Map<String, String> getBackFlushRecord(List<String> originEntryIdStockEntryIds) {
        // Each key is split on commas; its second and third parts must parse as longs and serve as
        // source-entry id and stock-entry id, so a key starting "A,101,202" contributes 101 and
        // 202. Only records with bfstatus CLOSED are read.
        Map<String, String> closeRecord = new HashMap<>();
        Set<Long> sourceBillEntryids = new HashSet<>(16);
        Set<Long> stockEntryIds = new HashSet<>(16);
        for (String originEntryIdStockEntryId : originEntryIdStockEntryIds) {
            String[] split = originEntryIdStockEntryId.split(",");
            sourceBillEntryids.add(Long.parseLong(split[1]));
            stockEntryIds.add(Long.parseLong(split[2]));
        }
        QFilter filter = new QFilter("sourcebillentryid", "in", sourceBillEntryids);
        filter.and(new QFilter("stockentryid", "in", stockEntryIds));
        filter.and(new QFilter("bfstatus", "=", "CLOSED"));
        DynamicObjectCollection records = QueryServiceHelper.query("im_mdc_backflushstock"
                , "sourcebillentryid,stockentryid"
                , new QFilter[]{filter});
        for (DynamicObject record : records) {
            // Keys are rebuilt from this updater's source bill type, source-entry id and
            // stock-entry id joined by commas, so they override componentStatus only where a
            // component key has exactly that form.
            closeRecord.put(getSourceBillType() + "," + record.getString("sourcebillentryid") + "," + record.getString("stockentryid"), "CLOSED");
        }
        return closeRecord;
    }


    /**
     * 计算原单分录状态
     *
     * @param originEntryId_stockInfo 原单分录与组件信息映射 {分录ID -> Set<组件key>}
     * @param componentStatus         组件反冲状态映射 {组件key -> 反冲状态}
     * @return 原单分录状态映射 {分录ID -> 反冲状态}
     */
    protected Map<Object, String> calculateSourceStatus_close(Map<Object, Set<String>> originEntryId_stockInfo
            , Map<String, String> componentStatus) {
        // 存储结果的映射
        Map<Object, String> sourceStatus = new HashMap<>();

        // 遍历每个原单分录
        for (Map.Entry<Object, Set<String>> entry : originEntryId_stockInfo.entrySet()) {
            Object originEntryId = entry.getKey();
            Set<String> stockKeys = entry.getValue();

            // 首先检查是否有CLOSED状态的组件
            boolean hasCloseStatus = stockKeys.stream()
                    .anyMatch(key -> componentStatus.containsKey(key) &&
                            BackFlushStatus.CLOSE_BACKFLUSH.getValue().equals(componentStatus.get(key)));

            // An entry is considered only if at least one of its component keys maps to the
            // CLOSE_BACKFLUSH value; an empty key set never qualifies.
            if (hasCloseStatus) {
                // 检查是否所有组件都为完成状态（ALL、OVER或CLOSE）
                boolean allComponentsCompleted = stockKeys.stream()
                        .map(componentStatus::get)
                        .allMatch(status ->
                                BackFlushStatus.ALL_BACKFLUSH.getValue().equals(status) ||
                                        BackFlushStatus.OVER_BACKFLUSH.getValue().equals(status) ||
                                        BackFlushStatus.CLOSE_BACKFLUSH.getValue().equals(status)
                        );

                // 如果所有组件都完成，则状态为CLOSE
                if (allComponentsCompleted) {
                    // Every component must be ALL, OVER or CLOSE; a key with no status yields null
                    // and blocks the close. Entries that do not qualify are left out rather than
                    // given another status.
                    sourceStatus.put(originEntryId, BackFlushStatus.CLOSE_BACKFLUSH.getValue());
                }
            }
        }

        return sourceStatus;
    }

    /**
     * 更新源单状态
     */
    protected void updateSourceBillStatus(Map<Object, String> sourceBFStatus) {
        String entryIdName = getEntryKey() + ".id";
        String entityName = getEntityName();
        String statusField = "backflushstatus";

        // An empty map writes nothing; otherwise every key gets the CLOSE_BACKFLUSH value,
        // whatever the map holds for it.
        if (!sourceBFStatus.isEmpty()) {
            // Physical table and column names come from metadata because the update goes straight
            // to SQL.
            EntityType entityType = (EntityType) MetadataServiceHelper.getDataEntityType(entityName).getAllEntities().get(getEntryKey());
            String table = entityType.getAlias();
            String routeKey = entityType.getDBRouteKey();
            String statusFieldAlias = entityType.getProperty(statusField).getAlias();
            String tableGroup = entityType.getProperty(statusField).getTableGroup();
            // When backflushstatus lives in a split table group, the table name gets "_" plus the
            // group, so table T with group G becomes T_G.
            if (StringUtils.isNotEmpty(tableGroup)) {
                table = table + "_" + tableGroup;
            }
            String entryIdAlias = entityType.getProperty("id").getAlias();

            SqlBuilder updateSql = new SqlBuilder();
            // The status value is bound as a parameter and appendIn adds the entry ids, giving an
            // update of the form set column = ? where id in (...).
            updateSql.append("update " + table + " set " + statusFieldAlias + "=? where ", BackFlushStatus.CLOSE_BACKFLUSH.getValue());
            updateSql.appendIn(entryIdAlias, new ArrayList<>(sourceBFStatus.keySet()));
            logger.info("------updateBFStatusByEntryId------updateSql：" + updateSql);
            // Runs on the entity's own DB route key.
            DB.update(DBRoute.of(routeKey), updateSql);
        }
    }

    /**
     * 获取源单类型
     */
    protected abstract String getSourceBillType();

    /**
     * 获取当前处理的实体名称
     */
    protected abstract String getEntityName();


    /**
     * 获取需要查询的字段
     */
    protected abstract String getSelectString();

    /**
     * 获取基础数量字段名
     */
    protected abstract String getBaseQtyFieldName();

    /**
     * 获取实体键名
     */
    public abstract String getEntryKey();
}
