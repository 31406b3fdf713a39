/*
 * Single-member field control whose click opens a modal member picker built from FIDMF7SingleInput
 * and writes the picked member back through a temporary callback plugin.
 */
package kd.epm.far.business.common.f7.base;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.epm.far.business.common.f7.dto.FIDMF7SingleInput;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;

/**
 * 预算体系（成员来自预算模型）的成员单选 F7：点击打开成员单选（fidm_singlememberf7），选中的成员回填到字段
 */
public class BasedataEditSingleMemberFIDM extends MemberF7Edit {

    /**
     * Must be set before click, since the picker parameters are built from it.
     */
    private FIDMF7SingleInput input;

    public void setInput(FIDMF7SingleInput input) {
        this.input = input;
    }

    @Override
    public void click() {
        FormViewPluginProxy proxy = getView().getService(FormViewPluginProxy.class);
        // 成员单选关闭时回到此插件，由它把所选成员回填到字段
        AbstractFormPlugin callBack = new AbstractFormPlugin() {
            @Override
            public void closedCallBack(ClosedCallBackEvent e) {
                // The callback removes itself first, so each click leaves no extra plugin
                // registered on the view.
                proxy.getPlugIns().remove(this);
                if (e.getReturnData() != null) {
                    // The picker returns a DynamicObject and only its id is passed on; closing
                    // without a choice leaves the field unchanged.
                    select(((DynamicObject) e.getReturnData()).getLong("id"));
                }
            }
        };
        callBack.setView(getView());
        proxy.registerPlugIn(callBack);
        FormShowParameter parameter = DisclosureFormHelper.createFormParam(input);
        parameter.setFormId("fidm_singlememberf7");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The field key serves as the callback's action id.
        parameter.setCloseCallBack(new CloseCallBack(callBack, getKey()));
        getView().showForm(parameter);
    }
}
