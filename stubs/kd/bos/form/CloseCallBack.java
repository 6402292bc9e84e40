// Stand-in for the host platform: which plug-in hears closedCallBack when a shown form closes, under which action id. Written from this project's calls.
package kd.bos.form;

public class CloseCallBack {
    private Object plugin;
    private String className;
    private String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.className = plugin == null ? null : plugin.getClass().getName();
        this.actionId = actionId;
    }

    public Object getPlugin() { return plugin; }
    public String getClassName() { return className; }
    public String getActionId() { return actionId; }
}
