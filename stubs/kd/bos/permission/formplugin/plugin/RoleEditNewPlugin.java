// Stand-in of the host platform: the edit plug-in of the role form: it runs the role's operations with the
// operation key in the variables ("source.operateKey") and saves the role enabled or disabled.
package kd.bos.permission.formplugin.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class RoleEditNewPlugin extends AbstractFormPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        e.getVarMap().put("source.operateKey", e.getOperateKey());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String key = e.getOperateKey();
        if (("enable".equals(key) || "disable".equals(key)) && e.getOperationResult().isSuccess()) {
            getModel().setValue("enable", "enable".equals(key));
            SaveServiceHelper.save(new DynamicObject[]{getModel().getDataEntity()});
            getView().showSuccessNotification("enable".equals(key) ? "启用成功" : "禁用成功");
        }
    }
}
