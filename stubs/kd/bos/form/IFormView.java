// Stand-in of the host platform: a shown form page: parameters, model, controls, page cache, and what it shows to the user.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {
    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T> T getControl(String key);

    void addCustomControls(String... keys);

    <T> T getService(Class<T> type);

    IFormView getParentView();

    IFormView getMainView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    /** The client actions queued on this page since the last call (they leave the queue). */
    List<Object> getActionResult();

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void showTipNotification(String message, int delay);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    void showMessage(String message);

    void showMessage(String message, MessageTypes type, ConfirmCallBackListener listener);

    void showMessage(String title, String message, MessageTypes type);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void returnDataToParent(Object data);

    void setReturnData(Object data);

    Object getReturnData();

    void close();

    void activate();

    void hideLoading();

    void sendFormAction(IFormView view);

    OperationResult invokeOperation(String operateKey);
}
