/*
 * Binds requisition-out bill entries to manufacturing routing operations after save or submit.
 * endOperationTransaction hands save and submit to saveOrSubmitOp, which first guards against
 * repeat runs through RepeatOpUtil. getQFiliter then collects the order references of unbound
 * entries and has cacheManEntIdInfosMap fill manEntIdInfosMap from order entries. queryManfetch
 * reads the routing rows for those entries and groups them by order key, each unbound entry copies
 * operation fields from its matching row, and the bills are updated. manEntIdInfosMap is shared
 * state: getQFiliter rebuilds it and it must be filled before queryManfetch reads it.
 */
package kd.scmc.im.opplugin.mdc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.opplugin.mdc.utils.RepeatOpUtil;

import org.apache.commons.lang.StringUtils;

public class MFTReqOutBillSaveAndSubmitOp extends AbstractOperationServicePlugIn {
    /**
     * Maps an order entry id to {order bill number, entry seq}; queryManfetch turns these two
     * values into the billno_seq key that bill entries also use. Replaced on each
     * cacheManEntIdInfosMap call, so it only holds the current batch.
     */
    private Map<Long, Object[]> manEntIdInfosMap = new HashMap<>(16);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds the header domain and the entry fields that saveOrSubmitOp and getQFiliter read or
        // overwrite, so they are loaded with the bills.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("productiondomain");
        fieldKeys.add("billentry.manubill");
        fieldKeys.add("billentry.manuentry");
        fieldKeys.add("billentry.manuentryid");
        fieldKeys.add("billentry.manftechentryid");
        fieldKeys.add("billentry.machiningtype");
        fieldKeys.add("billentry.workstation");
        fieldKeys.add("billentry.supplier");
        fieldKeys.add("billentry.manftechtype");
        fieldKeys.add("billentry.processseq");
        fieldKeys.add("billentry.oprno");
        fieldKeys.add("billentry.workprocedureid");
        fieldKeys.add("billentry.operationdesc");
        fieldKeys.add("billentry.oprworkcenter");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Inserted at index 0 so this validator runs ahead of every validator already in the list.
        e.getValidators().add(0, new MftReqOutApiBeforeOpValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        final String operationKey = e.getOperationKey();
        kd.bos.dataentity.entity.DynamicObject[] bills = e.getDataEntities();
        // Only save and submit bind routing; any other operation key reaching this plug-in does
        // nothing here.
        switch (operationKey) {
            case "save":
            case "submit":
                saveOrSubmitOp(bills, operationKey);
                break;
            default:
                break;
        }
    }

    /**
     * Runs once per batch: builds the routing filter, queries routing per domain, copies operation
     * fields onto matching entries and updates the bills.
     */
    private void saveOrSubmitOp(kd.bos.dataentity.entity.DynamicObject[] bills, String operationKey) {
        String entityTypeName = billEntityType.getName();
        // If RepeatOpUtil already holds another operation for this entity, class and method in
        // this request, the run is skipped. Otherwise the combination is recorded first.
        boolean isRepeatOp = RepeatOpUtil.checkRepeat(entityTypeName, this.getClass(), "saveOrSubmitOp", operationKey);
        if (isRepeatOp) {
            return;
        }
        RepeatOpUtil.cacheRepeat(entityTypeName, this.getClass(), "saveOrSubmitOp", operationKey);
        // Null means some bill has a domain other than A or E, or no unbound entry has an order
        // reference; either way nothing is bound.
        QFilter qFilter = this.getQFiliter(bills);
        if (Objects.isNull(qFilter)) {
            return;
        }
        // Entity and key scheme come from each bill's domain; routing is queried once per domain
        // and also chooses how each entry builds its lookup key.
        qFilter.and(new QFilter("oprentryentity.oprinvalid", "=", false));
        // Cache of routing maps: domain, then order key billno_seq, then operation key, then the
        // operation fields.
        Map<String, Map<String, LinkedHashMap<String, Map<String, Object>>>> resMaps = new HashMap<>();
        for (kd.bos.dataentity.entity.DynamicObject bill : bills) {
            String productiondomain = bill.getString("productiondomain");//物料类型
            if (Objects.equals("A", productiondomain) || Objects.equals("E", productiondomain)) {
                // computeIfAbsent queries each domain only once; getEntityName gets just this
                // bill, so A reads sfc_manftech and E reads prop_manftech.
                Map<String, LinkedHashMap<String, Map<String, Object>>> resMap = resMaps.computeIfAbsent(productiondomain,
                        d -> this.queryManfetch(qFilter, this.getEntityName(new DynamicObject[]{bill}), d));
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
                for (kd.bos.dataentity.entity.DynamicObject entry : entrys) {
                    Object manubill = entry.get("manubill");
                    Object manuentry = entry.get("manuentry");
                    Object manftechentryid = entry.get("manftechentryid");
                    String processseq = entry.getString("processseq");
                    String processno = entry.getString("oprno");
                    // Skips entries lacking an order bill number or entry seq, and entries already
                    // bound to a routing operation, so a rerun never overwrites an existing
                    // binding.
                    if (Objects.isNull(manubill) || Objects.isNull(manuentry) || !Objects.isNull(manftechentryid)) {
                        continue;
                    }
                    String key = manubill + "_" + manuentry;
                    // Empty map when the routing has no rows for this order entry; realres then
                    // stays empty and the entry is skipped below.
                    LinkedHashMap<String, Map<String, Object>> res = resMap.get(key) == null ? new LinkedHashMap<>() : resMap.get(key);//一个订单行
                    Map<String, Object> realres = new HashMap<>();
                    // The operation key must match the form queryManfetch builds: A uses
                    // processseq_oprno, so processseq 1 and oprno 10 give 1_10; E uses oprno
                    // alone, giving 10.
                    String key1 = processseq + "_" + processno;
                    if (Objects.equals("E", productiondomain)) {
                        key1 = processno;
                    }
                    // Falls back to the first operation when no key matches; the map keeps
                    // queryManfetch's sorted order, so that is the lowest-ordered operation of the
                    // order entry.
                    if (res.containsKey(key1)) {
                        realres = res.get(key1);
                    } else if (!res.isEmpty()) {//不是工序或者没获取到工序，则直接取第一道工序存在的
                        Map.Entry<String, Map<String, Object>> stringMapEntry = res.entrySet().iterator().next();
                        realres = stringMapEntry.getValue();
                    }
                    if (realres.isEmpty()) {
                        continue;
                    }
                    // processseq and oprno are overwritten with the routing values, so after a
                    // fallback match the entry shows the operation it was actually bound to.
                    entry.set("manftechentryid", realres.get("opreentryId"));
                    // The F7 entity type name used for the manftechentryid reference depends on
                    // the domain.
                    entry.set("manftechtype", StringUtils.equals("A", productiondomain) ? "im_mdc_manftech_f7" : "im_mdc_manftechf7");
                    entry.set("processseq", realres.get("oprparent"));
                    entry.set("oprno", realres.get("oprno"));
                    entry.set("workprocedureid", realres.get("oproperation"));
                    entry.set("operationdesc", realres.get("oprdescription"));
                    entry.set("oprworkcenter", realres.get("oprworkcenter"));
                    entry.set("machiningtype", realres.get("machiningtype"));
                    entry.set("workstation", realres.get("workstation"));
                    // Keeps the entry's current supplier unless the operation map holds a supply
                    // value.
                    entry.set("supplier", realres.getOrDefault("supply", entry.get("supplier")));
                }
            }
        }
        // The bills were already written by the operation, so the bound entries are written again.
        SaveServiceHelper.update(bills);
    }

    /**
     * Returns order key, then operation key, then operation fields; materialtype decides the row
     * filter, the sort order and the form of the operation key.
     */
    private Map<String, LinkedHashMap<String, Map<String, Object>>> queryManfetch(QFilter qFilter, String entityName, String materialtype) {
        Map<String, LinkedHashMap<String, Map<String, Object>>> res = new HashMap<>();
        // The algo key is the class name plus the entity name; try-with-resources closes the
        // DataSet, and the passed filter already excludes invalid operations.
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName() + entityName, entityName, this.getSelectField(), qFilter.toArray(), null)) {
            DataSet filter;
            if (Objects.equals("E", materialtype)) {
                // For E, only operations whose parent equals the routing's process sequence are
                // kept, then they are sorted per order entry by numeric oprno, so 2 comes before
                // 10.
                DataSet cast = ds.addField("cast(oprentryentity.oprno AS Integer)", "intoprno");
                filter = cast.filter("proentryentity.processseq = oprentryentity.oprparent").orderBy(new String[]{"mftentryseq", "intoprno"});
            } else {
                // For A, all operations are kept and sorted by numeric parent, then numeric oprno;
                // the integer casts avoid string order, in which 10 would precede 2.
                DataSet cast = ds.addField("cast(oprentryentity.oprno AS Integer)", "intoprno").addField("cast(oprentryentity.oprparent AS Integer)", "intoprparent");
                filter = cast.orderBy(new String[]{"mftentryseq", "intoprparent", "intoprno"});
            }

            for (Row row : filter) {
                // Routing rows whose mftentryseq is not a cached order entry id are ignored.
                Object[] manOrderBillnoSeqs = manEntIdInfosMap.get(row.getLong("mftentryseq"));
                if (manOrderBillnoSeqs == null) {
                    continue;
                }
                Object headbillno = manOrderBillnoSeqs[0];
                Object entryseq = manOrderBillnoSeqs[1];
                String oprno1 = row.getString("oprentryentity.oprno");
                String oprparent1 = row.getString("oprentryentity.oprparent");
                // Same billno_seq form as the bill entry key; bill number MO001 and seq 2 give
                // MO001_2.
                String key = headbillno + "_" + entryseq;
                LinkedHashMap<String, Map<String, Object>> tempt1 = new LinkedHashMap<>();
                if (res.containsKey(key)) {
                    tempt1 = res.get(key);
                } else {
                    res.put(key, tempt1);
                }
                Object oprparent = row.get("oprentryentity.oprparent");
                Object oprno = row.get("oprentryentity.oprno");
                Object oproperation = row.get("oprentryentity.oproperation");
                Object oprdescription = row.get("oprentryentity.oprdescription");
                Object oprworkcenter = row.get("oprentryentity.oprworkcenter");
                Object machiningtype = row.get("oprentryentity.machiningtype");
                Object workstation = row.get("oprentryentity.workstation");
                Object opreentryId = row.get("oprentryentity.id");
                Map<String, Object> tempt = new HashMap<>();
                tempt.put("oprparent", oprparent);
                tempt.put("oprno", oprno);
                tempt.put("oproperation", oproperation);
                tempt.put("oprdescription", oprdescription);
                tempt.put("oprworkcenter", oprworkcenter);
                tempt.put("machiningtype", machiningtype);
                tempt.put("workstation", workstation);
                tempt.put("opreentryId", opreentryId);
                // A later row with the same key replaces the earlier value but keeps its original
                // position in the LinkedHashMap.
                if (Objects.equals("E", materialtype)) {
                    tempt1.put(oprno1, tempt);
                } else {
                    tempt1.put(oprparent1 + "_" + oprno1, tempt);
                }
            }
        }

        return res;
    }

    /**
     * proentryentity.processseq is selected so the E filter in queryManfetch can compare it with
     * oprparent.
     */
    private String getSelectField() {
        StringJoiner res = new StringJoiner(",");
        res.add("mftentryseq");
        res.add("proentryentity.processseqtype");
        res.add("proentryentity.processseq");
        res.add("oprentryentity.oprparent");
        res.add("oprentryentity.oprno");
        res.add("oprentryentity.oproperation");
        res.add("oprentryentity.oprdescription");
        res.add("oprentryentity.oprworkcenter");
        res.add("oprentryentity.machiningtype");
        res.add("oprentryentity.workstation");
        res.add("oprentryentity.id");
        return res.toString();
    }

    /**
     * With several bills, the last A or E bill decides; saveOrSubmitOp passes one bill at a time.
     */
    private String getEntityName(kd.bos.dataentity.entity.DynamicObject[] bills) {
        String res = "";
        for (kd.bos.dataentity.entity.DynamicObject bill : bills) {
            String productiondomain = bill.getString("productiondomain");
            if (Objects.equals("A", productiondomain)) {
                res = "sfc_manftech";
            } else if (Objects.equals("E", productiondomain)) {
                res = "prop_manftech";
            }
        }
        return res;
    }

    /**
     * Builds the routing filter and also fills manEntIdInfosMap, which queryManfetch reads later.
     */
    private QFilter getQFiliter(kd.bos.dataentity.entity.DynamicObject[] bills) {
        QFilter res = null;
        Set<Object> orderBillNos = new HashSet<>(16);
        Set<Object> orderEntSeqs = new HashSet<>(16);
        Set<Object> orderEntryIds = new HashSet<>(16);
        boolean isAllHasOrderEntId = true;
        for (kd.bos.dataentity.entity.DynamicObject bill : bills) {
            String productiondomain = bill.getString("productiondomain");

            // One bill outside domains A and E ends the whole batch with null.
            if (!Objects.equals("A", productiondomain) && !Objects.equals("E", productiondomain)) {
                return res;
            }

            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            for (kd.bos.dataentity.entity.DynamicObject entry : entrys) {
                Object manubill = entry.get("manubill");
                Object manuentry = entry.get("manuentry");
                Object manftechentryid = entry.get("manftechentryid");
                // Already bound entries add nothing to the filter.
                if (!Objects.isNull(manftechentryid)) {
                    continue;
                }
                Long manuEntryId = entry.getLong("manuentryid");
                // A single entry with a zero order entry id switches cacheManEntIdInfosMap to the
                // bill-number and seq filter.
                if (manuEntryId != 0) {
                    orderEntryIds.add(manuEntryId);
                } else {
                    isAllHasOrderEntId = false;
                }
                if (Objects.isNull(manubill) || Objects.isNull(manuentry)) {
                    continue;
                }
                orderBillNos.add(manubill);
                String entSeqStr = manuentry.toString();
                if (StringUtils.isNotEmpty(entSeqStr)) {
                    // Integer.valueOf throws NumberFormatException if the entry seq text is not a
                    // whole number.
                    orderEntSeqs.add(Integer.valueOf(entSeqStr));
                }
            }
        }
        // Null when no unbound entry gave any reference, which saveOrSubmitOp treats as nothing to
        // do.
        if (orderEntryIds.isEmpty() && orderBillNos.isEmpty() && orderEntSeqs.isEmpty()) {
            return null;
        }
        this.cacheManEntIdInfosMap(isAllHasOrderEntId, orderEntryIds, orderBillNos, orderEntSeqs);

        // The routing field mftentryseq is matched against the order entry ids kept as map keys,
        // not against seq numbers.
        res = new QFilter("mftentryseq", "in", manEntIdInfosMap.keySet());

        return res;
    }

    /**
     * Rebuilds manEntIdInfosMap from order entries and also returns it; getQFiliter reads the
     * field directly.
     */
    private Map<Long, Object[]> cacheManEntIdInfosMap(boolean isAllHasOrderEntId, Set<Object> orderEntryIds, Set<Object> orderBillNos, Set<Object> orderEntSeqs) {
        manEntIdInfosMap = new HashMap<>(16);
        // The bill-number and seq lists are independent, so bills MO1 seq 1 and MO2 seq 2 also
        // match MO1 seq 2 and MO2 seq 1.
        QFilter manOrderF = new QFilter("billno", "in", orderBillNos.toArray());
        manOrderF.and("treeentryentity.seq", "in", orderEntSeqs);
        // When every unbound entry had an order entry id, the exact id filter replaces the
        // number-and-seq filter.
        if (isAllHasOrderEntId) {
            manOrderF = new QFilter("treeentryentity.id", "in", orderEntryIds);
        }
        // Both order entities are queried with the same filter; because of computeIfAbsent, a
        // prop_mftorder row wins when an id appears in both.
        DataSet propOrderDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "prop_mftorder", "billno,treeentryentity.id manentryid,treeentryentity.seq mftentryseq", manOrderF.toArray(), null);
        DataSet pomOrderDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pom_mftorder", "billno,treeentryentity.id manentryid,treeentryentity.seq mftentryseq", manOrderF.toArray(), null);
        for (Row row : propOrderDs) {
            Long manEntId = row.getLong("manentryid");
            manEntIdInfosMap.computeIfAbsent(manEntId, k -> new Object[]{row.getString("billno"), row.getInteger("mftentryseq")});
        }
        for (Row row : pomOrderDs) {
            Long manEntId = row.getLong("manentryid");
            manEntIdInfosMap.computeIfAbsent(manEntId, k -> new Object[]{row.getString("billno"), row.getInteger("mftentryseq")});
        }
        return manEntIdInfosMap;
    }

}
