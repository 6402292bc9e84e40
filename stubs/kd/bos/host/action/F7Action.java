// Stand-in for the host platform: runner step {"f7": field, "row": n}: the user opens a basedata field's lookup; beforeF7Select reaches its listeners and the list filters they set are recorded. Written from this project's calls.
package kd.bos.host.action;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.ShowFormHelper;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.host.Journal;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class F7Action implements Action {
    @Override
    public void run(JSONObject step) {
        FormView view = FormActions.current();
        String field = step.getString("f7");
        Integer row = step.getInteger("row");
        FormActions.focus(view, field, row, step.getString("entry"));
        BasedataEdit edit = view.getControl(field);
        ListShowParameter list = ShowFormHelper.createShowListForm(edit.getBaseEntityId(), false);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, edit.getProperty(), row == null ? -1 : row, list);
        String where = field + (row == null ? "" : "[" + row + "]");
        if (edit.getBeforeF7SelectListeners().isEmpty()) Journal.add("f7", where + ": no listener");
        for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            l.beforeF7Select(e);
            if (e.isCancel()) break;
        }
        if (e.isCancel()) {
            Journal.add("f7", where + ": cancelled");
            return;
        }
        StringBuilder sb = new StringBuilder(where).append(": ").append(e.getFormShowParameter().describe());
        List<QFilter> custom = e.getCustomQFilters();
        if (!custom.isEmpty()) sb.append(" custom=").append(custom);
        Journal.add("f7", sb.toString());
    }
}
