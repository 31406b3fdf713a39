// Stand-in of the host platform: the plug-in of the consolidation product's permission class form
// (bcm_permissionclass), reached through the host. A new class takes the model, the disclosure model and
// the app of the list that opened it; a saved class returns "success" to that list and the form closes.
package kd.bos.standin;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;

public class PermissionClassFormPlugin extends AbstractBasePlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = getView().getFormShowParameter();
        getModel().setValue("model", parameter.getCustomParam("model"));
        getModel().setValue("fidmmodel", parameter.getCustomParam("fidmmodel"));
        getModel().setValue("app", parameter.getAppId());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        if ("save".equals(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
            getView().returnDataToParent("success");
            getView().close();
        }
    }
}
