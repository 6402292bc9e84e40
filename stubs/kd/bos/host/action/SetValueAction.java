// Stand-in for the host platform: runner step {"setValue": field, "value": v, "row": n}: the user edits a field of the current form (propertyChanged reaches the plug-ins). Written from this project's calls.
package kd.bos.host.action;

import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.form.FormView;

public class SetValueAction implements Action {
    @Override
    public void run(JSONObject step) {
        FormView view = FormActions.current();
        String field = step.getString("setValue");
        Integer row = step.getInteger("row");
        FormActions.focus(view, field, row, step.getString("entry"));
        Object value = step.get("value") instanceof JSONObject j && j.get("_mul") instanceof com.alibaba.fastjson.JSONArray refs ? kd.bos.host.Store.mul(field, refs) : FormActions.value(step.get("value"));
        if (row == null) view.getModel().setValue(field, value);
        else view.getModel().setValue(field, value, row);
    }
}
