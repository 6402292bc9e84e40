// Stand-in for the host platform: runner step {"import": formId, "entity", "data": {bill}, "source": {source row}}: a bill is imported (new data, initImportData, the imported values, afterImportData). Written from this project's calls.
package kd.bos.host.action;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

public class ImportAction implements Action {
    @Override
    public void run(JSONObject step) {
        FormView view = OpenAction.create(step, step.getString("import"));
        if (view == null) return;
        view.newData(OpenAction.newBill(view.getEntityId(), null));
        Map<String, Object> source = step.getJSONObject("source") != null ? step.getJSONObject("source") : new LinkedHashMap<>();
        List<Map<String, Object>> sources = new ArrayList<>();
        sources.add(source);
        view.fire(p -> p.initImportData(new InitImportDataEventArgs(view, sources)));
        if (step.getJSONObject("data") != null) {
            DynamicObject imported = Store.fromJson(view.getEntityId(), step.getJSONObject("data"));
            DynamicObject bill = view.getModel().getDataEntity();
            for (Map.Entry<String, Object> e : imported.valueMap().entrySet()) {
                if (e.getValue() instanceof kd.bos.dataentity.entity.DynamicObjectCollection rows) {
                    kd.bos.dataentity.entity.DynamicObjectCollection to = bill.getDynamicObjectCollection(e.getKey());
                    int seq = to.size();
                    for (DynamicObject r : rows) {
                        r.set("seq", ++seq);
                        to.add(r);
                    }
                } else bill.set(e.getKey(), e.getValue());
            }
        }
        ImportDataEventArgs e = new ImportDataEventArgs(view, source);
        view.fire(p -> p.afterImportData(e));
        for (String m : e.getCancelMessages()) Journal.add("import", "cancelled: " + m);
    }
}
