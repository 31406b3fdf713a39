/*
 * Creates a new module-repository record from a ModuleSaveInput passed to the form. The input's
 * number, name and description pre-fill the fields, and the catalog defaults to the root returned
 * by ModuleServiceHelper.addCatalogRoot. The catalog picker is limited to the model's catalogs of
 * the allowed types, minus the type-2 "root" catalog and catalogs without permission. On save, the
 * edited values are checked with ModuleServiceHelper.checkModule, then a record is built with a
 * new global id. It is saved with its permission class and the create is logged; the new id goes
 * back to the parent and the form closes.
 */
package kd.epm.far.formplugin.disclosure.module;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.IBillPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.module.ModuleServiceHelper;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.base.DisclosureLogHelper;
import kd.epm.far.business.fidm.module.dto.ModuleSaveInput;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.GlobalIdUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;

public class ModuleSavePlugin extends AbstractBaseDMFormPlugin implements BeforeF7SelectListener, IBillPlugin {

    private static final String CATALOG = "catalog";

    private static final String PERMCLASS = "permclass";

    private static final String FIDMMODEL = "fidmmodel";

    private static final String BTN_SAVE="btn_save";
    private static final String BTN_CLOSE="btn_close";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit datasetBasedata = (BasedataEdit) this.getControl(CATALOG);
        datasetBasedata.addBeforeF7SelectListener(this);
        BasedataEdit permclassdatasetBasedata = (BasedataEdit) this.getControl(PERMCLASS);
        // The input is read here with the flag false, while afterCreateNewData and save pass true.
        // When it is null, the permission-class picker gets no filter; the app id for that filter
        // comes from the form's show parameter.
        ModuleSaveInput moduleSaveInput = getFormInputParam(false);
        if (moduleSaveInput != null) {
            PermClassEntityHelper.setPermClassFilter(permclassdatasetBasedata, moduleSaveInput.getDmModelId(), FIDMMODEL, getView().getFormShowParameter().getAppId());
        }
        addClickListeners(BTN_SAVE,BTN_CLOSE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The root is requested before super.afterCreateNewData and before the input check, so it
        // runs even when no input was passed.
        DynamicObject root = ModuleServiceHelper.addCatalogRoot(getDMModelId(),"1");

        super.afterCreateNewData(e);
        ModuleSaveInput moduleSaveInput = getFormInputParam(true);
        if (moduleSaveInput == null){
            return;
        }

        setValue("number",moduleSaveInput.getNumber());
        setValue("name",moduleSaveInput.getName());
        setValue("description",moduleSaveInput.getDescription());
        // The catalog default is set only when a root came back; number, name and description
        // always come from the input.
        if(root != null) {
            setValue(CATALOG, root.getLong("id"));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();

        // Only the catalog field gets a filter; every other F7 field opens unchanged.
        switch (key){
            case CATALOG:{
                setCatalogQfilter(evt);
                break;
            }
            default:{
                break;
            }
        }

    }

    /**
     * Builds the catalog picker filter: same model, an allowed catalog type, not the type-2 root,
     * and not in the no-permission set. The list view receives the combined filter and the tree
     * view receives a list holding the same QFilter object.
     */
    private void setCatalogQfilter(BeforeF7SelectEvent evt) {
        ListShowParameter fsp = (ListShowParameter) evt.getFormShowParameter();
        QFilter qFilter = new QFilter("model","=",getDMModelId());
        List<QFilter> qFilters =new ArrayList<>();
        qFilters.add(qFilter);


        qFilter.and("catalogtype","in",Arrays.asList(ModuleServiceHelper.CATALOG_TYPE_VALUE));

        //排除目录类型为2的根目录
        QFilter qFilter2 = new QFilter("catalogtype","!=","2");
        // Together the two conditions exclude a row only when both match: a type-2 catalog
        // numbered "root" is hidden, but a type-2 catalog numbered "a1" or a type-1 catalog
        // numbered "root" stays.
        qFilter2.or("number","!=","root");
        qFilter.and(qFilter2);

        //权限：排除无权限的目录
        Set<Long> noPermsCataLog = new HashSet<Long>(16);
        // The ids stored under key "1" of the permission map are taken as the catalogs to exclude.
        noPermsCataLog.addAll(PermClassEntityHelper.getFIDMPermissionMap("fidm_modulecatalog", getDMModelId(), getUserId())
                .get("1"));
        // The "not in" condition is added only when the set is non-empty, so an empty set adds no
        // id condition.
        if (noPermsCataLog.size() != 0) {
            qFilter.and(new QFilter("id", "not in", noPermsCataLog));
        }

        fsp.getListFilterParameter().getQFilters().add(qFilter);
        fsp.getTreeFilterParameter().setQFilters(qFilters);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ( BTN_SAVE.equals(key)){
            save();
        }else if (BTN_CLOSE.equals(key)){
            getView().close();
        }
    }

    private void save() {

        // With no input the save silently does nothing.
        ModuleSaveInput moduleSaveInput = getFormInputParam(true);
        if (moduleSaveInput == null){
            return;
        }

        // Number, name, description, catalog and permission class are read from the form fields,
        // not from the input, so user edits are what get checked and stored.
        String number = DisclosureFormHelper.getFormControlValueStr(getModel().getValue("number"));
        String name = DisclosureFormHelper.getFormControlValueStr(getModel().getValue("name"));
        String description = DisclosureFormHelper.getFormControlValueStr(getModel().getValue("description"));
        Long catalogId = DisclosureFormHelper.getFormControlValueLong(getModel().getValue("catalog"), "id");
        Long permclassId = DisclosureFormHelper.getFormControlValueLong(getModel().getValue("permclass"), "id");

        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(moduleSaveInput.getDmModelId());
        // The model info is loaded before the check but used only for the success or failure log
        // entries.
        ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();

        // 校验
        ResultInfo checkResult = ModuleServiceHelper.checkModule(moduleSaveInput.getDmModelId(),
            number, name, catalogId, description, moduleSaveInput.getProperties());
        if (!checkResult.isSuccess()){
            this.getView().showTipNotification(checkResult.getMessage());
            return;
        }

        DynamicObject module = BusinessDataServiceHelper.newDynamicObject("fidm_modulerepository");
        // The id is generated before the properties are rewritten so the stored JSON carries the
        // same id as the record. For example, {"id":5,"x":1} becomes {"id":<new
        // id>,"x":1,"name":...,"number":...}, while {"x":1} without an "id" key is stored as an
        // empty string.
        long id = GlobalIdUtil.genGlobalLongId();
        String propertiesStr = StringUtils.getEmpty();
        if (StringUtils.isNotEmpty(moduleSaveInput.getProperties())) {
            JSONObject properties = JSON.parseObject(moduleSaveInput.getProperties());
            if (properties != null && properties.containsKey("id")) {
                properties.put("id", id);
                properties.put("name", name);
                properties.put("number", number);
                propertiesStr = JSON.toJSONString(properties);
            }
        }

        module.set("id", id);
        module.set("model", moduleSaveInput.getDmModelId());
        module.set("number",number);
        module.set("name",name);
        // The description is taken from the form field, the same value used by the check above.
        module.set("description",description);
        // The template is always 0, and creator and modifier are both the current user.
        module.set("template", 0L);
        module.set("catalog", catalogId);
        module.set("modifier",RequestContext.get().getCurrUserId());
        module.set("creator",RequestContext.get().getCurrUserId());

        // These fields are copied from the input unchanged; the user cannot edit them on this
        // form.
        module.set("scope",moduleSaveInput.getScope());//范围
        module.set("status", moduleSaveInput.getStatus());//状态
        module.set("type",moduleSaveInput.getType());//类型
        module.set("applytype",moduleSaveInput.getApplytype());//模板类型
        module.set("comefrom",moduleSaveInput.getComefrom());//来源
        module.set("datasetid",moduleSaveInput.getDatasetid());//数据集id
        module.set("permclass",permclassId);
        module.set("properties",propertiesStr);
        // Exceptions from save, permission class or logging are caught, logged as a failure and
        // shown to the user. The form then stays open and no id is returned.
        try {
            SaveServiceHelper.save(new DynamicObject[] { module });
            // The permission class is saved after the record itself.
            PermClassEntityHelper.saveDiscPermClass(module, FIDMMODEL, ApplicationTypeEnum.FIDM.getAppnum());

            DisclosureLogHelper.writeModuleRepository(OperationResult.SUCCESS, OperationName.CREATE, modelInfo, module);
        } catch (Exception ex) {
            DisclosureLogHelper.writeModuleRepository(OperationResult.FAILURE, OperationName.CREATE, modelInfo, module);
            this.getView().showErrorNotification(ex.getMessage());
            return;
        }

        // Only the new id is returned, and only on success.
        returnDataToParent(id);
        this.getView().close();
    }

    /**
     * Casts the helper's result to ModuleSaveInput; the flag is passed through to
     * DisclosureFormHelper unchanged.
     */
    private ModuleSaveInput getFormInputParam(Boolean isShowNullExpetion) {
        return (ModuleSaveInput) DisclosureFormHelper.getFormInputParam(
            this.getView(), ModuleSaveInput.class, isShowNullExpetion);
    }

}
