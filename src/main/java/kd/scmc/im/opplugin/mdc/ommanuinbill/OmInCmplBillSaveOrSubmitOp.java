/*
 * Operation plugin for save and submit of this bill that, on submit only, fills each entry's
 * profit center and counterpart profit center for bills of one fixed bill type. It first collects
 * the main org ids and the linked work order ids, loads the parent entry ids of those work orders,
 * and reads matching entries from earlier submitted or audited bills of this same entity. An entry
 * takes its values from those earlier bills, or from an entry handled earlier in the same run that
 * shares the parent entry id. Bills whose supplier is an internal company then get the counterpart
 * profit center from the unit-mapping service or, failing that, from the work order entry. The
 * bills are saved again at the end if any entry was changed.
 */
package kd.scmc.im.opplugin.mdc.ommanuinbill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.opplugin.mdc.ommanuinbill.validate.OmInCmplBillSaveOrSubmitOpValidator;

public class OmInCmplBillSaveOrSubmitOp extends AbstractOperationServicePlugIn {

    private static final String KEY_BILLENTRY = "billentry";

    /**
     * Adds the fields that beginOperationTransaction and its helpers read or write, including the
     * main org field whose key comes from the entity metadata, so they are loaded on the data
     * entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add(KEY_BILLENTRY);
        e.getFieldKeys().add("mainbillid");
        e.getFieldKeys().add("manuentryid");
        e.getFieldKeys().add("location");
        e.getFieldKeys().add("invscheme");
        e.getFieldKeys().add("manubill");
        e.getFieldKeys().add("manubillid");
        e.getFieldKeys().add("outwarehouse");
        e.getFieldKeys().add("outlocation");
        e.getFieldKeys().add("invscheme");
        e.getFieldKeys().add(billEntityType.getMainOrg());
        e.getFieldKeys().add("profitcenter");
        e.getFieldKeys().add("cprofitcenter");
        e.getFieldKeys().add("supplier");
        e.getFieldKeys().add("producttype");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("pid");
        e.getFieldKeys().add("billtype");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Registers the validator for this operation's data.
        e.addValidator(new OmInCmplBillSaveOrSubmitOpValidator());
    }

    /**
     * Runs inside the operation transaction; all work below is limited to the submit operation
     * key, so a save leaves the entries untouched.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // 提交时，为指定单据类型的分录设置利润中心和对方利润中心
        if ("submit".equals(e.getOperationKey())) {
            // The main org is a reference field, so its id is read through the field key plus the
            // _id suffix.
            String orgKey = billEntityType.getMainOrg() + "_id";
            DynamicObject[] dataEntities = e.getDataEntities();
            Set<Long> orgids = new HashSet<>(8);
            Set<Long> orderID = new HashSet<>(8);
            for (DynamicObject dataEntity : dataEntities) {
                orgids.add(dataEntity.getLong(orgKey));// 取所有主业务组织
                DynamicObjectCollection billentry = dataEntity.getDynamicObjectCollection(KEY_BILLENTRY);
                for (DynamicObject entryRow : billentry) {
                    orderID.add(entryRow.getLong("manubillid"));// 关联的制造工单
                }
            }
            // 查询制造工单中有上级分录的行，取其上级分录id
            Map<Long, DynamicObject> orderRowMap = getProductTypeCOrderRowID(orderID);
            // 查询完工入库单中，这些分录对应的利润中心
            Map<Long, List<DynamicObject>> productInBillRow = getProductInBill(orderRowMap.keySet());
            // 查询主业务组织是否启用利润中心
            Map<Long, Boolean> enableMap = (Map<Long, Boolean>) DispatchServiceHelper.invokeBizService("bd", "bd",
                    "ProfitCenterService", "batchEnableProfitCenter", new Object[] {new ArrayList<>(orgids)});
            // 按内部公司分组的单据
            Map<Long, List<DynamicObject>> internalMap = new HashMap<>(8);
            int sumRow = 0;
            // Becomes TRUE when any entry field is assigned; it decides whether the bills are
            // saved again at the end.
            Boolean isSave = Boolean.FALSE;
            for (DynamicObject dataEntity : dataEntities) {
                DynamicObject billtype = dataEntity.getDynamicObject("billtype");
                // 仅处理指定单据类型的单据
                if (1228835943272797184L == billtype.getLong("id")) {
                    // Enable flag of this bill's main org, taken from the batch service result
                    // keyed by org id.
                    Boolean enable = enableMap.get(dataEntity.getLong(orgKey));
                    DynamicObject supplier = dataEntity.getDynamicObject("supplier");
                    // 供应商是否内部公司
                    boolean chkisinternalcompany = supplier.getBoolean("chkisinternalcompany");
                    // 内部公司
                    DynamicObject internal_company = supplier.getDynamicObject("internal_company");
                    boolean bool = false;
                    // Only bills whose org has profit centers enabled and whose supplier is
                    // flagged internal with an internal company set are grouped, keyed by the
                    // internal company id, for the service-based counterpart step.
                    if (enable && chkisinternalcompany && internal_company != null) {
                        List<DynamicObject> list = internalMap.computeIfAbsent(internal_company.getLong("id"),
                                f -> new ArrayList<>());
                        list.add(dataEntity);
                        bool = true;
                    }
                    DynamicObjectCollection billentry = dataEntity.getDynamicObjectCollection(KEY_BILLENTRY);
                    // First pass fills profitcenter; updataMap is true, so entries that already
                    // carry a profit center are recorded in orderRowMap for later entries with the
                    // same parent entry.
                    for (DynamicObject entryRow : billentry) {
                        Boolean isProfitcenter = handlerProfitcenter(entryRow, productInBillRow, orderRowMap,
                                "profitcenter", true);
                        if (isProfitcenter) {
                            isSave = Boolean.TRUE;
                        }
                    }
                }
            }

            // 设置对方利润中心
            for (DynamicObject dataEntity : dataEntities) {

                if (sumRow >= 100) {
                    break;
                }
                DynamicObject billtype = dataEntity.getDynamicObject("billtype");
                // 仅处理指定单据类型的单据
                if (1228835943272797184L == billtype.getLong("id")) {
                    Boolean enable = enableMap.get(dataEntity.getLong(orgKey));
                    // Bills of an org without profit centers enabled get no counterpart profit
                    // center from earlier bills.
                    if (!enable) {
                        continue;
                    }
                    String billno = dataEntity.getString("billno");
                    DynamicObjectCollection billentry = dataEntity.getDynamicObjectCollection(KEY_BILLENTRY);
                    int index = 1;
                    // Second pass fills cprofitcenter with updataMap false, so it only reads
                    // orderRowMap, including rows recorded in the first pass, and records nothing
                    // new.
                    for (DynamicObject entryRow : billentry) {
                        Boolean isSaveCprofitcenter = handlerProfitcenter(entryRow, productInBillRow, orderRowMap,
                                "cprofitcenter", false);
                        if (isSaveCprofitcenter) {
                            isSave = Boolean.TRUE;
                        }

                        index++;
                    }
                }

            }
            // 按内部公司设置对方利润中心
            if (internalMap.size() > 0) {
                // Runs after the second pass, so for internal-company bills a mapped or work-order
                // profit center overwrites the counterpart value set above; the new empty map
                // collects entries waiting for the work-order lookup.
                handlerCprofitcenterByService(internalMap, new HashMap<>(8));
                isSave = Boolean.TRUE;
            }
            if (isSave) {
                // Entries were changed in memory during this step, so they are written back here;
                // when nothing was set the save is skipped.
                SaveServiceHelper.save(dataEntities);
            }
        }
    }

    /**
     * Sets fieldKey on one entry and returns TRUE when it did. The lookup key is the parsed pid
     * when a map holds it, else manuentryid; a null or empty pid counts as 0. Rows from earlier
     * bills win over orderRowMap, and the first such row's id is used. Example: two entries share
     * pid 500, no earlier bill exists, and orderRowMap holds 500 with a null value; the first
     * entry already has a profit center, so it is stored under 500, and the second entry then
     * copies that profit center's id.
     */
    private Boolean handlerProfitcenter(DynamicObject entryRow, Map<Long, List<DynamicObject>> productInBillRow,
                                        Map<Long, DynamicObject> orderRowMap, String fieldKey, boolean updataMap) {
        Boolean issave = Boolean.FALSE;
        long manuentryid = entryRow.getLong("manuentryid");
        String pidstr = entryRow.getString("pid");
        long pid = pidstr == null || pidstr.length() == 0 ? 0L : Long.parseLong(pidstr);
        // 按上级分录id或制造工单分录id取已有完工入库单的分录
        List<DynamicObject> list = productInBillRow.getOrDefault(pid, null) == null
                ? productInBillRow.getOrDefault(manuentryid, null)
                : productInBillRow.get(pid);
        // 按上级分录id或制造工单分录id取已记录的分录
        DynamicObject beforeRow = orderRowMap.getOrDefault(pid, null) == null
                ? orderRowMap.getOrDefault(manuentryid, null)
                : orderRowMap.get(pid);
        if (null != list && list.size() > 0) {
            // A new bd_profitcenter object with only its id set is assigned as the reference
            // value.
            DynamicObject prefitCenterDyn = BusinessDataServiceHelper.newDynamicObject("bd_profitcenter");
            prefitCenterDyn.set("id", list.get(0).getLong("billentry." + fieldKey));
            entryRow.set(fieldKey, prefitCenterDyn);
            issave = Boolean.TRUE;
        } else if (null != beforeRow && null != beforeRow.getDynamicObject(fieldKey)) {
            DynamicObject prefitCenterDyn = BusinessDataServiceHelper.newDynamicObject("bd_profitcenter");
            prefitCenterDyn.set("id", beforeRow.getDynamicObject(fieldKey).get("id"));
            entryRow.set(fieldKey, prefitCenterDyn);
            issave = Boolean.TRUE;
        } else {
            // 记录当前分录，供同一上级分录的后续分录取值
            if (updataMap && (orderRowMap.containsKey(pid) || orderRowMap.containsKey(manuentryid))
                    && null != entryRow.get(fieldKey)) {
                // Stored under pid, or under manuentryid when pid is 0, the same keying that
                // getProductInBill uses.
                orderRowMap.put(pid == 0L ? manuentryid : pid, entryRow);
            }
        }

        return issave;
    }

    /**
     * 查询已提交或已审核的完工入库单中，分录对应的利润中心
     */
    private Map<Long, List<DynamicObject>> getProductInBill(Set<Long> orderRowID) {
        // pid is a string field on the entry, so the ids are matched as strings there, while
        // manuentryid is matched as longs.
        List<String> orderRowID_str = orderRowID.stream().map(t -> String.valueOf(t)).collect(Collectors.toList());
        QFilter filter = new QFilter("billstatus", "in", new String[] {"B", "C"});// billstatus:单据状态
        QFilter filter1 = new QFilter("billentry.pid", "in", orderRowID_str);
        filter1.or(new QFilter("billentry.manuentryid", "in", orderRowID));
        // Queries this same entity type, so earlier bills of the same kind are read; each result
        // row is one entry, with fields carrying the billentry. prefix.
        DynamicObjectCollection inBills = QueryServiceHelper.query(billEntityType.getName(),
                "billentry.pid,billentry.manuentryid,billentry.profitcenter,billentry.cprofitcenter",
                new QFilter[] {filter, filter1});
        Map<Long, List<DynamicObject>> map = new HashMap<>(8);
        for (DynamicObject inBill : inBills) {
            String pidstr = inBill.getString("billentry.pid");
            // Rows group under their parent entry id, or under manuentryid when pid is empty or 0;
            // for example pid "777" gives key 777, and an empty pid with manuentryid 42 gives key
            // 42.
            long key = pidstr == null || pidstr.length() == 0 ? 0L : Long.parseLong(pidstr);
            key = key == 0L ? inBill.getLong("billentry.manuentryid") : key;
            List<DynamicObject> list = map.computeIfAbsent(key, f -> new ArrayList<>());
            list.add(inBill);
        }
        return map;
    }

    /**
     * 查询制造工单中有上级分录的行，以上级分录id为键
     */
    private Map<Long, DynamicObject> getProductTypeCOrderRowID(Set<Long> orderID) {
        // Takes the entries of the given work orders that have a parent entry, that is pid above
        // 0.
        QFilter filter = new QFilter("id", "in", orderID);
        filter.and(new QFilter("treeentryentity.pid", ">", 0L));
        //treeentryentity.pid:上级分录id
        DynamicObjectCollection orderRows =
                QueryServiceHelper.query("om_mftorder", "treeentryentity.pid", new QFilter[] {filter});
        // Values start as null; getProductInBill uses only the key set, and handlerProfitcenter
        // fills in entries as it goes. Repeated pids collapse to one key.
        Map<Long, DynamicObject> map = new HashMap<>(8);
        orderRows.forEach(t -> {
            DynamicObject object = map.put(t.getLong("treeentryentity.pid"), null);
        });
        return map;
    }

    /**
     * 按内部公司映射的利润中心设置对方利润中心，没有映射的取制造工单分录的利润中心
     */
    private void handlerCprofitcenterByService(Map<Long, List<DynamicObject>> internalMap,
                                               Map<Long, List<DynamicObject>> orderMap) {

        // For each internal company, every entry of its bills gets the first mapped profit center
        // id; entries with no mapped id are queued in orderMap under their manuentryid.
        if (internalMap.size() > 0) {

            // Copy of the company ids; after the keys of the mapping result are removed below, it
            // holds the companies the service returned nothing for.
            HashSet<Long> dispatchID = new HashSet<>(internalMap.keySet());
            // 取内部公司映射的利润中心
            Map<Long, List<Long>> orgIdProIdsMap = (Map<Long, List<Long>>) DispatchServiceHelper.invokeBizService("bd",
                    "bd", "ProfitCenterService", "getProfitCenterIdsByUnitMapping",
                    new Object[] {new HashSet<>(internalMap.keySet())});
            for (Map.Entry<Long, List<DynamicObject>> mentry : internalMap.entrySet()) {
                // 同一内部公司的单据设置同样的对方利润中心
                List<DynamicObject> dataEntitys = mentry.getValue();
                Long internalID = mentry.getKey();
                List<Long> proIds = orgIdProIdsMap.get(internalID);
                for (DynamicObject dataEntity : dataEntitys) {
                    DynamicObjectCollection billentry = dataEntity.getDynamicObjectCollection(KEY_BILLENTRY);
                    for (DynamicObject entryRow : billentry) {
                        // A null or empty mapping list sends the entry to the work-order lookup
                        // instead.
                        if (null != proIds && proIds.size() > 0) { // 第一个数据
                            // 映射的利润中心
                            DynamicObject prefitCenterDyn = BusinessDataServiceHelper.newDynamicObject("bd_profitcenter");
                            prefitCenterDyn.set("id", proIds.get(0));
                            entryRow.set("cprofitcenter", prefitCenterDyn);
                        } else {
                            List<DynamicObject> list =
                                    orderMap.computeIfAbsent(entryRow.getLong("manuentryid"), f -> new ArrayList<>());
                            // 待按制造工单分录取利润中心
                            list.add(entryRow);
                        }
                    }
                }
            }
            dispatchID.removeAll(orgIdProIdsMap.keySet());
            for (Long internalID : dispatchID) {
                List<DynamicObject> list = internalMap.get(internalID);// 同一内部公司单据在一个组
                for (DynamicObject dataEntity : list) {
                    DynamicObjectCollection billentry = dataEntity.getDynamicObjectCollection(KEY_BILLENTRY);
                    for (DynamicObject entryRow : billentry) {
                        List<DynamicObject> list2 =
                                orderMap.computeIfAbsent(entryRow.getLong("manuentryid"), f -> new ArrayList<>());
                        list2.add(entryRow);
                    }
                }
            }
        }
        // Reads the profit center of each queued work order entry by entry id; a zero id leaves
        // the counterpart profit center unchanged.
        if (orderMap.size() > 0) {
            QFilter filter = new QFilter("treeentryentity.id", "in", orderMap.keySet());
            DynamicObjectCollection orderRows = QueryServiceHelper.query("om_mftorder",
                    "treeentryentity.id,treeentryentity.profitcenter", new QFilter[] {filter});
            for (DynamicObject orderRow : orderRows) {
                long orderProfitcenter = orderRow.getLong("treeentryentity.profitcenter");
                // Several current entries can share one manuentryid, so every entry in the list
                // gets the same value.
                List<DynamicObject> list = orderMap.get(orderRow.getLong("treeentryentity.id"));
                for (DynamicObject entryRow : list) {
                    // 取制造工单分录的利润中心作为对方利润中心
                    if (orderProfitcenter != 0) {
                        DynamicObject prefitCenterDyn = BusinessDataServiceHelper.newDynamicObject("bd_profitcenter");
                        prefitCenterDyn.set("id", orderProfitcenter);
                        entryRow.set("cprofitcenter", prefitCenterDyn);
                    }
                }
            }
        }

    }

    /**
     * Appends one localized message for an entry missing its profit center (pbool), its
     * counterpart (cpbool) or both, and returns sumRow plus one when a message was added. Example:
     * sumRow 3 with pbool true and cpbool false appends the profit-center message and returns 4;
     * both false returns 3 with nothing appended.
     */
    public int handlerMsg(StringBuilder erMsg, int sumRow, String billno, int index, boolean pbool, boolean cpbool) {
        if (cpbool && pbool) {
            sumRow++;
            erMsg.append(ResManager.loadKDString("{0}：第{1}行物料，利润中心、对方利润中心不允许为空。",
                    "OmInCmplBillSaveOrSubmitOp_0", "scmc-mm-mdc", new Object[] {billno, index}))
                    .append("\n");
        } else if (pbool) {
            sumRow++;
            erMsg.append(ResManager.loadKDString("{0}：第{1}行物料，利润中心不允许为空。",
                    "OmInCmplBillSaveOrSubmitOp_1", "scmc-mm-mdc", new Object[] {billno, index}))
                    .append("\n");
        } else if (cpbool) {
            sumRow++;
            erMsg.append(ResManager.loadKDString("{0}：第{1}行物料，对方利润中心不允许为空。",
                    "OmInCmplBillSaveOrSubmitOp_2", "scmc-mm-mdc", new Object[] {billno, index}))
                    .append("\n");
        }
        return sumRow;
    }
}
