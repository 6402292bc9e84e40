// Stand-in for another app's purchase service (scm/pur/IBillGenericService): supplier-collaboration switch, unaudit+delete of purchase bills, downstream consumption write-back. Written from this project's calls.
package kd.bos.host.apps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.HostContext;
import kd.bos.host.Operations;
import kd.bos.host.Store;

public class IBillGenericService {

    /** Whether supplier collaboration is on: system parameter "isCQConfig" (off when absent). */
    public Boolean isCQConfig() {
        return AppData.bool(HostContext.params.get("isCQConfig"));
    }

    /** Param {ids, entityName}: unaudits then deletes those bills (all must be audited); {success, message}. */
    public Map<String, Object> unAuditAndDeleteBill(Map<?, ?> param) {
        String entity = (String) param.get("entityName");
        List<DynamicObject> bills = new ArrayList<>();
        for (Long id : AppData.ids(param.get("ids"))) {
            DynamicObject b = Store.get(entity, id);
            if (b != null) bills.add(b);
        }
        Map<String, Object> out = new HashMap<>();
        boolean ok = true;
        String message = "";
        for (DynamicObject b : bills) {
            if (!"C".equals(b.getString("billstatus"))) {
                ok = false;
                message = b.getString("billno") + " is not audited";
            }
        }
        if (ok && !bills.isEmpty()) {
            DynamicObject[] arr = bills.toArray(new DynamicObject[0]);
            OperationResult r = Operations.execute("unaudit", entity, arr, OperateOption.create());
            ok = r.isSuccess();
            if (ok) {
                r = Operations.execute("delete", entity, arr, OperateOption.create());
                ok = r.isSuccess();
            }
            message = r.getMessage();
        }
        out.put("success", ok);
        out.put("message", message);
        return out;
    }

    /** Source entry id -> {billno, billid, billtype, entryid}: stored as pur_consumedownstream rows (one per source entry). */
    public Map<String, Object> updatePurModuleConsumeDownStreamData(Map<?, ?> param) {
        int n = 0;
        for (Map.Entry<?, ?> e : param.entrySet()) {
            long srcEntry = AppData.id(e.getKey());
            DynamicObject row = null;
            for (DynamicObject r : Store.all("pur_consumedownstream")) if (AppData.id(r.get("srcentryid")) == srcEntry) row = r;
            JSONObject json = new JSONObject();
            if (row != null) json.put("id", row.getPkValue());
            json.put("srcentryid", srcEntry);
            if (e.getValue() instanceof Map) for (Map.Entry<?, ?> f : ((Map<?, ?>) e.getValue()).entrySet()) json.put(String.valueOf(f.getKey()), f.getValue());
            Store.put(Store.fromJson("pur_consumedownstream", json));
            n++;
        }
        Map<String, Object> out = new HashMap<>();
        out.put("success", Boolean.TRUE);
        out.put("count", n);
        return out;
    }
}
