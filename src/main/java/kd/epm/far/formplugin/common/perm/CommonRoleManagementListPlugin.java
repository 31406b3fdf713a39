/*
 * Role list plug-in: both the toolbar new button and a hyperlink in a list row open the role form
 * given by getPageNumber in a modal window, and only after isAdmin approves the current app.
 * Closing that form refreshes the list. Subclasses supply the form number, the admin test and
 * extra show parameters.
 */
package kd.epm.far.formplugin.common.perm;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseListPlugin;

/**
 * 角色列表：新增、打开角色，只有体系管理员可以操作
 */
public abstract class CommonRoleManagementListPlugin extends AbstractBaseListPlugin {

    private static final String BTN_NEW = "btn_new";
    /**
     * Callback action id tying the role form's close back to a list refresh.
     */
    private static final String REFRESH = "refresh";

    protected abstract String getPageNumber();

    protected abstract boolean isAdmin(String appId);

    /**
     * 打开角色界面时补充参数（param 已带应用）
     */
    protected abstract void buildFormShowParameter(FormShowParameter param);

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (BTN_NEW.equals(evt.getItemKey())) {
            showRoleForm(null, OperationStatus.ADDNEW);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the list's default opening so the row opens through the admin check instead.
        args.setCancel(true);
        BillList list = this.getControl("billlistap");
        // The focused row's primary key selects which role to edit.
        showRoleForm(list.getFocusRowPkId(), OperationStatus.EDIT);
    }

    private void showRoleForm(Object pkId, OperationStatus status) {
        // The app id of this list's own form decides both the admin check and the app of the
        // opened form.
        String appId = getView().getFormShowParameter().getAppId();
        if (!isAdmin(appId)) {
            getView().showTipNotification(ResManager.loadKDString("该用户不是体系管理员，无权限操作。", "ModelPermListPlugin_1", "epm-far-formplugin", new Object[0]));
            return;
        }
        BaseShowParameter param = new BaseShowParameter();
        param.setFormId(getPageNumber());
        param.setAppId(appId);
        param.setPkId(pkId);
        param.setStatus(status);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(this, REFRESH));
        // Called last, so a subclass may replace any setting above.
        buildFormShowParameter(param);
        getView().showForm(param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (REFRESH.equals(closedCallBackEvent.getActionId())) {
            BillList list = this.getControl("billlistap");
            list.refresh();
        }
    }
}
