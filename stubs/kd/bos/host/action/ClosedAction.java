// Stand-in for the host platform: runner step {"closed": actionId, "returnData": [ids or {"id","entryId"}] | {...}}: a form the current form showed closes with that data; closedCallBack reaches the plug-in named in its callback. Written from this project's calls.
package kd.bos.host.action;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.host.Journal;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class ClosedAction implements Action {
    @Override
    public void run(JSONObject step) {
        FormView view = FormActions.current();
        String actionId = step.getString("closed");
        FormShowParameter shown = view.shownWith(actionId);
        if (shown == null) Journal.add("closed", actionId + ": no form was shown with this callback");
        Object data = step.get("returnData");
        if (data instanceof JSONArray) {
            String entity = shown instanceof ListShowParameter l ? l.getBillFormId() : null;
            data = FormActions.rows(data, entity);
        }
        view.closedCallBack(shown == null ? null : shown.getCloseCallBack(), actionId, data);
    }
}
