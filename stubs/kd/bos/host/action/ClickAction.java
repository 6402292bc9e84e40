// Stand-in for the host platform: runner step {"click": controlKey, "row": n}: the user clicks a control (beforeClick, then click on its listeners). Written from this project's calls.
package kd.bos.host.action;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

public class ClickAction implements Action {
    @Override
    public void run(JSONObject step) {
        FormView view = FormActions.current();
        String key = step.getString("click");
        FormActions.focus(view, key, step.getInteger("row"), step.getString("entry"));
        Control c = view.getControl(key);
        if (c.getClickListeners().isEmpty()) Journal.add("click", key + ": no listener");
        c.click();
    }
}
