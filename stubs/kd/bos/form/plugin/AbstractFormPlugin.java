// Stand-in for the host platform: the base of a form's plug-in: its view and model, listener registration, and empty event handlers. Written from this project's calls.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;

public abstract class AbstractFormPlugin implements IFormPlugin, ClickListener, ItemClickListener {
    private IFormView view;

    @Override public void setView(IFormView view) { this.view = view; }
    public IFormView getView() { return view; }
    public IDataModel getModel() { return view.getModel(); }
    public IPageCache getPageCache() { return view.getPageCache(); }
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) { return (T) view.getControl(key); }

    public void addClickListeners(String... keys) {
        for (String k : keys) view.getControl(k).addClickListener(this);
    }
    public void addItemClickListeners(String... keys) {
        for (String k : keys) view.getControl(k).addItemClickListener(this);
    }

    @Override public void initialize() {}
    @Override public void registerListener(EventObject e) {}
    @Override public void preOpenForm(PreOpenFormEventArgs e) {}
    @Override public void afterCreateNewData(EventObject e) {}
    @Override public void afterLoadData(EventObject e) {}
    @Override public void afterCopyData(EventObject e) {}
    @Override public void beforeBindData(EventObject e) {}
    @Override public void afterBindData(EventObject e) {}
    @Override public void propertyChanged(PropertyChangedArgs e) {}
    @Override public void afterAddRow(AfterAddRowEventArgs e) {}
    @Override public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {}
    @Override public void beforeDoOperation(BeforeDoOperationEventArgs e) {}
    @Override public void afterDoOperation(AfterDoOperationEventArgs e) {}
    @Override public void confirmCallBack(MessageBoxClosedEvent e) {}
    @Override public void closedCallBack(ClosedCallBackEvent e) {}
    @Override public void beforeClosed(BeforeClosedEvent e) {}
    @Override public void initImportData(InitImportDataEventArgs e) {}
    @Override public void afterImportData(ImportDataEventArgs e) {}
    @Override public void beforeClick(BeforeClickEvent evt) {}
    @Override public void click(EventObject evt) {}
    @Override public void itemClick(ItemClickEvent evt) {}
}
