// Stand-in for the host platform: runner step {"itemClick": itemKey, "control": toolbarKey, "operation": opKey}: the user clicks a toolbar item (the toolbar's listeners, else every plug-in as the host's own toolbars do). Written from this project's calls.
package kd.bos.host.action;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.mvc.form.FormView;

public class ItemClickAction implements Action {
    @Override
    public void run(JSONObject step) {
        FormView view = FormActions.current();
        String item = step.getString("itemClick");
        String op = step.getString("operation") != null ? step.getString("operation") : item;
        Control c = view.getControl(step.getString("control") != null ? step.getString("control") : "toolbarap");
        if (!c.getItemClickListeners().isEmpty()) c.itemClick(item, op);
        else view.fire(p -> { if (p instanceof kd.bos.form.control.events.ItemClickListener l) l.itemClick(new ItemClickEvent(c, item, op)); });
    }
}
