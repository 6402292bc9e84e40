// Stand-in for another app's reservation service (mpscmm/mscommon/MpsReserveService): reserve records are stored msmod_reserverecord rows (bill_entity, bill_id, billentry_id, base_qty, rem_*). Written from this project's calls.
package kd.bos.host.apps;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class MpsReserveService {
    private static final String RECORD = "msmod_reserverecord";

    /** JSON {success, col:[{id, bill_entity, bill_id, billentry_id, base_qty, qty}]} of the records of the given bills' entries. */
    public String getReserveRecord(String keyType, Map<?, ?> billIdToEntryIds) {
        JSONArray col = new JSONArray();
        for (Map.Entry<?, ?> e : billIdToEntryIds.entrySet()) {
            long billId = AppData.id(e.getKey());
            List<Long> entryIds = AppData.ids(e.getValue());
            for (DynamicObject r : Store.all(RECORD)) {
                if (AppData.id(r.get("bill_id")) != billId) continue;
                long entryId = AppData.id(r.get("billentry_id"));
                if (!entryIds.isEmpty() && !entryIds.contains(entryId)) continue;
                JSONObject row = new JSONObject();
                row.put("id", r.getPkValue());
                row.put("bill_entity", r.getString("bill_entity"));
                row.put("bill_id", billId);
                row.put("billentry_id", entryId);
                row.put("base_qty", AppData.num(r, "base_qty"));
                row.put("qty", AppData.num(r, "qty"));
                col.add(row);
            }
        }
        JSONObject out = new JSONObject();
        out.put("success", Boolean.TRUE);
        out.put("col", col);
        return out.toJSONString();
    }

    /** Record id -> [entity, bill id, entry id, bill no, entry name] of the bill that now holds it; updates those records. */
    public Map<String, Object> updateReserveRecordByRemInfo(Map<?, ?> recordToBill) {
        int updated = 0;
        for (Map.Entry<?, ?> e : recordToBill.entrySet()) {
            DynamicObject r = Store.get(RECORD, AppData.id(e.getKey()));
            if (r == null || !(e.getValue() instanceof Collection)) continue;
            Object[] v = ((Collection<?>) e.getValue()).toArray();
            String[] keys = { "rem_bill_entity", "rem_bill_id", "rem_billentry_id", "rem_billno", "rem_entry_name" };
            for (int i = 0; i < keys.length && i < v.length; i++) r.set(keys[i], v[i]);
            Store.put(r);
            updated++;
        }
        Map<String, Object> out = new HashMap<>();
        out.put("success", Boolean.TRUE);
        out.put("count", updated);
        return out;
    }

    /** Marks the records of the form's closed rows released ("released" true); {success, count}. */
    public Map<String, Object> billRowCloseReserveRelease(String formId, Collection<?> entryIds, String opKey) {
        return release(formId, entryIds, true);
    }

    /** Restores the records released when the rows were closed ("released" false); {success, count}. */
    public Map<String, Object> billRowUnCloseReserveRelease(String formId, Collection<?> entryIds, String opKey) {
        return release(formId, entryIds, false);
    }

    private static Map<String, Object> release(String formId, Collection<?> entryIds, boolean released) {
        List<Long> ids = AppData.ids(entryIds);
        int n = 0;
        for (DynamicObject r : Store.all(RECORD)) {
            if (!formId.equals(r.getString("bill_entity")) || !ids.contains(AppData.id(r.get("billentry_id")))) continue;
            r.set("released", released);
            Store.put(r);
            n++;
        }
        Map<String, Object> out = new HashMap<>();
        out.put("success", Boolean.TRUE);
        out.put("count", n);
        return out;
    }
}
