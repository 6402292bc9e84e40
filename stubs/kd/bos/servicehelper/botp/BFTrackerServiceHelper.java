// Stand-in for the host platform: follows the source links stored bills hold, upstream and downstream. Written from this project's calls.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.host.Links;
import kd.bos.host.Store;

public class BFTrackerServiceHelper {
    private BFTrackerServiceHelper() {}

    /** Per bill: a node for the bill whose source nodes are the sources of all its rows (followed upstream). */
    public static Map<Long, BFRowLinkUpNode> loadBillLinkUpNodes(String entityNumber, Long[] billIds, boolean onlyDirtyLink) {
        index();
        Map<Long, BFRowLinkUpNode> out = new LinkedHashMap<>();
        Long mainTable = TableDefine.of(entityNumber, entityNumber).getTableId();
        for (Long billId : billIds) {
            DynamicObject bill = Store.get(entityNumber, billId);
            if (bill == null) continue;
            BFRowLinkUpNode node = new BFRowLinkUpNode(new BFRowId(mainTable, billId, billId));
            for (Links.Link l : Links.of(bill)) addUp(node, l, new HashSet<>());
            out.put(billId, node);
        }
        return out;
    }

    /** One node per linked row (header or entry) of the bills, with its source nodes (followed upstream). */
    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entityNumber, Long[] billIds, OperateOption option) {
        index();
        Map<BFRowId, BFRowLinkUpNode> out = new LinkedHashMap<>();
        for (Long billId : billIds) {
            DynamicObject bill = Store.get(entityNumber, billId);
            if (bill == null) continue;
            for (Links.Link l : Links.of(bill)) {
                Long rowId = Links.HEAD.equals(l.entryKey()) ? billId : Links.id(l.row().getPkValue());
                BFRowId id = new BFRowId(TableDefine.of(entityNumber, l.entryKey().equals(Links.HEAD) ? entityNumber : l.entryKey()).getTableId(), billId, rowId);
                addUp(out.computeIfAbsent(id, BFRowLinkUpNode::new), l, new HashSet<>());
            }
        }
        return new ArrayList<>(out.values());
    }

    /** One node per given source row that has target rows, with those target rows (followed downstream). */
    public static List<BFRowLinkDownNode> loadLinkDownNodes(String entityNumber, String entryKey, Long[] billIds, Long[] entryIds,
            OperateOption option) {
        Map<Long, List<Target>> down = downIndex();
        Long table = TableDefine.of(entityNumber, entryKey).getTableId();
        Set<Long> bills = new HashSet<>(Arrays.asList(billIds));
        List<BFRowLinkDownNode> out = new ArrayList<>();
        for (Long entryId : entryIds) {
            BFRowLinkDownNode node = new BFRowLinkDownNode(null);
            for (Target t : down.getOrDefault(table, List.of())) {
                if (entryId.equals(t.sid) && bills.contains(t.sbillId)) {
                    node = node.getRowId() == null ? new BFRowLinkDownNode(new BFRowId(table, t.sbillId, entryId)) : node;
                    BFRowId tid = new BFRowId(t.table, t.billId, t.rowId);
                    node.getTNodes().put(tid, downNode(tid, down, new HashSet<>()));
                }
            }
            if (node.getRowId() != null) out.add(node);
        }
        return out;
    }

    /** The bills directly linked to the given bills, by target entity. */
    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        Map<Long, List<Target>> down = downIndex();
        Set<Long> bills = new HashSet<>(Arrays.asList(billIds));
        Map<String, HashSet<Long>> out = new LinkedHashMap<>();
        for (Map.Entry<Long, List<Target>> e : down.entrySet()) {
            TableDefine src = TableDefine.byId(e.getKey());
            if (src == null || !src.getEntityNumber().equals(entityNumber)) continue;
            for (Target t : e.getValue()) {
                if (bills.contains(t.sbillId)) out.computeIfAbsent(TableDefine.byId(t.table).getEntityNumber(), k -> new HashSet<>()).add(t.billId);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- upstream

    private static void addUp(BFRowLinkUpNode node, Links.Link l, Set<BFRowId> seen) {
        BFRowId sid = new BFRowId(l.stableId(), l.sbillId(), l.sid());
        if (!seen.add(sid)) return;
        BFRowLinkUpNode s = node.getSNodes().computeIfAbsent(sid, BFRowLinkUpNode::new);
        TableDefine t = TableDefine.byId(l.stableId());
        if (t == null) return;
        DynamicObject bill = Store.get(t.getEntityNumber(), l.sbillId());
        if (bill == null) return;
        for (Links.Link up : Links.of(bill)) {
            boolean same = t.isMain() ? Links.HEAD.equals(up.entryKey())
                    : up.entryKey().equals(t.getEntityKey()) && l.sid().equals(Links.id(up.row().getPkValue()));
            if (same) addUp(s, up, seen);
        }
    }

    // ---------------------------------------------------------------- downstream

    /** A link row found in a stored bill: target table/bill/row and the source it points to. */
    private record Target(Long table, Long billId, Long rowId, Long sbillId, Long sid) {}

    /** Every stored link, by source table. */
    private static Map<Long, List<Target>> downIndex() {
        index();
        Map<Long, List<Target>> down = new HashMap<>();
        // This stub finds links by scanning every stored bill's link rows on each call, whereas
        // the platform answers tracking queries from its stored link-tracking records instead of
        // scanning bills.
        for (String entity : Store.entities()) {
            for (DynamicObject bill : Store.all(entity)) {
                Long billId = Links.id(bill.getPkValue());
                for (Links.Link l : Links.of(bill)) {
                    boolean head = Links.HEAD.equals(l.entryKey());
                    Long table = TableDefine.of(entity, head ? entity : l.entryKey()).getTableId();
                    down.computeIfAbsent(l.stableId(), k -> new ArrayList<>())
                            .add(new Target(table, billId, head ? billId : Links.id(l.row().getPkValue()), l.sbillId(), l.sid()));
                }
            }
        }
        return down;
    }

    private static BFRowLinkDownNode downNode(BFRowId id, Map<Long, List<Target>> down, Set<BFRowId> seen) {
        BFRowLinkDownNode node = new BFRowLinkDownNode(id);
        if (!seen.add(id)) return node;
        for (Target t : down.getOrDefault(id.getTableId(), List.of())) {
            if (t.sbillId.equals(id.getBillId()) && t.sid.equals(id.getEntryId())) {
                BFRowId tid = new BFRowId(t.table, t.billId, t.rowId);
                node.getTNodes().put(tid, downNode(tid, down, seen));
            }
        }
        return node;
    }

    /** Makes the tables of every stored entity (header and entries) known, so link rows can be resolved. */
    private static void index() {
        for (String entity : Store.entities()) {
            TableDefine.of(entity, entity);
            for (DynamicObject bill : Store.all(entity)) {
                for (Map.Entry<String, Object> v : bill.valueMap().entrySet()) {
                    if (v.getValue() instanceof DynamicObjectCollection && !v.getKey().endsWith("_lk")) TableDefine.of(entity, v.getKey());
                }
            }
        }
    }
}
