// Stand-in for the host platform: the runner's "push" step (bill conversion from stored source bills). Written from this project's calls.
package kd.bos.host.action;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Journal;
import kd.bos.host.Operations;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

/**
 * {@code {"push": "<target>", "from": "<source>", "ids": [billId, ...], "rule": "<rule id>", "entry": "<source entry>",
 * "entryIds": [entry id, ...], "params": {name: value}, "save": true}}: pushes the source bills (or only the given entry
 * rows), journals the result and the target bills, and saves them through the "save" operation only when "save" is true.
 */
public class PushAction implements Action {
    @Override
    public void run(JSONObject step) throws Exception {
        String tgt = step.getString("push"), src = step.getString("from");
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(src);
        args.setTargetEntityNumber(tgt);
        args.setRuleId(step.getString("rule"));
        args.setHasRight(false);
        args.setBuildConvReport(true);
        JSONObject params = step.getJSONObject("params");
        if (params != null) params.forEach((k, v) -> args.getCustomParams().put(k, String.valueOf(v)));
        String entry = step.getString("entry");
        JSONArray entryIds = step.getJSONArray("entryIds");
        List<ListSelectedRow> rows = new ArrayList<>();
        for (Object id : step.getJSONArray("ids")) {
            DynamicObject bill = kd.bos.host.Store.get(src, id);
            if (entryIds != null && entry != null && bill != null) {
                for (DynamicObject r : bill.getDynamicObjectCollection(entry)) {
                    if (!contains(entryIds, r.getPkValue())) continue;
                    ListSelectedRow row = new ListSelectedRow(id);
                    row.setEntryEntityKey(entry);
                    row.setEntryPrimaryKeyValue(r.getPkValue());
                    rows.add(row);
                }
            } else {
                ListSelectedRow row = new ListSelectedRow(id);
                row.setEntryEntityKey(entry);
                rows.add(row);
            }
        }
        args.setSelectedRows(rows);
        ConvertOperationResult result = ConvertServiceHelper.push(args);
        Journal.add("push", src + " -> " + tgt + ": " + (result.isSuccess() ? "success" : "failed") + (result.getMessage() == null ? "" : " " + result.getMessage()));
        for (SourceBillReport r : result.getBillReports()) {
            if (!r.isSuccess()) Journal.add("push", "  source " + r);
        }
        for (DynamicObject t : result.getTargets()) Journal.add("push", "  target " + render(t));
        if (step.getBooleanValue("save") && !result.getTargets().isEmpty()) {
            Operations.execute("save", tgt, result.getTargets().toArray(new DynamicObject[0]), OperateOption.create());
        }
    }

    private static boolean contains(JSONArray ids, Object id) {
        for (Object o : ids) if (String.valueOf(o).equals(String.valueOf(id))) return true;
        return false;
    }

    /** The bill's values; references as their number (or id), entries as lists of rows. */
    static String render(DynamicObject d) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> v : d.valueMap().entrySet()) {
            if (sb.length() > 1) sb.append(", ");
            sb.append(v.getKey()).append('=');
            Object o = v.getValue();
            if (o instanceof DynamicObjectCollection c) {
                sb.append('[');
                for (int i = 0; i < c.size(); i++) sb.append(i == 0 ? "" : ", ").append(render(c.get(i)));
                sb.append(']');
            } else if (o instanceof DynamicObject r) {
                Object number = r.valueMap().get("number");
                sb.append(number != null ? number : r.getPkValue());
            } else if (o instanceof java.math.BigDecimal b) {
                sb.append(b.stripTrailingZeros().toPlainString());
            } else {
                sb.append(o);
            }
        }
        return sb.append('}').toString();
    }
}
