// Stand-in for the host platform: which plug-in hears confirmCallBack when a confirm box is answered. Written from this project's calls.
package kd.bos.form;

public class ConfirmCallBackListener {
    private final String callBackId;
    private final Object plugin;

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() { return callBackId; }
    public Object getPlugin() { return plugin; }
}
