/*
 * Copies the permission records of one source user (paramUserId) to each user in the multi-select
 * users field when OK is clicked. For every target, all perm_userbizrole rows of the source are
 * copied. Rows of the dimension-based permission entities are copied only where their dimtype is
 * in DIM_TYPES. New rows are collected in memory and saved in one batch, and then the permission
 * cache is cleared.
 */
package kd.epm.far.formplugin.common.perm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;

/**
 * 复制权限：把用户（paramUserId）的授权复制给选中的用户，复制的是清除权限所删除的那些授权
 */
public class FidmCopyPermPlugin extends AbstractBaseFormPlugin {

    /**
     * 按维度类型授权的表，维度类型同 FidmUserGroupTreeListPlugin.getDimType
     */
    private static final String[] DIM_PERM_ENTITIES = {"perm_userperm", "perm_userrole", "perm_disfunperm",
            "perm_userfieldperm", "perm_userdataperm"};
    /**
     * Dimension types accepted by the dimtype filter; rows with any other dimension type are not
     * copied.
     */
    private static final List<String> DIM_TYPES = Arrays.asList("DIM_DM_MODEL", "fidm_model");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getModel().setValue("user", LongUtil.toLong(getView().getFormShowParameter().getCustomParam("paramUserId")));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        // The filters depend only on the source user, so they are built once and reused for every
        // target.
        QFilter userFilter = new QFilter("user", "=", ((DynamicObject) getModel().getValue("user")).getLong("id"));
        QFilter dimTypeFilter = new QFilter("dimtype", "in", DIM_TYPES);
        List<DynamicObject> copies = new ArrayList<>();
        for (DynamicObject target : (DynamicObjectCollection) getModel().getValue("users")) {
            // Each entry of the multi-basedata field wraps its user under fbasedataid.
            Object targetId = target.getDynamicObject("fbasedataid").getPkValue();
            // Business-role rows are filtered by user alone, so all of the source's business roles
            // are copied.
            copy("perm_userbizrole", new QFilter[]{userFilter}, targetId, copies);
            for (String entity : DIM_PERM_ENTITIES) {
                copy(entity, new QFilter[]{userFilter, dimTypeFilter}, targetId, copies);
            }
        }
        // One batch save after all targets; with no targets or no source rows the array is empty.
        SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
        CacheMrg.clearAllCache();
        getView().showSuccessNotification(ResManager.loadKDString("执行成功。", "FidmCopyPermPlugin_0", "epm-far-formplugin", new Object[0]));
        getView().close();
    }

    private static void copy(String entity, QFilter[] filters, Object targetId, List<DynamicObject> copies) {
        // All field names of the entity are loaded so that every column can be carried over to the
        // copy.
        String fields = String.join(",", EntityMetadataCache.getDataEntityType(entity).getAllFields().keySet());
        for (DynamicObject row : BusinessDataServiceHelper.load(entity, fields, filters)) {
            DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(entity);
            for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
                // The id is skipped so the new object keeps its own primary key rather than taking
                // the source row's.
                if (!"id".equals(property.getName())) {
                    copy.set(property.getName(), row.get(property));
                }
            }
            // Only the user changes; e.g. a source row granting role 9 on model 3 becomes the same
            // grant for the target user.
            copy.set("user", targetId);
            copies.add(copy);
        }
    }
}
