/*
 * Runs the add and edit form for a disclosure template in two modes: a plain form, or a
 * file-upload wizard that becomes that form after its Next step. On new data it fills defaults
 * from the custom parameters. On load it rebuilds the form from the stored template. In both cases
 * it caches dimension metadata in the page cache and builds two dynamic panels of dimension F7
 * fields: default dimensions and parameter dimensions. The user drags F7 fields between the
 * panels, and each move is recorded in the cached parameter-dimension list. Before save, the two
 * member entries are rebuilt from that cache and handed on through ThreadCache. After a successful
 * save, the uploaded files are imported and an operation log is written.
 */
package kd.epm.far.formplugin.disclosure.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.bill.IBillPlugin;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.control.Area;
import kd.epm.far.business.common.control.BaseEditElement;
import kd.epm.far.business.common.control.Element;
import kd.epm.far.business.common.control.Page;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.f7.base.IF7Operator;
import kd.epm.far.business.common.helper.ElementHelper;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.far.DimDefaultValueHelper;
import kd.epm.far.business.far.model.DimDefaultValueVo;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.base.dto.ZipFileItem;
import kd.epm.far.business.fidm.perm.PermClassBaseHelper;
import kd.epm.far.business.fidm.perm.PermClassTemplateHelper;
import kd.epm.far.business.fidm.template.DisclosureTemplateHelper;
import kd.epm.far.business.fidm.template.convert.DisclosureTemplateImportService;
import kd.epm.far.business.fidm.template.convert.dto.TemplateUploadFile;
import kd.epm.far.business.fidm.template.convert.dto.TemplateUploadParam;
import kd.epm.far.business.fidm.template.dto.DiscTemplateModel;
import kd.epm.far.common.common.Pair;
import kd.epm.far.common.common.cache.CacheKey;
import kd.epm.far.common.common.cache.GlobalCacheServiceHelper;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.AppUtils;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;
import kd.epm.far.formplugin.common.dynamic.DynamicPage;

/**
 * Form and bill plugin whose state between server round trips lives only in the page cache. The
 * maps are stored under the key constants below and are read back with deSerializedBytes.
 */
public class DiscTemplateEditPlugin extends AbstractBaseDMFormPlugin implements DynamicPage, IBillPlugin{

    private static final String DEFDIMPANEL = "defdimpanel";
    private static final String PARAMPANEL = "parampanel";
    private static final String MODEL = "model";
    private static final String SEQUENCE = "sequence";
    private static final String TEMPLATE_CATALOG = "templatecatalog";
    /**
     * Page cache key for a map from each dimension F7 field key to its dimension id. The id
     * becomes the entry dimension on save and selects the dimension for F7 creation and filtering.
     */
    private static final String DIMF7MAP = "dimf7map";
    /**
     * Page cache key for a map from each dimension F7 field key to a pair. Both parts of the pair
     * are passed to BaseEditElement and are also combined into the field-name combo map.
     */
    private static final String DIM2NAMEANDMODEL = "dim2NameAndModel";
    /**
     * Page cache key for a snapshot of the member chosen in each dimension F7 field. Each value is
     * a map of id, name and number, or null when no member is set; saveCacheDimMember refreshes
     * it.
     */
    private static final String DIM2NAMEANDMODELMEMBER = "dim2NameAndModelMember";
    private static final String REALMODELID = "realModelId";
    /**
     * Page cache key for the list of F7 field keys currently placed in the parameter panel.
     */
    private static final String PARAMDIM = "paramDim";
    private static final String ALLOWABLEDRAG = "allowableDrag";
    private static final String MODELTYPE = "modelType";
    /**
     * Page cache key for the map built by setPanelContent from "second/key" to the first pair
     * part, for parameter dimensions only. It feeds the field-name combo of the report-name grid.
     */
    private static final String PARAMDIMMAP = "paramDimName";
    private static final String VALUETYPE = "valuetype";


    private static final String PERMCLASS = "permclass";
    private static final String FIDMMODEL = "fidmmodel";
    /**
     * Action-type markers passed to changeNameRule. Only CHANGEDATA changes its behaviour: it
     * limits the work to the selected row and clears value and value type. Every other marker
     * reapplies the rules to all rows.
     */
    private static final String MOVEROWUP = "moveRowUp";
    private static final String MOVEROWDOWN = "moveRowDown";
    private static final String CHANGEDATA = "changeData";
    private static final String EDITINIT = "editinit";
    /**
     * 创建数据初始化数据
     * @param e  事件参数类型
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Order matters: setDefaultValue runs setPanelContent, which fills the parameter-dimension
        // map that initDimCombolEdit reads. The member snapshot is taken last, so default members
        // written by setDefaultValue are included.
        super.afterCreateNewData(e);

        setDefaultTabViewVisiable();
        setDefaultValue();
        initDimCombolEdit(false);
        this.saveCacheDimMember();
    }

    /**
     * Rebuilds the field-name combo of the report-name grid. It uses the parameter-dimension map
     * cached by setPanelContent, so it must only run after a panel build. hasdsq is passed through
     * to the helper and reflects whether any rule row already uses a field whose prefix is "dsq".
     */
    private void initDimCombolEdit(boolean hasdsq){
        Map<String, String> paramDimMap = new HashMap<>(16);
        paramDimMap.putAll((Map<String,String>)deSerializedBytes(getPageCache().get(PARAMDIMMAP)));
        ComboEdit dimComboEdit = (ComboEdit)this.getControl("fieldname");
        List<ComboItem> fieldData = DisclosureTemplateHelper.getDimCombols(paramDimMap,hasdsq);
        dimComboEdit.setComboItems(fieldData);
    }
    /**
     * 功能描述 数据加载后事件
     * @param e  事件参数类型
     */
    @Override
    public void afterLoadData(EventObject e) {
        // For an existing template, setEditValue fills the cache and panels before the snapshot is
        // taken. The save button is only checked against permissions here, not for new data.
        setDefaultTabViewVisiable();
        setEditValue();
        this.saveCacheDimMember();
        this.initSaveButton();
    }

    /**
     * Disables save when the stored template's permission is none or read-only. A new template has
     * no valid templateId, so its save button is left enabled.
     */
    private void initSaveButton(){
        Long templateId = (Long) getFormCustomParam("templateId");
        if (LongUtil.isvalidLong(templateId)) {
            String perm = PermClassTemplateHelper.getTemplatePerm(templateId);
            if (PermClassBaseHelper.isNoPerm(perm) || PermClassBaseHelper.isReadPerm(perm)) {
                getView().setEnable(false, new String[]{"save"});
            }
        }
    }

    /**
     * 绑定数据事件
     * @param e  事件参数类型
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * Chooses between three layouts. Outside the FIDM report app, the parameter, report-name and
     * upload controls are all hidden. In upload mode, only the upload panel and Next button stay
     * visible and a default name is filled. A normal FIDM form hides just the upload controls.
     * uploadFileNext later switches the upload layout to the normal one.
     */
    private void setDefaultTabViewVisiable() {
        if (!AppUtils.isFidmReport(this.getBizAppId())) {
            getView().setVisible(false, new String[]{"params"});
            getView().setVisible(false, new String[]{"reportname"});
            getView().setVisible(false, new String[]{"uploadtemplate"});
            getView().setVisible(false, new String[]{"uploadtemplatepanel"});
            getView().setVisible(false, new String[]{"btnnext"});
        } else {
            if (getIsUploadTemplateFileModle()) {
                getView().setVisible(false, new String[]{"baseinfo"});
                getView().setVisible(false, new String[]{"params"});
                getView().setVisible(false, new String[]{"reportname"});
                getView().setVisible(false, new String[]{"save"});
                setSplitControl();
                getView().getModel().setValue("name", ResManager.loadKDString("上传模板生成", "DiscTemplateListPlugin_36",
                        "epm-far-formplugin", new Object[0]));
            } else {
                getView().setVisible(false, new String[]{"uploadtemplate"});
                getView().setVisible(false, new String[]{"uploadtemplatepanel"});
                getView().setVisible(false, new String[]{"btnnext"});
            }
        }
    }

    /**
     * The split item is editable only while issplit is on. With more than one attachment and
     * splitting on, "open after create" is forced to false and locked. For example, two files with
     * split on give openaftercreate = false and disabled, while one file leaves it enabled.
     */
    private void setSplitControl() {
        boolean issplit = DisclosureFormHelper.getFormControlValueBool(this.getModel().getValue("issplit"));
        getView().setEnable(issplit, new String[]{"splititem"});

        // Any failure while reading the attachment panel is only logged, so a form without that
        // panel still opens.
        try {
            boolean isEnable = true;
            Control attachmentControl = getView().getControl("attachmentpanelap");
            AttachmentPanel panel = (AttachmentPanel) attachmentControl;
            List<Map<String, Object>> attachmentData = panel.getAttachmentData();
            if (attachmentData.size() > 1 && issplit) {
                isEnable = false;
                this.getModel().setValue("openaftercreate", Boolean.FALSE);

            }
            getView().setEnable(isEnable, new String[]{"openaftercreate"});
        } catch (Exception ex) {
            log.error("fidm  setSplitControl failed:", ex);
        }
    }

    /**
     * Upload mode needs both the FIDM report app and the custom parameter isUploadTemplateFile
     * equal to "1", compared ignoring case. Any other value, or a missing one, means the normal
     * form.
     */
    private boolean getIsUploadTemplateFileModle() {
        if (!AppUtils.isFidmReport(this.getBizAppId())) {
            return false;
        }
        String isUploadTemplateFile = (String) this.getFormCustomParam("isUploadTemplateFile");
        if ("1".equalsIgnoreCase(isUploadTemplateFile)) {
            return true;
        }
        return false;
    }

    /**
     * Returns true as soon as any report-name rule row has a field name starting with "dsq". It
     * reads the first three characters, so each row's field name is expected to have at least that
     * length.
     */
    private boolean checkHasDesq(){
        DynamicObjectCollection nameRuleDefined = this.getModel().getEntryEntity("reportnamedefined");
        for(DynamicObject nameRule:nameRuleDefined){
            String fieldName = nameRule.getString("fieldname");
            String fieldType = fieldName.substring(0,3);
            if("dsq".equals(fieldType)){
                return true;
            }
        }
        return false;
    }
    /**
     * 功能描述 从后台获取数据
     */
    private void setEditValue() {
        // Without a templateId nothing is loaded, so the form keeps its designer defaults.
        Long templateId = (Long)getFormCustomParam("templateId");
        if(templateId!=null){
            DiscTemplateModel discTemplateModel = DiscTemplateModel.genTemplateModelById(templateId);
            List<String> paramDim = new ArrayList<>(10);
            // Parameter dimensions become F7 field keys as the lower-cased dimension number plus
            // "_f7". For example, number "Entity" gives "entity_f7", which is the same key format
            // setDefaultMemberValue builds.
            discTemplateModel.getParamDimensionEntries().forEach(p -> paramDim.add(p.getDimension().getNumber().toLowerCase(Locale.ENGLISH) + "" +"_f7"));
            initCache(discTemplateModel.getModelId(),paramDim);
            setPanelContent(paramDim);
            initDimCombolEdit(checkHasDesq());
            // EDITINIT is not CHANGEDATA, so every loaded rule row gets its enable state, and no
            // stored value or value type is cleared.
            changeNameRule("fieldname",EDITINIT);
            initDimCombolShowText();
            // Stored default members are written into the matching F7 fields after the panels
            // exist. The data-changed flag is then reset so that loading alone does not mark the
            // form dirty.
            discTemplateModel.getDefaultDimensionEntries().forEach(p -> getModel().setValue(p.getDimension().getNumber().toLowerCase(Locale.ENGLISH) + "" + "_f7", p.getMember().getId()));
            getModel().setDataChanged(false);
        }
    }

    /**
     * Turns each stored value-type code into its display text. beforeDoOperation turns the text
     * back with changeValueTypeItem, so the two must stay inverse.
     */
    private void initDimCombolShowText(){
        DynamicObjectCollection nameRules = this.getModel().getEntryEntity("reportnamedefined");
        for(DynamicObject nameRule:nameRules){
            nameRule.set(VALUETYPE, DisclosureTemplateHelper.changeValuetoText(nameRule.getString(VALUETYPE)));
        }
    }

    /**
     * 注册事件 注册f7和clickEvent
     * @param e  事件参数类型
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The catalog F7 gets a before-select listener so beforeF7Select can replace its lookup
        // with a catalog tree form. The valuetype text field gets a click listener that opens the
        // value-type chooser.
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl(TEMPLATE_CATALOG);
        TextEdit textEdit = (TextEdit)this.getControl("valuetype");
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
        if(textEdit !=null) {
            textEdit.addClickListener(this);
        }
        addClickListeners("btnnext");
        addItemClickListeners("advcontoolbarap");
        setPermClassFilter();
    }

    /**
     * Stores the helper's initial data as page cache strings. The model id and model type are
     * stored as text, and the three collections are serialized. Later F7 creation and filtering
     * use the cached real model id rather than the modelId given here.
     */
    private void initCache(Long modelId,List<String> paramDim) {
        Map<String, Object> initCacheData = DisclosureTemplateHelper.getInitCache(modelId,paramDim);
        Map<String, String> cache = new HashMap<>();
        cache.put(REALMODELID, initCacheData.get(REALMODELID).toString());
        cache.put(DIMF7MAP, this.toByteSerialized(initCacheData.get(DIMF7MAP)));
        cache.put(DIM2NAMEANDMODEL, this.toByteSerialized(initCacheData.get(DIM2NAMEANDMODEL)));
        cache.put(ALLOWABLEDRAG, this.toByteSerialized(initCacheData.get(ALLOWABLEDRAG)));
        cache.put(MODELTYPE, initCacheData.get(MODELTYPE).toString());
        this.getPageCache().put(cache);
    }

    /**
     * Defaults for a new template come from the custom parameters modelId and templateCatalogId.
     */
    private void setDefaultValue() {
        // 主数据模型id
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long templateCatalogId = (Long)formShowParameter.getCustomParam("templateCatalogId");
        Long modelId = (Long)formShowParameter.getCustomParam("modelId");
        // 设置模型
        getModel().setValue(MODEL, modelId);
        getModel().setValue(TEMPLATE_CATALOG, templateCatalogId);
        // 设置顺序号
        int seq = getCurrMaxSequence(modelId);
        getModel().setValue(SEQUENCE, seq);
        // No parameter dimensions are known yet, so the cache is built with null. The initial
        // parameter list is then taken from the helper's defaults for the cached model type.
        initCache(modelId,null);
        List<String> paramDim = DisclosureTemplateHelper.getDefaultDimList(getPageCache().get(MODELTYPE));
        setPanelContent(paramDim);
        setDefaultMemberValue(modelId,paramDim);
    }

    /**
     * For each dimension of the model, looks up its configured default value number and resolves
     * it to a member id. That member is written into the dimension's F7 field.
     */
    private void setDefaultMemberValue(Long dmModelId,List<String> paramDim) {
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
        List<DimensionInfo> allDimInfos = modelStrategyEx.getDim().getDimList();
        String modeltype = modelStrategyEx.getModel().getModelInfo().getModelType();
        DisModelTypeEnum enumByType = DisModelTypeEnum.getEnumByType(modeltype);
        for (DimensionInfo dim : allDimInfos) {
            DimDefaultValueVo member = DimDefaultValueHelper.getDefaultValue(dim.getShortNumber(), dmModelId, enumByType);
            if (member == null) {
                continue;
            }
            // The id stays 0 when no default number is configured or no member matches it. It is
            // assigned only when LongUtil.isvalidLong accepts it.
            Long memberId = 0L;
            if (StringUtils.isNotEmpty(member.getDefaultValue())) {
                DimMemberInfo bcmMember = modelStrategyEx.getDimMember().findMemberByNumber(dim.getNumber(),
                        member.getDefaultValue(), false);
                if (bcmMember != null) {
                    memberId = bcmMember.getId();
                }
            }
            if (LongUtil.isvalidLong(memberId)) {
                String number = dim.getNumber().toLowerCase(Locale.ENGLISH) + "" + "_f7";
                // Parameter dimensions are skipped, so their disabled fields stay empty.
                // Dimensions with no F7 property on the form are skipped as well, which avoids
                // setting an unknown field.
                if (paramDim != null && paramDim.contains(number)) {
                    continue;
                }
                if (getModel().getProperty(number) == null) {
                    continue;
                }
                getModel().setValue(number, memberId);
            }
        }
    }

    /**
     * Limits the permission-class F7 by model. It prefers the modelId custom parameter and
     * otherwise reads the id from the form's model field, so that field must be filled when no
     * custom parameter is given.
     */
    private void setPermClassFilter() {
        BasedataEdit permClass = (BasedataEdit)this.getControl(PERMCLASS);
        Long modelId = (Long)getView().getFormShowParameter().getCustomParam("modelId");
        if (modelId == null) {
            modelId = ((DynamicObject)getModel().getValue("model")).getLong("id");
        }

        PermClassEntityHelper.setPermClassFilter(permClass, modelId, FIDMMODEL, getView().getFormShowParameter().getAppId());
    }

    /**
     * Imports the uploaded files into the saved template only when the template id is valid, the
     * form is in upload mode, and uploadFileNext has cached a non-empty file list. In every other
     * case it returns null and does nothing.
     */
    private TemplateUploadParam importFile(Long templateId) {
        if (!LongUtil.isvalidLong(templateId)) {
            return null;
        } else if (!getIsUploadTemplateFileModle()) {
            return null;
        } else {
            String zipFileItemListStr = getPageCache().get("zipFileItemList");
            if (StringUtils.isEmpty(zipFileItemListStr)) {
                return null;
            } else {
                List<ZipFileItem> zipFileItemList = JSONArray.parseArray(zipFileItemListStr, ZipFileItem.class);
                if (zipFileItemList != null && zipFileItemList.size() != 0) {
                    TemplateUploadParam param = new TemplateUploadParam();
                    // The split, module-conversion, open-after-create and split-item settings are
                    // read from the form at save time. Changes made after pressing Next are
                    // therefore included.
                    param.setDmModelId(getDMModelId());
                    param.setTemplateId(templateId);
                    param.setSplit(DisclosureFormHelper.getFormControlValueBool(this.getModel().getValue("issplit")));
                    param.setConvertmodule(DisclosureFormHelper.getFormControlValueBool(this.getModel().getValue("isconvertmodule")));
                    param.setOpenAfterCreate(DisclosureFormHelper.getFormControlValueBool(this.getModel().getValue("openaftercreate")));
                    param.setSplititem(DisclosureFormHelper.getFormControlValueStr(this.getModel().getValue("splititem")));
                    param.setZipFileItems(zipFileItemList);
                    DisclosureTemplateImportService.createChapter(param);

                    return param;
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Acts only on the save operation. It works from the first saved primary key, runs the import,
     * writes the operation log and returns that key to the parent view.
     */
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if ("save".equalsIgnoreCase(afterDoOperationEventArgs.getOperateKey())) {
            if ((afterDoOperationEventArgs.getOperationResult()).isSuccess()) {
                Long templateId = LongUtil.toLong((afterDoOperationEventArgs.getOperationResult()).getSuccessPkIds().get(0));
                TemplateUploadParam param = this.importFile(templateId);
                if (param != null) {
                    // Records whether the template should open after creation under a key built
                    // from the template id, as "1" or "0", using getOrLoad on the common global
                    // cache. The value is written only when an import actually ran.
                    GlobalCacheServiceHelper.getCommonCache().getOrLoad(CacheKey.BasePrefixString + "_opentemplate_" + templateId, () ->
                        param.isOpenAfterCreate() ? "1" : "0"
                    );

                }
                writeOpLog(OperationResult.SUCCESS);
                getView().returnDataToParent((afterDoOperationEventArgs.getOperationResult()).getSuccessPkIds().get(0));
            } else {
                writeOpLog(OperationResult.FAILURE);
            }

        }
    }

    /**
     * Runs for each operation, not only save. First it validates the model, form and app through
     * checkSave. It then rebuilds the default and parameter member entries from the page cache and
     * places copies in ThreadCache under prefixed keys, from where later save-side code on the
     * same thread can read them.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IDataModel model = this.getModel();
        String appId = this.getBizAppId();
        Long dmModelId = this.getDMModelId();

        try {
            DisclosureTemplateHelper.checkSave(dmModelId, model, appId);
        } catch (KDBizException kdBizException) {
            // A failed check cancels the operation and shows the exception's message as a tip for
            // 5000 ms. Nothing below runs, so neither entry is rebuilt.
            args.setCancel(true);
            this.getView().showTipNotification(kdBizException.getMessage(), 5000);
            return;
        }
        // 取出控件中的维度，然后根据维度来判断其是放入参数行业还是默认维度行分录中
        Map<String, Long> f7DimMap = (Map<String, Long>)deSerializedBytes(getPageCache().get(DIMF7MAP));
        List<String> paramDim = (List<String>) deSerializedBytes(getPageCache().get(PARAMDIM));

        DynamicObjectCollection defMembEntry = (DynamicObjectCollection)model.getValue("defmembentry");
        DynamicObjectType defEntryType = defMembEntry.getDynamicObjectType();
        DynamicObjectCollection paramMembEntry = (DynamicObjectCollection)model.getValue("parammembentry");
        DynamicObjectType paramEntryType = paramMembEntry.getDynamicObjectType();

        String dimType = (new ModelStrategyEx(dmModelId)).getDim().getDimEntity();
        int defSeq = 1;
        int paramSeq = 1;
        // repairData first puts back any F7 value that was lost but is still in the member
        // snapshot. The snapshot read on the next line does not depend on this step.
        this.repairData();
        Map<String, Map<String, String>> dim2NameAndModelMembers = (Map<String, Map<String, String>>)deSerializedBytes(getPageCache().get(DIM2NAMEANDMODELMEMBER));
        // Both entries are cleared and rebuilt completely from the cached maps, so stale rows
        // never survive. Sequence numbers restart at 1 in each entry and follow the iteration
        // order of the F7 map.
        defMembEntry.clear();
        paramMembEntry.clear();
        for (Map.Entry<String, Long> entry : f7DimMap.entrySet()) {
            String dimKey = entry.getKey();
            // A dimension in the parameter list yields a parameter row without a member. Any other
            // dimension yields a default row only when the snapshot holds a member. For example,
            // with a_f7 as a parameter, b_f7 holding member 100 and c_f7 empty, the result is one
            // parameter row for a_f7 and one default row for b_f7 with member id 100, both with
            // sequence 1, and c_f7 is dropped.
            if (paramDim.contains(dimKey)) {
                DynamicObject param = new DynamicObject(paramEntryType);
                param.set("paramdimtype", dimType);
                param.set("paramdimension", entry.getValue());
                param.set("seq", paramSeq++);
                paramMembEntry.add(param);
            } else {
                if (dim2NameAndModelMembers.get(dimKey) != null) {
                    DynamicObject param = new DynamicObject(defEntryType);
                    param.set("defdimtype", dimType);
                    param.set("defdimension", entry.getValue());
                    param.set("defmemberid", LongUtil.toLong(dim2NameAndModelMembers.get(dimKey).get("id")));
                    param.set("seq", defSeq++);
                    defMembEntry.add(param);
                }
            }
        }
        DynamicObjectCollection reportNameRule = this.getModel().getEntryEntity("reportnamedefined");
        int index = 0;
        // Numbers the rule rows 0, 1, 2 … into desq in grid order. Each display value type is
        // converted back to its stored code before saving.
        for(DynamicObject reportName:reportNameRule){
            reportName.set("desq",index);
            String valuetype = String.valueOf(this.getModel().getValue("valuetype",index));
            reportName.set(VALUETYPE, DisclosureTemplateHelper.changeValueTypeItem(valuetype));
            index++;
        }
        // The entry rows are copied into plain maps of their fields, because the ThreadCache
        // consumer reads these maps rather than the DynamicObjects.
        List<Map<String, Object>> defmembentryList = new ArrayList<>(5);
        for (DynamicObject defDy : defMembEntry) {
            Map<String, Object> defMap = new HashMap<>(2);
            defMap.put("defdimtype", defDy.get("defdimtype"));
            defMap.put("defdimension", defDy.get("defdimension"));
            defMap.put("defmemberid", defDy.get("defmemberid"));
            defMap.put("seq", defDy.get("seq"));
            defmembentryList.add(defMap);
        }
        List<Map<String, Object>> parammembentryList = new ArrayList<>(5);
        for (DynamicObject paramDy : paramMembEntry) {
            Map<String, Object> paramMap = new HashMap<>(2);
            paramMap.put("paramdimtype", paramDy.get("paramdimtype"));
            paramMap.put("paramdimension", paramDy.get("paramdimension"));
            paramMap.put("seq", paramDy.get("seq"));
            parammembentryList.add(paramMap);
        }
        ThreadCache.put(CacheKey.PrefixString + "dimNumbers", f7DimMap.keySet());
        ThreadCache.put(CacheKey.PrefixString + "defmembentry", defmembentryList);
        ThreadCache.put(CacheKey.PrefixString + "parammembentry", parammembentryList);
    }

    /**
     * A change to issplit only refreshes the split controls. Every other property goes to
     * changeNameRule, which ignores anything but fieldname. The member snapshot is then refreshed,
     * so dimension F7 edits are recorded.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if ("issplit".equalsIgnoreCase(propertyName)) {
            setSplitControl();
        } else {

            changeNameRule(propertyName,CHANGEDATA);
            this.saveCacheDimMember();
        }
    }

    /**
     * Rebuilds the snapshot for every dimension key in the cached dimension map. A field with a
     * member stores its id, name and number as strings, and an empty field stores null. repairData
     * and beforeDoOperation both rely on this snapshot.
     */
    private void saveCacheDimMember() {
        Map<String, Map<String, String>> memberCacheList = new HashMap<>(2);
        Map<String, Pair<String, String>> dim2NameAndModel = (Map<String, Pair<String, String>>)deSerializedBytes(getPageCache().get(DIM2NAMEANDMODEL));
        for (Map.Entry<String, Pair<String, String>> entry : dim2NameAndModel.entrySet()) {
            String dimNumber = entry.getKey();
            DynamicObject dy = (DynamicObject) this.getModel().getValue(dimNumber);
            if (dy == null) {
                memberCacheList.put(dimNumber, null);
            } else {
                Map<String, String> memberMap = new HashMap<>(2);
                memberMap.put("id", dy.getString("id"));
                memberMap.put("name", dy.getString("name"));
                memberMap.put("number", dy.getString("number"));
                memberCacheList.put(dimNumber, memberMap);
            }
        }
        getPageCache().put(DIM2NAMEANDMODELMEMBER, toByteSerialized(memberCacheList));
    }
    /**
     * 名称规则列表字段值变化时，修改字段值类型的可编辑状态
     * @param propertyName   属性名称
     */
    private void changeNameRule(String propertyName,String actionType){
        if("fieldname".equals(propertyName)){
            EntryGrid reportNameEntry = this.getView().getControl("reportnamedefined");
            List<Integer> moveRowList = new ArrayList<>(16);
            if(CHANGEDATA.equals(actionType)){
                // With CHANGEDATA only the first selected grid row is handled. Every other action
                // type handles all rows.
                int row = reportNameEntry.getSelectRows()[0];
                moveRowList.addAll(getMoveRow(row,actionType));
            }else{
                moveRowList.addAll(getMoveRow(0,actionType));
            }
            for(int curRow:moveRowList){
                String fieldName = String.valueOf(this.getModel().getValue("fieldname", curRow));
                // A row with an empty field name has its value and value type cleared, and its
                // enable state is left unchanged.
                if(StringUtils.isEmpty(fieldName)){
                    this.getModel().setValue("value", "",curRow);
                    this.getModel().setValue(VALUETYPE, null,curRow);
                }else {
                    String fieldType = fieldName.substring(0,3);
                    // The enable rules are keyed on the three-character prefix of the field name.
                    // "dim" and "dat" unlock the value type and lock the value. "val" does the
                    // opposite. "dsq", "tna" and "tnm" lock both. Any other prefix leaves the
                    // state as it was.
                    switch (fieldType) {
                        case "dim":
                        case "dat":
                            this.getView().setEnable(false, curRow,"value");
                            this.getView().setEnable(true, curRow,VALUETYPE);
                            break;
                        case "val":
                            this.getView().setEnable(true, curRow,"value");
                            this.getView().setEnable(false, curRow,VALUETYPE);
                            break;
                        case "dsq":
                        case "tna":
                        case "tnm":
                            this.getView().setEnable(false, curRow,"value");
                            this.getView().setEnable(false, curRow,VALUETYPE);
                    }
                    // A user's change of field name also clears value type and value, using
                    // setValue without a row index. A reload or a move keeps the stored values.
                    if (CHANGEDATA.equals(actionType)) {
                        this.getModel().setValue(VALUETYPE, "");
                        this.getModel().setValue("value", "");
                    }
                }
            }

            // Scans every row and stops at the first "dsq" field. The combo is rebuilt with the
            // result, and "1" or "0" is stored under "hasdeq" so customEvent can rebuild the combo
            // the same way after a drop.
            int rows = this.getModel().getEntryRowCount("reportnamedefined");
            String hasDsqFlag = "0";
            for (int rowline = 0; rowline < rows; rowline++) {
                String value = String.valueOf(this.getModel().getValue("fieldname", rowline));
                String valueType = "";
                if(!StringUtils.isEmpty(value)){
                    valueType = value.substring(0,3);
                }
                if ("dsq".equals(valueType)) {
                    hasDsqFlag = "1";
                    initDimCombolEdit(true);
                    break;
                }
            }
            if("0".equals(hasDsqFlag)){
                this.initDimCombolEdit(false);
            }
            this.getPageCache().put("hasdeq",hasDsqFlag);
        }
    }

    /**
     * Returns the rows to process. With CHANGEDATA that is just the given row. Otherwise it is
     * every row index: for example, three rows give [0, 1, 2] and the row argument is ignored.
     */
    private List<Integer> getMoveRow(int row,String actionType) {
        List<Integer> rowList = new ArrayList<>(2);
        if(!CHANGEDATA.equals(actionType)){
            int rows = this.getModel().getEntryRowCount("reportnamedefined");
            for (int currow = 0; currow < rows; currow++) {
                rowList.add(currow);
            }
        }else {
            rowList.add(row);
        }
        return rowList;
    }

    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    /**
     * Returns the next sequence for a new template of the model. It queries template sequences of
     * the model in descending order, so the first row holds the maximum. A blank value counts as
     * 0, and 1 is added; for example, a maximum of 7 gives 8, and no rows gives 1.
     */
    private int getCurrMaxSequence(long modelId) {
        QFilter model = new QFilter(MODEL, "=", modelId);
        QFilter[] filters = new QFilter[] { model };
        String selectProperties = "sequence";
        String orderBy = "sequence desc";
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "bcm_templateentity", selectProperties, filters, orderBy);
        if (dcs != null && dcs.size() > 0) {
            DynamicObject dyMaxSeq = dcs.iterator().next();
            String strSeq = dyMaxSeq.getString(SEQUENCE);
            return (strSeq.trim().isEmpty() ? 0 : Integer.parseInt(strSeq)) + 1;
        } else {
            return 1;
        }
    }

    /**
     * Handles the results of three kinds of modal forms, told apart by action id: a dimension F7
     * opened with its field key, the catalog selector, and the value-type chooser.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(this.getDMModelId());
        Map<String, Long> f7DimMap = (Map) deSerializedBytes(getPageCache().get(DIMF7MAP) );
        // A dimension F7 result is resolved to a member. Its id is set on the field whose key is
        // the action id, and the field is refreshed. A null member leaves the field unchanged.
        if (f7DimMap.containsKey(actionId)) {
            DimMemberInfo dimMemberInfo = modelStrategyEx.getDimensionF7().singleClosedCallBack(closedCallBackEvent.getReturnData());
            if (dimMemberInfo != null) {
                getModel().setValue(actionId, dimMemberInfo.getId());
                getView().updateView(actionId);
            }
        } else {
            if ("fidm_tmplcatalogselect".equals(actionId)) {
                Map<String, Object> result = (Map<String, Object>) closedCallBackEvent.getReturnData();
                if (result == null) {
                    return;
                }
                long catalogId = Long.parseLong(result.get("id").toString());
                // A returned catalog id of 0 clears the catalog field. A null result from a
                // cancelled dialog leaves it unchanged.
                if(catalogId == 0){
                    getModel().setValue(TEMPLATE_CATALOG, null);
                    return;
                }
                getModel().setValue(TEMPLATE_CATALOG, catalogId);
            }else{
                // The value-type result goes to the first selected rule row, which is assumed to
                // still be the row that opened the chooser. A null result changes nothing.
                if("value_type_edit".equals(actionId)){
                    EntryGrid reportNameEntry = this.getView().getControl("reportnamedefined");
                    int row = reportNameEntry.getSelectRows()[0];
                    if(closedCallBackEvent.getReturnData()!=null) {
                        String valueType = String.valueOf(closedCallBackEvent.getReturnData());
                        this.getModel().setValue(VALUETYPE, valueType, row);
                    }
                }
            }
        }

    }

    /**
     * Rebuilds both dynamic panels from scratch and must run after initCache, because it reads the
     * cached dimension map. Each dimension gets an F7 element 190px wide that is not mandatory.
     * Parameter dimensions are disabled and placed in the parameter panel, and all others are
     * enabled in the default panel.
     */
    private void setPanelContent(List<String> paramDim) {
        this.getControl(DEFDIMPANEL).setDroppable(true);
        this.getControl(PARAMPANEL).setDroppable(true);
        Area defDimPanel = new Area(DEFDIMPANEL);
        Area paramPanel = new Area(PARAMPANEL);
        Map<String, Pair<String,String>> dim2NameAndModel = (Map<String, Pair<String, String>>)deSerializedBytes(getPageCache().get(DIM2NAMEANDMODEL));
        Map<String, String> paramDimMap = new HashMap<>(paramDim.size());
        for (Map.Entry<String, Pair<String, String>> entry : dim2NameAndModel.entrySet()) {
            String dimNumber = entry.getKey();
            Pair<String, String> pair = entry.getValue();
            BaseEditElement baseEdit = new BaseEditElement(pair.p1,dimNumber,pair.p2);
            ElementHelper.buildF7Style(baseEdit);
            baseEdit.setWidth(new LocaleString("190px"));
            baseEdit.setMustInput(false);
            if (paramDim.contains(dimNumber)) {
                getView().setEnable(false, new String[]{dimNumber});
                paramPanel.addElement(baseEdit);
                // Only parameter dimensions enter the combo map, keyed as the pair's second part,
                // a slash and the field key, with the first part as the value.
                paramDimMap.put(pair.p2 + "/" + dimNumber, pair.p1);
            } else {
                getView().setEnable(true, new String[]{dimNumber});
                defDimPanel.addElement(baseEdit);
            }
        }
        Page page = new Page();
        page.addArea(defDimPanel);
        page.addArea(paramPanel);
        setPage(getView(), page);
        page.updatePage(getView());
        // Only dimensions in the cached allow-drag list are made draggable and droppable.
        // customEvent checks the same list, so other fields cannot move between panels.
        List<String> allowableDrag = (List<String>) deSerializedBytes(getPageCache().get(ALLOWABLEDRAG));
        for (String dim : allowableDrag) {
            getControl(dim).setDraggable(true);
            getControl(dim).setDroppable(true);
        }
        // The current parameter list and combo map are cached last, so customEvent and
        // initDimCombolEdit read what this build produced.
        getPageCache().put(PARAMDIM, toByteSerialized(paramDim));
        getPageCache().put(PARAMDIMMAP, toByteSerialized(paramDimMap));
    }

    /**
     * Supplies the real controls for dynamic page elements. A key found on the page gets a
     * single-member F7, built for the dimension whose id the cached F7 map gives and for the
     * cached real model. Keys outside the page are left to the platform.
     */
    public void onGetControl(OnGetControlArgs e) {
        if (this.getPage(getView()) != null) {
            Element c = getPage(getView()).findElementBySign(e.getKey());
            if (c != null) {
                Map<String, Long> f7DimMap = (Map) deSerializedBytes(getPageCache().get(DIMF7MAP) );
                Long dimId = f7DimMap.get(e.getKey());
                Long modelId = LongUtil.toLong(getPageCache().get(REALMODELID));
                ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId);
                DimensionInfo dimensionInfo = DimensionUtils.getDimById(modelStrategyEx.getDim().getDimList(false), dimId);
                BasedataEdit f7 = modelStrategyEx.getDimensionF7().createSingleMemberF7(getView(), this,dimensionInfo, e.getKey(), this.getClass().getName(),false,"");
                e.setControl(f7);
            }
        }
    }

    /**
     * listener event
     * @param beforeF7SelectEvent  事件参数
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String dimKey = ((BasedataEdit)beforeF7SelectEvent.getSource()).getKey();
        // The catalog F7 lookup is cancelled and replaced by a modal catalog tree for the current
        // model. It opens on the selected catalog when one is set, and its result arrives in
        // closedCallBack under the same form id.
        if (TEMPLATE_CATALOG.equals(dimKey)) {
            beforeF7SelectEvent.setCancel(true);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("fidm_tmplcatalogselect");
            showParameter.setCaption(ResManager.loadKDString("分类", "DiscTemplateEditPlugin_3", "epm-far-formplugin", new Object[0]));
            showParameter.setCustomParam("modelId", this.getDMModelId());
            DynamicObject catalog = (DynamicObject) this.getModel().getValue(TEMPLATE_CATALOG);
            if (catalog != null) {
                showParameter.setCustomParam("focusnodeid", catalog.getString("id"));
            }

            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, "fidm_tmplcatalogselect");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        } else {
            // Every other F7 lookup is limited to members of the cached real model and the field's
            // dimension. The same filter is set both on the control and as the event's custom
            // filters.
            Map<String, Long> f7DimMap = (Map) deSerializedBytes(getPageCache().get(DIMF7MAP) );
            Long dimId = f7DimMap.get(dimKey);
            Long modelid = LongUtil.toLong(getPageCache().get(REALMODELID));
            QFilter qFilter = new QFilter(MODEL, "=", modelid);
            qFilter.and("dimension", "=", dimId);
            ((IF7Operator) beforeF7SelectEvent.getSource()).setCustomFilter(qFilter);
            List<QFilter> filterList = new ArrayList<>(1);
            filterList.add(qFilter);
            beforeF7SelectEvent.setCustomQFilters(filterList);
        }

    }

    public void customEvent(CustomEventArgs e) {
        String name = e.getEventName();
        // Only "drop" events are handled. The first value of the parsed arguments is the target
        // panel and the second is the dragged field key.
        if ("drop".equals(name)) {
            String eventArgs = e.getEventArgs();
            String[] msg = translateMessage(eventArgs);
            String target = msg[0];
            String source = msg[1];
            List<String> paramDim = (List<String>)deSerializedBytes(getPageCache().get(PARAMDIM));
            List<String> allowableDrag = (List<String>) deSerializedBytes(getPageCache().get(ALLOWABLEDRAG));
            // A drop is accepted only for an allowed field that actually changes side: to the
            // parameter panel when the field is not yet a parameter, or to the default panel when
            // it is. Dropping a field on its own panel does nothing.
            if (allowableDrag.contains(source) && ((PARAMPANEL.equals(target) && !paramDim.contains(source)) || (DEFDIMPANEL.equals(target) && paramDim.contains(source)))) {
                if (PARAMPANEL.equals(target)) {
                    paramDim.add(source);
                } else {
                    paramDim.remove(source);
                }
                // The panels are rebuilt from the updated list. The combo is rebuilt from the
                // "hasdeq" flag and left alone when that flag was never set. repairData restores
                // values from the snapshot, then the moved field is cleared and the form marked
                // changed.
                setPanelContent(paramDim);

                String hasDsq = getPageCache().get("hasdeq");
                if("1".equals(hasDsq)) {
                    initDimCombolEdit(true);
                }else if ("0".equals(hasDsq)){
                    initDimCombolEdit(false);
                }
                this.repairData();
                this.getModel().setValue(source, null);
                this.getModel().setDataChanged(true);
            }
        }

    }

    /**
     * Restores, from the member snapshot, any dimension field that is now empty but had a member
     * when the snapshot was last taken. Fields that are empty in the snapshot stay empty.
     */
    private void repairData() {
        Map<String, Map<String, String>> dim2NameAndModelMembers = (Map<String, Map<String, String>>)deSerializedBytes(getPageCache().get(DIM2NAMEANDMODELMEMBER));
        for (Map.Entry<String, Map<String, String>> item : dim2NameAndModelMembers.entrySet()) {
            DynamicObject data = (DynamicObject) this.getModel().getValue(item.getKey());
            Map<String, String> redis = item.getValue();
            if (data == null && redis != null) {
                this.getModel().setValue(item.getKey(), LongUtil.toLong(redis.get("id")));
            }
        }
    }

    public void click(EventObject evt) {
        final Control control = (Control) evt.getSource();
        String key = control.getKey().toLowerCase(Locale.ENGLISH);

        // The value-type chooser opens only when the first selected row has a field name. Its
        // three-character prefix is passed on to decide which choices the chooser offers.
        if(VALUETYPE.equals(key)){
            EntryGrid reportNameEntry = this.getView().getControl("reportnamedefined");
            int row = reportNameEntry.getSelectRows()[0];
            String nameField = String.valueOf(this.getModel().getValue("fieldname", row));
            if(StringUtils.isEmpty(nameField)){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择字段名称。", "DiscTemplateEditPlugin_17", "epm-far-formplugin", new Object[0]));
                return;
            }
            String nameType = nameField.substring(0,3);
            openCombolEdit(nameType);
        }else if ("btnnext".equals(key)) {
            this.uploadFileNext();
        }
    }


    /**
     * Converts every attachment into a temporary upload file, with url, name and a type taken from
     * the file name, and asks the import service for the items to import. With none, it shows a
     * tip and stays on the upload step.
     */
    private void uploadFileNext() {
        Control attachmentControl = getView().getControl("attachmentpanelap");
        AttachmentPanel panel = (AttachmentPanel) attachmentControl;
        List<Map<String, Object>> attachmentData = panel.getAttachmentData();
        List<TemplateUploadFile> templateUploadFiles = new ArrayList<>(100);
        for (Map<String, Object> file : attachmentData) {
            TemplateUploadFile templateUploadFile = new TemplateUploadFile();
            templateUploadFile.setUrl((String) file.get("url"));
            templateUploadFile.setTempFile(true);
            templateUploadFile.setFileName((String) file.get("name"));
            templateUploadFile.setFileType(DisclosureFileHelper.getFileType(templateUploadFile.getFileName()));
            templateUploadFiles.add(templateUploadFile);
        }
        List<ZipFileItem> zipFileItemList = DisclosureTemplateImportService.getWordFile(templateUploadFiles);
        if (zipFileItemList == null || zipFileItemList.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请上传有效的文件。", "DiscTemplateListPlugin_35", "epm-far-formplugin", new Object[0]));
        } else {
            // A single upload names the template after the file without its extension.
            if (templateUploadFiles.size() == 1) {
                String name = DisclosureFileHelper.getFileNameNotFileType(templateUploadFiles.get(0).getFileName());
                if (StringUtils.isNotEmpty(name)) {
                    getView().getModel().setValue("name", name);
                }
            }
            // When more than one item results, a new template number is generated and the name
            // comes from the first file, falling back to that number. This also overrides the
            // single-file name above.
            if (zipFileItemList.size() > 1) {
                String templateNumebr = DisclosureTemplateImportService.getNewTemplateNumber(getDMModelId(), 1);
                String templateName = DisclosureFileHelper.getFileNameNotFileType(templateUploadFiles.get(0).getFileName());
                if (StringUtils.isEmpty(templateName)) {
                    templateName = templateNumebr;
                }
                getView().getModel().setValue("name", templateName);
                getView().getModel().setValue("number", templateNumebr);
            }
            // Switches from the upload layout to the normal form. The item list is cached as JSON,
            // and importFile reads it back after a successful save.
            getView().setVisible(true, new String[]{"baseinfo"});
            getView().setVisible(true, new String[]{"params"});
            getView().setVisible(true, new String[]{"reportname"});
            getView().setVisible(false, new String[]{"uploadtemplate"});
            getView().setVisible(false, new String[]{"btnnext"});
            getView().setVisible(true, new String[]{"save"});
            getPageCache().put("zipFileItemList", JSON.toJSONString(zipFileItemList));

        }
    }

    /**
     * Dispatches the grid toolbar buttons; unknown item keys are ignored.
     */
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if("addnew".equals(itemKey)){
            addNewEntryData();
        }else if("delete".equals(itemKey)){
            deleteEntryRow();
        }else if("moveup".equals(itemKey)){
            entryRowMoveUp();
        }else if("movedown".equals(itemKey)){
            entryRowMovedown();
        }
    }

    private void addNewEntryData(){
        this.getModel().createNewEntryRow("reportnamedefined");
    }

    /**
     * Deletes only the first selected row. Without a selection it shows a tip and changes nothing.
     */
    private void deleteEntryRow(){
        EntryGrid reportNameEntry = this.getView().getControl("reportnamedefined");
        if(reportNameEntry.getSelectRows().length!=0) {
            int row = reportNameEntry.getSelectRows()[0];
            this.getModel().deleteEntryRow("reportnamedefined", row);
        }else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行。", "DiscTemplateEditPlugin_9", "epm-far-formplugin", new Object[0]));
        }
    }

    /**
     * Moves the first selected row up, refreshes the grid and selects the row at its new index.
     * Enable states belong to row indexes rather than rows, so changeNameRule then reapplies them
     * to all rows. Row 0 is refused with a tip.
     */
    private void entryRowMoveUp(){
        EntryGrid reportNameEntry = this.getView().getControl("reportnamedefined");
        if(reportNameEntry.getSelectRows().length!=0) {
            int row = reportNameEntry.getSelectRows()[0];
            if(row==0){
                this.getView().showTipNotification(ResManager.loadKDString("该行已经是第一行，不能上移。", "DiscTemplateEditPlugin_18", "epm-far-formplugin", new Object[0]));
            }else{
                this.getModel().moveEntryRowUp("reportnamedefined",row);
                this.getView().updateView("reportnamedefined");
                reportNameEntry.selectRows(row-1);
                this.changeNameRule("fieldname",MOVEROWUP);
            }
        }else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行。", "DiscTemplateEditPlugin_9", "epm-far-formplugin", new Object[0]));
        }
    }

    private void entryRowMovedown(){
        EntryGrid reportNameEntry = this.getView().getControl("reportnamedefined");
        if(reportNameEntry.getSelectRows().length!=0) {
            int row = reportNameEntry.getSelectRows()[0];
            int rowCount = this.getModel().getEntryRowCount("reportnamedefined");
            // A row can move down only when it is not the last row. For example, with three rows,
            // row 2 fails rowCount-1 > row (2 > 2) and gets the tip instead.
            if(rowCount-1 > row){
                this.getModel().moveEntryRowDown("reportnamedefined",row);
                this.getView().updateView("reportnamedefined");
                reportNameEntry.selectRows(row+1);
                this.changeNameRule("fieldname",MOVEROWDOWN);
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("该行已经是最后一行，不能下移。", "DiscTemplateEditPlugin_19", "epm-far-formplugin", new Object[0]));
            }
        }else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行。", "DiscTemplateEditPlugin_9", "epm-far-formplugin", new Object[0]));
        }
    }
    /**
     * Opens the modal value-type chooser with the field-name prefix. Its result comes back in
     * closedCallBack under "value_type_edit".
     */
    private void openCombolEdit(String nameType){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fidm_comboitem");
        showParameter.setCustomParam("nametype",nameType);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "value_type_edit");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Parses the drop arguments by dropping the first and last character of the whole text,
     * splitting on commas and trimming one character from each end of every part. For example,
     * ["parampanel","entity_f7"] becomes parampanel and entity_f7. Values are therefore assumed to
     * hold no commas.
     */
    private String[] translateMessage(String text) {
        text = text.substring(1, text.length() - 1);
        String[] msg = text.split(",");
        for (int i = 0;i < msg.length; i++) {
            msg[i] = msg[i].substring(1, msg[i].length() - 1);
        }
        return msg;
    }

    /**
     * Picks the operation name by precedence: CREATE by default, then UPLOAD in upload mode, then
     * EDIT whenever an existing template id is present. The "fidm" app logs under the template
     * category, and any other app logs under analysis design.
     */
    private void writeOpLog(OperationResult result) {
        try {
            OperationName operationName = OperationName.CREATE;
            if (this.getIsUploadTemplateFileModle()) {
                operationName = OperationName.UPLOAD;
            }

            Long templateId = (Long) this.getFormCustomParam("templateId");
            if (LongUtil.isvalidLong(templateId)) {
                operationName = OperationName.EDIT;
            }

            long modelId = this.getDMModelId();
            String templateNumber = this.getModel().getValue("number") != null ? this.getModel().getValue("number").toString() : "";
            if ("fidm".equalsIgnoreCase(this.getBizAppId())) {
                super.writeOpLog(OperationCategory.TEMPLATE, operationName, result, "fidm_template", modelId, templateNumber);
            } else {
                super.writeOpLog(OperationCategory.ANALYSIS_DESIGN, operationName, result, "far_analysisdesign", modelId, templateNumber);
            }
        } catch (Exception ex) {
            log.error("dm log erorr", ex);
        }

    }
}
