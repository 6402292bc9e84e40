/*
 * Assigns serial numbers to the entries of the four supported stock bills after their save
 * transaction, but only when the operation option carries "needSnAutoAssign". It follows each
 * entry's link rows back to the source stock entry, reads the serial numbers registered on those
 * stock entries, and then loads every bill of the same type that points at the same stock entries.
 * Serials already held by other bills are set aside, and the rest are handed out in order to the
 * current bills' entries by base quantity. Serial rows of a current entry that were not picked are
 * then deleted straight from the relation table. The maps are tied together by string keys of the
 * form "billId_entryId".
 */
package kd.scmc.im.common.mdc.batchbackflush;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class SNAutoAssignOp extends AbstractOperationServicePlugIn {

    /**
     * Entity names for which the plug-in acts; afterExecuteOperationTransaction checks the current
     * bill type against this list before doing anything.
     */
    private static final List<String> SUPPORT_ENTITY = new ArrayList<>();

    static {
        SUPPORT_ENTITY.add("im_mdc_mftproorder");
        SUPPORT_ENTITY.add("im_mdc_mftreturnorder");
        SUPPORT_ENTITY.add("im_mdc_omoutbill");
        SUPPORT_ENTITY.add("im_mdc_omreturnbill");
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These fields must be loaded on the data entities, because
        // afterExecuteOperationTransaction reads mainbillentity and autoAssign walks billentry_lk.
        e.getFieldKeys().add("billentry.mainbillentity");
        e.getFieldKeys().add("billentry.billentry_lk");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        DynamicObject[] objs = e.getDataEntities();
        // The plug-in returns at once unless both hold: the bill type is supported and the caller
        // set the needSnAutoAssign option variable.
        if (!SUPPORT_ENTITY.contains(this.billEntityType.getName()) ||
                !this.getOption().containsVariable("needSnAutoAssign")) {
            return;
        }
        // 表体的主单据实体
        String stockName = "pom_mftstock";
        // One stock entity name is used for all bills. The break leaves only the inner loop, so
        // the name comes from the last bill that has a non-empty mainbillentity, taken from its
        // first such entry. If no entry has one, "pom_mftstock" is kept.
        for (DynamicObject obj : objs) {
            DynamicObjectCollection billEntrys = obj.getDynamicObjectCollection("billentry");
            for (DynamicObject billEntry : billEntrys) {
                String name = billEntry.getString("mainbillentity");
                if (StringUtils.isNotEmpty(name)) {
                    stockName = name.trim();
                    break;
                }
            }
        }
        autoAssign(objs, this.billEntityType.getName(), stockName);
    }

    /**
     * 自动分配序列号，删除未被选中的序列号分录
     */
    private void autoAssign(DynamicObject[] bills, String entityName, String stockName) {
        Set<Long> proBillIds = new HashSet<>(bills.length);
        Set<Long> stockIds = new HashSet<>(bills.length);
        List<Long> stockEntryIds = new ArrayList<>(bills.length);
        Map<String, List<String>> stockIdEntryId_sns = new HashMap<>(bills.length);
        // The table id of the stock entity's "stockentry" table tells which link rows come from
        // that entity; link rows from other source tables are ignored.
        TableDefine srcTableDefine = EntityMetadataCache.loadTableDefine(stockName,
                "stockentry");
        for (DynamicObject bill : bills) {
            DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject billEntry : billEntrys) {
                DynamicObjectCollection lks = billEntry.getDynamicObjectCollection(
                        "billentry_lk");
                if (CollectionUtils.isNotEmpty(lks))
                    for (DynamicObject lk : lks) {
                        // Only the first link row matching the stock table is used for each entry.
                        // A bill is counted as a current bill once any of its entries has such a
                        // link.
                        Long stableId = lk.getLong("billentry_lk_stableid");
                        if (stableId.equals(srcTableDefine.getTableId())) {
                            Long billId = bill.getLong("id");
                            proBillIds.add(billId);

                            Long srcBillId = lk.getLong("billentry_lk_sbillid");
                            Long srcEntryId = lk.getLong("billentry_lk_sid");

                            stockIds.add(srcBillId);
                            stockEntryIds.add(srcEntryId);
                            break;
                        }
                    }
            }
        }

        QFilter snFilter = new QFilter("billid", "in", stockIds);
        snFilter.and(new QFilter("entryid", "in", stockEntryIds));
        DataSet stockSnDateSet = ORM.create().queryDataSet(this.getClass().getName(),
                "sbs_billsnrelation", "billid,entryid,entryentity.snnumber as snnumber",
                new QFilter[]{snFilter});
        try {
            while (stockSnDateSet.hasNext()) {
                Row stockSn = stockSnDateSet.next();
                // Groups serial numbers by stock bill and entry. For example, rows (100, 200,
                // "SN1") and (100, 200, "SN2") give "100_200" -> [SN1, SN2], keeping the order in
                // which the data set returns them.
                stockIdEntryId_sns.computeIfAbsent(stockSn.getString("billid") +
                        "_" + stockSn.getString("entryid"), k -> new ArrayList<>()).add(
                        stockSn.getString("snnumber"));
            }
        } finally {
            if (stockSnDateSet != null) {
                stockSnDateSet.close();
            }
        }

        // With no serials on the linked stock entries there is nothing to assign or delete.
        if (stockIdEntryId_sns.isEmpty()) {
            return;
        }

        // The ids are parsed back from the keys, so "100_200" yields 100 here and 200 below.
        Set<Long> stockProIds = stockIdEntryId_sns.keySet().stream()
                .map(k -> k.split("_")[0])
                .map(Long::parseLong)
                .collect(Collectors.toSet());

        List<Long> stockProEntryIds = stockIdEntryId_sns.keySet().stream()
                .map(k -> k.split("_")[1])
                .map(Long::parseLong)
                .collect(Collectors.toList());

        // Bill ids and entry ids are filtered separately, so the query can return pairings that
        // are not in the serial map. Those pairings are skipped later, when the map lookup returns
        // null.
        QFilter proFilter = new QFilter("billentry.mainbillid", "in", stockProIds);
        proFilter.and("billentry.mainbillentryid", "in", stockProEntryIds);
        proFilter.and(new QFilter("billtype.billformid", "=", entityName));

        // Returns one row per bill entry, for the current bills and for any other bill of this
        // form that points at the same stock entries.
        DynamicObjectCollection proOrders = QueryServiceHelper.query(entityName,
                "id," +
                        "billentry.id," +
                        "billentry.mainbillid," +
                        "billentry.mainbillentryid," +
                        "billentry.baseqty",
                new QFilter[]{
                        proFilter
                });

        Map<String, List<DynamicObject>> stockEntryIdToProOrders = new HashMap<>();
        Set<Long> allBillIds = new HashSet<>();
        Set<Long> allEntryIds = new HashSet<>();

        for (DynamicObject proOrder : proOrders) {
            // The key uses the same "stockBillId_stockEntryId" format as stockIdEntryId_sns, so
            // the two maps can be joined.
            String key = proOrder.getLong("billentry.mainbillid") + "_" +
                    proOrder.getLong("billentry.mainbillentryid");
            stockEntryIdToProOrders.computeIfAbsent(key, k -> new ArrayList<>()).add(proOrder);
            allBillIds.add(proOrder.getLong("id"));
            allEntryIds.add(proOrder.getLong("billentry.id"));
        }

        // Holds the serial relation rows already stored for each bill entry, keyed by
        // "billId_entryId". Each element keeps the row's entryentity.id, which is used for
        // deletion.
        Map<String, List<DynamicObject>> existingSnAllocation = new HashMap<>();
        if (!allBillIds.isEmpty() && !allEntryIds.isEmpty()) {
            QFilter existingSnFilter = new QFilter("billid", "in", allBillIds);
            existingSnFilter.and(new QFilter("entryid", "in", allEntryIds));
            DynamicObjectCollection existingSns = QueryServiceHelper.query("sbs_billsnrelation", "billid," +
                            "entryid," +
                            "entryentity.snnumber as snnumber," +
                            "entryentity.id",
                    new QFilter[]{existingSnFilter});
            existingSns.forEach(existingSn -> {
                String existingKey = existingSn.getLong("billid") +
                        "_" + existingSn.getLong("entryid");
                existingSnAllocation.computeIfAbsent(existingKey,
                        k -> new ArrayList<>()).add(existingSn);
            });
        }

        List<Object> entryIdsToDelete = new ArrayList<>(stockEntryIdToProOrders.size());

        for (Map.Entry<String, List<DynamicObject>> entry : stockEntryIdToProOrders.entrySet()) {
            String stockEntryKey = entry.getKey();
            List<DynamicObject> proOrderList = entry.getValue();
            List<String> availableSns = stockIdEntryId_sns.get(stockEntryKey);

            if (availableSns == null || availableSns.isEmpty()) {
                continue;
            }

            // Collects the serials that other bills hold on this stock entry, so they are not
            // handed out again.
            Set<String> usedSns = new HashSet<>();
            for (DynamicObject proOrder : proOrderList) {
                boolean isCurrentBill = proBillIds.contains(proOrder.getLong("id"));

                if (!isCurrentBill) {
                    String allocationKey = proOrder.getLong("id") + "_" +
                            proOrder.getLong("billentry.id");
                    List<String> allocatedSns = existingSnAllocation.getOrDefault(allocationKey, new ArrayList<>()).stream()
                            .map(k -> k.getString("snnumber"))
                            .collect(Collectors.toList());
                    usedSns.addAll(allocatedSns);
                }
            }

            // Keeps the order of the stock entry's serials, which decides which serials are picked
            // first.
            List<String> unusedSns = availableSns.stream()
                    .filter(availableSn -> !usedSns.contains(availableSn))
                    .collect(Collectors.toList());

            // This set is shared by all current entries of one stock entry, so two entries never
            // receive the same serial.
            Set<String> alreadyAssignedSns = new HashSet<>();
            for (DynamicObject proOrder : proOrderList) {
                Long proOrderId = proOrder.getLong("id");
                Long proOrderEntryId = proOrder.getLong("billentry.id");
                BigDecimal qty = proOrder.getBigDecimal("billentry.baseqty");

                boolean isCurrentBill = proBillIds.contains(proOrder.getLong("id"));
                if (!isCurrentBill) {
                    continue;
                }
                // intValue truncates and abs accepts negative quantities: 2.7 needs 2, -3 needs 3,
                // and 0.4 gives 0, so that entry is skipped.
                if (qty == null || Math.abs(qty.intValue()) <= 0) {
                    continue;
                }

                int neededSns = Math.abs(qty.intValue());
                List<String> candidateSns = new ArrayList<>();
                for (String sn : unusedSns) {
                    if (!alreadyAssignedSns.contains(sn)) {
                        candidateSns.add(sn);
                    }
                }

                List<String> selectedSnNumbers = new ArrayList<>();
                int count = 0;
                // Takes the first neededSns candidates and marks them as assigned at once.
                for (String sn : candidateSns) {
                    if (count >= neededSns) {
                        break;
                    }
                    selectedSnNumbers.add(sn);
                    alreadyAssignedSns.add(sn);
                    count++;
                }

                // An entry that cannot be fully served is left untouched. The serials it took
                // still stay in alreadyAssignedSns, so later entries of the same stock entry
                // cannot take them.
                if (count < neededSns) {
                    continue;
                }

                String currentKey = proOrderId + "_" + proOrderEntryId;
                List<DynamicObject> currentSnObjs = existingSnAllocation.get(currentKey);
                // An entry with no stored serial rows has nothing to trim.
                if (currentSnObjs == null) {
                    continue;
                }
                // This changes the list held in the map, leaving only the rows that were not
                // picked. For example, with stored rows A, B, C, D and selected A, C, the rows B
                // and D are queued for deletion.
                currentSnObjs.removeIf(k -> selectedSnNumbers.contains(k.getString("snnumber")));

                entryIdsToDelete.addAll(currentSnObjs.stream()
                        .map(k -> k.getLong("entryentity.id"))
                        .collect(Collectors.toList()));
            }
        }

        if (!entryIdsToDelete.isEmpty()) {
            SqlBuilder deleteSql = new SqlBuilder();
            // Deletes the queued rows by entry id with one IN statement on the "scm" route.
            deleteSql.appendIn("delete from t_sbs_billsqnrelation_e where fentryid ",entryIdsToDelete);
            DB.execute(DBRoute.of("scm"), deleteSql);
        }
    }
}
