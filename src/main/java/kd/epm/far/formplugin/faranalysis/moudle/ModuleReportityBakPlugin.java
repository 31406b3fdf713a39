/*
 * Dialog that saves a report component, passed in as JSON, as a fidm_modulerepository record under
 * a model. On new data it fills the name from the item JSON. The catalog F7 is limited to the
 * model's type-1 catalogs that the user may see, and the permission-class field is filtered by
 * model and app. Clicking btnok reads the form, walks the item JSON and hands the root item to
 * checkOrSaveItem, which checks the dataset scope and then the form values, stopping at the first
 * failure with a notification. When all checks pass, saveModuleToRepositoryList writes the record
 * and its permission class, the new id goes back to the parent, and the dialog closes.
 */
package kd.epm.far.formplugin.faranalysis.moudle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.enums.AppCatalogTypeEnum;
import kd.epm.far.business.common.enums.ComeFromEnum;
import kd.epm.far.business.common.module.ModuleServiceHelper;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;
import kd.epm.far.formplugin.faranalysis.AnalysisServiceHelper;

/**
 * @description 报表组件另存为组件
 */
public class ModuleReportityBakPlugin extends AbstractBaseDMFormPlugin {

    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ModuleReportityBakPlugin.class);
    public static final String ParamItemListJsonData = "itemListJsonData";
    /**
     * Custom parameter holding a JSON object whose "item" is either one component object or an
     * array of components, in which the root has pid "0".
     */
    public static final String ParamItemJsonData = "itemJsonData";

    // 字段key值
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String CATALOG = "catalog";
    private static final String PERMCLASS = "permclass";
    private static final String DESCRIPTION = "description";
    private static final String TYPE="type";
    // 按钮key值
    private static final String btn_save = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(btn_save);
        BasedataEdit catalog = (BasedataEdit) getControl(CATALOG);
        catalog.addBeforeF7SelectListener(this);
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl(PERMCLASS),
                this.getView().getFormShowParameter().getCustomParam("modelId"),
                "fidmmodel", this.getView().getFormShowParameter().getAppId());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Only the name is prefilled. For an array, the first item with pid "0" supplies it: items
        // [pid "5", pid "0" named "Sales"] give "Sales". With no root, name stays empty and the
        // field is left as it is.
        String itemJsonData = (String) this.getView().getFormShowParameter().getCustomParam(ParamItemJsonData);
        String name = "";

        if (!StringUtils.isEmpty(itemJsonData)) {
            JSONObject jsonObject = JSON.parseObject(itemJsonData);
            Object itemObject = jsonObject.get("item");
            if (itemObject instanceof JSONArray) {
                JSONArray itemArray = (JSONArray) itemObject;
                for(int i=0;i<itemArray.size();i++){
                    JSONObject jo = itemArray.getJSONObject(i);
                    String pid = jo.getString("pid");
                    if ("0".equals(pid)) {
                        name=jo.getString("name");
                        break;
                    }
                }
            }else{

                // Any non-array item is cast to JSONObject here, so its name is read straight from
                // the item itself.
                name=((JSONObject) itemObject).getString("name");
            }

            if(!StringUtils.isEmpty(name)){
                this.getModel().setValue(NAME,name);
            }


        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        // Only the catalog field gets extra filtering; other F7 fields open unchanged.
        switch (key) {
            case CATALOG:
                setCatalogQfilter(evt);
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String key = ((Control) evt.getSource()).getKey();
        if (btn_save.equals(key)) {
            saveModuleToReportity();
        }
    }

    /**
     * 保存
     */
    private void saveModuleToReportity() {
        String number = getModel().getValue(NUMBER).toString();
        String name = getModel().getValue(NAME).toString();
        Object catalog = getModel().getValue(CATALOG);
        Object description = getModel().getValue(DESCRIPTION);
        // 0 stands for no permission class; saveModuleToRepositoryList only sets the field when
        // the value is above 0.
        Object permclass =0;
        if (getModel().getValue(PERMCLASS) !=null ) {
            permclass=((DynamicObject) getModel().getValue(PERMCLASS)).getLong("id");
        }

        String itemJsonData = (String) this.getView().getFormShowParameter().getCustomParam(ParamItemJsonData);
        JSONObject jsonObject = JSON.parseObject(itemJsonData);
        Object itemObject = jsonObject.get("item");
        // Holds back the root item (pid "0") and handles it last. Only the root reaches validation
        // and saving; an other item with a non-global dataset shows the scope tip and stops the
        // save. With no root, the empty joParent fails the pid check and nothing is saved.
        if (itemObject instanceof JSONArray) {
            JSONArray itemArray = (JSONArray) itemObject;
            JSONObject joParent=new JSONObject();
            for (Object item : itemArray) {
                JSONObject itemJo = (JSONObject) item;
                if ("0".equals(itemJo.get("pid"))) {
                    joParent=itemJo;
                    continue;
                }
                checkOrSaveItem(itemArray, itemJo,number,name,catalog,description,permclass);
                if (hasRestrictedDataset(itemJo)) {
                    return;
                }
            }
            checkOrSaveItem(itemArray, joParent,number,name,catalog,description,permclass);
        } else if (itemObject instanceof JSONObject) {
            // A single object is both the item that is checked and the stored properties, so it
            // must carry pid "0", or checkOrSaveItem returns without saving.
            checkOrSaveItem(itemObject, (JSONObject) itemObject, number,name,catalog,description,permclass);

        } else {
            log.error("An unexpected type occurred:" + itemObject.getClass().getName());
        }
    }

    /**
     * itemJson is the whole payload (the full array or the single object) and is what gets stored
     * as properties; itemObject is the one item being checked. Non-root items only pass through
     * the dataset scope check.
     */
    private void checkOrSaveItem(Object itemJson, JSONObject itemObject, String number,String name,Object catalog,Object description,Object permclass) {

        Long dataSetId = AnalysisServiceHelper.getDatasetId(itemObject);
        // A null or zero dataset id skips the scope check, so items without a dataset get past
        // this step.
        if (Objects.nonNull(dataSetId) && 0 != dataSetId) {
            DynamicObject dataSetObject = DatasetServiceHelper.getDataSetById(dataSetId);
            if (Objects.nonNull(dataSetObject)) {
                String dataSetScope = dataSetObject.getString("scope");
                // 数据集范围为全局时，才可进行另存
                if ("2".equals(dataSetScope)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("仅全局数据集组件可另存。", "ModuleReportityBakPlugin_7",
                                    "epm-far-formplugin", new Object[] {}));
                    return;
                }
            }
        }
        // Everything below runs for the root item only, so the form values are validated once per
        // save.
        if (!"0".equals(itemObject.getString("pid"))) {
            return;
        }

        if (StringUtils.isEmpty(number)) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("编码不能为空。", "ModuleReportityBakPlugin_0",
                            "epm-far-formplugin", new Object[]{}));
            return;
        }
            // Each check stops at the first failure: number format, then whether the number
            // already exists for the model and app, then name, name length, catalog and item.
            boolean bool = isModuleNumberVilidate(number);
            if(!bool){
                this.getView()
                        .showTipNotification(ResManager.loadKDString("编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续。", "ModuleReportityBakPlugin_6",
                                "epm-far-formplugin", new Object[]{}));
                return;
            }
            boolean exsistMoudleNumber = ModuleServiceHelper.isExsistMoudleNumber((Long) this.getView().getFormShowParameter().getCustomParam("modelId"), number, getBizAppId());
            if (exsistMoudleNumber) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("编码重复。", "ModuleReportityBakPlugin_1",
                            "epm-far-formplugin", new Object[]{}));
            return;
        }
        if (StringUtils.isEmpty(name)) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("名称不能为空。", "ModuleReportityBakPlugin_2",
                            "epm-far-formplugin", new Object[]{}));
            return;
        }

        // length() counts UTF-16 chars, so a 50-character Chinese name passes and a 51-character
        // one is rejected.
        if (name.length() > 50) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("名称长度不得超过50个字符。", "ModuleReportityBakPlugin_8", "epm-far-formplugin",
                            new Object[]{}));
            return;
        }
        if (!Objects.nonNull(catalog)) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("组件库分类不能为空。", "ModuleReportityBakPlugin_3",
                            "epm-far-formplugin", new Object[]{}));
            return;
        }
        if (!Objects.nonNull(itemJson)) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("未选择组件。", "ModuleReportityBakPlugin_4",
                            "epm-far-formplugin", new Object[]{}));
            return;
        }

        Map<String, Object> params = new HashMap<>(12);
        params.put(NUMBER, number);
        params.put(NAME, name);
        // catalog is the selected base-data object, so its id is what is stored; the null case was
        // rejected above.
        params.put(CATALOG, ((DynamicObject)catalog).getLong("id"));
        params.put(PERMCLASS,permclass);
        params.put(DESCRIPTION, description);
        params.put(TYPE,itemObject.get("type"));
        params.put("datasetId",dataSetId);
        // For an array payload this is the whole array, root and children, so the saved module
        // keeps every child item.
        params.put("propertiesStr",JSON.toJSONString(itemJson));

        Long id=saveModuleToRepositoryList((Long)this.getView().getFormShowParameter().getCustomParam("modelId"),params,getBizAppId(),ComeFromEnum.FAR);

        this.getView()
                .showSuccessNotification(ResManager.loadKDString("保存成功。", "ModuleReportityBakPlugin_5",
                        "epm-far-formplugin", new Object[]{}));
        // The new id goes back to the parent before the dialog closes.
        returnDataToParent(id);
        this.getView().close();
    }



    /**
     * Repeats the scope test of checkOrSaveItem without the notification, so the caller can stop
     * its loop after the tip has already been shown; scope "2" counts as restricted.
     */
    private boolean hasRestrictedDataset(JSONObject itemObject) {
        Long dataSetId = AnalysisServiceHelper.getDatasetId(itemObject);
        if (Objects.nonNull(dataSetId) && 0 != dataSetId) {
            DynamicObject dataSetObject = DatasetServiceHelper.getDataSetById(dataSetId);
            return Objects.nonNull(dataSetObject) && "2".equals(dataSetObject.getString("scope"));
        }
        return false;
    }

    /**
     * Builds and saves one repository record from params. Creator and modifier both become the
     * current user, status is "1", and scope comes from the catalog type mapped from the app id.
     */
    private Long saveModuleToRepositoryList(Long modelId,Map<String, Object> params,String bizAppid,ComeFromEnum comefrom) {

        DynamicObject module= BusinessDataServiceHelper.newDynamicObject("fidm_modulerepository");
        module.set("model",modelId);
        module.set(NUMBER, params.get(NUMBER));
        module.set(NAME, params.get(NAME));
        module.set(DESCRIPTION, params.get(DESCRIPTION));
        module.set("template", LongUtil.toLong(params.get("templateId")));
        module.set("catalog",LongUtil.toLong(params.get(CATALOG)));
        module.set("modifier", RequestContext.get().getCurrUserId());
        module.set("creator",RequestContext.get().getCurrUserId());
        module.set("scope", AppCatalogTypeEnum.getCatalogByAppId(bizAppid).getType());
        module.set("status","1");
        // The item's type text is mapped to a module type for this app, and the apply type is then
        // derived from that module type, so these two calls depend on this order.
        String type= ModuleServiceHelper.getModuleTypeByNumber(String.valueOf(params.get(TYPE)),bizAppid);
        module.set("type",type);
        module.set("applytype",ModuleServiceHelper.getModuleApplyType(type));
        module.set("comefrom",comefrom.getType());
        module.set("datasetid",LongUtil.toLong(params.get("datasetId")));
        if(LongUtil.toLong(params.get(PERMCLASS))>0){
            module.set(PERMCLASS,LongUtil.toLong(params.get(PERMCLASS)));
        }
        module.set("properties",params.get("propertiesStr"));
        // The permission-class record is written only after the module itself has been saved.
        SaveServiceHelper.save(new DynamicObject[]{module});
        PermClassEntityHelper.saveDiscPermClass(module,"fidmmodel",bizAppid);
        return Objects.nonNull(module.getLong("id"))?module.getLong("id"):null;
    }

    /**
     * 组件库分类过滤
     */
    private void setCatalogQfilter(BeforeF7SelectEvent evt) {
        ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
        // The same filter (model, catalogtype "1", minus catalogs without permission) is put on
        // both the list and the tree, so the two views offer the same catalogs.
        QFilter qFilter = new QFilter("model", "=", this.getView().getFormShowParameter().getCustomParam("modelId"));
        qFilter.and("catalogtype", "=", "1");
        addModuleCataLogPermFilter(qFilter);
        listShowParameter.getListFilterParameter().getQFilters().add(qFilter);

        List<QFilter> qFilters = Lists.newArrayListWithCapacity(1);
        qFilters.add(qFilter);
        listShowParameter.getTreeFilterParameter().setQFilters(qFilters);
    }

    /**
     * 校验编码是否合法
     */
    private boolean isModuleNumberVilidate(String number) {
        // The pattern allows only ASCII letters, digits, hyphens and dots, with at least one
        // character; the extra checks reject a leading dot or hyphen and consecutive dots. For
        // example "ab-1.2" and "a." pass, while ".a", "-a", "a..b", "a_b" and "" fail.
        String reg = "^(?!_)[-a-zA-Z0-9.]+$";
        Pattern p = Pattern.compile(reg);
        Matcher matcherNumber = p.matcher(number);
        if(!matcherNumber.matches() ||number.contains("..")||number.startsWith(".")||number.startsWith("-")){
            return false;
        }
        return true;

    }

    /**
     * 过滤模型下有权限的组件分类
     */
    private void addModuleCataLogPermFilter(QFilter catalogBuilder) {
        Set<Long> noPermsCataLog = new HashSet<Long>(16);
        // The id set under key "1" of the permission map lists the catalogs to hide. When it is
        // empty, no extra condition is added and the query stays as built by the caller.
        noPermsCataLog.addAll(PermClassEntityHelper
                .getDiscPermissionMap("fidm_modulecatalog",
                        (Long)this.getView().getFormShowParameter().getCustomParam("modelId"), getUserId(),
                        getBizAppId())
                .get("1"));
        if (noPermsCataLog.size() != 0)
            catalogBuilder.and(new QFilter("id", "not in", noPermsCataLog));
    }


}
