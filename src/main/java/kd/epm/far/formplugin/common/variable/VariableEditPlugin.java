/*
 * Drives an edit form for a variable tied to the model passed in as custom parameter
 * KEY_DISC_MODEL_ID; the value type (text, number, date, dimension member or enum) decides which
 * input control holds its value. When a record is created or bound, the model id, scope and
 * chapter id are copied from the form's custom parameters into the data model and the page cache,
 * the disc_dim combo is filled from the model's dimensions, and only the controls for the chosen
 * type are shown. propertyChanged mirrors each typed input into defaultvalue, and
 * initDefaultValueByType copies it back when a stored record is bound. Saving runs
 * setDefaultValeBeforeSave, then checkDataBeforeSave, then saveData inside a transaction. An
 * operation log is written when the parent view supplies a log subject. The form then either
 * starts a blank record or returns "OK" to its parent and closes.
 */
package kd.epm.far.formplugin.common.variable;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.bcm.f7.BasedataEditSingleMemberF7BCM;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.enums.DmVariableTypeEnum;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.common.variable.VariableService;
import kd.epm.far.business.common.variable.dto.Variable;
import kd.epm.far.business.common.variable.dto.VariableEnum;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogParam;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogUtil;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.DateTimeUtils;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;

/**
 * 全局自定义变量编辑页面
 */
public class VariableEditPlugin extends AbstractBaseDMFormPlugin implements BeforeF7SelectListener {
    public static final String disc_model = "model";
    public static final String advconap = "advconap";
    public static final String valuetype = "valuetype";
    public static final String ctl_entryentity = "entryentity";
    public static final String isdefault = "isdefault";
    /**
     * Custom-parameter and page-cache key for the model id; the same id is also cached under
     * KEY_MODEL_ID, which registerListener reads to filter the permclass F7.
     */
    public static final String KEY_DISC_MODEL_ID = "DISC_MODEL_ID";
    public static final String hintap = "hintap";
    public static final String defaultvalue = "defaultvalue";
    public static final String textareavalue = "textareavalue";
    public static final String decimalvalue = "decimalvalue";
    public static final String datevalue = "datevalue";
    public static final String dimmembertype = "dimmembertype";
    public static final String membervalue = "membervalue";
    public static final String disc_dim = "disc_dim";
    public static final String VAR_SCOP = "varscop";
    public final static String VAR_CHAPTERID = "chapterid";
    /**
     * Page-cache key of a JSON map from dimension id (as a string) to its entity name. initDimInfo
     * writes it, the disc_dim change handler reads it to fill dimmembertype, and beforeClosed
     * removes it.
     */
    public static final String KEY_ALL_DIM_ENTITY_MAP = "key_all_dim_entity_map";
    /**
     * Key passed to AnalysisOpLogUtil to build the log parameter from the parent view; when the
     * resulting subject is UNDEFINED, actionSave writes no operation log.
     */
    private final static String CREATE_MODIFY_LOG = "CREATE_MODIFY_LOG";
    /**
     * Identifier fields disabled by afterBindData when a stored variable has the DIM value type,
     * so such a record cannot be edited.
     */
    private final static String[] identifierEnable = {"number", "name", "describe", "valuetype", "disc_dim", "dimmembertype", "membervalue"};
    /**
     * Controls hidden for DIM variables; hiding btn_save and btn_addnew removes both paths into
     * actionSave from itemClick.
     */
    private final static String[] identifierVisible = {"btn_save", "btn_addnew", "describe"};

    @Override
    public void initialize() {
        super.initialize();
        // Registers membervalue as a custom control, so onGetControl is asked for it and can
        // supply a member F7 built for the selected dimension.
        this.getPlugin().getView().addCustomControls(new String[]{membervalue});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listens to the toolbar and the advconap container so that itemClick receives btn_save
        // and btn_addnew.
        addItemClickListeners("toolbarap", advconap);
        // Limits the permclass F7 by the model id cached under KEY_MODEL_ID.
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl("permclass"), getPageCache().get("KEY_MODEL_ID"));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        // Only the member F7 that onGetControl builds for membervalue is filtered here; any other
        // F7 source is left to the base handling.
        if (beforeF7SelectEvent.getSource() instanceof BasedataEditSingleMemberF7BCM && membervalue.equals(((BasedataEditSingleMemberF7BCM) beforeF7SelectEvent.getSource()).getKey())) {
            // The same model filter is set on the control itself and added to the event's custom
            // filters, so both restrict members to the source model.
            QFilter qFilter = new QFilter(disc_model, "=", getSourceModelId());
            ((BasedataEditSingleMemberF7BCM) beforeF7SelectEvent.getSource()).setCustomFilter(qFilter);
            List<QFilter> filterList = new ArrayList<>(1);
            filterList.add(qFilter);
            beforeF7SelectEvent.setCustomQFilters(filterList);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // Replaces membervalue with a single-member F7 for the dimension chosen in disc_dim; when
        // no dimension is chosen, the default control is kept.
        if (e.getKey().equals(membervalue)) {
            String dimId = (String) getValue(disc_dim);
            if (StringUtils.isEmpty(dimId)) {
                return;
            }
            Long modelId = getSourceModelId();
            ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId);
            // disc_dim holds the dimension id as a string, because initDimInfo uses id strings as
            // combo values, so it is converted to long for the lookup.
            DimensionInfo dim = DimensionUtils.getDimById(modelStrategyEx.getDim().getDimList(), LongUtil.toLong(dimId));
            BasedataEdit f7 = modelStrategyEx.getDimensionF7().createSingleMemberF7(getView(), this, dim, e.getKey(), null, false, "");
            e.setControl(f7);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // isNew marks an unsaved record; saveData removes it and the save-and-new path sets it
        // again.
        if (OperationStatus.ADDNEW.equals(status)) {
            getPageCache().put("isNew", "true");
        }
        // The model id arrives as a string custom parameter and is written to the model and to
        // both page-cache keys read elsewhere.
        String discModelId = (String) getFormCustomParam(KEY_DISC_MODEL_ID);
        getModel().setValue(disc_model, discModelId);
        getPageCache().put(KEY_DISC_MODEL_ID, discModelId);
        getPageCache().put("KEY_MODEL_ID", discModelId);
        // scope falls back to "1" and chapterid to 0 when the opener does not pass them.
        getModel().setValue("scope", getFormCustomParam(VAR_SCOP, "1"));
        getModel().setValue(VAR_CHAPTERID, getFormCustomParam(VAR_CHAPTERID, 0));
        // Must run after disc_model is set, because initControlVisibleByType reads that model's
        // modeltype.
        initControlVisibleByType();
        initDimInfo();
        getView().setVisible(Boolean.FALSE, "permclass");
    }

    /**
     * Each dimension of the source model becomes one combo item, with its name as caption and its
     * id as value. The id-to-entity-name map is cached as JSON. Example: a dimension with id 123
     * and entity name E gives item value "123" and map entry {"123": "E"}.
     */
    private void initDimInfo() {
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(getSourceModelId());
        List<DimensionInfo> dims = modelStrategyEx.getDim().getDimList();
        Map<String, String> dimMap = new HashMap<>(16);
        ComboEdit comboEdit = (ComboEdit) getControl(disc_dim);
        List<ComboItem> comboItems = new ArrayList<>(10);
        for (DimensionInfo dim : dims) {
            String comboName = dim.getName();
            comboItems.add(new ComboItem(new LocaleString(comboName), dim.getId().toString()));
            dimMap.put(dim.getId().toString(), dim.getEntityName());
        }
        comboEdit.setComboItems(comboItems);
        getView().updateView(disc_dim);
        getPageCache().put(KEY_ALL_DIM_ENTITY_MAP, SerializationUtils.toJsonString(dimMap));
    }

    /**
     * Sets up a stored record the same way afterCreateNewData sets up a new one. It then fills the
     * typed input from the stored defaultvalue and locks number while the variable is in use.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String discModelId = (String) getFormCustomParam(KEY_DISC_MODEL_ID);
        getModel().setValue(disc_model, discModelId);
        getPageCache().put(KEY_DISC_MODEL_ID, discModelId);
        getPageCache().put("KEY_MODEL_ID", discModelId);
        getModel().setValue("scope", getFormCustomParam(VAR_SCOP, "1"));
        getModel().setValue(VAR_CHAPTERID, getFormCustomParam(VAR_CHAPTERID, 0));
        initControlVisibleByType();
        initDimInfo();
        initDefaultValueByType();
        getView().setVisible(Boolean.FALSE, "permclass");
        // The setValue calls above mark the model as changed; resetting the flag keeps a freshly
        // loaded record from counting as edited.
        getModel().setDataChanged(false);
        // number stays editable only while VariableService reports the variable as unused (p1
        // false).
        getView().setEnable(!VariableService.isVariableUsed(getModel().getDataEntity().getLong("id"), "").p1, "number");
        // hintap shows a localized example of how text variables are written;
        // initControlVisibleByType shows it only for the TEXT type.
        getModel().setValue(hintap
                , ResManager.loadKDString("例如，若变量值为 P.{M_M01;M_M02}，在进行数据集全局变量填充时选择该全局变量，变量值能够传入数据集公式，期间维度的过滤条件为：1 月、2 月。 文本类型全局变量命名规范为\"字段简码.{字段成员1编码;字段成员2编码；…}。",
                "VariableEditPlugin_12", "epm-far-formplugin",
                new Object[0]));
        // Stored DIM variables are shown read-only: identifier fields are disabled, the save
        // buttons and describe are hidden, and a notice is shown.
        if (DmVariableTypeEnum.DIM.getIndex().equals(getModel().getValue(valuetype))) {
            getView().setEnable(Boolean.FALSE, identifierEnable);
            getView().setVisible(Boolean.FALSE, identifierVisible);
            getView().showTipNotification(ResManager.loadKDString("维度类型的全局变量不再支持新增和更新，请新建文本类型全局变量代替。",
                    "VariableEditPlugin_11", "epm-far-formplugin",
                    new Object[0]));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // btn_save saves and closes the form; btn_addnew saves and then offers a blank record in
        // the same form.
        switch (key) {
            case "btn_save":
                actionSave(false);
                break;
            case "btn_addnew":
                actionSave(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String keyName = e.getProperty().getName();
        if (valuetype.equals(keyName)) {
            // Switching type clears defaultvalue, because a value written by one type's input does
            // not fit another type.
            getModel().setValue(defaultvalue, "");
            initControlVisibleByType();
        }
        if (textareavalue.equals(keyName)) {
            getModel().setValue(defaultvalue, getValue(keyName));
        }
        if (decimalvalue.equals(keyName)) {
            getModel().setValue(defaultvalue, getValue(keyName));
        }
        if (datevalue.equals(keyName)) {
            // Dates are kept as yyyy-MM-dd text in defaultvalue; clearing the date leaves the
            // previous defaultvalue in place.
            Date value = (Date) getValue(keyName);
            if (value != null) {
                getModel().setValue(defaultvalue, DateTimeUtils.format(value, "yyyy-MM-dd"));
            }
        }
        if (membervalue.equals(keyName)) {
            DynamicObject value = (DynamicObject) getValue(keyName);
            if (value != null) {
                // The member id is written in init mode, so this write raises no further change
                // handling.
                getModel().beginInit();
                getModel().setValue(defaultvalue, value.getString("id"));
                getModel().endInit();
            }
        }
        if (isdefault.equals(keyName)) {
            // Acts only when a row is ticked. Its enum_number becomes defaultvalue and every other
            // row is unticked, so at most one row stays default. Example: ticking row index 2 of 3
            // clears rows 0 and 1; unticking a row changes nothing else.
            ChangeData changeData = e.getChangeSet()[0];
            EntryGrid entryentity = (EntryGrid) getControl(ctl_entryentity);
            if ((Boolean) changeData.getNewValue()) {
                getModel().beginInit();
                getModel().setValue(defaultvalue, changeData.getDataEntity().getString("enum_number"));
                for (int row = 0; row < entryentity.getEntryData().getDataEntitys().length; row++) {
                    if (changeData.getRowIndex() != row) {
                        getModel().setValue(isdefault, Boolean.FALSE, row);
                    }
                }
                getModel().endInit();
                // The untick writes were made in init mode, so the grid is refreshed explicitly.
                getView().updateView(ctl_entryentity);
            }
        }
        if (disc_dim.equals(keyName)) {
            // dimmembertype receives the entity name of the chosen dimension from the cached map.
            // If the cache is absent or no dimension is chosen, it is left as is.
            String discDimid = (String) getModel().getValue(disc_dim);
            String dimMapStr = getPageCache().get(KEY_ALL_DIM_ENTITY_MAP);
            if (dimMapStr != null && kd.bos.util.StringUtils.isNotEmpty(discDimid)) {
                Map<String, String> dimMap = (Map<String, String>) SerializationUtils.fromJsonString(dimMapStr, Map.class);
                getModel().setValue(dimmembertype, dimMap.get(discDimid));
            }
        }
    }

    /**
     * Copies the current type's input into defaultvalue before validation, so the value reflects
     * the input even when no change event updated it. For ENUM, a ticked default row with a
     * non-empty enum_number supplies the value; without such a row, defaultvalue is unchanged.
     */
    private void setDefaultValeBeforeSave() {
        String valuetype = (String) getValue(VariableEditPlugin.valuetype);
        if (DmVariableTypeEnum.TEXT.getIndex().equals(valuetype)) {
            getModel().setValue(defaultvalue, getValue(textareavalue));
        } else if (DmVariableTypeEnum.NUM.getIndex().equals(valuetype)) {
            getModel().setValue(defaultvalue, getValue(decimalvalue));
        } else if (DmVariableTypeEnum.DATE.getIndex().equals(valuetype)) {
            Date value = (Date) getValue(datevalue);
            if (value != null) {
                getModel().setValue(defaultvalue, DateTimeUtils.format(value, "yyyy-MM-dd"));
            }
        } else if (DmVariableTypeEnum.DIM.getIndex().equals(valuetype)) {
            DynamicObject value = (DynamicObject) getValue(membervalue);
            if (value != null) {
                getModel().beginInit();
                getModel().setValue(defaultvalue, value.getString("id"));
                getModel().endInit();
            }
        } else if (DmVariableTypeEnum.ENUM.getIndex().equals(valuetype)) {
            DynamicObject dynamicObject = getModel().getDataEntity(true);
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection(ctl_entryentity);
            if (Objects.nonNull(entryentity) && entryentity.size() > 0) {
                DynamicObject find = entryentity.stream().filter(x -> x.getBoolean(isdefault)).findAny().orElse(null);
                if (Objects.nonNull(find) && StringUtils.isNotEmpty(find.getString("enum_number"))) {
                    getModel().setValue(defaultvalue, find.getString("enum_number"));
                }
            }
        }
    }

    /**
     * Does the reverse of setDefaultValeBeforeSave when a record is bound, spreading the stored
     * defaultvalue into the current type's input control.
     */
    private void initDefaultValueByType() {
        String valuetype = (String) getValue(VariableEditPlugin.valuetype);
        String defaultvalue = (String) getValue(VariableEditPlugin.defaultvalue);
        if (DmVariableTypeEnum.TEXT.getIndex().equals(valuetype)) {
            getModel().setValue(textareavalue, defaultvalue);
        } else if (DmVariableTypeEnum.NUM.getIndex().equals(valuetype)) {
            getModel().setValue(decimalvalue, defaultvalue);
        } else if (DmVariableTypeEnum.DATE.getIndex().equals(valuetype)) {
            // If parsing fails, the error is logged and the date field gets the current date
            // instead.
            Date date = new Date();
            try {
                date = DateTimeUtils.parseDate(defaultvalue, "yyyy-MM-dd");
            } catch (ParseException e) {
                AbstractBaseFormPlugin.log.error(String.format("VariableEditPlugin.initDefaultValueByType DateTimeUtils parseDate error: %s ", e));
            }
            getModel().setValue(datevalue, date);
        } else if (DmVariableTypeEnum.DIM.getIndex().equals(valuetype)) {
            // For DIM, the stored member id is set directly on membervalue.
            getModel().setValue(membervalue, defaultvalue);
        } else if (DmVariableTypeEnum.ENUM.getIndex().equals(valuetype)) {

        }
    }

    /**
     * Shows only the value inputs that belong to the selected value type.
     */
    private void initControlVisibleByType() {
        // defaultvalue and dimmembertype always stay hidden, since they are filled from the
        // visible inputs.
        getView().setVisible(false, defaultvalue, VariableEditPlugin.dimmembertype);
        Container container = (Container) getControl(advconap);
        container.setCollapse(false);
        String valtype = (String) getValue(VariableEditPlugin.valuetype);
        // Each group of inputs is shown only when its type matches, so with no type chosen every
        // typed input is hidden.
        getView().setVisible(DmVariableTypeEnum.ENUM.getIndex().equals(valtype), VariableEditPlugin.advconap);
        getView().setVisible(DmVariableTypeEnum.TEXT.getIndex().equals(valtype), VariableEditPlugin.textareavalue, VariableEditPlugin.hintap);
        getView().setVisible(DmVariableTypeEnum.NUM.getIndex().equals(valtype), VariableEditPlugin.decimalvalue);
        getView().setVisible(DmVariableTypeEnum.DATE.getIndex().equals(valtype), VariableEditPlugin.datevalue);
        getView().setVisible(DmVariableTypeEnum.DIM.getIndex().equals(valtype), VariableEditPlugin.membervalue, VariableEditPlugin.disc_dim);

        DynamicObject dm = (DynamicObject) this.getModel().getValue(disc_model);
        // For a model whose modeltype is EB, the type combo is narrowed to TEXT, NUM and DATE, so
        // DIM and ENUM cannot be picked there.
        if (DisModelTypeEnum.EB.getType().equals(dm.getString("modeltype"))) {
            ComboEdit comboEdit = (ComboEdit) getControl(valuetype);
            List<ComboItem> comboItems = new ArrayList<>(10);
            comboItems.add(new ComboItem(new LocaleString(DmVariableTypeEnum.TEXT.getName()), DmVariableTypeEnum.TEXT.getIndex()));
            comboItems.add(new ComboItem(new LocaleString(DmVariableTypeEnum.NUM.getName()), DmVariableTypeEnum.NUM.getIndex()));
            comboItems.add(new ComboItem(new LocaleString(DmVariableTypeEnum.DATE.getName()), DmVariableTypeEnum.DATE.getIndex()));
            comboEdit.setComboItems(comboItems);
            getView().updateView(VariableEditPlugin.valuetype);
        }
    }

    private void actionSave(boolean isContinue) {
        setDefaultValeBeforeSave();
        DynamicObject dynamicObject = getModel().getDataEntity(true);
        AnalysisOpLogParam logParam = AnalysisOpLogUtil.getLogParamFromView(getView().getParentView(), CREATE_MODIFY_LOG);
        // recordOplog is false when the parent view supplies no log subject; every log write below
        // is then skipped.
        boolean recordOplog = OperationCategory.UNDEFINED != logParam.getSubject();
        if (checkDataBeforeSave(dynamicObject, isContinue)) {
            boolean saved = saveData(dynamicObject);
            if (saved) {
                if (recordOplog) {
                    // Success and save-failure logs carry only the number; the validation-failure
                    // log further down also carries the name.
                    logParam.buildOpResult(OperationResult.SUCCESS).appendFormatParams(dynamicObject.getString("number"));
                    AnalysisOpLogHelper.writeOperationLog(logParam);
                }
            } else if (recordOplog) {
                logParam.buildOpResult(OperationResult.FAILURE).appendFormatParams(dynamicObject.getString("number"));
                AnalysisOpLogHelper.writeOperationLog(logParam);
            }
            if (!saved) {
                return;
            }
            if (isContinue) {
                // Save-and-new restores the model, scope and chapter id from the custom
                // parameters, then clears the changed flag so the blank record counts as unedited.
                getModel().createNewData();
                getModel().setValue(disc_model, getFormCustomParam(KEY_DISC_MODEL_ID));
                getModel().setValue("scope", getFormCustomParam(VAR_SCOP, "1"));
                getModel().setValue(VAR_CHAPTERID, getFormCustomParam(VAR_CHAPTERID, 0));
                getView().updateView();
                getModel().setDataChanged(false);
                getPageCache().put("isNew", "true");
            } else {
                // Returns "OK" so the parent form can tell that a save happened before this form
                // closes.
                returnDataToParent("OK");
                getView().close();
            }
        } else if (recordOplog) {
            logParam.buildOpResult(OperationResult.FAILURE).appendFormatParams(dynamicObject.getString("number"), dynamicObject.getString("name"));
            AnalysisOpLogHelper.writeOperationLog(logParam);
        }

    }

    /**
     * Builds a Variable from the data entity and has VariableService.checkSave validate it against
     * the source model. On failure, its message is shown and false is returned.
     */
    private boolean checkDataBeforeSave(DynamicObject dynamicObject, boolean isContinue) {
        Long id = dynamicObject.getLong("id");
        String number = dynamicObject.getString("number");
        String name = dynamicObject.getString("name");
        String valuetype = dynamicObject.getString("valuetype");
        String dimid = dynamicObject.getString("disc_dim");
        String defaultvalue = dynamicObject.getString("defaultvalue");
        String scope = dynamicObject.getString("scope");
        String chapterid = dynamicObject.getString("chapterid");

        Variable variable = new Variable();
        variable.setId(id);
        variable.setNumber(number);
        variable.setName(name);
        variable.setDefaultValue(defaultvalue);
        variable.setScope(scope);
        // chapterid is read as a string and converted to Long, matching the 0 default set from the
        // custom parameters.
        variable.setChapterId(TypeUtils.convertValueToLong(chapterid));
        variable.setType(valuetype);
        variable.setDimId(TypeUtils.convertToLong(dimid));

        List<VariableEnum> variableEnums = new ArrayList<>(10);
        // Enum rows are passed only for the ENUM type, numbered from 1 in row order as their
        // sequence; three rows get dseq 1, 2 and 3.
        if (DmVariableTypeEnum.ENUM.getIndex().equals(valuetype)) {
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection(ctl_entryentity);
            if (entryentity != null && entryentity.size() > 0) {
                int index = 0;
                for (DynamicObject dy : entryentity) {
                    index++;
                    VariableEnum item = new VariableEnum();
                    item.setNumber(dy.getString("enum_number"));
                    item.setName(dy.getString("enum_name"));
                    item.setDseq(index);
                    item.setIsDefault(dy.getBoolean(isdefault));
                    variableEnums.add(item);
                }
            }
        }
        variable.setEnums(variableEnums);
        ResultInfo resultInfo = VariableService.checkSave(getSourceModelId(), variable);
        if (!resultInfo.isSuccess()) {
            getView().showErrorNotification(resultInfo.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Stamps the modifier and modify date, then saves inside a required transaction. Any exception
     * shows its message, marks the transaction for rollback and makes the method return false.
     * isNew is cleared only after a successful save.
     */
    private boolean saveData(DynamicObject dynamicObject) {
        boolean saveStatus = true;
        try (TXHandle tx = TX.required()) {
            try {
                dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
                dynamicObject.set("modifydate", TimeServiceHelper.now());
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                        "VariableEditPlugin_10", "epm-far-formplugin",
                        new Object[0]));
                getPageCache().remove("isNew");
                initControlVisibleByType();
            } catch (Exception ex) {
                getView().showErrorNotification(ex.getMessage());
                tx.markRollback();
                saveStatus = false;
            }
        }
        return saveStatus;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Drops the cached dimension map when the form closes, since initDimInfo rebuilds it on
        // every create or bind.
        getPageCache().remove(KEY_ALL_DIM_ENTITY_MAP);
    }
}
