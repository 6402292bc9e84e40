// Stand-in for the host platform: runs the write-back plug-ins for bills that hold source links, after an operation. Written from this project's calls.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.botp.WriteBackRuleElement;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCalcWriteValueEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCloseRowEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.AfterReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCloseRowEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCreateArticulationRowEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeExecWriteBackRuleEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeTrackEventArgs;
import kd.bos.entity.botp.plugin.args.FinishWriteBackEventArgs;
import kd.bos.entity.botp.plugin.args.PreparePropertysEventArgs;
import kd.bos.entity.botp.runtime.TableDefine;

/**
 * For the bills of {@code entity} that hold source links, each plug-in registered as kind "writeback" under the entity
 * gets the host's write-back events: preparePropertys, beforeTrack (per bill), beforeCreateArticulationRow, then per
 * source entity (one write-back rule each) beforeExecWriteBackRule (a plug-in may cancel the rule) and, unless cancelled,
 * beforeReadSourceBill, afterReadSourceBill, afterCalcWriteValue, before/afterExcessCheck, afterCommitAmount,
 * before/afterCloseRow, before/afterSaveSourceBill; finally finishWriteBack. Each rule's outcome is journaled.
 */
public final class WriteBacks {
    private WriteBacks() {}

    public static void afterOperation(String opKey, String entity, DynamicObject[] bills) {
        if (bills == null || bills.length == 0 || Registry.classes("writeback", entity).isEmpty()) return;
        List<DynamicObject> linked = new ArrayList<>();
        Map<String, Set<Long>> sources = new LinkedHashMap<>(); // source entity -> source bill ids
        for (DynamicObject bill : bills) {
            List<Links.Link> links = Links.of(bill);
            if (links.isEmpty()) continue;
            linked.add(bill);
            for (Links.Link l : links) {
                TableDefine t = TableDefine.byId(l.stableId());
                sources.computeIfAbsent(t == null ? String.valueOf(l.stableId()) : t.getEntityNumber(), k -> new LinkedHashSet<>()).add(l.sbillId());
            }
        }
        if (linked.isEmpty()) return;
        BillEntityType type = (BillEntityType) EntityMetadataCache.getDataEntityType(entity);
        List<AbstractWriteBackPlugIn> plugins = Registry.create("writeback", entity);
        for (AbstractWriteBackPlugIn p : plugins) {
            p.setContext(type, opKey, new LinkSetItemElement());
            p.preparePropertys(new PreparePropertysEventArgs());
            for (DynamicObject bill : linked) p.beforeTrack(new BeforeTrackEventArgs(bill));
            p.beforeCreateArticulationRow(new BeforeCreateArticulationRowEventArgs());
            for (Map.Entry<String, Set<Long>> src : sources.entrySet()) {
                WriteBackRuleElement rule = new WriteBackRuleElement(entity);
                BeforeExecWriteBackRuleEventArgs be = new BeforeExecWriteBackRuleEventArgs(rule);
                p.beforeExecWriteBackRule(be);
                if (be.isCancel()) {
                    Journal.add("writeback", opKey + " " + entity + " -> " + src.getKey() + " " + src.getValue() + ": cancelled by "
                            + p.getClass().getSimpleName());
                    continue;
                }
                // Each event here gets empty args, and no source bill is read, computed or saved;
                // only the call order and a journal line per rule remain. In the platform's
                // write-back, by contrast, the source bills are read, the computed values are
                // written back to them and they are saved.
                p.beforeReadSourceBill(new BeforeReadSourceBillEventArgs());
                p.afterReadSourceBill(new AfterReadSourceBillEventArgs());
                p.afterCalcWriteValue(new AfterCalcWriteValueEventArgs());
                p.beforeExcessCheck(new BeforeExcessCheckEventArgs());
                p.afterExcessCheck(new AfterExcessCheckEventArgs());
                p.afterCommitAmount(new AfterCommitAmountEventArgs(rule));
                p.beforeCloseRow(new BeforeCloseRowEventArgs());
                p.afterCloseRow(new AfterCloseRowEventArgs());
                p.beforeSaveSourceBill(new BeforeSaveSourceBillEventArgs());
                p.afterSaveSourceBill(new AfterSaveSourceBillEventArgs());
                Journal.add("writeback", opKey + " " + entity + " -> " + src.getKey() + " " + src.getValue() + ": run by "
                        + p.getClass().getSimpleName());
            }
            p.finishWriteBack(new FinishWriteBackEventArgs());
        }
    }
}
