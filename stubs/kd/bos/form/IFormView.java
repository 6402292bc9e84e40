// Stand-in for the host platform: a form the user has open: its data model, controls, page cache, messages and forms it shows, operations it runs. Written from this project's calls.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();
    FormShowParameter getFormShowParameter();
    String getPageId();
    String getEntityId();
    IFormView getParentView();
    IFormView getView(String pageId);
    IFormView getViewNoPlugin(String pageId);
    <T extends Control> T getControl(String key);
    IPageCache getPageCache();

    void setEnable(Boolean enable, String... keys);
    void setEnable(Boolean enable, int row, String... keys);
    void setVisible(Boolean visible, String... keys);
    void setVisible(Boolean visible, int row, String... keys);
    void updateView(String key);
    void updateView(String key, int row);
    void updateView(String key, int row, int parentRow);
    void setFormTitle(LocaleString title);

    void showForm(FormShowParameter parameter);
    void showMessage(String message);
    void showTipNotification(String message);
    void showErrorNotification(String message);
    void showSuccessNotification(String message);
    void showSuccessNotification(String message, Integer delay);
    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);
    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);
    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
            Map<Integer, String> buttonCaptions);
    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
            Map<Integer, String> buttonCaptions, String customValue);

    OperationResult invokeOperation(String operateKey);
    OperationResult invokeOperation(String operateKey, OperateOption option);
    void close();
}
