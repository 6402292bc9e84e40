// Stand-in for the host platform: runner step {"hyperLink": field, "row": n, "entry": entryKey}: the user clicks a hyperlink cell; the grid's hyperlink listeners hear it. Written from this project's calls.
package kd.bos.host.action;

import java.util.ArrayList;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

public class HyperLinkAction implements Action {
    @Override
    public void run(JSONObject step) {
        FormView view = FormActions.current();
        String field = step.getString("hyperLink");
        int row = step.getIntValue("row");
        EntryGrid grid = view.getControl(step.getString("entry") != null ? step.getString("entry") : "billentry");
        grid.selectRows(new int[] {row}, row);
        HyperLinkClickEvent e = new HyperLinkClickEvent(grid, field, row);
        if (grid.getHyperLinkListeners().isEmpty()) Journal.add("hyperLink", field + "[" + row + "]: no listener");
        for (HyperLinkClickListener l : new ArrayList<>(grid.getHyperLinkListeners())) l.hyperLinkClick(e);
    }
}
