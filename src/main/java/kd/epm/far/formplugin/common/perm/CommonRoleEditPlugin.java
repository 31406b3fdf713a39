/*
 * Extends the platform role editor for an application. It hides the org-to-user-group toolbar item
 * after data binding. It intercepts the disable operation: if the role being disabled is the
 * administrator role mapped to the form's application, the operation is cancelled and
 * RolePermUtils is called to report it. Subclasses must supply a page number.
 */
package kd.epm.far.formplugin.common.perm;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.permission.formplugin.plugin.RoleEditNewPlugin;
import kd.epm.far.business.common.perm.FarFunPermissionHelper;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.formplugin.common.util.RolePermUtils;

public abstract class CommonRoleEditPlugin extends RoleEditNewPlugin {

    private static final String ID = "id";

    public CommonRoleEditPlugin() {
    }




    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        //隐藏用户组设置
        getView().setVisible(Boolean.FALSE,"baritem_org2usrgrp");

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        Map params = e.getVarMap();
        Object action=params.get("source.operateKey");
        // Only the disable operation is checked; every other operation passes through unchanged.
        if(Objects.equals(action,"disable")){
            ApplicationTypeEnum app = ApplicationTypeEnum.getEnumByNumber(getView().getFormShowParameter().getAppId());
            Object id = getModel().getValue(ID);
            Object adminRoleId = FarFunPermissionHelper.APP2ADMINROLEID.get(app);
            // Objects.equals also compares types, so the ids match only when both are the same
            // boxed type with the same value; an app with no admin role mapping gives null and
            // never matches a record id that is set.
            if(Objects.equals(adminRoleId,id)){
                //管理员角色不允许禁用
                e.setCancel(Boolean.TRUE);
                RolePermUtils.throwAdQryProhibitDisable(app);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
    }

    protected abstract String getPageNumber();


}
