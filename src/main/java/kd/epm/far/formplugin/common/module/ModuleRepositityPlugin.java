/*
 * Edits a module repository record (fidm_modulerepository) inside a model. registerListener limits
 * the catalog F7 through setCatalogQfilter and limits the permission class choices. For new data,
 * afterCreateNewData asks ModuleServiceHelper for the model's catalog root and fills the fields
 * from the "moduleInfo" custom param. On load, the plugin fills in the permission class and locks
 * the base fields with lockBaseInfo. It also warns when checkModulePerm reports a problem. On
 * Save, beforeDoOperation cancels the operation when that permission check fails; afterDoOperation
 * stores the permission class, returns the record id to the calling form and closes the view.
 */
package kd.epm.far.formplugin.common.module;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.AppCatalogTypeEnum;
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.common.module.ModuleServiceHelper;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;

public class ModuleRepositityPlugin extends AbstractBaseDMFormPlugin implements BeforeF7SelectListener, IBillPlugin {

    private final static String CATALOG="catalog";

    private static final String PERMCLASS = "permclass";

    private static final String FIDMMODEL = "fidmmodel";

    private final static String BTN_SAVE="btn_save";

    private static final String NUMBER = "number";

    private static final String NAME = "name";

    private static final String DESCRIPTION = "description";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit datasetBasedata = this.getControl(CATALOG);
        datasetBasedata.addBeforeF7SelectListener(this);

        BasedataEdit permclassdatasetBasedata = this.getControl(PERMCLASS);
        // Restricts the permission class choices to those set up for this model and the form's
        // app.
        PermClassEntityHelper.setPermClassFilter(permclassdatasetBasedata, getDMModelId(), FIDMMODEL, this.getView().getFormShowParameter().getAppId());
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs on every new record, before the moduleInfo check; its result is used only to preset
        // the catalog below.
        DynamicObject root = ModuleServiceHelper.addCatalogRoot(getDMModelId(), "1");
        super.afterCreateNewData(e);
        Map<String,Object> moduleDyn = (Map<String,Object>) getFormCustomParam("moduleInfo");
        if(!Objects.isNull(moduleDyn)){
            // A missing or empty moduleInfo map leaves every field at its default, including the
            // catalog.
            if(moduleDyn.isEmpty()){
                return;
            }
            this.setValue("model", moduleDyn.get("model"));
            this.setValue("number", moduleDyn.get("number"));
            this.setValue("name", moduleDyn.get("name"));
            this.setValue("type", moduleDyn.get("type"));
            this.setValue("template", moduleDyn.get("template"));
            this.setValue("scope", moduleDyn.get("scope"));
            this.setValue("status", moduleDyn.get("status"));
            this.setValue("applytype", moduleDyn.get("applytype"));
            this.setValue("comefrom", moduleDyn.get("comefrom"));
            this.setValue("properties", moduleDyn.get("properties"));
            this.setValue("datasetid", moduleDyn.get("datasetid"));
            // The catalog defaults to the root only when the helper returned one.
            if(root!=null){
                this.setValue(CATALOG, root.getLong("id"));
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        // Only the catalog field gets a custom filter; other F7 fields keep the platform
        // behaviour.
        switch (key){
            case CATALOG:
                setCatalogQfilter(evt);
                break;
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        Long dynId = getModel().getDataEntity().getLong("id");
        // Loads the permission class of the stored record, if one was assigned, into the permclass
        // field.
        loadPermClass(dynId);
        lockBaseInfo();
		// 判断权限
		if (!StringUtils.isEmpty(checkModulePerm())) {
			this.getView().showTipNotification(ResManager.loadKDString("您没有该组件的读写权限,无法保存。",
					"ModuleRepositityPlugin_0", "epm-far-formplugin"));
		}

	}

	private void loadPermClass(Long dynId) {
		DynamicObject permClassEntity = PermClassEntityHelper
				.getDiscPermissionClassEntity("fidm_modulerepository", dynId, getDMModelId(), FIDMMODEL, getBizAppId());
		if (permClassEntity != null) {
			Long permClassId = permClassEntity.getLong("permclass.id");
			this.getModel().setValue(PERMCLASS, permClassId);
		}
	}

	/**
	 * 锁定部分基本信息
	 */
	private void lockBaseInfo() {
        String type = getModel().getDataEntity().getString("type");
        // Report section modules lock only number and name, and no source tip is shown.
        if (ModuleEnum.EB_REPORT_SECTION.getType().equalsIgnoreCase(type)) {
            getView().setEnable(Boolean.FALSE, new String[] { NUMBER });
            getView().setEnable(Boolean.FALSE, new String[] { NAME });
        } else {
            //组件来源
            String comeFrom = getModel().getDataEntity().getString("comefrom");
            String bizAPPId = getBizAppId();
            // All five base fields are disabled first and re-enabled only when the component
            // source matches the current app. For example, source "3" opened in the FAR app is
            // editable, while source "3" opened in the FIDM app stays locked and shows the tip.
            getView().setEnable(Boolean.FALSE, new String[] { PERMCLASS });
            getView().setEnable(Boolean.FALSE, new String[] { NUMBER });
            getView().setEnable(Boolean.FALSE, new String[] { NAME });
            getView().setEnable(Boolean.FALSE, new String[] { CATALOG });
            getView().setEnable(Boolean.FALSE, new String[] { DESCRIPTION });

            boolean isNeedShowTip = true;
            //组件来源为1或2，且当前应用是FIDM应用时允许修改
            if (("1".equals(comeFrom) || "2"
                .equals(comeFrom)) && AppCatalogTypeEnum.FIDM_CATALOG.getAppId().equals(bizAPPId)) {
                isNeedShowTip = false;
            }
            //组件来源为3，且当前应用是FAR应用时允许修改
            if ("3".equals(comeFrom) && AppCatalogTypeEnum.FAR_CATALOG.getAppId()
                .equals(bizAPPId)) {
                isNeedShowTip = false;
            }
            if (!isNeedShowTip) {
                getView().setEnable(Boolean.TRUE, new String[] { PERMCLASS });
                getView().setEnable(Boolean.TRUE, new String[] { NUMBER });
                getView().setEnable(Boolean.TRUE, new String[] { NAME });
                getView().setEnable(Boolean.TRUE, new String[] { CATALOG });
                getView().setEnable(Boolean.TRUE, new String[] { DESCRIPTION });
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("非当前应用建立组件，请在组件来源应用修改基本信息。",
                    "ModuleRepositityPlugin_1", "epm-far-formplugin"));
            }
        }
    }

    private void setCatalogQfilter(BeforeF7SelectEvent evt){
        ListShowParameter fsp= (ListShowParameter) evt.getFormShowParameter();
        // The same filter instance is later given to both the list filter and the tree filter.
        QFilter qFilter=new QFilter("model","=",getDMModelId());
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(qFilter);
        qFilter.and("catalogtype", "in", Arrays.asList(ModuleServiceHelper.CATALOG_TYPE_VALUE));

        /*
         * 排除类型为2的根目录
         */
        QFilter typeOrRootFilter = new QFilter("catalogtype", "!=", "2");
        typeOrRootFilter.or("number", "!=", "root");
        qFilter.and(typeOrRootFilter);

        // Adds the catalog permission exclusion to the same filter.
        addModuleCataLogPermFilter(qFilter);
        fsp.getListFilterParameter().getQFilters().add(qFilter);
        fsp.getTreeFilterParameter().setQFilters(qFilters);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        if (e.getSource() instanceof Save) {
            // checkPerm handles the save button permission; the module-level check then cancels
            // the save when it returns a message.
            checkPerm(BTN_SAVE);
            if (!StringUtils.isEmpty(checkModulePerm())) {
                this.getView().showTipNotification(ResManager.loadKDString("您没有该组件的读写权限,无法保存。",
                        "ModuleRepositityPlugin_0", "epm-far-formplugin"));
                e.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        if (e.getSource() instanceof Save) {
            // Permission assignment and closing happen only when validation succeeded and at least
            // one id was saved.
            if (isSuccess && ids != null && !ids.isEmpty()) {
            		//保存权限分配
            		PermClassEntityHelper.saveDiscPermClass(this.getModel(),
							"fidm_modulerepository", LongUtil.toLong(ids.get(0)),
							LongUtil.toLong(Long.valueOf(this.getModelId())), status, FIDMMODEL, getBizAppId());
                // Unlike the catalog form, this form returns the single record id rather than a
                // list.
                this.getView().returnDataToParent(getModel().getDataEntity().getLong("id"));
                this.getView().close();
            }
        }

    }

    private void addModuleCataLogPermFilter(QFilter catalogBuilder) {
        Set<Long> noPermsCataLog = new HashSet<>(16);
        // The ids under key "1" of the permission map are collected as catalogs to exclude. When
        // the set is empty, no condition is added, so catalogs with permission and catalogs with
        // no permission class both stay visible.
        noPermsCataLog
                .addAll(PermClassEntityHelper.getFIDMPermissionMap("fidm_modulecatalog",
                        getDMModelId(), getUserId()).get("1"));
                //过滤文件夹没有权限的数据，保留有权限与无分配权限类的数据
                if (noPermsCataLog.size() != 0) {
                    catalogBuilder.and(new QFilter("id", "not in", noPermsCataLog));
                }
    }
}
