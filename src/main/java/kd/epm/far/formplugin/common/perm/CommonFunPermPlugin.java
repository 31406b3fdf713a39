/*
 * Abstract base for functional-permission forms. On initialize it registers this plugin for row
 * clicks on the org list grid, for toolbar and add-node button clicks, and for F7 selection on the
 * user field. Before the form opens, it stores the model scope for the app and form in a custom
 * parameter. It enables saving when the user field is set to someone other than the current user.
 * Before the user F7 list opens, it marks it as having rights.
 */
package kd.epm.far.formplugin.common.perm;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;

public abstract class CommonFunPermPlugin extends AbstractBaseFormPlugin implements RowClickEventListener , BeforeF7SelectListener {
    protected static final String ORG_LIST="orglist";

    public CommonFunPermPlugin() {
    }

    @Override
    public void initialize() {
        super.initialize();
        EntryGrid eg=getControl(ORG_LIST);
        eg.addRowClickListener(this);
        this.addItemClickListeners("tbmain");
        this.addClickListeners("btn_addnode");

        BasedataEdit user = this.getControl("user");
        user.addBeforeF7SelectListener(this);

    }
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        String appId = e.getFormShowParameter().getAppId();
        String entity = e.getFormShowParameter().getFormId();
        // The scope string is computed from the app id and form id and is passed on under
        // FormShowParam_dimensionObjIds.
        String sb= ModelPermCommon.getModelScop(appId,entity);
        e.getFormShowParameter().getCustomParams().put("FormShowParam_dimensionObjIds",sb);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        //所选用户不是当前用户时启用保存
        if ("user".equals(e.getProperty().getName())) {
            DynamicObject user = (DynamicObject) getModel().getValue("user");
            if (null != user) {
                long uid = user.getLong("id");
                // Save is only ever enabled here; choosing the current user again, or clearing the
                // field, does not disable it.
                if (uid != getUserId()) {
                    this.getView().setEnable(true, "baritem_save");
                }
            }
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Marks the F7 selection form as having rights.
        e.getFormShowParameter().setHasRight(true);
    }
}
