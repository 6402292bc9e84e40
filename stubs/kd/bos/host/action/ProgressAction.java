// Stand-in for the host platform: runner step {"progress": progressBarKey, "ticks": n}: the running progress bar ticks n times (its listeners set the percent). Written from this project's calls.
package kd.bos.host.action;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.ProgressBar;

public class ProgressAction implements Action {
    @Override
    public void run(JSONObject step) {
        ProgressBar bar = FormActions.current().getControl(step.getString("progress"));
        int ticks = step.containsKey("ticks") ? step.getIntValue("ticks") : 1;
        for (int i = 0; i < ticks; i++) bar.tick();
    }
}
