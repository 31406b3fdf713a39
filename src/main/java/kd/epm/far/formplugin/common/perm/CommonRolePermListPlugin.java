/*
 * Opens a role list inside a container tab for the current page and tells it whether the current
 * user counts as an administrator. For non-administrators it also passes a no-permission tip.
 * Subclasses decide administrator status and add their own settings before the form is shown. When
 * the shown list closes, this view closes as well.
 */
package kd.epm.far.formplugin.common.perm;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.epm.far.formplugin.common.base.list.ListFormParamBuilder;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseListPlugin;
import kd.epm.far.formplugin.common.dynamic.MainPage;

/**
 * 角色权限控制台：在容器中打开角色列表，子类决定是否管理员并补充参数
 */
public abstract class CommonRolePermListPlugin extends AbstractBaseListPlugin implements MainPage {

    protected abstract void buildShowParameter(ListFormParamBuilder listFormParamBuilder);

    protected abstract boolean isAdmin();

    protected void showFromView(String tab, String form) {
        boolean admin = isAdmin();
        // Only non-administrators get the tip; for administrators this custom parameter is null.
        String tip = admin ? null : ResManager.loadKDString("该用户不是体系管理员，无权限操作。", "ModelPermListPlugin_1", "epm-far-formplugin", new Object[0]);
        ListFormParamBuilder builder = new ListFormParamBuilder()
                .showType(ShowType.InContainer)
                .targetKey(tab)
                .billFormId(form)
                .pageId(getPageIdAndCache(getPageCache(), form))
                .caption(ResManager.loadKDString("角色", "RolePermListPlugin_0", "epm-far-formplugin", new Object[0]))
                .hasRight(true)
                .customParam("FormShowParam_ShowForSpecialUser", admin ? "true" : "false")
                .customParam(ModelPermCommon.PERTIP, tip)
                .closeCallBack(new CloseCallBack(this, "close"));
        // The subclass hook runs after all defaults are set, so its settings are applied on top of
        // them just before build.
        buildShowParameter(builder);
        getView().showForm(builder.build());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The close callback registered in showFromView carries the action id close, so closing
        // the role list also closes the view hosting it.
        if ("close".equals(closedCallBackEvent.getActionId())) {
            getView().close();
        }
    }
}
