// Stand-in for the host platform: runner step {"formOperate": opKey, "option": {...}}: the current form runs an operation (beforeDoOperation, the operation, afterDoOperation). Written from this project's calls.
package kd.bos.host.action;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;

public class FormOperateAction implements Action {
    @Override
    public void run(JSONObject step) {
        OperateOption option = OperateOption.create();
        JSONObject o = step.getJSONObject("option");
        if (o != null) o.forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
        FormActions.current().invokeOperation(step.getString("formOperate"), option);
    }
}
