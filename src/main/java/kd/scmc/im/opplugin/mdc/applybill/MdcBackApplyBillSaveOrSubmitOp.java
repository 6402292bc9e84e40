/*
 * Fills routing data on detail rows when this bill is saved or submitted. On submit only, it first
 * clears profitcenter and cprofitcenter on rows whose supplymode is not bos_org. After the
 * transaction, getQFiliter builds one filter over the rows that name a manufacturing order but
 * have no manftechentryid yet. queryManfetch then loads routing operations once per material type,
 * A or E, and resolves operation numbers through getOproperation. saveOrSubmitOp matches the
 * results to rows by order number and entry sequence, then by process key, and writes every bill
 * back with SaveServiceHelper.update.
 */
package kd.scmc.im.opplugin.mdc.applybill;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang.StringUtils;

public class MdcBackApplyBillSaveOrSubmitOp extends AbstractOperationServicePlugIn {

    /**
     * 准备字段集
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Fields read or written later on billentry rows must be listed here so that they are
        // loaded on the bills passed to the transaction hooks.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("materialtype");
        fieldKeys.add("billentry.orderno");
        fieldKeys.add("billentry.orderentryseq");
        fieldKeys.add("billentry.orderentryid");
        fieldKeys.add("billentry.manftechentryid");
        fieldKeys.add("billentry.manftechtype");
        fieldKeys.add("billentry.processseq");
        fieldKeys.add("billentry.processno");
        fieldKeys.add("billentry.processnumber");
        fieldKeys.add("billentry.processinfo");
        fieldKeys.add("billentry.workcenter");
        fieldKeys.add("billentry.machiningtype");
        fieldKeys.add("billentry.workstation");
        fieldKeys.add("billentry.workcenter");
        fieldKeys.add("billentry.supply");
        fieldKeys.add("billno");
        // The key of the main organisation field is read from billEntityType rather than written
        // out as a fixed name.
        fieldKeys.add(billEntityType.getMainOrg());

        e.getFieldKeys().add("profitcenter");//利润中心
        e.getFieldKeys().add("cprofitcenter");//调入利润中心
        e.getFieldKeys().add("supplymode");
        e.getFieldKeys().add("supplier");
        e.getFieldKeys().add("invorg");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        // Only the submit key triggers the clearing, so on save the profit centres stay as
        // entered.
        if ("submit".equals(e.getOperationKey())) {
            for (DynamicObject dataEntity : dataEntities) {
                // 供应模式不是组织时，清空利润中心与调入利润中心
                DynamicObjectCollection billentry = dataEntity.getDynamicObjectCollection("billentry");
                for (DynamicObject entryRow : billentry) {
                    //  供应模式
                    if (!"bos_org".equals(entryRow.getString("supplymode"))) {
                        entryRow.set("profitcenter", null);
                        entryRow.set("cprofitcenter", null);
                    }
                }
            }
        }
    }

    /**
     * 从供应商查询其所属的内部公司
     */
    private Map<Long, Long> getInternalCompanyFromSupplier(Set<Long> supplierIDs) {
        // Maps each supplier id to its internal_company.id with one query over bd_supplier. Ids
        // that are not found are simply absent from the map.
        Map<Long, Long> supplierMap = new HashMap<>(8);
        QFilter filter = new QFilter("id", "in", supplierIDs);
        DynamicObjectCollection supplierRows = QueryServiceHelper.query("bd_supplier", "id,internal_company.id", new QFilter[]{filter});
        for (DynamicObject supplierRow : supplierRows) {
            supplierMap.put(supplierRow.getLong("id"), supplierRow.getLong("internal_company.id"));
        }
        return supplierMap;

    }

    /**
     * 从订单获取利润中心
     */
    private Map<Long, Long> getProfitCenterFromOrder(String materialtype, Set<Long> orderRowids) {
        Map<Long, Long> map = new HashMap<>(8);
        QFilter filter = new QFilter("treeentryentity.id", "in", orderRowids);
        String orderEntityKey = "om_mftorder";
        // Material type picks the order entity: A gives pom_mftorder, E gives prop_mftorder, and C
        // or any other value gives om_mftorder. A null type throws, because switching on a null
        // String does.
        switch (materialtype) {
            case "A":
                orderEntityKey = "pom_mftorder";
                break;
            case "C":
                orderEntityKey =  "om_mftorder";
                break;
            case "E":
                orderEntityKey =  "prop_mftorder";
                break;
            default:
                break;
        }
        DynamicObjectCollection orderRows = QueryServiceHelper.query(orderEntityKey, "treeentryentity.id,treeentryentity.profitcenter", new QFilter[]{filter});
        for (DynamicObject orderRow : orderRows) {
            // Each order entry id is mapped to its profit centre; if an id repeats, the last row
            // read wins.
            map.put(orderRow.getLong("treeentryentity.id"), orderRow.getLong("treeentryentity.profitcenter"));
        }
        return map;
    }

    /**
     * EndOperationTransactionArgs
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] bills = e.getDataEntities();
        // Only save and submit run the routing fill; any other operation key does nothing here.
        switch (operationKey) {
            // 保存、提交
            case "save":
            case "submit":
                saveOrSubmitOp(bills);
                break;
            default:
                break;
        }
    }

    private void saveOrSubmitOp(DynamicObject[] bills) {

        // The filter is null when there are no bills or the first bill is neither type A nor E. In
        // that case nothing is filled and nothing is saved.
        QFilter qFiliter = getQFiliter(bills);
        if (Objects.isNull(qFiliter)) {
            return;
        }

        // The entity comes from the last bill of type A or E; routes are queried per bill type
        // below, each from its own entity and in its own key layout.
        String entityName = getEntityName(bills);
        if (Objects.equals(entityName, "sfc_manftech")) {

        }
        // Only operations not flagged oprinvalid are loaded, for either entity.
        qFiliter.and(new QFilter("oprentryentity.oprinvalid", "=", false));

        // Cache of material type, then order key (headbillno_entryseq), then process key, then
        // field map. Bills of the same type share one query through it.
        Map<String, Map<String, TreeMap<String, Map<String, Object>>>> resMaps = new HashMap<>();
        for (DynamicObject bill : bills) {
        	String materialtype = bill.getString("materialtype"); 
            if (Objects.equals("A", materialtype) || Objects.equals("E", materialtype)) {
                // The entity comes from this bill alone, so type A reads sfc_manftech and type E
                // reads prop_manftech, while the shared filter still spans rows from all bills.
                Map<String, TreeMap<String, Map<String, Object>>> resMap = resMaps.computeIfAbsent(materialtype,
                        type -> queryManfetch(qFiliter, getEntityName(new DynamicObject[]{bill}), type));
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");

                for (DynamicObject entry : entrys) {
                    Object orderno = entry.get("orderno");
                    Object orderentryseq = entry.get("orderentryseq");
                    Object manftechentryid = entry.get("manftechentryid");
                    String processseq = entry.getString("processseq");
                    String processno = entry.getString("processno");

                    // This skip rule is the same one getQFiliter uses, so the filter and this loop
                    // consider the same rows and already-linked rows are never overwritten.
                    if (Objects.isNull(orderno) || Objects.isNull(orderentryseq) || Objects.nonNull(manftechentryid)) {
                        continue;
                    }

                    // The key has the same shape as queryManfetch's key. For example, order MO001
                    // with entry sequence 2 gives MO001_2.
                    String key = orderno + "_" + orderentryseq;
                    TreeMap<String, Map<String, Object>> res = (resMap.get(key) == null) ? new TreeMap<>() : resMap.get(orderno + "_" + orderentryseq);
                    Map<String, Object> realres = new HashMap<>();
                    // Type A matches on processseq_processno and type E on processno alone,
                    // mirroring how queryManfetch keys each type.
                    String key1 = processseq + "_" + processno;

                    if (Objects.equals("E", materialtype)) {
                        key1 = processno;
                    }
                    // An exact process match wins. Otherwise the TreeMap's first entry is used,
                    // which is the smallest key in string order. For example, with keys 10_0010
                    // and 10_0020, a row asking for 10_0030 takes 10_0010.
                    if (res.containsKey(key1)) {
                        realres = res.get(key1);
                    } else if (res.isEmpty() == false) {
                        Map.Entry<String, Map<String, Object>> stringMapEntry = res.firstEntry();
                        realres = stringMapEntry.getValue();
                    }

                    // An empty map means no routing was found for this order entry, so the row
                    // keeps its current values.
                    if (realres.isEmpty()) {
                        continue;
                    }
                    entry.set("manftechentryid", realres.get("opreentryId"));
                    // manftechtype records which F7 list the stored operation id belongs to, and
                    // it is chosen by the bill's material type.
                    entry.set("manftechtype", StringUtils.equals("A", materialtype) ? "im_mdc_manftech_f7" : "im_mdc_manftechf7");
                    entry.set("processseq", realres.get("oprparent"));
                    entry.set("processno", realres.get("oprno"));
                    entry.set("processnumber", realres.get("oproperation"));
                    entry.set("processinfo", realres.get("oprdescription"));
                    entry.set("workcenter", realres.get("oprworkcenter"));
                    entry.set("machiningtype", realres.get("machiningtype"));
                    entry.set("workstation", realres.get("workstation"));
                    // The maps built in queryManfetch carry no supply key, so the row's current
                    // supply value is written back.
                    entry.set("supply", realres.getOrDefault("supply", entry.get("supply")));
                }
            }
        }
        // All bills are written back in one call, including bills of other types and bills where
        // no row changed.
        SaveServiceHelper.update(bills);

    }

    /**
     * 获取工艺信息
     */
    private Map<String, TreeMap<String, Map<String, Object>>> queryManfetch(QFilter qFilter, String entityName, String materialtype) {
        Map<String, TreeMap<String, Map<String, Object>>> res = new HashMap<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName() + entityName, entityName, getSelectField(),
                qFilter.toArray(), null)) {
        	// Keeps only operations whose oprparent equals the process sequence on the same row,
        	// then sorts by order entry and operation number before grouping.
        	DataSet filter = ds.filter("proentryentity.processseq = oprentryentity.oprparent")
                    .orderBy(new String[]{"mftentryseq", "oprentryentity.oprno"});
        	// Operation ids are resolved from a copy, so the filtered set itself remains available
        	// for the loop below.
        	Map<Object, String> oproperations = getOproperation(filter.copy());
            for (Row row : filter) {
                Object headbillno = row.get("mftentryseq.headbillno");
                Object entryseq = row.get("mftentryseq.entryseq");
                String oprno1 = row.getString("oprentryentity.oprno");
                String oprparent1 = row.getString("oprentryentity.oprparent");

                // Grouped under headbillno_entryseq, the same key that saveOrSubmitOp builds from
                // orderno and orderentryseq.
                String key = headbillno + "_" + entryseq;
                TreeMap<String, Map<String, Object>> tempt1 = new TreeMap<>();
                if (res.containsKey(key)) {
                    tempt1 = res.get(key);
                } else {
                    res.put(key, tempt1);
                }
                Object oprparent = row.get("oprentryentity.oprparent");
                Object oprno = row.get("oprentryentity.oprno");
                // The raw operation id is replaced by its mpdm_workprocedure number. An id with no
                // number found gives null.
                Object oproperation = oproperations.get(row.get("oprentryentity.oproperation"));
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

                // Type E keys by operation number alone, so operations with the same number under
                // different parents collapse into the one read last. Type A keeps them apart with
                // oprparent_oprno.
                if (Objects.equals("E", materialtype)) {
                    tempt1.put(oprno1, tempt);
                    continue;
                }

                tempt1.put(oprparent1 + "_" + oprno1, tempt);
            }
        }
        return res;
    }

    private Map<Object, String> getOproperation(DataSet filiter) {
        Set<Long> ids = new HashSet<>();
        Map<Object, String> res = new HashMap<>();
        for (Row row : filiter) {
            // Null and zero ids are dropped so that they never enter the in-filter.
            Long oprId = row.getLong("oprentryentity.oproperation");
            if (Objects.isNull(oprId) || Objects.equals(oprId, 0L)) {
                continue;
            }
            ids.add(oprId);
        }

        // With no ids the second query is skipped, and every later lookup returns null.
        if (ids.isEmpty()) {
            return res;
        }

        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName() + "queryworkprocedure", "mpdm_workprocedure", "id,number",
                new QFilter[]{new QFilter("id", "in", ids)}, null)) {
            for (Row d : ds) {
                Object id = d.get("id");
                String number = d.getString("number");
                res.put(id, number);
            }
        }
        return res;
    }

    /**
     * 获取查询字段
     */
    private String getSelectField() {
        // The oprentryentity fields listed here are exactly those read row by row in
        // queryManfetch.
        StringJoiner res = new StringJoiner(",");
        res.add("mftentryseq");
        res.add("mftentryseq.headbillno");
        res.add("mftentryseq.entryseq");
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
     * 获取主表名称
     */
    private String getEntityName(DynamicObject[] bills) {
        // Scans every bill and keeps the entity of the last bill of type A or E. Other types leave
        // the result unchanged, and with no A or E bill it stays empty.
        String res = "";
        for (DynamicObject bill : bills) {
            String materialtype = bill.getString("materialtype");
            if (Objects.equals("A", materialtype)) {
                res = "sfc_manftech";
            } else if (Objects.equals("E", materialtype)) {
                res = "prop_manftech";
            }
        }
        return res;
    }

    /**
     * 获取过滤条件
     */
    private QFilter getQFiliter(DynamicObject[] bills) {
        // Builds one OR filter across bills. Each qualifying row adds its orderentryid to that
        // bill's id set, or a headbillno-and-entryseq pair when that id is null.
        QFilter res = null;
        for (DynamicObject bill : bills) {
            String materialtype = bill.getString("materialtype");
            // A bill that is neither A nor E ends the scan and returns whatever has been built so
            // far, which is null if it is the first bill.
            if (Objects.equals("A", materialtype) == false && Objects.equals("E", materialtype) == false) {
                return res;
            }
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            Set<Object> mftEntrySeqs = new HashSet<>(16);

            for (DynamicObject entry : entrys) {

                Object orderno = entry.get("orderno");
                Object orderentryseq = entry.get("orderentryseq");
                Object manftechentryid = entry.get("manftechentryid");

                // Same skip rule as in saveOrSubmitOp: rows with no order reference, or with a
                // linked operation already, add nothing.
                if (Objects.isNull(orderno) || Objects.isNull(orderentryseq) || Objects.nonNull(manftechentryid)) {
                    continue;
                }

                // 优先按生产订单分录标识过滤
                Long orderentryid = entry.getLong("orderentryid");
                if (!Objects.isNull(orderentryid)) {
                    mftEntrySeqs.add(orderentryid);
                    continue;
                }

                QFilter tempt = new QFilter("mftentryseq.entryseq", "=", orderentryseq);
                tempt.and(new QFilter("mftentryseq.headbillno", "=", orderno));

                if (Objects.isNull(res)) {
                    res = tempt;
                    continue;
                }
                res.or(tempt);
            }
            // After each bill, its id set is OR-ed in even when it is empty, so the result is
            // non-null once any A or E bill has been seen.
            if (Objects.isNull(res)) {
                res = new QFilter("mftentryseq", "in", mftEntrySeqs);
            } else {
                res.or(new QFilter("mftentryseq", "in", mftEntrySeqs));
            }

        }

        return res;
    }

}
