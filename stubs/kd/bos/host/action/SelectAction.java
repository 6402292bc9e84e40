// Stand-in for the host platform: runner step {"select": [ids or {"id","entryId"}]} on a list (its selected rows), or {"select": [rows], "entry": key} on a bill (the grid's selected rows). Written from this project's calls.
package kd.bos.host.action;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public class SelectAction implements Action {
    @Override
    public void run(JSONObject step) {
        FormView view = FormActions.current();
        if (step.getString("entry") != null) {
            JSONArray a = step.getJSONArray("select");
            int[] rows = new int[a.size()];
            for (int i = 0; i < rows.length; i++) rows[i] = a.getIntValue(i);
            ((EntryGrid) view.getControl(step.getString("entry"))).selectRows(rows);
            return;
        }
        ListView list = (ListView) view;
        list.setSelectedRows(FormActions.rows(step.get("select"), list.getBillFormId()));
    }
}
