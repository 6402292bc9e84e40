// Stand-in for the host platform: runner step {"tabSelect": tabPageKey, "control": tabKey}: the user selects a tab page. Written from this project's calls.
package kd.bos.host.action;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.container.Tab;

public class TabSelectAction implements Action {
    @Override
    public void run(JSONObject step) {
        Tab tab = FormActions.current().getControl(step.getString("control"));
        tab.select(step.getString("tabSelect"));
    }
}
