// Stand-in for the host platform: runner step {"close": true}: the user closes the current form (beforeClosed; its opener's closedCallBack); the opener becomes current again. Written from this project's calls.
package kd.bos.host.action;

import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.form.FormView;

public class CloseAction implements Action {
    @Override
    public void run(JSONObject step) {
        FormView view = FormActions.current();
        view.close();
    }
}
