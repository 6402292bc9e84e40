// Stand-in for the host platform: where and how a form is shown. Written from this project's calls.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType;
    private String targetKey;

    public ShowType getShowType() { return showType; }
    public void setShowType(ShowType showType) { this.showType = showType; }
    public void setTargetKey(String targetKey) { this.targetKey = targetKey; }
}
