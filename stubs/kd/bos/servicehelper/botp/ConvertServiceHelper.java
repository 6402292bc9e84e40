// Stand-in for the host platform: bill conversion (push): builds target bills from source bills and links them. Written from this project's calls.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.GroupByMode;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.SourceRowReport;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Links;
import kd.bos.host.Registry;
import kd.bos.host.Store;
import kd.bos.host.Table;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

/**
 * Push: for each selected source bill, a target bill gets the header properties the two entities share and one
 * entry row per selected source entry row (the entry properties they share), the source fields
 * (srcbill- and mainbill- entity, id, entryid, number) and a link row in {@code <entry>_lk}. The registered convert
 * plug-ins (Registry kind "convert", key "src->tgt") get beforeBuildRowCondition (their filters restrict the source
 * rows), afterFieldMapping and afterConvert. Nothing is stored.
 */
public class ConvertServiceHelper {
    private static final Set<String> HEAD_SKIP = Set.of("id", "billno", "billstatus", "billtype", "creator", "createtime", "modifier",
            "modifytime", "auditor", "auditdate");
    private static final Set<String> ROW_SKIP = Set.of("id", "seq");

    private ConvertServiceHelper() {}

    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        try {
            doPush(args, result);
        } catch (RuntimeException e) {
            e.printStackTrace();
            result.getTargets().clear();
            result.setSuccess(false);
            result.setMessage(String.valueOf(e.getMessage() == null ? e : e.getMessage()));
        }
        return result;
    }

    private static void doPush(PushArgs args, ConvertOperationResult result) {
        String src = args.getSourceEntityNumber(), tgt = args.getTargetEntityNumber();
        String ruleId = args.getRuleId() == null || args.getRuleId().isEmpty() ? ConvertRuleCache.defaultRuleId(src, tgt) : args.getRuleId();
        ConvertRuleElement rule = ConvertRuleCache.loadRule(ruleId);
        DynamicObject ruleBill = ruleId == null ? null : Store.get(ConvertRuleCache.RULE_ENTITY, ruleId);
        if ((rule.getSourceEntityNumber() != null && !rule.getSourceEntityNumber().equals(src))
                || (rule.getTargetEntityNumber() != null && !rule.getTargetEntityNumber().equals(tgt))) {
            fail(result, "无匹配规则");
            return;
        }
        MainEntityType tgtType = EntityMetadataCache.getDataEntityType(tgt);
        OperateOption option = OperateOption.create();
        args.getCustomParams().forEach(option::setVariableValue);
        List<AbstractConvertPlugIn> plugins = Registry.create("convert", src + "->" + tgt);
        for (AbstractConvertPlugIn p : plugins) p.setContext(tgtType, option);

        BeforeBuildRowConditionEventArgs cond = new BeforeBuildRowConditionEventArgs();
        for (AbstractConvertPlugIn p : plugins) p.beforeBuildRowCondition(cond);

        // selected rows by source bill, in order
        Map<Long, List<ListSelectedRow>> byBill = new LinkedHashMap<>();
        for (ListSelectedRow r : args.getSelectedRows()) byBill.computeIfAbsent(Links.id(r.getPrimaryKeyValue()), k -> new ArrayList<>()).add(r);
        String srcEntryKey = rule.getLinkEntityPolicy().getSourceEntryKey();
        for (ListSelectedRow r : args.getSelectedRows()) {
            if (srcEntryKey == null && r.getEntryEntityKey() != null && !r.getEntryEntityKey().isEmpty()) srcEntryKey = r.getEntryEntityKey();
        }
        for (Long billId : byBill.keySet()) {
            DynamicObject bill = srcEntryKey == null ? Store.find(src, billId) : null;
            if (bill != null) srcEntryKey = firstEntry(bill);
        }
        Set<String> allowed = allowedRows(src, srcEntryKey, byBill.keySet(), cond.getCustQFilters());

        String tgtEntryKey = null;
        Set<String> headKnown = known(tgtType);
        Map<String, DynamicObject> groups = new LinkedHashMap<>();
        boolean grouped = rule.getGroupByPolicy().getGroupByMode() == GroupByMode.GroupByField && rule.getGroupByPolicy().getGroupByField() != null;
        for (Map.Entry<Long, List<ListSelectedRow>> e : byBill.entrySet()) {
            Long billId = e.getKey();
            DynamicObject bill = Store.get(src, billId);
            SourceBillReport rep = new SourceBillReport(billId, bill == null ? null : bill.getString("billno"));
            result.getBillReports().add(rep);
            if (bill == null) {
                rep.setFailMessage("源单不存在：" + billId);
                continue;
            }
            String entryKey = srcEntryKey;
            List<DynamicObject> rows = new ArrayList<>();
            if (entryKey != null) {
                DynamicObjectCollection all = bill.getDynamicObjectCollection(entryKey);
                boolean whole = e.getValue().stream().anyMatch(r -> r.getEntryPrimaryKeyValue() == null);
                Set<Long> wanted = new HashSet<>();
                for (ListSelectedRow r : e.getValue()) if (r.getEntryPrimaryKeyValue() != null) wanted.add(Links.id(r.getEntryPrimaryKeyValue()));
                Set<Long> found = new HashSet<>();
                for (int i = 0; i < all.size(); i++) {
                    DynamicObject row = all.get(i);
                    Long rid = Links.id(row.getPkValue());
                    if (!whole && !wanted.contains(rid)) continue;
                    found.add(rid);
                    if (allowed != null && !allowed.contains(billId + "/" + rid)) {
                        rep.getLinkEntityRowReports().add(new SourceRowReport(rid, i + 1, "分录不满足转换规则的条件"));
                        continue;
                    }
                    rows.add(row);
                }
                for (Long w : wanted) {
                    if (!found.contains(w)) rep.getLinkEntityRowReports().add(new SourceRowReport(w, 0, "源单分录不存在：" + w));
                }
                if (rows.isEmpty()) {
                    rep.setFailMessage("没有可下推的分录");
                    continue;
                }
            } else if (allowed != null && !allowed.contains(billId + "/" + billId)) {
                rep.setFailMessage("单据不满足转换规则的条件");
                continue;
            }
            if (tgtEntryKey == null && entryKey != null) tgtEntryKey = targetEntry(rule, tgtType, entryKey);
            for (DynamicObject row : rows.isEmpty() ? List.<DynamicObject>of(bill) : rows) {
                String key = grouped ? groupKey(rule.getGroupByPolicy().getGroupByField(), bill, row) : String.valueOf(billId);
                DynamicObject target = groups.get(key);
                if (target == null) {
                    target = new DynamicObject(tgtType);
                    target.set("id", ID.genLongId());
                    // Target fields are copied by matching property names, with the rule bill's
                    // fieldmap pairs applied on top, whereas the platform fills target fields from
                    // the convert rule's field mappings.
                    copy(bill, target, headKnown, HEAD_SKIP);
                    target.set("billstatus", "A");
                    if (ruleBill != null && ruleBill.get("billtype") != null) target.set("billtype", ruleBill.get("billtype")); // the rule's target bill type
                    groups.put(key, target);
                }
                if (entryKey == null) {
                    Links.add(target, Links.HEAD, TableDefine.of(src, src).getTableId(), billId, billId);
                    continue;
                }
                DynamicObjectCollection tRows = target.getDynamicObjectCollection(tgtEntryKey);
                DynamicObject t = tRows.addNew();
                copy(row, t, known(entryType(tgtType, tgtEntryKey)), ROW_SKIP);
                if (ruleBill != null) for (DynamicObject m : ruleBill.getDynamicObjectCollection("fieldmap")) { // the rule's source -> target field pairs
                    if (row.valueMap().containsKey(m.getString("source"))) t.set(m.getString("target"), row.get(m.getString("source")));
                }
                t.set("id", ID.genLongId());
                t.set("seq", tRows.size());
                for (String p : new String[] {"srcbill", "mainbill"}) {
                    t.set(p + "entity", src);
                    t.set(p + "id", billId);
                    t.set(p + "entryid", row.getPkValue());
                    t.set(p + "number", bill.getString("billno"));
                }
                Links.add(t, tgtEntryKey, TableDefine.of(src, entryKey).getTableId(), billId, row.getPkValue());
            }
        }
        List<DynamicObject> targets = new ArrayList<>(groups.values());
        result.getTargets().addAll(targets);
        if (!plugins.isEmpty() && !targets.isEmpty()) {
            AfterFieldMappingEventArgs fm = new AfterFieldMappingEventArgs(ExtendedDataEntitySet.of(tgt, targets.toArray(new DynamicObject[0])));
            for (AbstractConvertPlugIn p : plugins) p.afterFieldMapping(fm);
            AfterConvertEventArgs ac = new AfterConvertEventArgs(ExtendedDataEntitySet.of(tgt, targets.toArray(new DynamicObject[0])));
            for (AbstractConvertPlugIn p : plugins) p.afterConvert(ac);
        }
        if (targets.isEmpty()) {
            StringBuilder msg = new StringBuilder();
            for (SourceBillReport r : result.getBillReports()) if (!r.isSuccess()) msg.append(r).append(' ');
            fail(result, msg.length() == 0 ? "没有可下推的数据" : msg.toString().trim());
        }
    }

    private static void fail(ConvertOperationResult result, String message) {
        result.setSuccess(false);
        result.setMessage(message);
    }

    /** "billId/entryId" of the source rows that pass the plug-ins' filters, or null when there are none. */
    private static Set<String> allowedRows(String src, String entryKey, Set<Long> billIds, List<QFilter> filters) {
        if (filters.isEmpty()) return null;
        List<QFilter> all = new ArrayList<>(filters);
        all.add(new QFilter("id", "in", new ArrayList<>(billIds)));
        Table t = Store.query(src, entryKey == null ? "id" : "id," + entryKey + ".id", all.toArray(new QFilter[0]), null, -1);
        Set<String> out = new HashSet<>();
        for (Object[] r : t.rows) out.add(Links.id(r[0]) + "/" + Links.id(r.length > 1 ? r[1] : r[0]));
        return out;
    }

    private static String firstEntry(DynamicObject bill) {
        for (Map.Entry<String, Object> v : bill.valueMap().entrySet()) {
            if (v.getValue() instanceof DynamicObjectCollection c && !(c instanceof MulBasedataDynamicObjectCollection)
                    && !v.getKey().endsWith("_lk") && !c.isEmpty()) return v.getKey();
        }
        return null;
    }

    /** The rule's target entry, else the target's entry of the same name, its only entry, or "billentry". */
    private static String targetEntry(ConvertRuleElement rule, DynamicObjectType tgtType, String srcEntryKey) {
        if (rule.getLinkEntityPolicy().getTargetEntryKey() != null) return rule.getLinkEntityPolicy().getTargetEntryKey();
        List<String> entries = new ArrayList<>();
        for (IDataEntityProperty p : tgtType.getProperties()) {
            if (p instanceof EntryProp && !p.getName().endsWith("_lk")) entries.add(p.getName());
        }
        if (entries.contains(srcEntryKey)) return srcEntryKey;
        if (entries.size() == 1) return entries.get(0);
        return "billentry";
    }

    private static DynamicObjectType entryType(DynamicObjectType type, String entryKey) {
        return type.getProperty(entryKey) instanceof EntryProp e ? e.getItemType() : null;
    }

    /** Property names the target type already knows (empty: it knows none, so every property is shared). */
    private static Set<String> known(DynamicObjectType type) {
        Set<String> out = new HashSet<>();
        if (type == null) return out;
        for (IDataEntityProperty p : type.getProperties()) if (!p.getName().equals("id") && ((DynamicProperty) p).isDeclared()) out.add(p.getName()); // the fields the data declares, not what earlier pushes taught
        return out;
    }

    private static void copy(DynamicObject from, DynamicObject to, Set<String> known, Set<String> skip) {
        for (Map.Entry<String, Object> v : new ArrayList<>(from.valueMap().entrySet())) {
            String name = v.getKey();
            if (skip.contains(name) || name.endsWith("_lk") || name.contains(".")) continue;
            if (v.getValue() instanceof DynamicObjectCollection && !(v.getValue() instanceof MulBasedataDynamicObjectCollection)) continue;
            if (!known.isEmpty() && !known.contains(name)) continue;
            to.set(name, v.getValue());
        }
    }

    private static String groupKey(String fields, DynamicObject bill, DynamicObject row) {
        StringBuilder sb = new StringBuilder();
        for (String f : fields.split(",")) {
            f = f.trim();
            String last = f.contains(".") ? f.substring(f.lastIndexOf('.') + 1) : f;
            Object v = row.valueMap().containsKey(last) ? row.get(last) : bill.get(f);
            sb.append(v instanceof DynamicObject d ? d.getPkValue() : v).append('|');
        }
        return sb.toString();
    }
}
