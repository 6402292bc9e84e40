// Stand-in for the host platform: runner step {"rowClick": entryKey, "row": n, "rows": [n...]}: the user selects entry rows (focus on row) and the grid's row-click listeners hear it. Written from this project's calls.
package kd.bos.host.action;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.mvc.form.FormView;

public class RowClickAction implements Action {
    @Override
    public void run(JSONObject step) {
        FormView view = FormActions.current();
        EntryGrid grid = view.getControl(step.getString("rowClick"));
        int row = step.getIntValue("row");
        JSONArray many = step.getJSONArray("rows");
        int[] rows;
        if (many == null) rows = new int[] {row};
        else {
            rows = new int[many.size()];
            for (int i = 0; i < rows.length; i++) rows[i] = many.getIntValue(i);
            if (!step.containsKey("row") && rows.length > 0) row = rows[0];
        }
        grid.selectRows(rows, row);
        RowClickEvent e = new RowClickEvent(grid);
        for (RowClickEventListener l : new java.util.ArrayList<>(grid.getRowClickListeners())) l.entryRowClick(e);
    }
}
