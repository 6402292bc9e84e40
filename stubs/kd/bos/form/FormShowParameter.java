// Stand-in for the host platform: what a form is opened with (form id, custom params, open style, close callback, status). Written from this project's calls.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private static final java.util.concurrent.atomic.AtomicLong PAGE_IDS = new java.util.concurrent.atomic.AtomicLong();
    private String formId;
    private String pageId = "page" + PAGE_IDS.incrementAndGet();
    private String parentPageId;
    private String parentFormId;
    private String appId;
    private OperationStatus status;
    private OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private boolean hasRight;
    private Map<String, Object> customParams = new LinkedHashMap<>();

    /** a show parameter from a map: "formId" is the form, every other key a custom param */
    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        FormShowParameter p = new FormShowParameter();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if ("formId".equals(e.getKey())) p.setFormId(String.valueOf(e.getValue()));
            else p.setCustomParam(e.getKey(), e.getValue());
        }
        return p;
    }

    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public String getPageId() { return pageId; }
    public String getParentPageId() { return parentPageId; }
    public void setParentPageId(String parentPageId) { this.parentPageId = parentPageId; }
    public String getParentFormId() { return parentFormId; }
    public void setParentFormId(String parentFormId) { this.parentFormId = parentFormId; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public void setStatus(OperationStatus status) { this.status = status; }
    public OpenStyle getOpenStyle() { return openStyle; }
    public CloseCallBack getCloseCallBack() { return closeCallBack; }
    public void setCloseCallBack(CloseCallBack closeCallBack) { this.closeCallBack = closeCallBack; }
    public void setHasRight(boolean hasRight) { this.hasRight = hasRight; }

    public Map<String, Object> getCustomParams() { return customParams; }
    public void setCustomParams(Map<String, Object> params) { customParams = params == null ? new LinkedHashMap<>() : params; }
    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) { return (T) customParams.get(key); }
    public void setCustomParam(String key, Object value) { customParams.put(key, value); }

    /** one line for the journal */
    public String describe() {
        StringBuilder sb = new StringBuilder(String.valueOf(formId));
        describeMore(sb);
        if (status != null) sb.append(" status=").append(status);
        if (openStyle != null && openStyle.getShowType() != null) sb.append(" show=").append(openStyle.getShowType());
        if (closeCallBack != null) sb.append(" callback=").append(closeCallBack.getActionId());
        if (!customParams.isEmpty()) sb.append(" params=").append(customParams);
        return sb.toString();
    }

    protected void describeMore(StringBuilder sb) {}
}
