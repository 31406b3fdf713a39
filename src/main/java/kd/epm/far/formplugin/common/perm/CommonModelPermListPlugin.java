/*
 * Abstract base for model-permission list pages. showFromView opens a target form inside a tab
 * container. It passes whether the user is a system administrator and, for non-administrators, a
 * no-permission message. Subclasses supply the admin check and extra show parameters. When the
 * opened form closes with the "close" action, this page closes as well.
 */
package kd.epm.far.formplugin.common.perm;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.epm.far.formplugin.common.base.list.ListFormParamBuilder;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseListPlugin;
import kd.epm.far.formplugin.common.dynamic.MainPage;

public abstract class CommonModelPermListPlugin extends AbstractBaseListPlugin implements MainPage {
    protected static final String FSP_FORMNAME_ASSIGNROLE="formShowParam_formName_assignRole";
    protected static final String FSP_FORMNAME_ASSIGNPERM="formShowParam_formName_assignPerm";
    public CommonModelPermListPlugin() {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    protected abstract void buildShowParameter(ListFormParamBuilder listFormParamBuilder);
    protected abstract boolean isAdmin();


    protected void showFromView(String tab,String form) {
        boolean bSYS = isAdmin();
        // The tip is null for administrators, so the unable-info parameter is only filled for
        // non-administrators.
        String tip = bSYS ? null : ResManager.loadKDString("该用户不是体系管理员，无权限操作。","ModelPermListPlugin_1","epm-far-formplugin",new Object[0]);
        // The admin flag is passed as the text "true" or "false", not as a boolean.
        String sSYS = bSYS ? "true" : "false";
        ListFormParamBuilder builder=new ListFormParamBuilder()
                .showType(ShowType.InContainer)
                .targetKey(tab)
                .billFormId(form)
                .pageId(getPageIdAndCache(getPageCache(), form))
                .caption(ResManager.loadResFormat(ResManager.loadKDString("体系功能权限","ModelPermListPlugin_0","epm-far-formplugin",new Object[0]),"ModelPermListPlugin_0","epm-far-formplugin",new Object[0]))
                .hasRight(true)
                .customParam("FormShowParam_ShowForSpecialUser", sSYS)
                .customParam("formShowParm_show_unableInfo", tip)
                .closeCallBack(new CloseCallBack(this, "close"));
        // Subclass parameters are applied after the defaults, so a subclass can override any of
        // them.
        this.buildShowParameter(builder);
        try{
            getView().showForm(builder.build());
        }catch(Exception e){
            // Any failure to show the form becomes an error notification; String.valueOf turns a
            // null message into "null".
            getView().showErrorNotification(String.valueOf(e.getMessage()));
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Matches the action id given to the CloseCallBack in showFromView; other callbacks leave
        // this page open.
        if(closedCallBackEvent.getActionId().equals("close")){
            getView().close();
        }
    }
}
