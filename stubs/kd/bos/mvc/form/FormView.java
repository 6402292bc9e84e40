// Stand-in for the host platform: an open form: plug-ins, data model, controls (kept with their listeners), page cache; records messages, shown forms and confirms; runs operations. Written from this project's calls.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.UnitEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.Journal;
import kd.bos.mvc.cache.PageCache;

public class FormView implements IFormView {
    private static final Map<String, FormView> PAGES = new HashMap<>();

    protected final FormShowParameter showParameter;
    protected final String entityId;
    protected AbstractFormDataModel model;
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    protected final Map<String, Control> controls = new LinkedHashMap<>();
    protected FormView parent;
    protected final List<FormShowParameter> shownForms = new ArrayList<>();
    protected final List<ConfirmCallBackListener> confirms = new ArrayList<>();
    protected final Map<ConfirmCallBackListener, String> confirmValues = new HashMap<>();
    protected boolean closed;

    public FormView(FormShowParameter showParameter, String entityId, AbstractFormDataModel model) {
        this.showParameter = showParameter;
        this.entityId = entityId;
        this.model = model;
        model.setEventSink(this::modelEvent);
        synchronized (PAGES) { PAGES.put(getPageId(), this); }
    }

    // ---- plug-ins and events ----

    /** registers the plug-ins: setView, initialize, then registerListener */
    public void addPlugins(List<?> list) {
        List<IFormPlugin> added = new ArrayList<>();
        for (Object o : list) {
            IFormPlugin p = (IFormPlugin) o;
            p.setView(this);
            plugins.add(p);
            added.add(p);
        }
        for (IFormPlugin p : added) p.initialize();
        for (IFormPlugin p : added) p.registerListener(new EventObject(this));
    }

    public void fire(Consumer<IFormPlugin> event) {
        for (IFormPlugin p : new ArrayList<>(plugins)) event.accept(p);
    }

    protected void modelEvent(Object e) {
        if (e instanceof PropertyChangedArgs a) fire(p -> p.propertyChanged(a));
        else if (e instanceof AfterAddRowEventArgs a) fire(p -> p.afterAddRow(a));
    }

    /** preOpenForm on every plug-in; false (and journaled) when one cancels the opening */
    public boolean preOpen() {
        PreOpenFormEventArgs e = new PreOpenFormEventArgs(showParameter);
        fire(p -> p.preOpenForm(e));
        if (e.isCancel()) Journal.add("open", showParameter.getFormId() + " cancelled" + (e.getCancelMessage() == null ? "" : ": " + e.getCancelMessage()));
        return !e.isCancel();
    }

    public void newData(DynamicObject bill) {
        model.setDataEntity(bill);
        fire(p -> p.afterCreateNewData(new EventObject(model)));
    }

    public void loadData(DynamicObject bill) {
        model.setDataEntity(bill);
        fire(p -> p.afterLoadData(new EventObject(model)));
    }

    public void copyData(DynamicObject bill) {
        model.setDataEntity(bill);
        fire(p -> p.afterCopyData(new EventObject(model)));
    }

    /** beforeBindData, afterBindData, then entryGridBindData for each grid with bind listeners */
    public void bindData() {
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof EntryGrid g && !g.getDataBindListeners().isEmpty()) {
                List<RowDataEntity> rows = new ArrayList<>();
                int i = 0;
                for (DynamicObject r : model.getEntryEntity(g.getKey())) rows.add(new RowDataEntity(i++, r));
                for (EntryGridBindDataListener l : new ArrayList<>(g.getDataBindListeners())) l.entryGridBindData(new EntryGridBindDataEvent(g, rows));
            }
        }
    }

    public void setParent(FormView parent) { this.parent = parent; }
    public List<FormShowParameter> getShownForms() { return shownForms; }
    public boolean isClosed() { return closed; }

    // ---- IFormView ----

    @Override public IDataModel getModel() { return model; }
    @Override public FormShowParameter getFormShowParameter() { return showParameter; }
    @Override public String getPageId() { return showParameter.getPageId(); }
    @Override public String getEntityId() { return entityId; }
    @Override public IFormView getParentView() { return parent; }

    @Override public IFormView getView(String pageId) {
        if (pageId == null) return null;
        synchronized (PAGES) { return PAGES.get(pageId); }
    }
    @Override public IFormView getViewNoPlugin(String pageId) { return getView(pageId); }

    @SuppressWarnings("unchecked")
    @Override public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = makeControl(key);
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    /** the kind of control a key stands for, from the bill's entries and the key's usual name */
    protected Control makeControl(String key) {
        String k = key.toLowerCase();
        IDataEntityProperty p = model.getDataEntity() == null ? null : model.getDataEntity().getDynamicObjectType().getProperty(key);
        if (p instanceof EntryProp || p == null && k.matches("billentry\\d*|\\w*entryentity\\d*|subentry\\w*")) return new EntryGrid();
        if (k.startsWith("progressbar")) return new ProgressBar();
        if (k.startsWith("lbl") || k.startsWith("label")) return new Label();
        if (k.startsWith("tab")) return new Tab();
        if (k.contains("toolbar") || k.equals("tbmain") || k.startsWith("btn") || k.startsWith("bar_")) return new Control();
        // Any key matching none of the patterns above becomes a UnitEdit, whatever kind of control
        // the form's metadata gives it on the platform.
        return new UnitEdit();
    }

    @Override public IPageCache getPageCache() { return new PageCache(getPageId()); }

    @Override public void setEnable(Boolean enable, String... keys) { setEnable(enable, -1, keys); }
    @Override public void setEnable(Boolean enable, int row, String... keys) {
        // This is only journaled. The platform enables or disables the named controls on the
        // client, but no control state changes here, and a call with no keys leaves no trace.
        if (keys.length > 0) Journal.add("enable", enable + (row >= 0 ? " row " + row : "") + ": " + String.join(",", keys));
    }
    @Override public void setVisible(Boolean visible, String... keys) { setVisible(visible, -1, keys); }
    @Override public void setVisible(Boolean visible, int row, String... keys) {
        // Like setEnable, this is only journaled, and the named controls' visibility is not
        // changed here.
        if (keys.length > 0) Journal.add("visible", visible + (row >= 0 ? " row " + row : "") + ": " + String.join(",", keys));
    }
    /**
     * This is only journaled. The platform sends the field's current model value to the client,
     * which nothing here does.
     */
    @Override public void updateView(String key) { Journal.add("update", key); }
    @Override public void updateView(String key, int row) { Journal.add("update", key + "[" + row + "]"); }
    @Override public void updateView(String key, int row, int parentRow) { Journal.add("update", key + "[" + parentRow + "][" + row + "]"); }
    @Override public void setFormTitle(LocaleString title) { Journal.add("title", String.valueOf(title.getLocaleValue())); }

    @Override public void showForm(FormShowParameter p) {
        p.setParentPageId(getPageId());
        p.setParentFormId(showParameter.getFormId());
        shownForms.add(p);
        Journal.add("form", p.describe());
    }

    @Override public void showMessage(String message) { Journal.add("message", message); }
    @Override public void showTipNotification(String message) { Journal.add("tip", message); }
    @Override public void showErrorNotification(String message) { Journal.add("errorTip", message); }
    @Override public void showSuccessNotification(String message) { Journal.add("successTip", message); }
    /**
     * The delay is ignored here, though the platform keeps the notification shown for that long.
     */
    @Override public void showSuccessNotification(String message, Integer delay) { showSuccessNotification(message); }

    @Override public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, options, ConfirmTypes.Default, listener, null);
    }
    @Override public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(message, options, types, listener, null);
    }
    @Override public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
            Map<Integer, String> buttonCaptions) {
        showConfirm(message, options, types, listener, buttonCaptions, null);
    }
    @Override public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
            Map<Integer, String> buttonCaptions, String customValue) {
        // The confirm type and button captions are dropped here, and no box is shown. The listener
        // waits until answerConfirm is called, whereas the platform calls back once the user
        // answers.
        if (listener != null) {
            confirms.add(listener);
            confirmValues.put(listener, customValue);
        }
        Journal.add("confirm", message + " [" + options + (listener == null ? "" : " callback=" + listener.getCallBackId()) + "]");
    }

    /** the answer to a confirm box reaches the plug-in its listener names (or every plug-in) */
    public void answerConfirm(String callBackId, MessageBoxResult result, String customValue) {
        ConfirmCallBackListener found = null;
        for (int i = confirms.size() - 1; i >= 0; i--) {
            if (confirms.get(i).getCallBackId().equals(callBackId)) { found = confirms.remove(i); break; }
        }
        String custom = customValue != null || found == null ? customValue : confirmValues.remove(found);
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, callBackId, result, custom);
        if (found != null && found.getPlugin() instanceof IFormPlugin p) p.confirmCallBack(e);
        else fire(p -> p.confirmCallBack(e));
    }

    /** a shown form closing: closedCallBack on the plug-in the callback names (or every plug-in) */
    public void closedCallBack(CloseCallBack cb, String actionId, Object data) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, actionId, data);
        if (cb != null && cb.getPlugin() instanceof IFormPlugin p) { p.closedCallBack(e); return; }
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (cb != null && p.getClass().getName().equals(cb.getClassName())) { p.closedCallBack(e); return; }
        }
        fire(p -> p.closedCallBack(e));
    }

    /** the latest form shown with this close-callback action id */
    public FormShowParameter shownWith(String actionId) {
        for (int i = shownForms.size() - 1; i >= 0; i--) {
            CloseCallBack cb = shownForms.get(i).getCloseCallBack();
            if (cb != null && actionId.equals(cb.getActionId())) return shownForms.get(i);
        }
        return null;
    }

    @Override public OperationResult invokeOperation(String operateKey) { return invokeOperation(operateKey, null); }

    @Override public OperationResult invokeOperation(String operateKey, OperateOption option) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        FormOperate op = new FormOperate(operateKey, opt);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            Journal.add("formOperate", operateKey + " cancelled");
            OperationResult r = new OperationResult();
            r.setSuccess(false);
            return r;
        }
        Journal.add("formOperate", operateKey + (opt.getVariables().isEmpty() ? "" : " option=" + opt.getVariables()));
        OperationResult result = doOperation(operateKey, opt);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    /** the list rows an operation runs on (none on a bill form) */

    /** a form operation's own effect; forms without a bill only record it */
    protected OperationResult doOperation(String operateKey, OperateOption option) {
        if ("close".equals(operateKey)) close();
        OperationResult r = new OperationResult();
        r.setSuccess(true);
        return r;
    }

    @Override public void close() {
        if (closed) return;
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(e));
        if (e.isCancel()) {
            Journal.add("close", showParameter.getFormId() + " cancelled");
            return;
        }
        closed = true;
        Journal.add("close", showParameter.getFormId());
        synchronized (PAGES) { PAGES.remove(getPageId()); }
        CloseCallBack cb = showParameter.getCloseCallBack();
        // The parent's callback always gets null data here, but on the platform it receives what
        // the closing form returned to its parent.
        if (parent != null && cb != null) parent.closedCallBack(cb, cb.getActionId(), null);
    }
}
