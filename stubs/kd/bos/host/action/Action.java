// Stand-in for the host platform: one kind of scenario step (the runner loads kd.bos.host.action.<Name>Action by reflection). Written from this project's calls.
package kd.bos.host.action;

import com.alibaba.fastjson.JSONObject;

public interface Action {
    void run(JSONObject step) throws Exception;
}
