// Stand-in for the host platform: runner step {"confirm": callbackId, "result": "Yes"|"No"|"OK"|"Cancel"}: the user answers a confirm box; confirmCallBack reaches the plug-in that asked. Written from this project's calls.
package kd.bos.host.action;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.MessageBoxResult;

public class ConfirmAction implements Action {
    @Override
    public void run(JSONObject step) {
        String result = step.getString("result") != null ? step.getString("result") : "Yes";
        FormActions.current().answerConfirm(step.getString("confirm"), MessageBoxResult.valueOf(result), step.getString("custom"));
    }
}
