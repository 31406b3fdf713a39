/*
 * Runs the edit form for a single-value or multi-row dataset. When the form opens it checks the
 * "type" parameter and builds a DatasetDto: defaults for a new dataset, or a dataset loaded
 * through GuideDataSetOperate in edit status. From that DTO it fills the combos for data source
 * type, source model, extension model / report slice / budget dataset, value field, group-by,
 * order-by and column dimension, and then writes the field values. Each later field change goes
 * through propertyChanged, which keeps the "details" text and the separate expression fields in
 * step and rebuilds the dependent combos. Save and preview collect the page into a DatasetDto,
 * validate it, and then add or edit the dataset. State that must survive between requests is kept
 * in the page cache.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kingdee.bos.ctrl.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.bcm.BCMDataReader;
import kd.epm.far.business.bcm.BCMMsServiceHelper;
import kd.epm.far.business.bcm.dto.ReportDimResult;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.operatestrategy.GuideDataSetOperate;
import kd.epm.far.business.common.dataset.operatestrategy.IDataSetOperate;
import kd.epm.far.business.common.dataset.util.DatasetDimService;
import kd.epm.far.business.common.dataset.util.DatasetExpressionHelper;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.dataset.util.DatasetSpecialVarHelper;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DatasetStyleEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.f7.dto.MutilF7MemberResult;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.common.strategy.IModel;
import kd.epm.far.business.common.strategy.ModelStrategy;
import kd.epm.far.business.eb.EbServiceHelper;
import kd.epm.far.business.eb.dto.EbDataset;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.common.common.Tuple;
import kd.epm.far.common.common.enums.DimTypesEnum;
import kd.epm.far.common.common.json.JacksonUtils;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.LongUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 单值取数编辑插件
 */
public class DatasetSingleEditPlugin extends CommonDatasetEdit {
    /**
     * Keys of form controls and model fields. setVisibleByType hides the group, order, top,
     * sort-direction and column-dimension controls for single-value datasets, and hides the single
     * value and default value for the other types.
     */
    private final static String ctl_preview = "preview";
    private final static String PREVIEWLABEL = "previewlabel";
    private final static String ctl_guide = "guide";
    private final static String ctl_memberselect = "memberselect";
    private final static String FORMULA_DETAILS_PANEL = "formuladetailspanel";
    private final static String ctl_expression = "expression";
    private final static String ctl_defvalue = "defvalue";
    private final static String ctl_groupby = "groupby";
    private final static String ctl_orderby = "orderby";
    private final static String ctl_top = "top";
    private final static String ctl_radioasc = "radioasc";
    private final static String ctl_radiodesc = "radiodesc";
    private final static String ctl_singlevalue = "singlevalue";
    private final static String ctl_mulvalue = "mulvalue";
    private final static String ctl_dimnum = "dimnum";
    private final static String ctl_memnum = "memnum";

    private final static String COPY_POSTFIX = "_copy";
    /**
     * Page cache key for the serialized set of extension field numbers that setValueComboEdit last
     * offered. trimExtSelectNumbers filters values parsed from the details text against this set.
     */
    private final static String EXTENDS_SELECT_NUMBERS_CACHE = "EXTENDS_SELECT_NUMBERS_CACHE";
    /**
     * Page cache flag written on every property change and removed by prepareSave. While it is
     * present, preview asks the user to save first.
     */
    private final static String PROPERTY_CHANGED = "propertyChanged";
    /**
     * Page cache flag set by prepareSave. beforeClosed returns data to the parent only when this
     * flag exists, so a parent is signalled only after a save has been attempted.
     */
    private final static String CLICK_BTN_OK = "click_btn_ok";
    /**
     * Callback ids that route the confirm box, the dimension guide and the member picker back into
     * confirmCallBack and closedCallBack.
     */
    private final static String DATASET_PREVIEW_CONFIRM = "dataset_preview_confirm";
    private final static String DATASET_GUIDE_CLOSE = "dataset_guide_close";
    private final static String SELECT_MEMBER_CLOSE = "select_member_close";
    /**
     * Same key as ctl_dimnum: the column dimension field, whose member selection lives in memnum.
     */
    private final static String DIMNUM = "dimnum";

    /**
     * 数据集维度服务
     */
    private DatasetDimService fidmDimService = new DatasetDimService();

    /**
     * 数据集操作策略
     */
    private IDataSetOperate dataSetOperate = new GuideDataSetOperate();

    /**
     * Prefix for a page cache key. The source model id is appended, so each model keeps its own
     * short-number map.
     */
    private final static String SHORT_NUMBER_MAP = "short_number_map";
    /**
     * Page cache key for a JSON array of member numbers picked for the column dimension. It
     * mirrors the memnum field and preselects members when the picker reopens.
     */
    private final static String MEMBER_NUMBER_LIST = "member_number_list";
    /**
     * Page cache key for the operation name (copy, modify or create) that click works out before
     * any branch writes an operation log.
     */
    private final static String OPERATION_LOG_NAME = "operation_log_name";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The keys registered here are dispatched in click. Save, preview, guide and member select
        // each take their own branch.
        this.addClickListeners("btn_ok", ctl_preview, ctl_guide, ctl_memberselect);

        // Limits the permission-class picker through PermClassEntityHelper, using the current
        // model id, the "fidmmodel" entity and the form's app id.
        BasedataEdit permclass = (BasedataEdit) this.getView().getControl("permclass");
        PermClassEntityHelper.setPermClassFilter(permclass, getDMModelId(), "fidmmodel", this.getView().getFormShowParameter().getAppId());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // The guide form returns the finished expression string. The member picker returns raw F7
        // data, which setMemberNum turns into member numbers.
        switch (actionId) {
            case DATASET_GUIDE_CLOSE:
                if (evt.getReturnData() != null) {
                    String ex = (String) evt.getReturnData();
                    this.getModel().setValue(ctl_expression, ex);
                }
                break;
            case SELECT_MEMBER_CLOSE:
                setMemberNum(evt.getReturnData());
                break;
            default:
                break;
        }
    }

    /**
     * Turns the picker's return data into a member-number list. Empty return data, or a missing
     * source model, leaves the current selection unchanged. More than five members is rejected
     * with a tip and nothing is stored. Otherwise the numbers, for example ["M1","M2"], are
     * written as JSON to both the cache and the memnum field, so save and a reopened picker see
     * the same list.
     */
    private void setMemberNum(Object returnData){
        if (ObjectUtils.isEmpty(returnData)) {
            return ;
        }
        Object datasrcid = this.getModel().getValue("datasrcid");
        if (datasrcid == null) {
            return;
        }
        Long modelId = LongUtil.toLong(datasrcid);
        // Members are resolved through the dimension F7 of the selected source model, not of the
        // current disclosure model.
        MutilF7MemberResult mutilF7MemberResult = new ModelStrategyEx(modelId).getDimensionF7().getMutilF7MemberList(this, returnData);
        if (mutilF7MemberResult.getMemberInfos().size() > 5) {
            this.getView().showTipNotification(ResManager.loadKDString("列维成员最多选择5个。", "DatasetSingleEditPlugin_6", "epm-far-formplugin"));
            return ;
        }
        List<String> memberList = mutilF7MemberResult.getMemberInfos().stream().map(t -> t.getNumber()).collect(Collectors.toList());
        this.getPageCache().put(MEMBER_NUMBER_LIST, SerializationUtils.toJsonString(memberList));
        this.getModel().setValue("memnum", SerializationUtils.toJsonString(memberList));
    }

    /**
     * Fills a freshly created form. The order matters: visibility and the data source type combo
     * are set first, the DTO then drives the combos, and fillForm runs after them so that stored
     * values match combo items that already exist. loadDimNum comes last because it needs the
     * expression and group-by just written.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String type = (String) getFormCustomParam("type");
        // Only the types in DataSetTypeEnum.getSingleEditTypes may use this form. Any other value
        // stops the form with an error.
        if (!DataSetTypeEnum.getSingleEditTypes().contains(type)) {
            throw new KDBizException(ResManager.loadKDString("数据集类型错误。", "DatasetSingleNewPlugin_0", "epm-far-formplugin"));
        }
        setVisibleByType(type);
        setDataSrcTypeCombo(type);
        DatasetDto dto = buildDataSetDto();
        // 设置拓展模型相关
        setDataSrcTypeComboEdit(dto.getDataSrcType());
        setDataSrcIdComboEdit(dto.getDataSrcId());
        // The extension switch is turned on only when the DTO carries a valid extension model id.
        // This also decides which value combo items are loaded.
        setExtendsComboEdit(LongUtil.isvalidLong(dto.getExtendsModelId()));
        // 拓展模型 拓展字段
        setExtendsIDComboEdit(dto);
        setDetailsComboEdit(dto.getExpression(), dto.getGroupBy(), dto.getOrderBy(), dto.getEbDataset());
        fillForm(dto);
        // 加载列维度
        loadDimNum();
        // 非复制时,编码只读
        if (Objects.equals(getFormCustomParam("isCopy"), false)) {
            this.getView().setEnable(false, "number");
        }
    }

    /**
     * Works out the expression's dimension list and fills the group-by combo first. The order-by
     * combo reads the group-by field afterwards, so its candidates follow the group-by value that
     * setGroupComboEdit has just cleaned and written.
     */
    private void setDetailsComboEdit(String expression, String groupBy, String orderBy, String ebDataset) {
        List<String> dims = DatasetExpressionHelper.getExpressionDimList(expression, getDMModelId(),
                (Long) getFormCustomParam("chapterid"));

        // 分组 设置维度选择项
        setGroupComboEdit(dims, groupBy, ebDataset);

        // 设置排序维度选项
        setOrderComboEdit(dims, orderBy, getStringValue(ctl_groupby));
    }

    /**
     * For a report-slice source, the component id is turned into an expression. For any other
     * source, the value combo is filled from the extension model's fields, or reset to FMONEY when
     * there is no extension model.
     */
    private void setExtendsIDComboEdit(DatasetDto dto) {
        if (DataSrcTypeEnum.COMPONENT.getType().equals(dto.getDataSrcType())) {
            buildComponentExpression(dto.getComponentId());
        } else {
            setValueComboEdit(dto.getExtendsModelId());
        }
    }

    /**
     * Applies the extension switch. It enables the value combos and stores the flag. For a budget
     * (EB) source it stops there, because the extension combo then holds a budget dataset instead.
     * Switching on loads the extension models. Switching off resets the value to FMONEY and clears
     * the extension model. For multi-row datasets the column-dimension controls are shown only
     * while the extension switch is off.
     */
    private void setExtendsComboEdit(boolean enable) {
        this.getView().setEnable(enable, ctl_mulvalue, ctl_singlevalue);
        this.getModel().setValue("extends", enable);
        Long dataSrcId = getLongValue("datasrcid");
        String dataSrcType = getStringValue("datasrctype");
        if (LongUtil.isvalidLong(dataSrcId) && Objects.equals(DisModelTypeEnum.EB, DisModelTypeEnum.getModelType(dataSrcType, dataSrcId))) {
            return;
        }
        if (enable) {
            setExtendsComboEdit();
        } else {
            setValueComboEdit(null);
            clearValue("extendsmodelid");
        }
        ComboEdit extendsModelIdComboEdit = (ComboEdit) getControl("extendsmodelid");
        extendsModelIdComboEdit.setVisible("", enable);
        if (DataSetTypeEnum.MULTIPLE_ROW.getType().equals(getFormCustomParam("type"))) {
            this.getView().setVisible(!enable, DIMNUM, ctl_memnum, ctl_memberselect);
        }
    }

    private boolean isSingleDataset() {
        String type = (String) getFormCustomParam("type");
        return Objects.equals(DataSetTypeEnum.SINGLE_VALUED.getType(), type);
    }

    /**
     * Single-value datasets keep their value in singlevalue; every other type uses mulvalue.
     */
    private String getValueKey() {
        if (isSingleDataset()) {
            return "singlevalue";
        }
        return "mulvalue";
    }

    /**
     * Rebuilds the combo returned by getValueKey. Without a valid extension id it offers only
     * FMONEY and selects it. Otherwise it clears the value and asks the dimension service for the
     * extension model's fields, labelling each item "number name". It caches the numbers for
     * trimExtSelectNumbers. When no fields come back, the combo is left empty.
     */
    private void setValueComboEdit(Long extendsId) {
        String controlKey = getValueKey();

        ComboEdit comboEdit = (ComboEdit) this.getControl(controlKey);
        List<ComboItem> items = new ArrayList<>(16);
        if (!LongUtil.isvalidLong(extendsId)) {
            //资金数
            items.add(new ComboItem(new LocaleString("FMONEY"), "FMONEY"));
            comboEdit.setComboItems(items);
            this.getModel().setValue(controlKey, "FMONEY");
            return;
        }
        this.getModel().setValue(controlKey, "");

        long dataSrcId = getLongValue("datasrcid");
        String dataSrcType = getStringValue("datasrctype");

        Map<String, String> extSelects = fidmDimService.getExtendsFields(dataSrcType, dataSrcId,
                extendsId, "");
        if (extSelects != null && !extSelects.isEmpty()) {
            Set<String> extSelectNums = new HashSet<>(extSelects.size());
            for (Map.Entry<String, String> ext : extSelects.entrySet()) {
                items.add(new ComboItem(new LocaleString(ext.getKey() + " " + ext.getValue()), ext.getKey()));
                extSelectNums.add(ext.getKey());
            }
            this.getPageCache().put(EXTENDS_SELECT_NUMBERS_CACHE, this.toByteSerialized(extSelectNums));
        }
        comboEdit.setComboItems(items);
    }

    /**
     * Reacts to a chosen source model. An invalid id is ignored. Otherwise the expression is
     * cleared, because it was built against the previous model, and the extension combo is
     * refilled to suit the source type.
     */
    private void setDataSrcIdComboEdit(Long dataSrcId) {
        if (!LongUtil.isvalidLong(dataSrcId)) {
            return;
        }
        this.getModel().setValue("datasrcid", dataSrcId);

        String dataSrcType = getStringValue("datasrctype");
        clearValue(ctl_expression);

        ComboEdit comboEdit = (ComboEdit) getControl("extendsmodelid");

        // Report-slice source: lists the model's components, skipping those whose selected area is
        // "ALL". With no components the combo is emptied and nothing more is done.
        if (Objects.equals(dataSrcType, DataSrcTypeEnum.COMPONENT.getType())) {
            DynamicObjectCollection array = QueryServiceHelper.query("bcm_component_info",
                    "id,name,number,selectedarea",
                    new QFilter[]{new QFilter("model", "=", dataSrcId)});
            List<ComboItem> items = new ArrayList<>(16);
            if (array != null && array.size() > 0) {
                for (DynamicObject dyn : array) {
                    if (Objects.equals("ALL", dyn.getString("selectedarea"))) {
                        continue;
                    }
                    items.add(new ComboItem(new LocaleString(dyn.getString("name")), dyn.getString("id")));
                }
                comboEdit.setComboItems(items);
            } else {
                comboEdit.setComboItems(items);
                return;
            }
        }
        // Budget source: the extension combo lists the model's budget datasets, using the dataset
        // number as the item value. This is why extendsmodelid can hold a string instead of an id.
        if (Objects.equals(DisModelTypeEnum.getModelType(dataSrcType, dataSrcId), DisModelTypeEnum.EB)) {
            DynamicObject model = ModelStrategy.getStrategy(DisModelTypeEnum.EB).getModel(dataSrcId);
            List<EbDataset> datasets = EbServiceHelper.getDataset(model.getString("shownumber"));
            List<ComboItem> items = new ArrayList<>(16);
            if (CollectionUtils.isEmpty(datasets)) {
                comboEdit.setComboItems(items);
                return;
            }
            for (EbDataset data : datasets) {
                items.add(new ComboItem(new LocaleString(data.getName()), data.getNumber()));
            }
            comboEdit.setComboItems(items);
        }

        Boolean anExtends = (Boolean) this.getModel().getValue("extends");
        // For a merge-model source with the extension switch on, the value combo is reset and the
        // extension models are loaded. The id→number map is cached for buildDatasetDtoFromPage.
        if (Objects.equals(dataSrcType, DataSrcTypeEnum.MERGE_MODEL.getType()) && anExtends) {
            Long modelId = getLongValue("datasrcid");
            if (modelId == 0L) {
                comboEdit.setComboItems(null);
                return;
            }
            List<ComboItem> items = new ArrayList<>(16);
            String controlKey = getValueKey();
            ComboEdit controlKeyComboEdit = (ComboEdit) getControl(controlKey);
            controlKeyComboEdit.setComboItems(items);
            clearValue(controlKey, "extendsmodelid");

            List<Tuple<String, String, String>> data = fidmDimService.getExtendsModel(dataSrcType, modelId);

            this.cacheExtmodel(data);
            this.buildComboEditForTuple(data, "extendsmodelid");
        }
    }

    private void setVisibleByType(String type) {
        if (Objects.equals(DataSetTypeEnum.SINGLE_VALUED.getType(), type)) {
            this.getView().setVisible(false, new String[]{ctl_mulvalue, ctl_groupby, ctl_orderby, ctl_top, ctl_radioasc, ctl_radiodesc, ctl_dimnum, ctl_memnum, ctl_memberselect});
        } else {
            this.getView().setVisible(false, new String[]{ctl_singlevalue, ctl_defvalue});
        }
        // Both value combos start disabled. setExtendsComboEdit enables them only when an
        // extension model is in use.
        this.getView().setEnable(false, ctl_mulvalue, ctl_singlevalue);
    }

    /**
     * Starts from defaults: the current model as source, value FMONEY, an expression derived from
     * the default DTO, and default value "3". The model id parameter is cached for the base class.
     * Only edit status (which also covers copy) replaces these defaults with the stored dataset.
     * That DTO is cached as JSON so that a later save can keep its category.
     */
    private DatasetDto buildDataSetDto() {
        String fidmmodelId = (String) getFormCustomParam("dmmodelid");
        this.getPageCache().put("dmmodelid", fidmmodelId);
        DatasetDto dataSetDto = new DatasetDto();
        dataSetDto.setDataSrcType(DataSrcTypeEnum.CURRENT_MODEL.getType());
        dataSetDto.setDataSrcId(LongUtil.toLong(fidmmodelId));
        dataSetDto.setValue("FMONEY");
        dataSetDto.setExpression(dataSetDto.buildDetails());
        dataSetDto.setDefValue("3");
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (Objects.isNull(status) || !status.equals(OperationStatus.EDIT)) {
            return dataSetDto;
        }
        Long datasetId = Long.valueOf((String) this.getFormCustomParam("dataset_id"));
        Boolean isCopy = (Boolean) getFormCustomParam("isCopy");
        dataSetDto = dataSetOperate.buildDataSetDto(dataSetDto, status, datasetId, isCopy);
        this.getPageCache().put("datasetDto", SerializationUtils.toJsonString(dataSetDto));
        return dataSetDto;
    }

    /**
     * The current, merge, report and budget source types are always offered. Report slices are
     * offered only for multi-row datasets inside a merge (CM) model.
     */
    private void setDataSrcTypeCombo(String type) {
        ComboEdit comboEdit = (ComboEdit) this.getControl("datasrctype");
        List<ComboItem> items = new ArrayList<>(16);
        items.add(new ComboItem(new LocaleString(DataSrcTypeEnum.CURRENT_MODEL.getName()), DataSrcTypeEnum.CURRENT_MODEL.getType()));
        items.add(new ComboItem(new LocaleString(DataSrcTypeEnum.MERGE_MODEL.getName()), DataSrcTypeEnum.MERGE_MODEL.getType()));
        items.add(new ComboItem(new LocaleString(DataSrcTypeEnum.RPT_MODEL.getName()), DataSrcTypeEnum.RPT_MODEL.getType()));
        items.add(new ComboItem(new LocaleString(DataSrcTypeEnum.EB_MODEL.getName()), DataSrcTypeEnum.EB_MODEL.getType()));
        // 动态表 合并模型添加
        if (Objects.equals(DataSetTypeEnum.MULTIPLE_ROW.getType(), type) && isMergeModel()) {
            items.add(new ComboItem(new LocaleString(DataSrcTypeEnum.COMPONENT.getName()), DataSrcTypeEnum.COMPONENT.getType()));
        }
        comboEdit.setComboItems(items);

        // 设置默认值
        this.getModel().setValue(ctl_defvalue, "3");
    }

    private boolean isMergeModel() {
        ModelInfo dmModel = getDMModel();
        return Objects.equals(dmModel.getModelType(), DisModelTypeEnum.CM.getType());
    }

    /**
     * Rebuilds the column-dimension combo. It returns without changes when there is no valid
     * source id, when the source is a budget model, or when the expression yields no dimensions. A
     * non-empty group-by replaces the expression dimensions. Each dimension's map entry is split
     * on ";" into item value and caption, and dimensions missing from the map are skipped. If the
     * current dimnum value is not among the new items it is cleared, so a stale column dimension
     * cannot be saved.
     */
    private void loadDimNum() {
        Object datasrcid = this.getModel().getValue("datasrcid");
        if (Objects.isNull(datasrcid) || StringUtil.isEmptyString(datasrcid.toString()) ||
                !LongUtil.isvalidLong(datasrcid)) {
            return;
        }
        String dimValue = (String) this.getModel().getValue(DIMNUM);
        Long modelId = LongUtil.toLong(datasrcid);
        if (Objects.equals(DisModelTypeEnum.getModelType(getStringValue("datasrctype"), modelId), DisModelTypeEnum.EB)) {
            return;
        }

        ComboEdit comboEdit = (ComboEdit) getControl(DIMNUM);
        List<ComboItem> data = new ArrayList<>(16);
        List<String> dims = DatasetExpressionHelper.getExpressionDimList(getStringValue(ctl_expression),
                getDMModelId(), (Long) getFormCustomParam("chapterid"));
        if (CollectionUtils.isEmpty(dims)) {
            return;
        }
        // 有分组字段时以分组维度为准
        String groupBy = (String) this.getModel().getValue(ctl_groupby);
        if (StringUtils.isNotEmpty(groupBy)) {
            String[] split = groupBy.split(",");
            if (split.length > 0) {
                dims = Lists.newArrayList(split);
            }
        }
        DisModelTypeEnum datasrctype = DisModelTypeEnum.getModelType(getStringValue("datasrctype"), getModelId());
        Map<String, String> map = ModelStrategy.getStrategy(datasrctype).getDimensionNumber2nameMap(modelId,
                getStringValue("extendsmodelid"));
        boolean needClear = true;
        for (String dim : dims) {
            String s = map.get(dim);
            if (StringUtils.isBlank(s)) {
                continue;
            }
            String[] split = s.split(";");
            data.add(new ComboItem(new LocaleString(split[1]), split[0]));
            if (Objects.equals(dimValue, split[0])) {
                needClear = false;
            }
        }
        if (needClear) {
            this.getModel().setValue("dimnum", "");
        }
        comboEdit.setComboItems(data);
    }

    /**
     * The caller marks a read-only dataset by passing the custom parameter "dataset" as the string
     * "true". In that case saving is refused.
     */
    private boolean checkPerm() {
        String isReadOnly = (String) super.getFormCustomParam(this.getView().getFormShowParameter(), "dataset");
        if (StringUtil.equals("true", isReadOnly)) {
            return false;
        }
        return true;
    }

    /**
     * Shows or hides the formula details panel from the showdetails checkbox. Type "1" (single
     * value) shows expression, value and default. Other types show expression and mulvalue, decide
     * the dimension-related controls through needShowDimNum, and hide the default. A report-slice
     * source then hides the expression-editing controls again.
     */
    private void showDetails() {
        Boolean showDetails = (Boolean) this.getModel().getValue("showdetails");
        if (showDetails == null || Boolean.FALSE.equals(showDetails)) {
            this.getView().setVisible(false, FORMULA_DETAILS_PANEL);
            return;
        }
        this.getView().setVisible(true, FORMULA_DETAILS_PANEL);
        if ("1".equals(getFormCustomParam("type"))) {
            this.getView().setVisible(true, new String[]{ctl_expression, ctl_singlevalue, ctl_defvalue});
            this.getView().setVisible(false, new String[]{ctl_groupby, ctl_orderby, ctl_top, ctl_radioasc, ctl_radiodesc});
        } else {
            IDataModel dataModel = this.getModel();
            String dataSrcType = (String) dataModel.getValue("datasrctype");
            ModelInfo dmModel = this.getDMModel();
            String modelType = dmModel.getModelType();
            DataSrcTypeEnum typeEnum = DataSrcTypeEnum.getByType(dataSrcType);
            this.getView().setVisible(true, new String[]{ctl_expression, ctl_mulvalue});
            this.batchSetVisible(needShowDimNum(typeEnum, modelType), DIMNUM, ctl_memnum, ctl_memberselect, ctl_groupby, ctl_orderby, ctl_top, ctl_radioasc, ctl_radiodesc);
            this.getView().setVisible(false, new String[]{ctl_defvalue});
        }
        String dataSrcType = (String) this.getModel().getValue("datasrctype");
        if (DataSrcTypeEnum.COMPONENT.getType().equals(dataSrcType)) {
            fillIsComponent(true);
        }
    }

    /**
     * Writes the DTO into the fields. The details text is rebuilt from the DTO for the form's
     * type, not copied.
     */
    private void fillForm(DatasetDto dto) {
        IDataModel dataModel = this.getModel();
        dataModel.setValue("number", dto.getNumber());
        dataModel.setValue("name", dto.getName());
        dataModel.setValue(ctl_expression, dto.getExpression());
        dataModel.setValue(ctl_defvalue, dto.getDefValue());
        dataModel.setValue(ctl_orderby, dto.getOrderBy());
        dataModel.setValue("asc", dto.getAsc());
        dataModel.setValue(ctl_top, dto.getTop());
        dataModel.setValue("details", dto.buildDetails((String) getFormCustomParam("type")));

        // Only a saved dataset has a valid id, so a new dataset leaves the permission class empty.
        if (LongUtil.isvalidLong(dto.getId())) {
            fillPermClass(dto.getId());
        }
        // extendsmodelid is shared by three meanings, checked in this order: report-slice
        // component id, budget dataset number, then extension model id.
        if (DataSrcTypeEnum.COMPONENT.getType().equals(dto.getDataSrcType())) {
            ComboEdit extendsModelIdComboEdit = (ComboEdit) getControl("extendsmodelid");
            extendsModelIdComboEdit.setVisible("", true);
            dataModel.setValue("extendsmodelid", dto.getComponentId());
        } else if (StringUtils.isNotEmpty(dto.getEbDataset())) {
            dataModel.setValue("extendsmodelid", dto.getEbDataset());
        } else {
            dataModel.setValue("extendsmodelid", dto.getExtendsModelId());
        }
        dataModel.setValue(getValueKey(), dto.getValue());

        dataModel.setValue(DIMNUM, dto.getDimNum());
        // A stored member list is also placed in the cache, because openSelectPage and
        // buildDatasetDtoFromPage read the list from there and not from the field.
        if (StringUtils.isNotEmpty(dto.getMemberNum())){
            String memberNum = dto.getMemberNum();
            dataModel.setValue("memnum", memberNum);
            this.getPageCache().put(MEMBER_NUMBER_LIST, memberNum);
        }
    }

    /**
     * Looks up the permission-class record bound to this dataset under the current model and
     * selects its class. If there is no binding, the field stays empty.
     */
    private void fillPermClass(long datasetId) {
        DynamicObject permClassEntity = PermClassEntityHelper.getDiscPermissionClassEntity("fidm_dataset", datasetId,
                getDMModelId(), "fidmmodel", "");
        if (permClassEntity == null) {
            return;
        }
        Long permClassId = permClassEntity.getLong("permclass.id");
        this.getModel().setValue("permclass", permClassId);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 点击过保存时回传数据给父页面
        if (this.getPageCache().get(CLICK_BTN_OK) != null) {
            this.getView().returnDataToParent("");
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        FormShowParameter fsp = getView().getFormShowParameter();
        // The log operation name is worked out before dispatch, so each writeLog in the branches
        // below records copy, modify or create to match the form's mode.
        Boolean isCopy = (Boolean) getFormCustomParam("isCopy");
        if (Objects.equals(Boolean.TRUE, isCopy)) {
            this.getPageCache().put(OPERATION_LOG_NAME, OperationName.COPY.toString());
        } else if (Objects.equals(fsp.getStatus(), OperationStatus.EDIT)) {
            this.getPageCache().put(OPERATION_LOG_NAME, OperationName.MODIFY.toString());
        } else {
            this.getPageCache().put(OPERATION_LOG_NAME, OperationName.CREATE.toString());
        }
        if ("btn_ok".equals(key)) {
            // The permission is checked per mode: copy and new are checked against the parent list
            // entity's copy and new buttons, and edit against this form's save button.
            if (Objects.equals(Boolean.TRUE, isCopy)) {
                super.checkPerm("btn_copy", this.getView().getParentView().getEntityId());
            } else if (Objects.equals(fsp.getStatus(), OperationStatus.EDIT)) {
                super.checkPerm("btn_ok");
            } else {
                super.checkPerm("btn_new", this.getView().getParentView().getEntityId());
            }
            // After the button permission passes, a dataset opened as read-only still cannot be
            // saved. The attempt is logged as a failure.
            if (!checkPerm()) {
                writeLog(OperationResult.FAILURE);
                this.getView().showTipNotification(ResManager.loadKDString("当前数据集您仅有“只读”权限，不能保存。", "DatasetSingleEditPlugin_1", "epm-far-formplugin"));
                return;
            }
            DatasetDto dto;
            // Business errors from collecting and validating the data are logged as failures and
            // rethrown, so the user still sees the message.
            try {
                dto = prepareSave();
            } catch (KDBizException e) {
                writeLog(OperationResult.FAILURE);
                throw e;
            }

            // 复制特殊处理
            if (Objects.equals(Boolean.TRUE, isCopy)) {
                try {
                    DatasetServiceHelper.addDataset(dto, this.getModel());
                } catch (KDBizException e) {
                    writeLog(OperationResult.FAILURE);
                    throw e;
                }
                writeLog(OperationResult.SUCCESS);
                this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("复制成功。", "DatasetSingleNewPlugin_18", "epm-far-formplugin"));
                this.getView().returnDataToParent("");
                this.getView().close();
                return;
            }
            if (fsp.getStatus() != null && fsp.getStatus().equals(OperationStatus.EDIT)) {
                editDataset(dto);
            } else {
                // afterInit switches the form into edit mode, so a second click on save edits the
                // dataset just created instead of inserting it again.
                initDataset(dto);
                afterInit(dto.getId());
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DatasetSingleNewPlugin_2", "epm-far-formplugin"));
        } else if (ctl_preview.equals(key)) {
            String propertyChanged = this.getPageCache().get(PROPERTY_CHANGED);
            //没点击过保存且值有改变，直接弹出提示框
            if (propertyChanged != null || Objects.equals(Boolean.TRUE, isCopy)) {
                super.checkPerm("btn_copy", this.getView().getParentView().getEntityId());
                showConfirmOnPreview();
                return;
            } else {
                String datasetId = (String) this.getFormCustomParam("dataset_id");
                if (StringUtils.isNotBlank(datasetId)) {
                    // For an unchanged, already saved dataset, the models it uses are checked
                    // before the preview opens.
                    ModelStrategy.checkUseModels(Long.valueOf(datasetId), "");
                }
            }
            openPreviewPage();
        } else if (ctl_guide.equals(key)) {
            openGuidePage();
        } else if (ctl_memberselect.equals(key)) {
            openSelectPage();
        }
    }

    /**
     * Returns false only when a column dimension is chosen but no members are. validDto receives
     * this result.
     */
    private boolean checkMemberNum(){
        String dimNum = getStringValue(DIMNUM);
        if (StringUtils.isBlank(dimNum)) {
            return true;
        }
        String memNum = getStringValue("memnum");
        if (StringUtils.isBlank(memNum)){
            return false;
        }
        return true;
    }

    /**
     * Opens the multi-select member picker for the chosen column dimension of the source model,
     * preselecting the cached member numbers. A missing dimension stops with a tip. The result
     * comes back through SELECT_MEMBER_CLOSE.
     */
    private void openSelectPage() {
        String dimnum = getStringValue(DIMNUM);
        if (StringUtils.isBlank(dimnum)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择列维字段。", "DatasetSingleEditPlugin_5", "epm-far-formplugin"));
            return;
        }
        Object datasrcid = this.getModel().getValue("datasrcid");
        Long modelId = LongUtil.toLong(datasrcid);
        CloseCallBack closeCallBack = new CloseCallBack(this, SELECT_MEMBER_CLOSE);
        List<String> memeberNumberList = new ArrayList<>(100);
        if (!StringUtils.isEmpty(this.getPageCache().get(MEMBER_NUMBER_LIST))) {
            memeberNumberList = JSON.parseArray(this.getPageCache().get(MEMBER_NUMBER_LIST), String.class);
        }
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId);
        DimensionInfo dim = DimensionUtils.getDimByNumber(modelStrategyEx.getDim().getDimList(), dimnum);
        modelStrategyEx.getDimensionF7().openMutilF7(this, dim, memeberNumberList, closeCallBack, false);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        switch (callBackId) {
            case DATASET_PREVIEW_CONFIRM:
                // On confirmation the page is saved and then previewed. It is inserted when it is
                // a copy or has no dataset_id yet, and edited otherwise. Only a saved dataset has
                // an id for openPreviewPage.
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    DatasetDto dto = prepareSave();

                    String id = (String) getFormCustomParam("dataset_id");
                    if (Objects.equals(Boolean.TRUE, getFormCustomParam("isCopy")) || Objects.isNull(id)) {
                        initDataset(dto);
                        afterInit(dto.getId());
                    } else {
                        editDataset(dto);
                    }
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DatasetSingleNewPlugin_2", "epm-far-formplugin"));
                    openPreviewPage();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves the form into the edit state of a just-inserted dataset. It locks the number, stores
     * the new id, shows preview, clears isCopy and sets EDIT status. The changed show parameter is
     * put back into the page cache so later requests see this state.
     */
    private void afterInit(Long datasetId) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        this.getView().setEnable(false, "number");
        fsp.setCustomParam("dataset_id", String.valueOf(datasetId));
        this.getView().setVisible(true, new String[]{ctl_preview, PREVIEWLABEL});
        fsp.setCustomParam("isCopy", false);
        fsp.setStatus(OperationStatus.EDIT);
        this.getPageCache().put(FormShowParameter.class.getSimpleName(), fsp.toString());
    }

    /**
     * Clears the unsaved-change flag and sets the clicked flag before validating. A failed
     * validation therefore still counts as a save attempt for beforeClosed.
     */
    private DatasetDto prepareSave() {

        this.getPageCache().remove(PROPERTY_CHANGED);
        this.getPageCache().put(CLICK_BTN_OK, "");
        DatasetDto dto = buildDatasetDtoFromPage();
        valid(dto);
        dto.setStyle(DatasetStyleEnum.GUIDE.getType());
        return dto;
    }

    /**
     * Collects every field into a new DTO for saving.
     */
    private DatasetDto buildDatasetDtoFromPage() {
        DatasetDto dto = new DatasetDto();
        dto.setDiscmodelId(getDMModelId());
        // 编辑、复制沿用数据集原分类，新增取列表当前分类
        String storedDto = this.getPageCache().get("datasetDto");
        dto.setCategoryId(storedDto != null ? SerializationUtils.fromJsonString(storedDto, DatasetDto.class).getCategoryId()
                : (Long) getFormCustomParam("categoryid"));
        dto.setType((String) getFormCustomParam("type"));
        dto.setNumber(getStringValue("number"));
        dto.setDimNum(getStringValue(DIMNUM));
        // The cached member list is attached only while a column dimension is set, so members left
        // over from a cleared dimension are not saved.
        if (StringUtils.isNotEmpty(dto.getDimNum())){
            String memberListStr = this.getPageCache().get(MEMBER_NUMBER_LIST);
            if (StringUtils.isNotEmpty(memberListStr)){
                dto.setMemberNum(memberListStr);
            }
        }

        Object name = this.getModel().getValue("name");
        // A multi-language name arrives as a map and is converted only when it is non-empty. Any
        // other value is stored as its string form.
        if (name instanceof Map) {
            if (!((Map) name).isEmpty()) {
                dto.setName(LocaleString.fromMap((Map<String, String>) name));
            }
        } else {
            dto.setName(name.toString());
        }
        dto.setDataSrcType(getStringValue("datasrctype"));
        dto.setDataSrcId(getLongValue("datasrcid"));
        DisModelTypeEnum modelType = DisModelTypeEnum.getModelType(getStringValue("datasrctype"),
                getLongValue("datasrcid"));
        // For a budget source, extendsmodelid holds the budget dataset number, and the source
        // number comes from the budget model.
        if (Objects.equals(modelType, DisModelTypeEnum.EB)) {
            String extendsmodelid = getStringValue("extendsmodelid");
            dto.setEbDataset(extendsmodelid);
            if (LongUtil.isvalidLong(dto.getDataSrcId())) {
                DynamicObject model = EbServiceHelper.getModel(dto.getDataSrcId());
                dto.setDataSrcNumber(model.getString("shownumber"));
            }
        } else {
            // For other sources, a valid id in extendsmodelid is a component id for report slices
            // and an extension model id otherwise. The extension model's number comes from the map
            // that cacheExtmodel stored.
            if (LongUtil.isvalidLong(getLongValue("extendsmodelid"))) {
                if (DataSrcTypeEnum.COMPONENT.getType().equals(getStringValue("datasrctype"))) {
                    dto.setComponentId(getLongValue("extendsmodelid"));
                } else {
                    dto.setExtendsModelId(getLongValue("extendsmodelid"));
                    Map<String, String> id2number = new HashMap<>(2);
                    if (this.getPageCache().get("extmodel") != null) {
                        id2number = (Map<String, String>) SerializationUtils
                                .deSerializeFromBase64(this.getPageCache().get("extmodel"));
                    }
                    dto.setExtendsModelNumber(id2number.get(getStringValue("extendsmodelid")));
                }
            }
            if (LongUtil.isvalidLong(dto.getDataSrcId())) {
                DynamicObject model = BCMDataReader.getModel(dto.getDataSrcId());
                dto.setDataSrcNumber(model.getString("shownumber"));
            }
        }
        dto.setExpression(getStringValue(ctl_expression));

        if (Objects.equals("1", getFormCustomParam("type"))) {
            dto.setValue(getStringValue(ctl_singlevalue));
            dto.setDefValue(getStringValue(ctl_defvalue));
        } else {
            dto.setValue(getStringValue(ctl_mulvalue));
        }

        dto.setValue(getStringValue(Objects.equals("1", getFormCustomParam("type")) ?
                ctl_singlevalue : ctl_mulvalue));
        dto.setGroupBy(getStringValue(ctl_groupby));
        dto.setOrderBy(getStringValue(ctl_orderby));
        dto.setAsc(getStringValue("asc"));
        dto.setTop(getIntValue(ctl_top));
        String scope = (String) getFormCustomParam("scope");
        // Only scope "2" keeps a chapter id. Every other value, including a missing one, is saved
        // as scope "1".
        if (StringUtils.isNotEmpty(scope) && "2".equals(scope)) {
            dto.setScope(scope);
            dto.setChapterId((Long) getFormCustomParam("chapterid"));
        } else {
            dto.setScope("1");
        }
        dto.setValue(dto.value());
        return dto;
    }

    /**
     * Runs the base validation with the extension flag and the member check, and then checks that
     * the number is unique in the current model. An edit excludes its own dataset id from the
     * check. Copy and new pass 0L, so any existing dataset with the same number conflicts.
     */
    private void valid(DatasetDto dto) {
        validDto(dto, isShowExtends(), checkMemberNum());

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (status != null && status.equals(OperationStatus.EDIT)) {
            Boolean isCopy = (Boolean) getFormCustomParam("isCopy");
            // 复制场景
            if (Boolean.TRUE.equals(isCopy)) {
                DatasetServiceHelper.checkDatasetNumber(dto.getNumber(), getDMModelId(), 0L);
            } else {
                String datasetId = (String) getFormCustomParam("dataset_id");
                DatasetServiceHelper.checkDatasetNumber(dto.getNumber(), getDMModelId(), Long.parseLong(datasetId));
            }
        } else {
            DatasetServiceHelper.checkDatasetNumber(dto.getNumber(), getDMModelId(), 0L);
        }
    }

    /**
     * Checks a comma-separated group-by list against the values the client currently holds for the
     * group-by combo. If that combo has no items the check is skipped. Blank entries are ignored.
     * The first unknown or repeated entry returns a message. For example, "A,B,A" with items {A,B}
     * reports A as repeated, and an empty string means the list is valid.
     */
    private String checkValidDimsForGroupby(String expression) {
        String[] expressions = expression.split(",");
        Set<String> set = new HashSet<>(8);

        Set<String> items = getComboItems(ctl_groupby);

        if (items.size() == 0) {
            return "";
        }

        for (String s : expressions) {
            if(StringUtils.isBlank(s)){
                continue;
            }
            if (!items.contains(s) || set.contains(s)) {
                if (!items.contains(s)) {
                    return String.format(ResManager.loadKDString("无法识别“维度组合”中的%1$s 的 %2$s，请确认该维度存在 。", "DatasetSingleNewPlugin_34", "epm-far-formplugin"), expression,s) ;
                }
                else if (set.contains(s)) {
                    return String.format(ResManager.loadKDString("“维度组合”中的%1$s 的 %2$s重复 。", "DatasetSingleNewPlugin_35", "epm-far-formplugin"),expression,s) ;
                }
            }
            if (items.contains(s)) {
                set.add(s);
            }
        }

        return "";
    }

    /**
     * Checks an order-by list. When group-by has entries, every order-by entry must be one of
     * them, and a mismatch throws instead of returning a message. Without a group-by, the entries
     * are checked like checkValidDimsForGroupby: against the group-by combo's items, with unknown
     * or repeated entries reported as text.
     */
    private String checkValidDimsForOrderby(String expression) {
        String[] expressions = expression.split(",");
        String[] groupbys = getStringValue(ctl_groupby).split(",");
        Set<String> set = new HashSet<>(8);

        Set<String> items = getComboItems(ctl_groupby);
        if (items.size() == 0) {
            return "";
        }

        List<String> grouplist = Arrays.stream(groupbys).filter(StringUtils::isNotBlank).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(grouplist)) {
            for (String g : expressions) {
                if (StringUtils.isBlank(g)) {
                    continue;
                }
                if (!grouplist.contains(g)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("排序字段%1$s 不在分组字段%2$s中 。", "DatasetSingleNewPlugin_43", "epm-far-formplugin"), g, getStringValue(ctl_groupby)));
                }
                set.add(g);
            }
        }else {
            for (String s : expressions) {
                if(StringUtils.isBlank(s)){
                    continue;
                }
                if (!items.contains(s) || set.contains(s)) {
                    if (!items.contains(s)) {
                        return String.format(ResManager.loadKDString("无法识别“维度组合”中的%1$s 的 %2$s，请确认该维度存在 。", "DatasetSingleNewPlugin_34", "epm-far-formplugin"), expression,s) ;
                    }
                    else if (set.contains(s)) {
                        return String.format(ResManager.loadKDString("“维度组合”中的%1$s 的 %2$s重复 。", "DatasetSingleNewPlugin_35", "epm-far-formplugin"),expression,s) ;
                    }
                }
                if (items.contains(s)) {
                    set.add(s);
                }
            }
        }


        return "";
    }

    /**
     * Reads the combo's items from the client-side control state. Every String element of each
     * inner list under "st" is collected into the set. If the state is not a map, the result is an
     * empty set, and callers then skip their check.
     */
    private Set<String> getComboItems(String comboEditKey) {

        Object controlMetaState = this.getClientViewProxy().getControlMetaState(comboEditKey);

        Set<String> valueSet = new HashSet<>();
        if (controlMetaState instanceof Map) {
            Object metaState = ((Map) controlMetaState).get("st");
            ArrayList<Object> viewStateList = (ArrayList) metaState;
            for (int i = 0; i < viewStateList.size(); i++) {
                Object comboItem = viewStateList.get(i);
                if (comboItem instanceof List) {
                    Iterator iter = ((List) comboItem).iterator();
                    while (iter.hasNext()) {
                        Object comboContent = iter.next();
                        if (comboContent instanceof String) {
                            valueSet.add((String) comboContent);
                        }
                    }
                }
            }
        }
        return valueSet;
    }

    private void batchSetVisible(boolean b, String... keys) {
        this.getView().setVisible(b, keys);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Any change marks the page as modified, so preview will ask to save first.
        this.getPageCache().put(PROPERTY_CHANGED, "");
        IDataModel dataModel = this.getModel();
        String propertyName = e.getProperty().getName();
        String dataSrcType = (String) dataModel.getValue("datasrctype");
        switch (propertyName) {
            // A new data source type resets the source model, the extension and the expression
            // through setDataSrcTypeComboEdit.
            case "datasrctype":
                if (StringUtils.isEmpty(dataSrcType)) {
                    return;
                }
                setDataSrcTypeComboEdit(dataSrcType);
                break;
            case ctl_expression:
            case ctl_singlevalue:
            case ctl_mulvalue:
            case ctl_defvalue:
            case ctl_groupby:
            case ctl_orderby:
            case ctl_top:
                // An emptied default value is put back to "3" straight away.
                if (ctl_defvalue.equals(propertyName)) {
                    Object newValue = e.getChangeSet()[0].getNewValue();
                    if (newValue == null || newValue.toString().isEmpty()) {
                        dataModel.setValue(ctl_defvalue, "3");
                    }
                }
                // When the details text already holds this field's value, the change came from the
                // details branch below. Returning here stops details and fields from rewriting
                // each other in a loop.
                if (checktheSame(propertyName)) {
                    return;
                }
                buildOrderbySortby();
                buildDetails();
                this.loadDimNum();
                break;
            // The user edited the details text directly. It is parsed back into the separate
            // fields, unless they already match.
            case "details":
                if (checktheSame(propertyName)) {
                    return;
                }
                List<String> list = findExpression();
                if (CollectionUtils.isEmpty(list)) {
                    return;
                }
                String type = (String) this.getFormCustomParam("type");
                // 单值取数
                if ("1".equals(type)) {
                    dataModel.setValue(ctl_expression, list.get(0));
                    if (isShowExtends()) {
                        dataModel.setValue(ctl_singlevalue, trimExtSelectNumbers(list.get(1)));
                    }
                    dataModel.setValue(ctl_defvalue, DatasetDto.getDefValueByName(list.get(2)));
                } else {
                    dataModel.setValue(ctl_expression, list.get(0));
                    // The value is taken from the details text only while the extension switch is
                    // on. It is filtered to fields the extension model offers.
                    if (isShowExtends()) {
                        dataModel.setValue(ctl_mulvalue, trimExtSelectNumbers(list.get(1)));
                    }
                    dataModel.setValue(ctl_groupby, list.get(2));
                    dataModel.setValue(ctl_orderby, list.get(3));
                    dataModel.setValue(ctl_top, list.get(4));
                    // Multi-row: the parts are expression, value, group-by, order-by and top.
                    // Group-by and order-by problems are shown as an error notice instead of
                    // blocking the edit, although an order-by entry outside the group-by still
                    // throws.
                    String msg = checkValidDimsForGroupby(list.get(2)) + checkValidDimsForOrderby(list.get(3));
                    if (StringUtils.isNotEmpty(msg)){
                        this.getView().showErrorNotification(msg);
                    }
                }
                buildOrderbySortby();
                break;
            case "showdetails":
                showDetails();
                break;
            case "extends":
                setExtendsComboEdit((Boolean) this.getValue(propertyName));
                break;
            case "datasrcid":
                setDataSrcIdComboEdit(LongUtil.toLong(this.getModel().getValue("datasrcid")));
                break;
            case "extendsmodelid":
                Object value = this.getValue(propertyName);
                if (Objects.isNull(value) || StringUtil.isEmptyString(value.toString())) {
                    return;
                }
                // For a budget source, picking a different budget dataset clears the expression,
                // which belongs to the previous dataset.
                if (Objects.equals(DisModelTypeEnum.getModelType(dataSrcType, LongUtil.toLong(this.getModel().getValue("datasrcid"))), DisModelTypeEnum.EB)) {
                    clearValue(ctl_expression);
                    return;
                }

                // Only numeric ids go on to rebuild the value combo or the slice expression.
                if (!LongUtil.isvalidLong(value)) {
                    return;
                }
                DatasetDto datasetDto = new DatasetDto();
                datasetDto.setDataSrcType(dataSrcType);
                if (DataSrcTypeEnum.COMPONENT.getType().equals(dataSrcType)) {
                    datasetDto.setComponentId(LongUtil.toLong(value));
                } else {
                    datasetDto.setExtendsModelId(LongUtil.toLong(value));
                }

                setExtendsIDComboEdit(datasetDto);
                break;
            case DIMNUM:
                // Changing the column dimension drops the members chosen for the previous
                // dimension, both in the field and in the cache.
                initEmptyValueByKey(ctl_memnum);
                this.getPageCache().put(MEMBER_NUMBER_LIST, null);
                break;
            default:
                break;
        }
    }

    private void initEmptyValueByKey(String... keys) {
        for (String key : keys) {
            this.getModel().setValue(key, "");
        }
    }

    /**
     * A report slice replaces the expression-editing controls. They are hidden and the extension
     * combo is shown captioned as the slice picker. Passing false reverses this and restores the
     * extension model caption.
     */
    private void fillIsComponent(boolean isComponent) {
        batchSetVisible(!isComponent, new String[]{"extends", ctl_guide, ctl_expression, "details", "showdetails"});
        ComboEdit edit = (ComboEdit) getControl("extendsmodelid");
        String msg = isComponent ? ResManager.loadKDString("报表切片", "DatasetSingleEditPlugin_2", "epm-far-formplugin") : ResManager.loadKDString("拓展模型", "DatasetSingleEditPlugin_3", "epm-far-formplugin");
        edit.setCaption(new LocaleString(msg));
        edit.setVisible("", isComponent);
    }

    /**
     * Builds an expression from a report slice. Invalid ids are ignored. A slice with a floating
     * area is refused and the selection reset to 0. Each page dimension becomes "S.$Cur". Each
     * entry of dimValues is split on "#" by position, and the members at position i belong to the
     * i-th dimKey. For example, keys with short numbers A and B, and values ["m1#n1","m2#n1"],
     * give "A.{m1;m2},B.n1"; the order inside braces follows HashSet order.
     */
    private void buildComponentExpression(Object newValue) {
        if (newValue == null || StringUtil.isEmptyString(newValue.toString()) || !LongUtil.isvalidLong(newValue)) {
            return;
        }

        Long componentId = LongUtil.toLong(newValue);
        if (BCMMsServiceHelper.reportsectionCheckArea(componentId)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前切片包含浮动区域，暂不支持选择。", "DatasetSingleEditPlugin_4", "epm-far-formplugin"));
            this.getModel().setValue("extendsmodelid", 0L);
            return;
        }
        StringBuilder sb = new StringBuilder();
        ReportDimResult reportDimResult = BCMMsServiceHelper.reportDimResultQueryData(componentId);
        //页码维度
        String pageDim = reportDimResult.getPageDim();
        List<String> list = (List<String>) JacksonUtils.fromJson(pageDim, List.class);
        for (String dim : list) {
            String shortNumber = getShortNumber(dim);
            sb.append(shortNumber).append(".").append("$Cur").append(",");
        }

        //切片取数
        LinkedHashSet<String> dimKeys = reportDimResult.getDimKeys();
        List<String> dimValues = reportDimResult.getDimValues();

        Map<Integer, Set<String>> members = Maps.newHashMapWithExpectedSize(16);
        for (String dimValue : dimValues) {
            if (StringUtils.isEmpty(dimValue)) {
                continue;
            }
            String[] split = dimValue.split("#");
            for (int i = 0; i < split.length; i++) {
                if (members.containsKey(i)) {
                    members.get(i).add(split[i]);
                } else {
                    Set<String> sets = Sets.newHashSetWithExpectedSize(16);
                    sets.add(split[i]);
                    members.put(i, sets);
                }
            }
        }
        // dimKeys are walked in insertion order so that index lines up with the "#" positions of
        // dimValues. A key with no members still advances the index.
        int index = 0;
        for (String dimKey : dimKeys) {
            String shortNumber = getShortNumber(dimKey);
            Set<String> strings = members.get(index);
            index++;
            if (CollectionUtils.isEmpty(strings)) {
                continue;
            }
            sb.append(shortNumber).append(".");
            if (strings.size() == 1) {
                for (String s1 : strings) {
                    sb.append(s1);
                }
                sb.append(",");
            } else {
                sb.append("{");
                for (String s1 : strings) {
                    sb.append(s1).append(";");
                }
                sb.deleteCharAt(sb.length() - 1);
                sb.append("},");
            }

        }
        // Removes the trailing comma that each appended segment leaves behind.
        String substring = sb.substring(0, sb.length() - 1);
        this.getModel().setValue(ctl_expression, substring);
    }

    /**
     * Takes the short number from the fixed dimension types first. Other dimensions are looked up
     * in the source model's dimension table.
     */
    private String getShortNumber(String number) {
        String shortNumber = DimTypesEnum.getShortNumberByNumber(number);
        if (StringUtils.isNotEmpty(shortNumber)) {
            return shortNumber;
        }
        return getShortNumberByCache(number);

    }

    /**
     * The first lookup for a model reads its dimension numbers and short numbers and caches them
     * as JSON under a per-model key. Later lookups parse the cached map. An unknown number returns
     * null.
     */
    private String getShortNumberByCache(String number) {

        Object modelId = this.getModel().getValue("datasrcid");
        String mapStr = getPageCache().get(SHORT_NUMBER_MAP + modelId);
        if (StringUtils.isNotEmpty(mapStr)) {
            return JSONObject.parseObject(mapStr, new TypeReference<Map<String, String>>() {
            }).get(number);
        }

        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension", "number,shortnumber",
                new QFilter[]{new QFilter("model", "=", LongUtil.toLong(modelId))});
        Map<String, String> map = Maps.newHashMapWithExpectedSize(dcs.size());
        dcs.forEach(t -> {
            String s = map.put(t.getString("number"), t.getString("shortnumber"));
        });

        getPageCache().put(SHORT_NUMBER_MAP + modelId, JSON.toJSONString(map));

        return map.get(number);
    }

    /**
     * Rebuilds the details text from the current fields for the form's type. An empty top becomes
     * 0.
     */
    private void buildDetails() {
        DatasetDto dto = new DatasetDto();
        dto.setExpression(getStringValue(ctl_expression));
        dto.setValue(getStringValue(Objects.equals("1", getFormCustomParam("type")) ?
                ctl_singlevalue : ctl_mulvalue));
        dto.setDefValue(getStringValue(ctl_defvalue));
        dto.setGroupBy(getStringValue(ctl_groupby));
        dto.setOrderBy(getStringValue(ctl_orderby));
        dto.setTop(getIntValue(ctl_top));
        this.getModel().setValue("details", dto
                .buildDetails((String) this.getFormCustomParam("type")));
    }

    /**
     * Returns true when the details text already agrees with this field, which tells
     * propertyChanged to stop. Details that cannot be parsed throw. For the "details" key itself,
     * single-value details must have exactly 3 parts and multi-row details exactly 5, and every
     * part is compared. For other fields, only the part at their index is compared. An index past
     * the end counts as the same: in a 3-part single-value list, orderby (index 3) and top (index
     * 4) are never rebuilt.
     */
    private boolean checktheSame(String key) {
        String currentValue = getStringValue(key);
        List<String> list = findExpression();
        if (CollectionUtils.isEmpty(list)) {
            throw new KDBizException(ResManager.loadKDString("取数表达式中参数数量与应有数量不符，请检查取数表达式设置。", "DatasetSingleNewPlugin_52", "epm-far-formplugin"));
        }
        String type = (String) this.getFormCustomParam("type");
        int index = 0;
        if ("details".equals(key)) {
            if ("1".equals(type)) {
                if (list.size() != 3) {
                    throw new KDBizException(ResManager.loadKDString("取数表达式中参数数量与应有数量不符，请检查取数表达式设置。", "DatasetSingleNewPlugin_52", "epm-far-formplugin"));
                }
                if (Objects.equals(list.get(0), getStringValue(ctl_expression)) &&
                        Objects.equals(list.get(1), getStringValue(ctl_singlevalue)) &&
                        Objects.equals(list.get(2), getStringValue(ctl_defvalue))
                ) {
                    return true;
                }
            } else {
                if (list.size() != 5) {
                    throw new KDBizException(ResManager.loadKDString("取数表达式中参数数量与应有数量不符，请检查取数表达式设置。", "DatasetSingleNewPlugin_52", "epm-far-formplugin"));
                }
                if (Objects.equals(list.get(0), getStringValue(ctl_expression)) &&
                        Objects.equals(list.get(1), getStringValue(ctl_mulvalue)) &&
                        Objects.equals(list.get(2), getStringValue("groupBy")) &&
                        Objects.equals(list.get(3), getStringValue("orderBy")) &&
                        Objects.equals(list.get(4), getStringValue(ctl_top))
                ) {
                    return true;
                }
            }
            return false;
        }

        switch (key) {
            case ctl_expression:
                index = 0;
                break;
            case ctl_singlevalue:
            case ctl_mulvalue:
                index = 1;
                break;
            case ctl_defvalue:
                index = 2;
                break;
            case ctl_groupby:
                index = 2;
                break;
            case ctl_orderby:
                index = 3;
                break;
            case ctl_top:
                index = 4;
                break;
            default:
                break;
        }

        if (index < list.size() && !Objects.equals(currentValue, list.get(index))) {
            return false;
        }
        return true;
    }

    /**
     * An empty expression has no dimensions, so the group and order combos, their values, top, the
     * member selection and the column dimension are all cleared. Otherwise both combos are
     * refilled from the expression's dimensions, keeping whichever current values are still valid.
     */
    private void buildOrderbySortby() {
        if (StringUtils.isEmpty(getStringValue(ctl_expression))) {
            clearComboEdit(ctl_groupby, ctl_orderby);
            clearValue(ctl_groupby, ctl_orderby, ctl_top, ctl_memnum,"dimnum");
            ComboEdit comboEdit = (ComboEdit) getControl("dimnum");
            List<ComboItem> data = new ArrayList<>(16);
            comboEdit.setComboItems(data);
            return;
        }
        List<String> dims = DatasetExpressionHelper.getExpressionDimList(getStringValue(ctl_expression),
                getDMModelId(), (Long) getFormCustomParam("chapterid"));
        // 分组 设置维度选择项
        setGroupComboEdit(dims, getStringValue(ctl_groupby), getStringValue("extendsmodelid"));

        // 设置排序维度选项
        setOrderComboEdit(dims, getStringValue(ctl_orderby), getStringValue(ctl_groupby));
    }

    private void clearComboEdit(String... params) {
        for (String param : params) {
            ComboEdit comobo = (ComboEdit) getControl(param);
            comobo.setComboItems(Collections.emptyList());
        }

    }

    private boolean isShowExtends() {
        Boolean showExtends = (Boolean) this.getModel().getValue("extends");
        return Boolean.TRUE.equals(showExtends);
    }

    /**
     * Keeps only the comma-separated entries that are in the cached extension field set. Entries
     * are trimmed, duplicates are removed and input order is kept. FMONEY passes unchanged. With
     * no cache, the result is empty. Example: "F1, F2,F1,X" with {F1,F2} cached gives "F1,F2".
     */
    private String trimExtSelectNumbers(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "";
        }
        if ("FMONEY".equals(value)) {
            return value;
        }

        String[] array = value.split(",");
        if (array == null || array.length <= 0) {
            return "";
        }

        String cache = this.getPageCache().get(EXTENDS_SELECT_NUMBERS_CACHE);
        if (cache == null || cache.isEmpty()) {
            return "";
        }

        Set<String> extSelectNums = (Set<String>) this.deSerializedBytes(cache);
        if (extSelectNums == null || extSelectNums.isEmpty()) {
            return "";
        }

        List<String> list = new ArrayList<>(8);
        for (String ele : array) {
            ele = ele.trim();
            if (extSelectNums.contains(ele) && !list.contains(ele)) {
                list.add(ele);
            }
        }

        return list.isEmpty() ? "" : String.join(",", list);
    }

    /**
     * Splits the details text into its parts. An empty result makes checktheSame throw.
     */
    private List<String> findExpression() {
        String details = getStringValue("details");
        return DatasetServiceHelper.findExpressionRegex(details);
    }

    /**
     * Resets the form for a new source type. It stores the type, clears the source model, switches
     * the extension off and hides the extension controls. Then it shows only what this type uses
     * and sets the captions. Unknown types throw.
     */
    private void setDataSrcTypeComboEdit(String dataSrcType) {
        if (StringUtils.isEmpty(dataSrcType)) {
            return;
        }
        this.getModel().setValue("datasrctype", dataSrcType);
        this.getModel().setValue("datasrcid", null);
        ModelInfo dmModel = getDMModel();
        String modelType = dmModel.getModelType();
        setExtendsComboEdit(false);
        FieldEdit fieldEdit = (FieldEdit) getControl("extends");
        fieldEdit.setVisible("", false);
        ComboEdit extendsModelIdComboEdit = (ComboEdit) getControl("extendsmodelid");
        extendsModelIdComboEdit.setVisible("", false);
        ComboEdit dataSrcIdComboEdit = (ComboEdit) getControl("datasrcid");
        DataSrcTypeEnum typeEnum = DataSrcTypeEnum.getByType(dataSrcType);
        if (Objects.isNull(typeEnum)) {
            throw new KDBizException(ResManager.loadKDString("未知的数据源类型,暂不支持。",
                    "DatasetSingleNewPlugin_56", "epm-far-formplugin"));
        }
        switch (typeEnum) {
            case CURRENT_MODEL:
                // Only a merge (CM) current model may use extension models. A budget current model
                // shows the budget dataset combo instead. Both use the current model as source.
                if (DisModelTypeEnum.CM.getType().equalsIgnoreCase(dmModel.getModelType())) {
                    fieldEdit.setVisible("", true);
                }
                dataSrcIdComboEdit.setCaption(new LocaleString(ResManager.loadKDString("当前体系", "DatasetSingleNewPlugin_44", "epm-far-formplugin")));
                if (DisModelTypeEnum.EB.getType().equals(modelType)) {
                    extendsModelIdComboEdit.setVisible("", true);
                    extendsModelIdComboEdit.setCaption(new LocaleString(ResManager.loadKDString("预算数据集", "DatasetSingleNewPlugin_57", "epm-far-formplugin")));
                }
                this.getModel().setValue("datasrcid", dmModel.getId());
                break;
            case MERGE_MODEL:
                fieldEdit.setVisible("", true);
                dataSrcIdComboEdit.setCaption(new LocaleString(ResManager.loadKDString("合并体系", "DatasetSingleNewPlugin_11", "epm-far-formplugin")));
                break;
            case COMPONENT:
                dataSrcIdComboEdit.setCaption(new LocaleString(ResManager.loadKDString("合并体系", "DatasetSingleNewPlugin_11", "epm-far-formplugin")));
                extendsModelIdComboEdit.setVisible("", true);
                extendsModelIdComboEdit.setCaption(new LocaleString(ResManager.loadKDString("报表切片", "DatasetSingleEditPlugin_2", "epm-far-formplugin")));
                this.getModel().setValue("datasrcid", dmModel.getId());
                break;
            case RPT_MODEL:
                dataSrcIdComboEdit.setCaption(new LocaleString(ResManager.loadKDString("财务体系", "DatasetSingleNewPlugin_58", "epm-far-formplugin")));
                break;
            case EB_MODEL:
                extendsModelIdComboEdit.setVisible("", true);
                extendsModelIdComboEdit.setCaption(new LocaleString(ResManager.loadKDString("预算数据集", "DatasetSingleNewPlugin_57", "epm-far-formplugin")));
                dataSrcIdComboEdit.setCaption(new LocaleString(ResManager.loadKDString("预算体系", "DatasetSingleNewPlugin_55", "epm-far-formplugin")));
                break;
            default:
                break;
        }
        // Report slices hide the expression controls. The column-dimension and sorting controls
        // follow needShowDimNum. The source-model list is rebuilt last, and the expression is
        // cleared because it belonged to the previous source.
        batchSetVisible(!Objects.equals(typeEnum, DataSrcTypeEnum.COMPONENT), ctl_expression, "details", ctl_guide, "showdetails");
        this.batchSetVisible(needShowDimNum(typeEnum, modelType), DIMNUM, ctl_memnum, ctl_memberselect, ctl_groupby, ctl_orderby, ctl_top, ctl_radioasc, ctl_radiodesc);
        this.buildModelComboEdit();
        clearValue(ctl_expression);
    }

    private void clearValue(String... params) {
        for (String param : params) {
            this.getModel().setValue(param, "");
        }
    }

    /**
     * Column-dimension, grouping and sorting controls apply only to non-single datasets whose
     * source is not a budget model. This includes a current model of budget type.
     */
    private boolean needShowDimNum(DataSrcTypeEnum typeEnum, String modelType) {
        if (Objects.equals(this.getFormCustomParam("type"), DataSetTypeEnum.SINGLE_VALUED.getType())) {
            return false;
        }
        if (Objects.equals(typeEnum, DataSrcTypeEnum.EB_MODEL)) {
            return false;
        }
        if (Objects.equals(typeEnum, DataSrcTypeEnum.CURRENT_MODEL) && DisModelTypeEnum.EB.getType().equals(modelType)) {
            return false;
        }
        return true;
    }

    /**
     * Fills the source-model combo for the selected type. Current-model and report-slice sources
     * offer only the current model, and only if its strategy lists it among the usable models.
     * Other types offer every usable model of that kind except the current one, and clear the
     * selection.
     */
    private void buildModelComboEdit() {
        DynamicObject sourceModel = this.getOriginSourceModel();
        if (Objects.isNull(sourceModel)) {
            return;
        }
        String dataSrcType = getStringValue("datasrctype");
        DataSrcTypeEnum typeEnum = DataSrcTypeEnum.getByType(dataSrcType);
        if (Objects.isNull(typeEnum)) {
            return;
        }
        this.getView().getFormShowParameter().getAppId();
        switch (typeEnum) {
            case CURRENT_MODEL:
            case COMPONENT:
                DisModelTypeEnum type = DisModelTypeEnum.getModelType(dataSrcType, sourceModel.getLong("id"));
                IModel strategy = ModelStrategy.getStrategy(type);
                List<DynamicObject> useModels = strategy.getUseModels();
                if (CollectionUtils.isEmpty(useModels)) {
                    return;
                }
                Optional<DynamicObject> any = useModels.stream().filter(dy -> Objects.equals(dy.getLong("id"), sourceModel.getLong("id"))).findAny();
                if (!any.isPresent()) {
                    return;
                }
                DynamicObjectCollection collection = new DynamicObjectCollection();
                collection.add(sourceModel);
                this.buildDataSrcIdComboEdit(collection, true);
                break;
            case MERGE_MODEL:
                strategy = ModelStrategy.getStrategy(DisModelTypeEnum.CM);
                buildDataSrcIdComboEdit(strategy.getUseModels(), false);
                this.getModel().setValue("datasrcid", "");
                break;
            case RPT_MODEL:
                strategy = ModelStrategy.getStrategy(DisModelTypeEnum.RPT);
                buildDataSrcIdComboEdit(strategy.getUseModels(), false);
                this.getModel().setValue("datasrcid", "");
                break;
            case EB_MODEL:
                strategy = ModelStrategy.getStrategy(DisModelTypeEnum.EB);
                buildDataSrcIdComboEdit(strategy.getUseModels(), false);
                this.getModel().setValue("datasrcid", "");
                break;
            default:
                break;
        }
    }

    /**
     * Loads the extension models of the selected source. With no source model, the combo gets its
     * default caption and no items. Otherwise the value combo and the extension selection are
     * cleared first, so no value from the previous extension model remains.
     */
    private void setExtendsComboEdit() {
        Long modelId = getLongValue("datasrcid");
        if (modelId == 0) {
            ComboEdit comboEdit = (ComboEdit) getControl("extendsmodelid");
            comboEdit.setCaption(new LocaleString(ResManager.loadKDString("拓展模型", "DatasetSingleEditPlugin_3", "epm-far-formplugin")));
            comboEdit.setComboItems(null);
            return;
        }
        List<ComboItem> items = new ArrayList<>(16);
        String controlKey = getValueKey();
        ComboEdit comboEdit = (ComboEdit) getControl(controlKey);
        comboEdit.setComboItems(items);
        clearValue(controlKey, "extendsmodelid");
        String dataSrcType = (String) getValue("datasrctype");
        List<Tuple<String, String, String>> data = fidmDimService.getExtendsModel(dataSrcType, modelId);

        this.cacheExtmodel(data);
        this.buildComboEditForTuple(data, "extendsmodelid");
    }

    /**
     * Stores a map from p3, the value used for each extension combo item, to p1.
     * buildDatasetDtoFromPage reads p1 back as the extension model number.
     */
    private void cacheExtmodel(List<Tuple<String, String, String>> data) {
        Map<String, String> id2number = new HashMap<>(data.size());
        for (Tuple<String, String, String> one : data) {
            id2number.put(one.p3, one.p1);
        }
        this.getPageCache().put("extmodel", SerializationUtils.serializeToBase64(id2number));
    }

    /**
     * Fills group-by items from the expression dimensions. A non-empty value has its blank entries
     * removed before being written back. The column-dimension combo is then limited to the grouped
     * dimensions, using the "value;caption" entries of the model's dimension map. An empty
     * group-by leaves the column-dimension combo as it was.
     */
    private void setGroupComboEdit(List<String> dims, String value, String ebDataset) {
        buildComboEdit(dims, ctl_groupby);

        if (!StringUtils.isEmpty(value)) {
            String[] all = value.split(",");
            String newvalue = Arrays.stream(all).filter(s1 -> StringUtils.isNotEmpty(s1) && StringUtils.isNotEmpty(s1.trim())).collect(Collectors.joining(","));
            this.getModel().setValue(ctl_groupby, newvalue);

            if (StringUtils.isBlank(newvalue)) {
                return;
            }
            Long modelId = getLongValue("datasrcid");
            ComboEdit comboEdit = (ComboEdit) getControl("dimnum");
            List<ComboItem> data = new ArrayList<>(16);
            Map<String, String> map = ModelStrategy.getStrategy(DisModelTypeEnum.getModelType(getStringValue("datasrctype"),
                    modelId)).getDimensionNumber2nameMap(modelId, ebDataset);
            for (String dim : all) {
                String s = map.get(dim);
                if (StringUtils.isBlank(s)) {
                    continue;
                }
                String[] split = s.split(";");
                data.add(new ComboItem(new LocaleString(split[1]), split[0]));
            }
            comboEdit.setComboItems(data);
        }
    }

    /**
     * Order-by candidates are the non-blank group-by entries when any exist, and the expression
     * dimensions otherwise. The current value is cut down to those candidates. Example: group-by
     * "A,B" with order-by "B,C" gives items A and B, and the value "B".
     */
    private void setOrderComboEdit(List<String> dims, String value, String groupby) {
        if (StringUtils.isEmpty(groupby) || Arrays.stream(groupby.split(",")).allMatch(s -> StringUtils.isEmpty(s) || StringUtils.isEmpty(s.trim()))) {
            buildComboEdit(dims, ctl_orderby);
        }else {
            String[] scope = groupby.split(",");
            dims = Arrays.stream(scope)
                    .filter(s -> StringUtils.isNotEmpty(s) && StringUtils.isNotEmpty(s.trim()))
                    .collect(Collectors.toList());
            buildComboEdit(dims, ctl_orderby);

        }
        if (!StringUtils.isEmpty(value)) {
            String[] all = value.split(",");
            List<String> finalDims = dims;
            String newvalue = Arrays.stream(all).filter(s -> StringUtils.isNotEmpty(s) && finalDims.contains(s) && StringUtils.isNotEmpty(s.trim()))
                    .collect(Collectors.joining(","));
            this.getModel().setValue(ctl_orderby, newvalue);
        }

    }

    /**
     * Items use p3 as the value and "p1 p2" as the caption. A null or empty list leaves an empty
     * combo.
     */
    private void buildComboEditForTuple(List<Tuple<String, String, String>> data, String comboEditKey) {
        ComboEdit comboEdit = (ComboEdit) getControl(comboEditKey);
        comboEdit.setCaption(new LocaleString(ResManager.loadKDString("拓展模型", "DatasetSingleEditPlugin_3", "epm-far-formplugin")));
        List<ComboItem> items = new ArrayList<>(16);
        if (data == null || data.size() <= 0) {
            comboEdit.setComboItems(items);
            return;
        }
        for (Tuple<String, String, String> s : data) {
            items.add(new ComboItem(new LocaleString(s.p1 + " " + s.p2), s.p3));
        }
        comboEdit.setComboItems(items);

    }

    /**
     * Captions come from the source model's dimensions, keyed by short number. Collectors.toMap
     * throws if two dimensions share a short number, and a dimension not found gets a null
     * caption.
     */
    private void buildComboEdit(List<String> dims, String comboEditKey) {
        ComboEdit comboEdit = (ComboEdit) this.getControl(comboEditKey);
        List<ComboItem> items = new ArrayList<>(16);
        if (dims == null || dims.size() <= 0) {
            comboEdit.setComboItems(items);
            return;
        }
        DisModelTypeEnum modelType = DisModelTypeEnum.getModelType(getStringValue("datasrctype"), getLongValue("datasrcid"));
        List<DimensionInfo> dimList = new ModelStrategyEx(getLongValue("datasrcid"), modelType.getType()).getDim().getDimList();
        Map<String, String> shortNumberMap = dimList.stream()
                .collect(Collectors.toMap(DimensionInfo::getShortNumber, DimensionInfo::getName));

        for (String dim : dims) {
            items.add(new ComboItem(new LocaleString(shortNumberMap.get(dim)), dim));
        }
        comboEdit.setComboItems(items);
    }

    /**
     * Items are labelled "shownumber name" with the id as value. Unless isCurrent is set, the
     * current disclosure model is left out, so it cannot be picked as an outside source.
     */
    private void buildDataSrcIdComboEdit(List<DynamicObject> array, boolean isCurrent) {
        ComboEdit comboEdit = (ComboEdit) getControl("datasrcid");
        List<ComboItem> items = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(array)) {
            comboEdit.setComboItems(items);
            return;
        }
        for (DynamicObject dyn : array) {
            if (!isCurrent && Objects.equals(getDMModelId(), dyn.getLong("id"))) {
                continue;
            }
            items.add(new ComboItem(new LocaleString(dyn.getString("shownumber") + " " + dyn.getString("name")), dyn.getString("id")));
        }
        comboEdit.setComboItems(items);
    }

    /**
     * Reads a field as text. Null becomes "", and the text is trimmed with carriage returns and
     * line feeds removed. The numeric getters below build on this.
     */
    private String getStringValue(String key) {
        Object value = this.getModel().getValue(key);
        if (value == null) {
            return "";
        }
        return removeSpecialValue(value.toString().trim());
    }

    /**
     * An empty field gives 0, which callers treat as "no model". Text that is not a number throws
     * NumberFormatException.
     */
    private Long getLongValue(String key) {
        String stringValue = getStringValue(key);
        if (StringUtils.isEmpty(stringValue)) {
            return 0L;
        }
        return Long.valueOf(stringValue);
    }

    private Integer getIntValue(String key) {
        String stringValue = getStringValue(key);
        if (StringUtils.isEmpty(stringValue)) {
            return 0;
        }
        return Integer.valueOf(stringValue);
    }

    /**
     * Drops empty comma-separated segments: "A,,B" becomes "A,B".
     */
    private String formatMultiSelectStr(String by) {
        if (StringUtils.isEmpty(by)) {
            return "";
        }
        List<String> list = new ArrayList<>(8);
        String[] parts = by.split(",");
        for (String one : parts) {
            if (StringUtils.isNotEmpty(one)) {
                list.add(one);
            }
        }
        return String.join(",", list);
    }

    private void showConfirmOnPreview() {
        this.getView().showConfirm(ResManager.loadKDString("数据已修改，是否保存并跳转至预览页面？",
                "DatasetSingleNewPlugin_40", "epm-far-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DATASET_PREVIEW_CONFIRM, this));
    }

    /**
     * Preview needs a stored dataset id, so an unsaved form does nothing here.
     */
    private void openPreviewPage() {
        String id = (String) getFormCustomParam("dataset_id");
        if (id == null) {
            return;
        }
        DatasetServiceHelper.openPreviewPage(getView(), this, getDMModelId(), Long.parseLong(id));
    }

    /**
     * Opens the dimension guide. It needs a source type and a valid source id. Dimension variables
     * are allowed only when the source model is of the same type as the current model. A budget
     * source needs a budget dataset and uses its own guide form. The guide opens as a modal, and
     * its result expression comes back through DATASET_GUIDE_CLOSE.
     */
    private void openGuidePage() {
        ModelInfo dmModel = this.getDMModel();
        Long datasrcid = getLongValue("datasrcid");
        String dataSrcType = getStringValue("datasrctype");
        if (StringUtils.isEmpty(dataSrcType) || !LongUtil.isvalidLong(datasrcid)) {
            return;
        }
        DisModelTypeEnum modelType = DisModelTypeEnum.getModelType(dataSrcType, datasrcid);
        // 是否是当前体系
        boolean isCurrentApp = Objects.equals(dmModel.getModelType(), modelType.getType());
        String expression = getStringValue(ctl_expression);
        // 非当前体系时, 表达式不支持维度变量
        if (!isCurrentApp && DatasetSpecialVarHelper.isContain(expression)) {
            throw new KDBizException(ResManager.loadKDString("非当前体系相同数据来源应用，不支持维度变量。", "DatasetSingleEditPlugin_56", "epm-far-formplugin"));
        }

        FormShowParameter fsp = new FormShowParameter();
        if (Objects.equals(modelType, DisModelTypeEnum.EB)) {
            String dataSetNumber = getStringValue("extendsmodelid");
            if (StringUtils.isEmpty(dataSetNumber)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择预算数据集。", "DatasetSingleNewPlugin_59", "epm-far-formplugin"));
                return;
            }
            DynamicObject model = ModelStrategy.getStrategy(DisModelTypeEnum.EB).getModel(datasrcid);
            fsp.setFormId("fidm_dataset_dim_guide_eb");
            fsp.setCustomParam("dataSetNumber", dataSetNumber);// 预算数据集
            fsp.setCustomParam("modelNumber", model.getString("shownumber"));
        } else {
            fsp.setFormId("fidm_dataset_dim_guide");
        }
        fsp.setParentPageId(this.getView().getPageId());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, DATASET_GUIDE_CLOSE));
        fsp.setCustomParam("modelId", getLongValue("datasrcid"));
        fsp.setCustomParam("extendId", getStringValue("extendsmodelid"));
        fsp.setCustomParam("expression", expression);
        fsp.setCustomParam("isCurrentApp", isCurrentApp);
        // The expression is checked just before the guide opens, so an expression the guide cannot
        // parse stops with an error.
        checkExpression(getStringValue(ctl_expression));
        this.getView().showForm(fsp);
    }

    /**
     * Any comma-separated segment ending in "$" counts as an unresolvable variable member and
     * throws. An empty expression passes.
     */
    private void checkExpression(String expression) {
        if (StringUtils.isEmpty(expression)) {
            return;
        }
        String[] split = expression.split(",");
        for (String s : split) {
            if (s.endsWith("$")) {
                throw new KDBizException(ResManager.loadKDString("包含其他变量成员无法解析","DataSetDimGuidePlugin_5","epm-far-formplugin"));
            }
        }
    }

    private String removeSpecialValue(String strIn) {
        if (StringUtils.isEmpty(strIn)) {
            return strIn;
        }
        return strIn.replace("\r", "").replace("\n", "");
    }

    @Override
    public String getModelSign() {
        return "";
    }
}
