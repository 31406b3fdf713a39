/*
 * Edits which roles one user holds in a chosen system (the model field), for the current app and
 * one dimension type. The user comes from the paramUserId show parameter. Choosing a model reloads
 * that user's stored perm_userrole rows into the entry grid. The add button opens a multi-select
 * role lookup whose picks are merged without duplicates, and OK replaces the stored rows with the
 * grid content. Load and delete both use userRoleFilters (user, dimension type, model, app), so
 * saving touches exactly the set that was loaded.
 */
package kd.epm.far.formplugin.common.perm;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.perm.FarFunPermissionHelper;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;

/**
 * 给用户（paramUserId）分配体系下的角色：角色从子类的角色列表中选，确定后保存为用户角色（perm_userrole）
 */
public abstract class CommonUserAssignRolePlugin extends AbstractBaseFormPlugin {

    private static final String ENTRY = "entryentity";
    private static final String ADD_ROLE = "addrole";

    /**
     * Entity whose list the role lookup shows; the primary keys of the picked rows are stored as
     * role ids.
     */
    protected abstract String getEntityName();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_addrole", "btn_delrole", "btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The target user arrives as a show parameter, and every later filter and saved row reads
        // it back from this field.
        getModel().setValue("user", LongUtil.toLong(getView().getFormShowParameter().getCustomParam("paramUserId")));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("model".equals(e.getProperty().getName())) {
            // The grid is cleared first so roles loaded for a previous model never carry over;
            // with no model chosen it stays empty.
            getModel().deleteEntryData(ENTRY);
            if (getModel().getValue("model") == null) {
                return;
            }
            // Each stored role goes through addRole, so a role stored twice still appears once in
            // the grid.
            for (DynamicObject row : QueryServiceHelper.query("perm_userrole", "role.id", userRoleFilters())) {
                addRole(row.getLong("role.id"));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Checked before any button because the filters and save read the model's id, which needs
        // a chosen model.
        if (getModel().getValue("model") == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择体系", "AbstractBaseFormPlugin_5", "epm-far-formplugin", new Object[0]));
            return;
        }
        if ("btn_addrole".equals(key)) {
            // The lookup is modal and multi-select over getEntityName, and its selection comes
            // back to closedCallBack under ADD_ROLE.
            ListShowParameter param = new ListShowParameter();
            param.setFormId("bos_listf7");
            param.setBillFormId(getEntityName());
            param.setLookUp(true);
            param.setMultiSelect(true);
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setCloseCallBack(new CloseCallBack(this, ADD_ROLE));
            getView().showForm(param);
        } else if ("btn_delrole".equals(key)) {
            EntryGrid grid = getControl(ENTRY);
            // Removes only grid rows; stored records stay unchanged until OK is clicked.
            getModel().deleteEntryRows(ENTRY, grid.getSelectRows());
        } else if ("btnok".equals(key)) {
            save();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Return data of any other type, including null, is ignored.
        if (ADD_ROLE.equals(e.getActionId()) && e.getReturnData() instanceof ListSelectedRowCollection) {
            for (ListSelectedRow row : (ListSelectedRowCollection) e.getReturnData()) {
                addRole(LongUtil.toLong(row.getPrimaryKeyValue()));
            }
        }
    }

    /**
     * A linear scan of the grid keeps each role id at most once; e.g. picking roles 5 and 7 while
     * 5 is already listed adds a row only for 7.
     */
    private void addRole(long roleId) {
        for (DynamicObject row : getModel().getEntryEntity(ENTRY)) {
            if (row.getLong("role.id") == roleId) {
                return;
            }
        }
        int index = getModel().createNewEntryRow(ENTRY);
        getModel().setValue("role", roleId, index);
    }

    private void save() {
        // Delete then insert: the old rows for this user, dimension type, model and app are
        // removed and the grid is written back, so an empty grid saves as no roles.
        DeleteServiceHelper.delete("perm_userrole", userRoleFilters());
        List<DynamicObject> rows = new ArrayList<>();
        DynamicObjectCollection roles = getModel().getEntryEntity(ENTRY);
        for (DynamicObject role : roles) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("perm_userrole");
            row.set("user", getModel().getValue("user"));
            row.set("role", role.get("role"));
            // Each new row gets the same dimension type, model id and app id as the delete filter,
            // so the next load finds exactly these rows.
            row.set("dimtype", getDimType());
            row.set("dim", ((DynamicObject) getModel().getValue("model")).getLong("id"));
            row.set("app", FarFunPermissionHelper.getAppID(getBizAppId()));
            rows.add(row);
        }
        SaveServiceHelper.save(rows);
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "UserAssignRolePlugin_0", "epm-far-formplugin", new Object[0]));
        getView().close();
    }

    private QFilter[] userRoleFilters() {
        return new QFilter[]{new QFilter("user", "=", ((DynamicObject) getModel().getValue("user")).getLong("id")),
                new QFilter("dimtype", "=", getDimType()),
                new QFilter("dim", "=", ((DynamicObject) getModel().getValue("model")).getLong("id")),
                new QFilter("app", "=", FarFunPermissionHelper.getAppID(getBizAppId()))};
    }

    /**
     * Falls back to fidm_model when the FormShowParam_dimension show parameter is absent.
     */
    private String getDimType() {
        String dimType = getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
        return dimType == null ? "fidm_model" : dimType;
    }
}
