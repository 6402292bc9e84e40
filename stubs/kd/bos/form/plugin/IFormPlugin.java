// Stand-in for the host platform: the events a form's plug-in hears from the host. Written from this project's calls.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;

public interface IFormPlugin {
    void setView(IFormView view);
    void initialize();
    void registerListener(EventObject e);
    void preOpenForm(PreOpenFormEventArgs e);
    void afterCreateNewData(EventObject e);
    void afterLoadData(EventObject e);
    void afterCopyData(EventObject e);
    void beforeBindData(EventObject e);
    void afterBindData(EventObject e);
    void propertyChanged(PropertyChangedArgs e);
    void afterAddRow(AfterAddRowEventArgs e);
    void beforeDeleteRow(BeforeDeleteRowEventArgs e);
    void beforeDoOperation(BeforeDoOperationEventArgs e);
    void afterDoOperation(AfterDoOperationEventArgs e);
    void confirmCallBack(MessageBoxClosedEvent e);
    void closedCallBack(ClosedCallBackEvent e);
    void beforeClosed(BeforeClosedEvent e);
    void initImportData(InitImportDataEventArgs e);
    void afterImportData(ImportDataEventArgs e);
}
