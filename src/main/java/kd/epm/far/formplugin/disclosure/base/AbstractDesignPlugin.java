/*
 * Base plugin for the disclosure-report designer page: a Vue custom control raises named events,
 * and customEvent caches each event's JSON payload in the page cache under its CallBackType. It
 * then routes the event to a protected ev* handler, and results go back to the control through
 * SendToVue, tagged with the payload's primaryKey. The page cache also holds the design input
 * (template id and permissions), the selected chapter id, the dimension F7 maps and the pending
 * toolbar operation. Setup runs initModel, then initDesignFormInput, then dataInit, and every
 * chapter switch goes through changeChapter, which refreshes permissions, releases the old chapter
 * lock and locks the new one. Dialog results come back through confirmCallBack and closedCallBack,
 * which read the cached payloads again to know which item and primaryKey the answer belongs to.
 */
package kd.epm.far.formplugin.disclosure.base;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.dataset.filter.DatasetFilterHelper;
import kd.epm.far.business.common.dataset.filter.dto.DatasetFilterItem;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.enums.ChapterCommitStatusEnum;
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.common.expression.calculate.ds.ExpressionDSHelper;
import kd.epm.far.business.common.expression.dto.DataSetBaseVo;
import kd.epm.far.business.common.expression.dto.calc.DatasetCalcInfo;
import kd.epm.far.business.common.f7.dto.MutilF7MemberResult;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.module.ModuleServiceHelper;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.common.util.ResultInfoEx;
import kd.epm.far.business.common.variable.VariableService;
import kd.epm.far.business.fidm.base.DisclosureConstants;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.base.DisclosureLogHelper;
import kd.epm.far.business.fidm.base.DisclosureVueHelper;
import kd.epm.far.business.fidm.chapter.DisclosureChapterHelper;
import kd.epm.far.business.fidm.chapter.LockChapterHelper;
import kd.epm.far.business.fidm.design.DisclosureDesignHelper;
import kd.epm.far.business.fidm.design.dto.DesignFormInput;
import kd.epm.far.business.fidm.design.preview.DisclosurePreviewSelectHelper;
import kd.epm.far.business.fidm.gpt.DiscloseGPTService;
import kd.epm.far.business.fidm.perm.PermClassBaseHelper;
import kd.epm.far.business.fidm.perm.PermClassTemplateHelper;
import kd.epm.far.business.fidm.report.dto.GenerateFormInput;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.enums.Permission.DataTypeEnum;
import kd.epm.far.common.common.json.JacksonUtils;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.GlobalIdUtil;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;
import kd.epm.far.formplugin.common.dynamic.MainPage;
import kd.epm.far.formplugin.common.helper.DmSingleF7ServiceHelper;

/**
 * description: 信息披露-设计器基类
 */
public class AbstractDesignPlugin extends AbstractBaseDMFormPlugin implements UploadListener, BeforeF7SelectListener, AfterF7SelectListener, MainPage {

    /**
     * Page-cache key for the JSON form of the template's dimension map built by initDimF7. Its
     * keys have the shape "dimensionId/number" and its values are member-id sets; evDimF7 and
     * beforeF7Select read it back.
     */
    protected static final String KEY_TEMPLATEDIMMAP = "KEY_TEMPLATEDIMMAP";

    /**
     * Page-cache key for a map from lower-cased dimension number to dimension id. initDimF7 fills
     * it with every template dimension; evDimF7 replaces it with only the dimensions named in the
     * current event.
     */
    protected static final String KEY_DIMF7MAP = "KEY_DIMF7MAP";

    /**
     * 选中要编辑的章节KEY
     */
    protected static final String KEY_CHAPTER_VUE = "KEY_CHAPTER_VUE";

    /**
     * 操作按钮KEY
     */
    protected static final String KEY_OPERATION = "KEY_OPERATION";

    /**
     * 设计模板输入KEY
     */
    protected static final String KEY_DESIGN_TEMPLATE_INNPUT = "KEY_DESIGN_TEMPLATE_INNPUT";

    /**
     * 参数：报告模板ID
     */
    protected static final String PARAM_TEMPLATEID = "templateId";

    /**
     * 控件：模型选择
     */
    protected static final String CTL_MODEL = "model";

    /**
     * 控件：按钮区
     */
    protected static final String CTL_TOOLBAR_AP = "toolbarap";

    /**
     * 控件：可伸缩
     */
    protected static final String CTL_FLEXPANELAPQUERY = "flexpanelapquery";

    /**
     * 控件：Vue自定义控件
     */
    protected static final String CTL_CUSTOMCONTROLAP = "customcontrolap";

    /**
     * 参数：单成员F7 callback标识
     */
    protected static final String CLOSEDCALLBACK_FILTER_VALUE = "singlememberf7";

    /**
     * 参数：数据集
     */
    protected static final String DATASET_BASEDATA = "dataset_basedata";

    /**
     * 参数：公式数据集选择
     */
    protected static final String DATASET_BASEDATA_FORMULA = "dataset_basedata_formula";

    /**
     * 按钮：刷新
     */
    protected static final String BTN_REFRESH = "btn_refresh";

    /**
     * 按钮：保存
     */
    protected static final String BTN_SAVE = "btn_save";

    /**
     * 按钮：基本信息
     */
    protected static final String BTN_BASEINFO = "btn_baseinfo";

    /**
     * 按钮：预览
     */
    protected static final String BTN_PREVIEW = "btn_preview";

    /**
     * 按钮：退出
     */
    protected static final String BTN_EXIT = "btn_exit";

    /**
     * 按钮：生成报告
     */
    protected static final String BTN_GENERATEREPORT = "btn_generatereport";
    /**
     * 按钮：提交
     */
    protected static final String BTN_COMMIT_ITEM = "btn_commit_item";
    /**
     * 按钮：撤回
     */
    protected static final String BTN_SENDBACK_ITEM = "btn_sendback_item";
    /**
     * 按钮：启用
     */
    protected static final String BTN_ENABLE_ITEM = "btn_enable_item";
    /**
     * 按钮：停用
     */
    protected static final String BTN_DISABLE_ITEM = "btn_disable_item";

    /**
     * 按钮：手工保存模块
     */
    protected static final String BTN_MODULE_SAVE = "btn_module_save";

    /**
     * 下拉按钮：删除章节
     */
    protected static final String FIDM_DESGIN_CHAPTERDELETE = "fidm_desgin_chapterdelete";

    /**
     * 下拉按钮：编辑章节
     */
    protected static final String FIDM_DESGIN_CHAPTEREDIT = "fidm_desgin_chapteredit";

    /**
     * 回调：无权限提示关闭
     */
    protected static final String FIDM_MSG_CLOSE = "fidm_msg_close";

    /**
     * 下拉按钮：共享到章节库
     */
    protected static final String FIDM_DESGIN_CHAPTERSHARE = "fidm_desgin_chaptershare";

    /**
     * 页面事件：选择章节
     */
    protected static final String BTN_CLICK_CHAPTER = "btn_click_chapte";

    /**
     * 封闭事件：选择变量关闭CALLBACK
     */
    protected static final String CLOSEDCALLBACK_ADD_VARIABLE = "dm_disc_variable_close";

    /**
     * 封闭事件：选择数据集关闭CALLBACK
     */
    protected static final String CLOSEDCALLBACK_ADD_DATASET = "closedcallback_add_dataset";

    /**
     * 回调：删除变量时，提示更新的回调ID
     */
    protected static final String CALLBACKID_DEL_CONFIRM = "callbackid_delVar_confirm";

    /**
     * 回调：删除数据集时，提示更新的回调ID
     */
    protected static final String CALLBACKID_DELDATASET_CONFIRM = "callbackid_delDataSet_confirm";

    /**
     * 回调：刷新章节
     */
    protected static final String CALLBACKID_CHAPTER_REFRESH = "callbackid_chapter_refresh";

    /**
     * 回调：退出
     */
    protected static final String CALLBACKID_CHAPTER_CLOSE = "callbackid_chapter_close";

    /**
     * 回调：多成员返回
     */
    protected static final String CALLBACKID_SELECT_MEMBERS_CLOSE = "callbackid_select_members_close";

    /**
     * Passed as the last argument of PermClassEntityHelper.getSingleFIDMPermission in
     * checkDataSetPerm when the dataset permission is looked up.
     */
    protected static final String FIMDMODEL = "fidmmodel";

    /**
     * 表单：章节编辑
     */
    protected static final String ChapterEdit = "fidm_chapter_edit";

    /**
     * Word view type used by this designer; subclasses may override it. Its getType or
     * getTypeToInt value is passed to moduleAddItem, DisclosureChapterHelper.openAdd and the
     * preview helper.
     */
    protected OpenWordEnum getWordView() {
        return OpenWordEnum.WEB;
    }

    @Override
    public void initialize() {
        // The app id is reset before the framework's own initialisation. registerListener and
        // afterCreateNewData do the same, so each lifecycle entry point starts with the disclosure
        // app id in place.
        DisclosureFormHelper.resetAppId(getView());
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        // Reset again here because registerListener can run on a request where initialize's effect
        // is not relied upon; the toolbar listener and F7 listeners are attached after the reset.
        DisclosureFormHelper.resetAppId(getView());
        super.registerListener(e);
        // 操作区按钮
        this.addItemClickListeners(CTL_TOOLBAR_AP);

        //数据集搜索
        if (this.getControl(DATASET_BASEDATA) != null) {
            // Both dataset fields are optional on a given form, so listeners are attached only to
            // controls that exist. This plugin serves as both before- and after-F7 listener, and
            // it tells the two fields apart by property name or control key.
            BasedataEdit datasetBasedata = (BasedataEdit) this.getControl(DATASET_BASEDATA);
            datasetBasedata.addBeforeF7SelectListener(this);
            datasetBasedata.addAfterF7SelectListener(this);
        }

        //数据集公式
        if (this.getControl(DATASET_BASEDATA_FORMULA) != null) {
            BasedataEdit datasetBasedata = (BasedataEdit) this.getControl(DATASET_BASEDATA_FORMULA);
            datasetBasedata.addBeforeF7SelectListener(this);
            datasetBasedata.addAfterF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        DisclosureFormHelper.resetAppId(getView());
        // Order matters: the model id must be set first, then initDesignFormInput caches the
        // template id and permission maps that dataInit reads to build the chapter list. If the
        // template permission check fails, no input is cached, and dataInit continues with an
        // empty permission map and a null template id.
        super.afterCreateNewData(e);

        //初始化模型数据
        this.initModel();
        this.initDesignFormInput();
        this.dataInit();
    }

    /**
     * 初始化模型数据
     */
    private void initModel() {
        // The model id comes from the same custom parameter that getDmModelId reads. The field is
        // then locked so the user cannot switch models, and the query panel is hidden.
        Long modelId = (Long) getFormCustomParam("KEY_MODEL_ID");
        this.setValue(CTL_MODEL, modelId);
        this.getView().setEnable(Boolean.FALSE, CTL_MODEL);
        this.getView().setVisible(false, CTL_FLEXPANELAPQUERY);
    }

    /**
     * 初始化设计需要使用的参数 KEY_DESIGN_TEMPLATE_INNPUT 类型：DesignFormInput 这里设置参数，后面缓存使用
     */
    protected void initDesignFormInput() {
        // 报告模板ID
        Long templateId = (Long) getFormCustomParam(PARAM_TEMPLATEID);

        // 权限校验
        String perm = PermClassTemplateHelper.getTemplatePerm(templateId);
        // With no template permission, a message opens whose close callback FIDM_MSG_CLOSE makes
        // confirmCallBack close the view. The method returns before writing the cache, so any
        // design input cached by an earlier call stays in place.
        if (PermClassBaseHelper.isNoPerm(perm)) {
            String msg = ResManager.loadKDString("报告模板无权限或已删除。", "AbstractChapterPlugin_12",
                    "epm-far-formplugin");
            this.getView().showMessage(msg, MessageTypes.Default,
                    new ConfirmCallBackListener(FIDM_MSG_CLOSE));
            return;
        }

        // 模板下章节权限
        Map<Long, String> chapterPermMap = PermClassTemplateHelper.getChapterPermMap(this.getDmModelId(), templateId);

        // 初始化信息和权限数据
        DesignFormInput formInput = new DesignFormInput();
        // The model id, template id, template permission and per-chapter permission map are
        // bundled and stored as a JSON string, because the page cache holds strings. changeChapter
        // and chapterTreeReturn call this method again, so permissions are re-read on every
        // chapter switch or tree rebuild.
        formInput.setDmModelId(this.getDmModelId());
        formInput.setTemplateId(templateId);
        formInput.setTemplatePerm(perm);
        formInput.setChapterPermMap(chapterPermMap);

        // 存入缓存
        this.getPageCache().put(KEY_DESIGN_TEMPLATE_INNPUT, JSON.toJSONString(formInput));
    }

    /**
     * 获取缓存结构化数据
     *
     * @return
     */
    protected DesignFormInput getDesignFormInput() {
        // Returns null when nothing has been cached, for example when the first permission check
        // failed. Callers handle that: checkPermClass and checkTemplatePermClass allow the action,
        // getTemplateId returns null, and dataInit and chapterTreeReturn use an empty permission
        // map.
        String data = this.getPageCache().get(KEY_DESIGN_TEMPLATE_INNPUT);
        if (data == null) {
            return null;
        }
        return JSON.parseObject(data, DesignFormInput.class);
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Refresh, generate report and exit run without checkPerm; every other button runs the
        // inherited checkPerm with its own key first. The result of checkPerm is not examined
        // here.
        switch (itemKey) {
            case BTN_REFRESH:// 刷新
                refreshOper();
                break;
            case BTN_SAVE:// 保存
                checkPerm(itemKey);
                saveOper();
                break;
            case BTN_BASEINFO:// 基本信息
                checkPerm(itemKey);
                modifyBaseInfoOper();
                break;
            case BTN_PREVIEW:// 预览
                checkPerm(itemKey);
                previewOper();
                break;
            case BTN_GENERATEREPORT:// 生成报告
                generalReportOper();
                break;
            case BTN_EXIT:// 退出
                existOper();
                break;
            case BTN_COMMIT_ITEM:// 提交
                checkPerm(itemKey);
                // After a successful commit, the chapter is reloaded so setRefreshControl can
                // re-evaluate the buttons; a committed status disables save. The lock is also
                // taken again. The tree rebuild passes null, so chapterTreeReturn takes its
                // primaryKey from the cached EVENT_CHAPTER_DELETE payload.
                boolean succ = DisclosureChapterHelper.commit(this.getView(), this.getTemplateId(), this.getSelectChapterId());
                if (succ) {
                    // 刷新
                    DynamicObject chapter = DisclosureChapterHelper.getChapter(this.getSelectChapterId());
                    // 刷新控件
                    this.setRefreshControl(chapter);
                    // 重新构建树
                    chapterTreeReturn(null);
                }
                break;
            case BTN_SENDBACK_ITEM:// 撤回
                checkPerm(itemKey);
                // The succ variable declared in the commit case is reused. Send-back follows the
                // same reload, refresh and rebuild sequence, and only when the helper reports
                // success.
                succ = DisclosureChapterHelper.sendback(this.getView(), this.getTemplateId(), this.getSelectChapterId());
                if (succ) {
                    // 刷新
                    DynamicObject chapter = DisclosureChapterHelper.getChapter(this.getSelectChapterId());
                    // 刷新控件
                    this.setRefreshControl(chapter);
                    // 重新构建树
                    chapterTreeReturn(null);
                }
                break;
            case BTN_ENABLE_ITEM:// 启用
                checkPerm(itemKey);
                // Unlike commit and send-back, the helper's result is not checked: the tree is
                // rebuilt whether or not enabling succeeded. The disable case below behaves the
                // same way.
                DisclosureChapterHelper.enable(this.getView(), this.getTemplateId(), this.getSelectChapterId());
                chapterTreeReturn(null);
                break;
            case BTN_DISABLE_ITEM:// 停用
                checkPerm(itemKey);
                DisclosureChapterHelper.disable(this.getView(), this.getTemplateId(), this.getSelectChapterId());
                chapterTreeReturn(null);
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        // Without a model id none of the filters can be built, so the F7 opens with its default
        // filter.
        if (Objects.isNull(this.getDmModelId())) {
            return;
        }
        String key = evt.getProperty().getName();
        JSONObject jsonObject = null;
        switch (key) {
            case CLOSEDCALLBACK_FILTER_VALUE:// 显示单成员返回项
                jsonObject = this.getCallBackType(DisclosureConstants.CallBackType.EVENT_DIM_F7);
                if (Objects.nonNull(jsonObject)) {
                    // The dimension number comes from the cached EVENT_DIM_F7 payload and is
                    // lower-cased to match the keys written by evDimF7 and initDimF7. For example,
                    // "Entity" becomes "entity".
                    String dimKey = jsonObject.getJSONObject("dim").getString("number").toLowerCase();
                    if (!StringUtils.isNotEmpty(dimKey)) {
                        return;
                    }
                    // f7筛选中维度
                    Map<String, Long> f7dimMap = (Map<String, Long>) SerializationUtils.fromJsonString(this.getPageCache().get(KEY_DIMF7MAP), Map.class);
                    // The custom single-member filter applies only when the dimension is in the
                    // map cached by the last evDimF7. Otherwise the F7 keeps its default list.
                    if (Objects.isNull(f7dimMap.get(dimKey))) {
                        return;
                    }
                    // 模板下全部维度
                    Map<String, Set<Long>> templateDimMap = (Map<String, Set<Long>>) SerializationUtils.fromJsonString(this.getPageCache().get(KEY_TEMPLATEDIMMAP), Map.class);

                    // 场景没有单独定义
                    Object scenario = f7dimMap.containsKey("scenario") ? f7dimMap.get("scenario") : null;
                    // The scenario id is passed separately when the cached map has a "scenario"
                    // entry, and as null otherwise. The helper receives the source model id
                    // together with both cached maps and the dimension key.
                    DmSingleF7ServiceHelper.beforeF7Select(evt, this.getSourceModelId(), templateDimMap, f7dimMap, scenario, dimKey);
                }
                break;
            case DATASET_BASEDATA:
                ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
                // The base filter covers the model's datasets and those of the selected chapter
                // for the FIDM app. When the cached EVENT_DS_F7 payload has a non-empty "type",
                // the list is narrowed to the dataset types of the module resolved from that type.
                // Only rows with status "1" are shown in every case.
                QFilter filter = DatasetServiceHelper.getAllDataSetAndChapterDataSetQFilter(this.getDmModelId(), this.getSelectChapterId(), ApplicationTypeEnum.FIDM.getAppnum());
                jsonObject = this.getCallBackType(DisclosureConstants.CallBackType.EVENT_DS_F7);
                if (Objects.nonNull(jsonObject)) {
                    String typeStr = jsonObject.getString("type");
                    if (StringUtils.isNotEmpty(typeStr)) {
                        filter.and("type", "in", Arrays.asList(ModuleEnum.getModuleByType(typeStr).getDatasetTypes()));
                    }
                }
                filter.and("status", "=", "1");
                formShowParameter.getListFilterParameter().setFilter(filter);
                break;
            case DATASET_BASEDATA_FORMULA:
                //双击工具箱的数据集，显示相应的数据表字段列表；
                ListShowParameter formParameter = (ListShowParameter) evt.getFormShowParameter();
                JSONObject json = this.getCallBackType(DisclosureConstants.CallBackType.EVENT_DATASET_FORMULA);
                if (Objects.nonNull(json)) {
                    // The list is limited to rows whose dataset equals the id in the cached
                    // EVENT_DATASET_FORMULA payload. With no cached payload, the default filter is
                    // left unchanged.
                    QFilter formulaFilter = new QFilter("dataset", "=", json.getLong("id"));
                    formParameter.getListFilterParameter().setFilter(formulaFilter);
                }
                break;
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afevt) {
        // The source is cast to BasedataEdit, and its key is matched without regard to case
        // against the two dataset fields registered in registerListener.
        String key = ((BasedataEdit) afevt.getSource()).getKey();
        if (DATASET_BASEDATA.equalsIgnoreCase(key)) {
            //新增数据集时，选择数据集后的操作；
            Object newVaule = this.getModel().getValue(DATASET_BASEDATA);
            if (Objects.nonNull(newVaule)) {
                String primaryKey = this.getCallBackPrimaryKey(DisclosureConstants.CallBackType.EVENT_DS_F7);
                Object data = DisclosureDesignHelper.dsF7Result(this.getDmModelId(), this.getSelectChapterId(), (DynamicObject) newVaule, primaryKey);
                this.SendToVue(data);
            }
        } else if (DATASET_BASEDATA_FORMULA.equalsIgnoreCase(key)) {
            //双击工具箱的数据集，显示相应的数据表字段列表；
            Object newVaule = this.getModel().getValue(DATASET_BASEDATA_FORMULA);
            if (Objects.nonNull(newVaule)) {
                // Same flow for the formula field: the chosen dataset row and the cached
                // EVENT_DATASET_FORMULA primaryKey go to datasetFormulaResult, and its result is
                // sent to the control.
                String primaryKey = this.getCallBackPrimaryKey(DisclosureConstants.CallBackType.EVENT_DATASET_FORMULA);
                Object data = DisclosureDesignHelper.datasetFormulaResult((DynamicObject) newVaule, primaryKey);
                this.SendToVue(data);
            }
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // Only delegates to the parent; subclasses may add checks before a click goes through.
        super.beforeClick(evt);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Besides real dialog answers, isDocChangedResult calls this method directly with a
        // synthetic Yes event, so the refresh and close branches also run without a dialog.
        String key = evt.getCallBackId();
        switch (key) {
            case CALLBACKID_DEL_CONFIRM:// 变量删除确认回调
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    // 从缓存中获取待删除变量的id
                    JSONObject jsonObject = this.getCallBackType(DisclosureConstants.CallBackType.EVENT_VAR_DELETE);
                    if (Objects.nonNull(jsonObject)) {
                        // The variable id comes from the cached EVENT_VAR_DELETE payload, not from
                        // the dialog. A non-numeric id makes Long.parseLong throw
                        // NumberFormatException. A success notification appears only when at least
                        // one row was deleted, and varRefresh runs whatever the count.
                        String id = jsonObject.getString("id");
                        if (StringUtils.isNotEmpty(id)) {
                            try {
                                Set<Long> ids = new HashSet<>(10);
                                ids.add(Long.parseLong(id));
                                QFilter filter = new QFilter("id", "in", ids);
                                int delete = BusinessDataWriter.delete("fidm_disc_variable", new QFilter[]{filter});
                                if (delete != 0) {
                                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AbstractDesignPlugin_0", "epm-far-formplugin"));
                                }
                            } catch (Exception ex) {
                                throw ex;
                            }
                            this.varRefresh(DisclosureConstants.CallBackType.EVENT_VAR_DELETE);
                        }
                    }
                }
                break;
            case CALLBACKID_DELDATASET_CONFIRM:// 删除数据集确认回调
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    Set<Long> ids = new HashSet<>(10);
                    JSONObject jsonObject = this.getCallBackType(DisclosureConstants.CallBackType.EVENT_DS_DELETE);
                    if (Objects.nonNull(jsonObject)) {
                        String id = jsonObject.getString("id");
                        // Deletion needs a non-empty id and an empty message from
                        // checkDataSetPerm. For a read-only dataset, checkDataSetPerm has already
                        // shown its tip, and this branch then does nothing further.
                        if (StringUtils.isNotEmpty(id) && StringUtils.isEmpty(this.checkDataSetPerm(id))) {
                            ids.add(Long.parseLong(id));
                            // A dataset referenced by any fidm_modulerepository row through
                            // datasetid is not deleted, and the method returns before dsRefresh.
                            boolean exists = QueryServiceHelper.exists("fidm_modulerepository", new QFilter[]{new QFilter("datasetid", "=", LongUtil.toLong(id))});
                            if (exists) {
                                this.getView().showTipNotification(ResManager.loadKDString("选中的数据集，已被引用，无法删除。", "AbstractDesignPlugin_10", "epm-far-formplugin"));
                                return;
                            }
                            // The helper's boolean picks the success or failure notification. The
                            // dataset list is refreshed in both cases, with the primaryKey of the
                            // cached EVENT_DS_DELETE payload.
                            boolean res = DatasetServiceHelper.deleteDataSet(ids);
                            if (res) {
                                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AbstractDesignPlugin_0", "epm-far-formplugin"));
                            } else {
                                this.getView().showErrorNotification(ResManager.loadKDString("删除失败。", "AbstractDesignPlugin_1", "epm-far-formplugin"));
                            }
                            this.dsRefresh(DisclosureConstants.CallBackType.EVENT_DS_DELETE);
                        }
                    }
                }
                break;
            case CALLBACKID_CHAPTER_REFRESH:// 刷新回调
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    // Reloads the currently selected chapter: changeChapter releases its lock,
                    // locks it again, resets the controls and runs the dataInit hook. Any unsaved
                    // editor changes are lost.
                    changeChapter(getSelectChapterId());
                    this.getView().showSuccessNotification(ResManager.loadKDString("刷新成功。", "AbstractReportPlugin_6", "epm-far-formplugin"));
                }
                break;
            case CALLBACKID_CHAPTER_CLOSE:// 退出回调
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    this.getView().close();
                }
                break;
            case FIDM_DESGIN_CHAPTERDELETE:// 删除章节回调
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    // 删除章节：确认框所提示的章节
                    Long chapterId = DisclosureJsonHelper.getValue(this.getCallBackType(DisclosureConstants.CallBackType.EVENT_CHAPTER_DELETE), "id", 0L);
                    boolean succ = DisclosureChapterHelper.delete(this.getView(), this, this.getDmModelId(), chapterId);
                    if (succ) {
                        // 重新构建树
                        this.chapterTreeReturn(null);
                        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AbstractDesignPlugin_0", "epm-far-formplugin"));
                    } else {
                        this.getView().showErrorNotification(ResManager.loadKDString("删除失败。", "AbstractDesignPlugin_1", "epm-far-formplugin"));
                    }
                }
                break;
            case FIDM_MSG_CLOSE://权限报错退出
                // The view closes whatever button was pressed. The no-permission messages in
                // initDesignFormInput and setRefreshControl register this callback.
                this.getView().close();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // The action id is either the form id of the dialog that closed or one of the callback
        // constants; a null returnData usually means the dialog was cancelled.
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        switch (actionId) {
            case "fidm_modulerepository":        // 保存模块
                // A non-null return means the module repository dialog saved something;
                // moduleSaveCallBack then sends the refreshed module list to the control.
                if (Objects.nonNull(returnData)) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                            "AbstractChapterPlugin_4", "epm-far-formplugin"));
                    // 刷新模块列表
                    this.moduleSaveCallBack();
                }
                break;
            case "fidm_chaptersave":         // 章节另存为
                if (Objects.nonNull(returnData)) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                            "AbstractChapterPlugin_4", "epm-far-formplugin"));
                }
                break;
            case CLOSEDCALLBACK_FILTER_VALUE:   // 维度关闭回调
                // The single-member F7 opened by evDimF7 closes under this id; false selects the
                // single-member branch of dimMemberReturn.
                this.dimMemberReturn(returnData, false);
                break;
            case "fidm_dsfilter_entry":  // 数据集过滤关闭回调
                this.datasetFilterEntryCallback(returnData);
                break;
            case "fidm_template": // 模板关闭回调
                // The base-info dialog from modifyBaseInfoOper closes here. Rebuilding with
                // ChapterEdit makes chapterTreeReturn use the EVENT_CHAPTER_EDIT primaryKey and
                // resend the template info with the tree.
                if (Objects.nonNull(returnData)) {
                    this.chapterTreeReturn(ChapterEdit);
                }
                break;
            case CLOSEDCALLBACK_ADD_VARIABLE:
                // The variable list is refreshed on every close, cancelled or not, with the
                // primaryKey of the cached EVENT_VAR_ADD payload. The dataset case below does the
                // same for EVENT_DS_ADD.
                this.varRefresh(DisclosureConstants.CallBackType.EVENT_VAR_ADD);
                break;
            case CLOSEDCALLBACK_ADD_DATASET:
                this.dsRefresh(DisclosureConstants.CallBackType.EVENT_DS_ADD);
                break;
            case "fidm_chapter": // 章节关闭回调
            case ChapterEdit:
                if (Objects.nonNull(returnData)) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                            "AbstractChapterPlugin_4", "epm-far-formplugin"));
                    // Both chapter dialogs share this branch, and the actionId is passed on so
                    // chapterTreeReturn can tell add from edit. After an add that leaves exactly
                    // one chapter, it switches to that chapter instead of sending the tree.
                    this.chapterTreeReturn(actionId);
                }
                break;
            case CALLBACKID_SELECT_MEMBERS_CLOSE:// 多成员选择回调
                // The multi-member F7 opened by evDimF7 closes under this id; true selects the
                // multi-member branch of dimMemberReturn.
                this.dimMemberReturn(returnData, true);
                break;
        }
    }

    @Override
    public void customEvent(CustomEventArgs evt) {
        // The event name must equal a CallBackType constant name for both the caching and the
        // dispatch below to take effect; eventArgs is the raw JSON string sent by the control.
        String eventName = evt.getEventName();
        String eventArgs = evt.getEventArgs();

        // The payload is cached before dispatch so handlers, dialog callbacks and F7 listeners can
        // read its ids and primaryKey later. A name that is not a CallBackType makes valueOf
        // throw, and the exception is swallowed. Each new event of a type overwrites the previous
        // payload of that type.
        try {
            // 异常不做处理
            DisclosureConstants.CallBackType callBackType = DisclosureConstants.CallBackType.valueOf(eventName);
            // 事件类型 放入缓存，用于根据事件类型处理结果
            this.putCallBackType(callBackType, eventArgs);
        } catch (Exception ee) {
        }

        // 获取ID
        if (eventName.equals(DisclosureConstants.CallBackType.EVENT_GETITEMID.toString())) {
            // Dispatch compares the name with each enum constant's toString. A name that matches
            // no branch is cached but triggers no handler.
            this.evGetItemId(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_DS_F7.toString())) {
            // 数据集选择
            this.evDSF7(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_DATASET_FORMULA.toString())) {
            this.evDatasetFormula(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_SAVE.toString())) {
            // 保存
            this.evSave(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_VAR_ADD.toString())) {
            // 变量新增
            this.evVarAdd(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_VAR_DELETE.toString())) {
            // 变量删除
            this.evVarDelete(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_VAR_EDIT.toString())) {
            // 变量编辑
            this.evVarEdit(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_DS_ADD.toString())) {
            // 数据集新增
            this.evDSAdd(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_DS_DELETE.toString())) {
            // 数据集删除
            this.evDSDelete(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_DS_EDIT.toString())) {
            // 数据集编辑
            this.evDSEdit(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_DS_FILTER.toString())) {
            // 数据集过滤设置
            this.evDSFilter(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_MODULE_SAVE.toString())) {
            // 保存模块
            this.evSaveModule(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_MODULE_ADDITEM.toString())) {
            // 模块新增块
            this.evModuleAddItem(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_DIM_F7.toString())) {
            // 维度F7
            this.evDimF7(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_DATASET_VIEW.toString())) {
            // 数据集视图浏览
            this.evDatasetView(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_MODULE_CHANGENAME.toString())) {
            // 修改模块名称
            this.evChangeModuleName(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_FOCUS_BOOKMARK.toString())) {
            // 获取焦点块
            this.evFocusBookMark(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_MODULE_DELETE.toString())) {
            // 删除模块
            this.evModuleDelete(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_DOCUMENT_CHANGED.toString())) {
            // 更新状态
            this.evDocumentChanged(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_UPLOAD_IMAGE.toString())) {
            // 上传图片
            this.evUploadImage(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_AI_USER_COMMAND.toString())) {
            // 执行AI指令
            this.evAIUserCommand(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_EXIT.toString())) {
            // 退出
            this.evExit(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_CHAPTER_ADD.toString())) {
            // 章节新增
            this.evChapterAdd(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_CHAPTER_EDIT.toString())) {
            // 章节编辑
            this.evChapterEdit(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_CHAPTER_DELETE.toString())) {
            // 章节删除
            this.evChapterDelete(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_CHAPTER_MOVE.toString())) {
            // 章节移动
            this.evChapterMove(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_CHAPTER_SHARE.toString())) {
            // 章节共享
            this.evChapterShare(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_CHAPTER_SWITCH.toString())) {
            // 切换章节
            this.evChapterSwitch(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_DS_LIST.toString())) {
            // 数据集列表
            this.evDsList(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_DS_DETAIL.toString())) {
            // 数据集明细
            this.evDsDetail(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_DIM_MEMBER_LIST.toString())) {
            // 维度下成员列表
            this.evDimMemberList(eventArgs);
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        // 释放锁
        this.releaseChapter();
        this.cleanPageCache();
        super.pageRelease(e);
    }

    /**
     * 释放锁
     */
    protected void releaseChapter() {
        // This key holds the locked chapter id; the lock helper receives the page cache itself. An
        // empty or missing value means there is nothing to release.
        String curLockedChapter = this.getPageCache().get("curlockedchapter");
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(curLockedChapter)) {
            LockChapterHelper.releaseChapter("fidm_webdesign", this.getPageCache(), curLockedChapter);
        }
    }

    /**
     * 释放锁
     *
     * @param chapterId
     */
    protected void releaseChapter(String chapterId) {
        // changeChapter calls this overload with the previous chapter id, or an empty string when
        // no chapter was selected.
        LockChapterHelper.releaseChapter("fidm_webdesign", this.getPageCache(), chapterId);
    }

    protected void cleanPageCache() {
        // Only the design input and the locked-chapter key are removed. Cached event payloads, the
        // selected chapter and the dimension maps stay in the cache.
        this.getPageCache().remove(KEY_DESIGN_TEMPLATE_INNPUT);
        this.getPageCache().remove("curlockedchapter");
    }

    /**
     * 获取唯一ID
     *
     * @param eventArgs
     */
    protected void evGetItemId(String eventArgs) {
        // A fresh id is generated with ID.genLongId and sent as a string. The request's type and
        // primaryKey are echoed back so the control can match the answer to the element that asked
        // for an id.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        String itemId=String.valueOf(ID.genLongId());
        JSONObject data = new JSONObject(2);
        data.fluentPut("type", jsonObject.getString("type"));
        data.fluentPut("itemId", itemId);
        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_GETITEMID_RESULT, data, jsonObject.getString("primaryKey"));
        this.SendToVue(result);
    }

    /**
     * 数据集选择
     *
     * @param eventArgs
     */
    protected void evDSF7(String eventArgs) {
        // The before-F7 listener is added again and a click is simulated to open the dataset F7.
        // customEvent has already cached the EVENT_DS_F7 payload that beforeF7Select and
        // afterF7Select read.
        BasedataEdit datasetBasedata = (BasedataEdit) this.getControl(DATASET_BASEDATA);
        datasetBasedata.addBeforeF7SelectListener(this);
        datasetBasedata.click();
    }

    /**
     * 数据集公式
     *
     * @param eventArgs
     */
    protected void evDatasetFormula(String eventArgs) {
        // The formula field is optional on the form, so the click is simulated only when the
        // control exists.
        BasedataEdit datasetBasedata = (BasedataEdit) this.getControl(DATASET_BASEDATA_FORMULA);
        if (Objects.nonNull(datasetBasedata)) {
            datasetBasedata.addBeforeF7SelectListener(this);
            datasetBasedata.click();
        }
    }

    /**
     * 保存
     *
     * @param eventArgs
     */
    protected void evSave(String eventArgs) {

    }

    /**
     * 变量新增
     *
     * @param eventArgs
     */
    protected void evVarAdd(String eventArgs) {
        // checkPermClass blocks the action only when a chapter is selected and the user has no
        // permission or only read permission on it. A null variable id opens the editor for a new
        // variable in the selected chapter.
        if (!checkPermClass()) return;
        VariableService.openVariableEditView(this.getView(), this, null, this.getDmModelId().toString(), this.getSelectChapterId());
    }

    /**
     * 变量删除
     *
     * @param eventArgs
     */
    protected void evVarDelete(String eventArgs) {
        if (!checkPermClass()) return;
        // Only the confirmation dialog opens here. On Yes, confirmCallBack takes the id from the
        // cached EVENT_VAR_DELETE payload, which holds these same eventArgs.
        String id = JSON.parseObject(eventArgs).getString("id");
        VariableService.showDelVarConfirmView(this.getView(), this, id);
    }

    /**
     * 变量编辑
     *
     * @param eventArgs
     */
    protected void evVarEdit(String eventArgs) {
        if (!checkPermClass()) return;
        // Empty arguments are ignored, because the editor needs an existing variable id.
        if (StringUtils.isEmpty(eventArgs)) return;
        String id = JSON.parseObject(eventArgs).getString("id");
        VariableService.openVariableEditView(this.getView(), this, id, this.getDmModelId().toString(), this.getSelectChapterId());
    }

    /**
     * 数据集新增
     *
     * @param eventArgs
     */
    protected void evDSAdd(String eventArgs) {
        if (!checkPermClass()) return;
        // The model id is passed as a string together with the selected chapter; the dialog's
        // close is handled by the CLOSEDCALLBACK_ADD_DATASET branch, which refreshes the dataset
        // list.
        DatasetServiceHelper.openAddNewDataSetView(this.getView(), this, this.getDmModelId().toString(), this.getSelectChapterId());
    }

    /**
     * 数据集删除
     *
     * @param eventArgs
     */
    protected void evDSDelete(String eventArgs) {
        if (!checkPermClass()) return;
        if (StringUtils.isEmpty(eventArgs)) return;
        String id = JSON.parseObject(eventArgs).getString("id");
        // A non-empty message means read-only permission on the dataset. checkDataSetPerm has
        // already shown it once, and it is shown again before returning without opening the
        // confirmation.
        String msg = this.checkDataSetPerm(id);
        if (!StringUtils.isEmpty(msg)) {
            this.getView().showTipNotification(msg);
            return;
        }
        DatasetServiceHelper.showDelDataSetConfirmView(this.getView(), this, id);
    }

    /**
     * 数据集编辑
     *
     * @param eventArgs
     */
    protected void evDSEdit(String eventArgs) {
        if (!checkPermClass()) return;
        // Read-only permission does not block editing; it sets the "chapterDataSetPerm" cache flag
        // to "true" before the edit form opens. A non-numeric id makes Long.parseLong throw.
        String id = JSON.parseObject(eventArgs).getString("id");
        String msg = this.checkDataSetPerm(id);
        if (!StringUtils.isEmpty(msg)) {
            this.getPageCache().put("chapterDataSetPerm", "true");
        }
        DatasetServiceHelper.openEditDataSetView(this.getView(), this, Long.parseLong(id), "fidm_dataset");
    }

    /**
     * 数据集过滤
     *
     * @param eventArgs
     */
    protected void evDSFilter(String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        // Filter items default to the JSON text "[]" when the payload has no "datesetFilterItems"
        // array; otherwise the array is serialized back to a string.
        String datesetFilterItemsStr = "[]";
        Long datasetId = LongUtil.toLong(jsonObject.getString("dsId"));

        JSONArray datesetFilterItems = jsonObject.getJSONArray("datesetFilterItems");
        if (!Objects.isNull(datesetFilterItems)) {
            datesetFilterItemsStr = datesetFilterItems.toJSONString();
        }
        // The dataset id is required and must refer to a multi-row dataset. Each failed check
        // shows a tip and returns before the filter editor opens.
        if (Objects.isNull(datasetId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“数据集”。", "AbstractDesignPlugin_3", "epm-far-formplugin"));
            return;
        }

        if (!DatasetServiceHelper.isMultiRowDataset(datasetId)) {
            this.getView().showTipNotification(ResManager.loadKDString("选择的“数据集”必须是多行。", "AbstractDesignPlugin_4", "epm-far-formplugin"));
            return;
        }

        // The closedCallBack branch for "fidm_dsfilter_entry" later reads the same cached
        // EVENT_DS_FILTER payload to learn the item and dataset the result belongs to.
        DatasetFilterHelper.openEdit(this.getView(), this, this.getDmModelId(), datasetId, datesetFilterItemsStr);
    }

    /**
     * 保存模块
     *
     * @param eventArgs
     */
    protected void evSaveModule(String eventArgs) {
        if (!checkPermClass()) return;
        // Chapter permission is checked first; after that, checkPerm runs with the module-save key
        // and the helper saves the module from the raw arguments.
        this.checkPerm(BTN_MODULE_SAVE);
        DisclosureDesignHelper.saveModule(this.getView(), this, this.getDmModelId(), eventArgs);
    }

    /**
     * 模块新增块
     *
     * @param eventArgs
     */
    protected void evModuleAddItem(String eventArgs) {
        try {
            JSONObject jsonObject = JSON.parseObject(eventArgs);
            // The new item is built from the model, the selected chapter, the raw arguments and
            // the word view type. A null item sends nothing, and a business exception is shown as
            // an error notification instead of reaching the control.
            Object newItem = DisclosureDesignHelper.moduleAddItem(this.getDmModelId(), this.getSelectChapterId(), eventArgs, getWordView().getType());
            if (Objects.nonNull(newItem)) {
                Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_MODULE_ADDITEM_RESULT, newItem, jsonObject.getString("primaryKey"));
                this.SendToVue(result);
            }
        } catch (KDBizException e) {
            this.getView().showErrorNotification(e.getMessage());
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * 维度选择
     *
     * @param eventArgs
     */
    protected void evDimF7(String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject dimJsonObject = jsonObject.getJSONObject("dim");
        JSONArray dimListObject = jsonObject.getJSONArray("dimList");
        // The payload needs a "dim" object with id and number; its optional "isDim" is "2" for
        // multi-select. An optional "dimList" names every dimension that takes part in the F7.
        Long dimensionId = dimJsonObject.getLong("id");
        //单选多选
        String isDim = DisclosureJsonHelper.getValue(dimJsonObject, "isDim", null);
        //维度F7处理。
        if (Objects.isNull(this.getPageCache().get(KEY_TEMPLATEDIMMAP))) {
            // The template dimension cache is built lazily on the first dimension F7 of the page.
            this.initDimF7();
        }
        // 模板下维度F7缓存
        Map<String, Set<Long>> templateDimMap = (Map<String, Set<Long>>) SerializationUtils.fromJsonString(this.getPageCache().get(KEY_TEMPLATEDIMMAP), Map.class);
        // 维度名与值缓存
        Map<String, Long> dimF7Map = new LinkedHashMap(templateDimMap.size());
        if (Objects.nonNull(dimListObject) && dimListObject.size() > 0) {
            for (Object dimObject : dimListObject) {
                JSONObject dim = (JSONObject) dimObject;
                dimF7Map.put(dim.getString("number").toLowerCase(), dim.getLong("id"));
            }
        } else {
            dimF7Map.put(dimJsonObject.getString("number").toLowerCase(), dimJsonObject.getLong("id"));
        }
        // 存入缓存
        this.getPageCache().put(KEY_DIMF7MAP, SerializationUtils.toJsonString(dimF7Map));
        // 维度成员F7显示
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(this.getSourceModelId());
        // The dimension is looked up by id in the source model's dimension list, with false passed
        // to getDimList. getSourceModelId is inherited and is the same model beforeF7Select hands
        // to the single-member filter.
        DimensionInfo dimensionInfo = DimensionUtils.getDimById(modelStrategyEx.getDim().getDimList(false), dimensionId);
        // Multi-select opens with an empty preselection list and returns through
        // CALLBACKID_SELECT_MEMBERS_CLOSE. Single-select returns through
        // CLOSEDCALLBACK_FILTER_VALUE, which is also the property name beforeF7Select filters on.
        if ("2".equalsIgnoreCase(isDim)) {
            //多选
            modelStrategyEx.getDimensionF7().openMutilF7Ex(this, dimensionInfo, new ArrayList(10), new CloseCallBack(this, CALLBACKID_SELECT_MEMBERS_CLOSE), false);
        } else {
            modelStrategyEx.getDimensionF7().createSingleMemberF7(this.getView(), this, dimensionInfo, CLOSEDCALLBACK_FILTER_VALUE, this.getClass().getName(), true, "");
        }
    }


    /**
     * 数据集浏览
     * 点击数据集名称查看数据集明细；
     *
     * @param eventArgs
     */
    protected void evDatasetView(String eventArgs) {
        String id = JSON.parseObject(eventArgs).getString("id");
        // The dataset id from the payload is converted with LongUtil.toLong and opened in the
        // preview page of the current model.
        DatasetServiceHelper.openPreviewPage(this.getView(), this, this.getDmModelId(), LongUtil.toLong(id));
    }

    /**
     * 修改模块名称
     *
     * @param eventArgs
     */
    protected void evChangeModuleName(String eventArgs) {

    }

    /**
     * 获取焦点
     *
     * @param eventArgs
     */
    protected void evFocusBookMark(String eventArgs) {

    }

    /**
     * 删除模块
     *
     * @param eventArgs
     */
    protected void evModuleDelete(String eventArgs) {
    }

    /**
     * 文档改变
     *
     * @param eventArgs
     */
    protected void evDocumentChanged(String eventArgs) {
    }

    /**
     * 上传图片
     *
     * @param eventArgs
     */
    protected void evUploadImage(String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        String id = jsonObject.getString("id");
        String base64String = jsonObject.getString("base64");
        // Two separate global ids are generated: one is passed as an id argument to the upload
        // helper, and the other names the ".png" file. The base64 content is uploaded under
        // fidm_webdesign and the returned URL is sent back with the client's image id.
        String url = DisclosureFileHelper.uploadGenealFile("fidm_webdesign", GlobalIdUtil.genGlobalLongId(), GlobalIdUtil.genGlobalLongId() + ".png", base64String, true);
        JSONObject data = new JSONObject(2);
        data.fluentPut("id", id);
        data.fluentPut("src", url);
        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_UPLOAD_IMAGE, data, jsonObject.getString("primaryKey"));
        this.SendToVue(result);
    }

    /**
     * 执行AI指令
     * 1、执行GPT功能
     *
     * @param eventArgs
     */
    protected void evAIUserCommand(String eventArgs) {
        try {
            // The raw arguments go straight to the GPT service, and its result is sent to the
            // control as is.
            Object result = DiscloseGPTService.invokeGpt(eventArgs);
            this.SendToVue(result);
        } catch (KDBizException bizException) {
            // For a business exception, the message is returned with the primaryKey parsed from
            // the arguments. Any other exception returns a generic message; its primaryKey comes
            // from the cached EVENT_AI_USER_COMMAND payload, which customEvent stored from these
            // same arguments.
            JSONObject jsonObject = JSON.parseObject(eventArgs);
            String primaryKey = jsonObject.getString("primaryKey");
            this.SendToVue(DisclosureVueHelper.getErrorResult(DisclosureConstants.PropsDataType.DATA_AI_USER_COMMAND, bizException.getMessage(), primaryKey));
        } catch (Exception ex) {
            String tips = ResManager.loadKDString("执行GPT功能异常，请检查。", "AbstractDesignPlugin_22", "epm-far-formplugin");
            this.SendToVue(DisclosureVueHelper.getErrorResult(DisclosureConstants.PropsDataType.DATA_AI_USER_COMMAND, tips, this.getCallBackPrimaryKey(DisclosureConstants.CallBackType.EVENT_AI_USER_COMMAND)));
        }
    }

    /**
     * 退出
     *
     * @param eventArgs
     */
    protected void evExit(String eventArgs) {
        // Unlike existOper, the view closes without asking isDocChanged, and the chapter lock is
        // released right after.
        this.getView().close();
        // 释放锁
        this.releaseChapter();
    }

    /**
     * 新增章节
     *
     * @param eventArgs
     */
    protected void evChapterAdd(String eventArgs) {
        // 模板权限
        if (!checkTemplatePermClass()) return;
        // Adding a chapter is gated by template permission, not chapter permission, because the
        // new chapter has no permission entry yet. The word view type is passed as an int.
        checkPerm(FIDM_DESGIN_CHAPTEREDIT);

        DisclosureChapterHelper.openAdd(this.getView(), this, this.getDmModelId(), this.getTemplateId(), getWordView().getTypeToInt());
    }

    /**
     * 章节编辑
     *
     * @param eventArgs
     */
    protected void evChapterEdit(String eventArgs) {
        // 章节权限
        if (!checkPermClass()) return;
        checkPerm(FIDM_DESGIN_CHAPTEREDIT);

        // The chapter id comes from the arguments, defaulting to 0L; the edit dialog opens only
        // when LongUtil.isvalidLong accepts the id.
        Long chapterId = DisclosureJsonHelper.getValue(DisclosureJsonHelper.convert(eventArgs), "id", 0L);
        if (LongUtil.isvalidLong(chapterId)) {
            DisclosureChapterHelper.openEdit(this.getView(), this, chapterId);
        }
    }

    /**
     * 章节删除
     *
     * @param eventArgs
     */
    protected void evChapterDelete(String eventArgs) {
        // 章节权限
        if (!checkPermClass()) return;
        checkPerm(FIDM_DESGIN_CHAPTERDELETE);

        // The chapter is loaded only to put its name in the confirmation text. The deletion itself
        // runs in confirmCallBack, which reads the id from the cached EVENT_CHAPTER_DELETE
        // payload.
        Long chapterId = DisclosureJsonHelper.getValue(DisclosureJsonHelper.convert(eventArgs), "id", 0L);
        if (LongUtil.isvalidLong(chapterId)) {
            DynamicObject chapter = DisclosureChapterHelper.getChapter(chapterId);
            String msg = String.format(ResManager.loadKDString("是否确认删除“%s”。", "AbstractChapterPlugin_1", "epm-far-formplugin"), chapter.getString("name"));
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(FIDM_DESGIN_CHAPTERDELETE, this));
        }
    }

    /**
     * 章节移动
     *
     * @param eventArgs
     */
    protected void evChapterMove(String eventArgs) {
        // Moves are gated by chapter permission and by checkPerm with the chapter-edit key. A
        // missing payload, a missing id or toId, or a chapter that cannot be loaded ends the move
        // silently.
        if (!checkPermClass())
            return;
        // 权限
        this.checkPerm(FIDM_DESGIN_CHAPTEREDIT);
        JSONObject jsonObject = DisclosureJsonHelper.convert(eventArgs);
        if (jsonObject == null) {
            return;
        }
        String id = jsonObject.getString("id");
        String toId = jsonObject.getString("toId");
        if (StringUtils.isEmpty(id) || StringUtils.isEmpty(toId)) {
            return;
        }

        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(this.getDmModelId());
        // The model info is used only for the operation log entries below.
        ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();

        DynamicObject chapter1 = DisclosureChapterHelper.getChapter(LongUtil.toLong(id));
        DynamicObject chapter2 = DisclosureChapterHelper.getChapter(LongUtil.toLong(toId));
        if (chapter1 == null || chapter2 == null) {
            return;
        }
        Long chapter1Id = chapter1.getLong("id");
        Long chapter2Id = chapter2.getLong("id");
        Integer sequence1 = chapter1.getInt("sequence");
        Integer sequence2 = chapter2.getInt("sequence");
        // The two chapters swap sequence numbers. With id at sequence 3 and toId at sequence 5, id
        // gets 5 and toId gets 3, and the move is logged as "move down". Equal sequences, or a
        // target sequence lower than the source, are logged as "move up".
        OperationName operationName = OperationName.CATALOG_MOVE_UP;
        // 向下移动
        if (sequence1 != null && sequence2 != null && sequence2 > sequence1) {
            operationName = OperationName.CATALOG_MOVE_DOWN;
        }
        try {
            Map<String, Integer> sequenceData = new LinkedHashMap<>(10);
            sequenceData.put(chapter1Id.toString(), sequence2);
            sequenceData.put(chapter2Id.toString(), sequence1);
            DisclosureChapterHelper.updateSequence(sequenceData);
        } catch (Exception ex) {
            // A failed update is logged as a failure against the moved chapter and the exception
            // is rethrown, so the tree is not rebuilt.
            DisclosureLogHelper.writeTemplateChapter(OperationResult.FAILURE, operationName, modelInfo, chapter1Id);
            throw ex;
        }
        DisclosureLogHelper.writeTemplateChapter(OperationResult.SUCCESS, operationName, modelInfo, chapter1Id);
        // 重新构建树
        this.chapterTreeReturn(ChapterEdit);

    }

    /**
     * 章节共享
     *
     * @param eventArgs
     */
    protected void evChapterShare(String eventArgs) {
        // 章节权限
        if (!checkPermClass()) return;
        checkPerm(FIDM_DESGIN_CHAPTERSHARE);

        // The id defaults to 0L and must pass LongUtil.isvalidLong before the save-as-library
        // dialog opens.
        Long chapterId = DisclosureJsonHelper.getValue(DisclosureJsonHelper.convert(eventArgs), "id", 0L);
        if (LongUtil.isvalidLong(chapterId)) {
            // 关联章节库
            this.saveAsChapter(chapterId);
        }
    }

    /**
     * 章节切换
     *
     * @param eventArgs
     */
    protected void evChapterSwitch(String eventArgs) {
        // A valid id switches to that chapter. Otherwise, for example when the payload has no id,
        // only the tree is rebuilt and resent.
        Long chapterId = DisclosureJsonHelper.getValue(DisclosureJsonHelper.convert(eventArgs), "id", 0L);
        if (LongUtil.isvalidLong(chapterId)) {
            this.changeChapter(chapterId);
        } else {
            this.chapterTreeReturn(ChapterEdit);
        }
    }

    /**
     * 数据集列表
     *
     * @param eventArgs
     */
    protected void evDsList(String eventArgs) {
        // All datasets of the model are sent with an empty primaryKey, so the reply is not tied to
        // a specific element.
        List<DataSetBaseVo> list = ExpressionDSHelper.getDatasets(this.getDmModelId());
        JSONObject data = new JSONObject();
        data.put("datasets", list);
        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_DS_LIST, data, "");
        this.SendToVue(result);
    }

    /**
     * 数据集明细
     *
     * @param eventArgs
     */
    protected void evDsDetail(String eventArgs) {
        Long datasetId = DisclosureJsonHelper.getValue(DisclosureJsonHelper.convert(eventArgs), "id", 0L);
        if (LongUtil.isvalidLong(datasetId)) {
            // The dataset detail is sent only when the lookup reports success. Its long values are
            // turned into strings in the JSON before sending; a failure sends nothing.
            ResultInfoEx<DatasetCalcInfo> resultInfoEx = ExpressionDSHelper.getDatasetDtoById(this.getDmModelId(), datasetId);
            if (resultInfoEx.isSuccess()) {
                JSONObject data = JSONObject.parseObject(JSON.toJSONString(resultInfoEx.getData()));
                DisclosureJsonHelper.convertLongToStringFromJson(data);
                Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_DS_DETAIL, data, "");
                this.SendToVue(result);
            }
        }
    }

    /**
     * 维度下成员列表
     *
     * @param eventArgs
     */
    protected void evDimMemberList(String eventArgs) {
        JSONObject input = DisclosureJsonHelper.convert(eventArgs);
        // Defaults are an empty key, an empty dimension number and top 10. These and the dimension
        // are passed to getMemberList, and the result goes out with an empty primaryKey.
        String key = DisclosureJsonHelper.getValue(input, "key", "");
        String dimNumber = DisclosureJsonHelper.getValue(input, "dimNumber", "");
        int top = DisclosureJsonHelper.getValue(input, "top", 10);
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(this.getDmModelId());

        List<DimensionInfo> dimensionInfos = modelStrategyEx.getDim().getDimList();
        DimensionInfo dimensionInfo = DimensionUtils.getDimByNumber(dimensionInfos, dimNumber);
        // An unknown dimension number ends the request without any reply to the control.
        if (dimensionInfo == null) {
            return;
        }
        List<DimMemberInfo> memberInfos = modelStrategyEx.getDimMember().getMemberList(dimensionInfo, key, top);
        JSONObject data = new JSONObject();
        data.put("members", memberInfos);
        // The dimension id is sent as a string, next to its number and name, so the control can
        // tell which dimension the members belong to.
        data.put("dimId", dimensionInfo.getId().toString());
        data.put("dimNumber", dimensionInfo.getNumber());
        data.put("dimName", dimensionInfo.getName());
        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_DIM_MEMBER_LIST, data, "");
        this.SendToVue(result);
    }

    /**
     * 赋值VUE
     *
     * @param data
     */
    protected void SendToVue(Object data) {
        // Every reply to the editor goes through setData on the Vue custom control; callers wrap
        // their data with DisclosureVueHelper so it carries a type and, where known, a primaryKey.
        CustomControl custom = (CustomControl) this.getView().getControl(CTL_CUSTOMCONTROLAP);
        custom.setData(data);
    }

    /**
     * 缓存保存本次调用的callbacktype事件
     *
     * @param callBackType
     * @param value
     */
    protected void putCallBackType(DisclosureConstants.CallBackType callBackType, String value) {
        // The cache key is "KEY_" plus the constant name, for example "KEY_EVENT_DS_F7". The raw
        // string is stored as received, and the latest value wins.
        String key = "KEY_" + callBackType.toString();
        this.getPageCache().put(key, value);
    }

    /**
     * 获取缓存保存的callbaktype事件
     *
     * @param callBackType
     * @return
     */
    protected JSONObject getCallBackType(DisclosureConstants.CallBackType callBackType) {
        String key = "KEY_" + callBackType.toString();
        String data = this.getPageCache().get(key);
        // A missing or empty entry returns null; otherwise the stored text is parsed as a JSON
        // object.
        if (!StringUtils.isEmpty(data)) {
            return JSON.parseObject(data);
        }
        return null;
    }

    /**
     * 事件界面内容，用来定位结果
     *
     * @param callBackType
     * @return
     */
    protected String getCallBackPrimaryKey(DisclosureConstants.CallBackType callBackType) {
        // Never returns null: an empty string is returned when there is no cached payload or when
        // its primaryKey is missing or empty.
        String result = "";
        JSONObject jsonObject = this.getCallBackType(callBackType);
        if (Objects.nonNull(jsonObject)) {
            result = jsonObject.getString("primaryKey");
            if (StringUtils.isEmpty(result)) {
                result = "";
            }
        }
        return result;
    }

    /**
     * 初始化模板下维度F7缓存
     */
    protected void initDimF7() {
        // Models with an id of zero or less have no dimensions to cache, and both cache entries
        // stay unset.
        if (this.getDmModelId() <= 0L) {
            return;
        }

        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(this.getDmModelId());
        // 模板下的所有维度及成员
        Map<String, Set<Long>> templateDimMap = modelStrategyEx.getDim().getDimDataMap(null);

        // 维度名与值缓存
        Map<String, Long> dimF7Map = new LinkedHashMap(templateDimMap.size());

        for (Map.Entry<String, Set<Long>> entry : templateDimMap.entrySet()) {
            String dimKey = entry.getKey();
            // Keys have the form "dimensionId/number". For example, "12/Entity" becomes the entry
            // "entity" → 12 in dimF7Map, while the member sets stay only in templateDimMap.
            String[] splitDimKey = dimKey.split("/");

            Long dimensionId = LongUtil.toLong(splitDimKey[0]);
            String dimNumber = splitDimKey[1];
            dimF7Map.put(dimNumber.toLowerCase(), dimensionId);
        }

        // 存入缓存
        this.getPageCache().put(KEY_DIMF7MAP, SerializationUtils.toJsonString(dimF7Map));
        // Both maps are cached as JSON. evDimF7 reads the template map afterwards and overwrites
        // the dimension-id map with its own narrower one.
        this.getPageCache().put(KEY_TEMPLATEDIMMAP, SerializationUtils.toJsonString(templateDimMap));
    }

    /**
     * 数据初始化
     */
    protected void dataInit() {
        DesignFormInput input = this.getDesignFormInput();
        // Without cached design input the permission map is empty; which chapters the helper then
        // returns depends on that map.
        Map<Long, String> chapterPermMap = input == null ? new LinkedHashMap(10) : input.getChapterPermMap();
        //获取章节树
        List<Map<String, String>> chapters = DisclosureDesignHelper.getChapterInfoByTemplateAndPerm(this.getTemplateId(), chapterPermMap);
        //选择章节
        Long chapterId = 0L;
        if (chapters.size() > 0) {
            // The first chapter in tree order is selected. With no chapters the id stays 0L, and
            // changeChapter then shows the "add a chapter" hint.
            chapterId = LongUtil.toLong(chapters.get(0).get("id"));
        }
        this.changeChapter(chapterId);
    }

    /**
     * 初始化数据
     *
     * @param chapterId
     */
    protected void dataInit(Long chapterId) {

    }

    /**
     * 切换章节
     *
     * @param newChapterId
     */
    private void changeChapter(Long newChapterId) {
        //初始化设计参数
        this.initDesignFormInput();

        //初始化数据
        Long oldChapterId = this.getSelectChapterId();
        //获取章节
        DynamicObject newChapter = DisclosureChapterHelper.getChapter(newChapterId, false);

        //释放旧章节锁并更新选中章节
        this.releaseChapter(oldChapterId == null ? "" : oldChapterId.toString());
        // Permissions are refreshed first, then the old chapter's lock is released and the new id
        // stored; a null id is stored as "0". The id is stored before setRefreshControl and the
        // dataInit hook run, so both see the new selection.
        this.setSelectChapterId(newChapterId);

        //设置控件
        this.setRefreshControl(newChapter);

        // A valid id hands off to the subclass hook dataInit(Long). Otherwise the control gets a
        // hint asking the user to add and select a chapter.
        if (LongUtil.isvalidLong(newChapterId)) {
            //存在章节内容
            this.dataInit(newChapterId);
        } else {
            //提示
            JSONObject data = DisclosureDesignHelper.dataInfo(ResManager.loadKDString("请点击左侧的新增章节按钮，新增章节后选中章节开始设计披露报告。", "DisclosureServiceHelper_21", "epm-far-business"));
            this.SendToVue(data);
        }

    }

    /**
     * 控件刷新
     *
     * @param newChapter
     */
    private void setRefreshControl(DynamicObject newChapter) {
        // Save ends up enabled only when a chapter exists, it is not committed, the lock was
        // obtained and permission is neither none nor read-only. For example, a committed chapter
        // with write permission keeps commit, send-back, enable and disable enabled but disables
        // save.
        boolean isSaveBtnEnable = true;
        if (newChapter != null) {
            //是否可以保存按钮
            boolean commited = ChapterCommitStatusEnum.COMMIT.getType().equalsIgnoreCase(newChapter.getString("commitstatus"));
            if (commited) {
                isSaveBtnEnable = false;
            }
            Long newCharpteId = newChapter.getLong("id");
            //加锁，状态2为加锁失败
            List<String> tips = new ArrayList<>(2);
            // The chapter is locked under the "fidm_webdesign" form key with the page cache. A
            // status of 2 means the lock failed, and the helper's tips are shown before save is
            // disabled.
            int status = LockChapterHelper.lockChapter("fidm_webdesign", this.getPageCache(), String.valueOf(newCharpteId), tips);
            if (status == 2) {
                tips.forEach(m -> {
                    this.getView().showTipNotification(m);
                });
                isSaveBtnEnable = false;
            }

            DesignFormInput input = this.getDesignFormInput();
            if (input != null) {
                //章节是否可读
                Map<Long, String> chapterPermMap = input.getChapterPermMap();
                String perm = chapterPermMap.get(newCharpteId);
                boolean isReadOnlly = false;
                // No permission on the chapter raises a message whose close callback closes the
                // view, and the chapter is treated as read-only. Read permission makes it
                // read-only without closing.
                if (PermClassBaseHelper.isNoPerm(perm)) {
                    //无读写权限
                    String msg = ResManager.loadKDString("报告模板无权限或已删除。", "AbstractChapterPlugin_12", "epm-far-formplugin");
                    this.getView().showMessage(msg, MessageTypes.Default,
                            new ConfirmCallBackListener(FIDM_MSG_CLOSE));
                    isReadOnlly = true;
                } else if (DataTypeEnum.READ.getIndex().equalsIgnoreCase(perm)) {
                    //只读权限
                    isReadOnlly = true;
                }
                //可编辑
                this.getView().setEnable(!isReadOnlly, BTN_SAVE, BTN_COMMIT_ITEM, BTN_SENDBACK_ITEM, BTN_ENABLE_ITEM, BTN_DISABLE_ITEM);

                if (isSaveBtnEnable && isReadOnlly) {
                    isSaveBtnEnable = false;
                }
            }
            //可编辑
            this.getView().setEnable(isSaveBtnEnable, BTN_SAVE);
            //启用预览
            this.getView().setEnable(true, BTN_PREVIEW);

        } else {
            // With no chapter, every chapter action and preview are disabled.
            this.getView().setEnable(false, BTN_SAVE, BTN_COMMIT_ITEM, BTN_SENDBACK_ITEM, BTN_ENABLE_ITEM, BTN_DISABLE_ITEM, BTN_PREVIEW);
        }
    }

    /**
     * 判断数据集权限
     *
     * @param dataSetId
     * @return
     */
    protected String checkDataSetPerm(String dataSetId) {
        String msg = "";
        // A permission value of "2" gives the read-only message; any other value returns an empty
        // string. The message is shown as a tip here, so callers that show it again display it
        // twice.
        String perm = PermClassEntityHelper.getSingleFIDMPermission("fidm_dataset", LongUtil.toLong(dataSetId), this.getDmModelId(), this.getUserId(), FIMDMODEL);
        if ("2".equals(perm)) {
            msg = ResManager.loadKDString("当前数据集您仅有“只读”权限，不能删除。", "AbstractDesignPlugin_6", "epm-far-formplugin");
        }
        if (!StringUtils.isEmpty(msg)) {
            this.getView().showTipNotification(msg);
        }
        return msg;
    }

    /**
     * 保存模块后的刷新
     */
    protected void moduleSaveCallBack() {
        // The module list is fetched with "1" as the second argument, and the reply carries the
        // primaryKey of the cached EVENT_MODULE_SAVE payload.
        List<Map<String, Object>> moduleList = ModuleServiceHelper.getModuleList(this.getDmModelId(), "1");
        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_MODULE_REFRESH, moduleList, this.getCallBackPrimaryKey(DisclosureConstants.CallBackType.EVENT_MODULE_SAVE));
        this.SendToVue(result);
    }

    /**
     * 维度返回
     *
     * @param returnData
     * @param isMuti     是否多成员
     * @return
     */
    protected boolean dimMemberReturn(Object returnData, boolean isMuti) {

        // 事件缓存
        JSONObject jsonObject = this.getCallBackType(DisclosureConstants.CallBackType.EVENT_DIM_F7);
        // The reply needs the cached EVENT_DIM_F7 payload to know the dimension and primaryKey;
        // without it, or with no member chosen, nothing is sent and false is returned.
        if (jsonObject == null) {
            return false;
        }

        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(this.getDmModelId());
        String dimNumber = jsonObject.getJSONObject("dim").getString("number");
        String dimShortNumber = jsonObject.getJSONObject("dim").getString("shortNumber");
        JSONObject data = new JSONObject(2);
        data.fluentPut("dimNumber", dimNumber);
        data.fluentPut("dimShortNumber", dimShortNumber);

        if (isMuti) {
            MutilF7MemberResult mutilF7MemberResult = modelStrategyEx.getDimensionF7().getMutilF7MemberList(this, returnData);
            if (mutilF7MemberResult.getMemberInfos().size() == 0) {
                return false;
            }
            // In multi-select, "member" is set to an empty map and the chosen members go in
            // "members". The display text joins their names with commas, so members A and B give
            // "A,B", and "isDim" "2" marks the reply as multi-select.
            data.put("member", new LinkedHashMap(1));
            data.fluentPut("members", DimensionUtils.dimMemberConvertToMap(mutilF7MemberResult.getMemberInfos()));
            data.fluentPut("dislapyText", String.join(",", mutilF7MemberResult.getMemberInfos().stream().map(m -> m.getName()).collect(Collectors.toList())));
            data.fluentPut("isDim", "2");
        } else {
            // Single-select converts the F7 return into one member; null means nothing was chosen,
            // so false is returned without sending anything.
            DimMemberInfo memberInfo = modelStrategyEx.getDimensionF7().singleClosedCallBack(returnData);
            if (memberInfo == null) {
                return false;
            }
            data.fluentPut("member", DimensionUtils.dimMemberConvertToMap(memberInfo));
            data.fluentPut("dislapyText", memberInfo.getName());
        }
        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_DIM_F7_RESULT, data, jsonObject.getString("primaryKey"));
        this.SendToVue(result);
        return true;
    }

    /**
     * 数据集过滤设置后返回
     *
     * @param returnData
     */
    private void datasetFilterEntryCallback(Object returnData) {
        // A null return means the filter dialog was cancelled. Otherwise the return must be a JSON
        // string that Jackson can read as a list of DatasetFilterItem.
        if (Objects.isNull(returnData)) {
            return;
        }
        List<DatasetFilterItem> filterEntry = JacksonUtils.fromJson((String) returnData, new TypeReference<List<DatasetFilterItem>>() {
        });

        String itemId = "";
        String datasetId = "";
        String filterView = "";
        // The item id, dataset id and readable filter text come only from the cached
        // EVENT_DS_FILTER payload; without it they stay empty strings.
        JSONObject jsonObject = this.getCallBackType(DisclosureConstants.CallBackType.EVENT_DS_FILTER);
        if (Objects.nonNull(jsonObject)) {
            itemId = jsonObject.getString("itemId");
            datasetId = jsonObject.getString("dsId");
            filterView = DatasetFilterHelper.getFilterView(this.getDmModelId(), LongUtil.toLong(datasetId), filterEntry);
        }

        // The items are round-tripped to a fastjson array, and dimensionId and memberId are
        // rewritten with getString so they are sent as strings.
        JSONArray filterEntryJson = JSON.parseArray(JSON.toJSONString(filterEntry));
        for (Object filter : filterEntryJson) {
            JSONObject filterObject = (JSONObject) filter;
            filterObject.put("dimensionId", filterObject.getString("dimensionId"));
            filterObject.put("memberId", filterObject.getString("memberId"));
        }
        JSONObject data = new JSONObject(4);
        data.fluentPut("itemId", itemId);
        data.fluentPut("dsId", datasetId);
        data.fluentPut("datesetFilterItems", filterEntryJson);
        data.fluentPut("datesetFilterItemsStr", filterView);

        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_DS_FILTER_RESULT, data, this.getCallBackPrimaryKey(DisclosureConstants.CallBackType.EVENT_DS_FILTER));
        this.SendToVue(result);
    }

    /**
     * vue变量刷新
     */
    protected void varRefresh(DisclosureConstants.CallBackType callBackType) {
        // The variable tree for the model and selected chapter is sent with the primaryKey of the
        // given event type: EVENT_VAR_ADD after the editor closes, EVENT_VAR_DELETE after a
        // confirmed delete.
        List<Map<String, String>> chapterTreeList = VariableService.getChapterTreeList(this.getDmModelId(), this.getSelectChapterId());
        String primaryKey = this.getCallBackPrimaryKey(callBackType);
        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_VAR_REFRESH, chapterTreeList, primaryKey);
        this.SendToVue(result);
    }

    /**
     * vue数据集刷新
     *
     * @param callBackType
     */
    protected void dsRefresh(DisclosureConstants.CallBackType callBackType) {
        // Same flow for datasets, limited to the FIDM app. The caller's event type decides which
        // cached primaryKey is used: add from closedCallBack, delete from confirmCallBack.
        List<Map<String, String>> chapterTreeList = DatasetServiceHelper.getChapterTreeList(this.getDmModelId(), this.getSelectChapterId(), ApplicationTypeEnum.FIDM.getAppnum());
        String primaryKey = this.getCallBackPrimaryKey(callBackType);
        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_DS_REFRESH, chapterTreeList, primaryKey);
        this.SendToVue(result);
    }

    /**
     * 重新构建树
     *
     * @param actionId
     * @return
     */
    protected boolean chapterTreeReturn(String actionId) {
        // 事件缓存
        DisclosureConstants.CallBackType callBackType = null;
        // "fidm_chapter" maps to the add event and ChapterEdit to the edit event. Any other value,
        // including null from commit, send-back, enable, disable and delete, maps to the delete
        // event. The chosen type only decides which cached primaryKey the reply carries.
        if ("fidm_chapter".equalsIgnoreCase(actionId)) {
            callBackType = DisclosureConstants.CallBackType.EVENT_CHAPTER_ADD;
        } else if (ChapterEdit.equalsIgnoreCase(actionId)) {
            callBackType = DisclosureConstants.CallBackType.EVENT_CHAPTER_EDIT;
        } else {
            callBackType = DisclosureConstants.CallBackType.EVENT_CHAPTER_DELETE;
        }

        String primaryKey = "";
        JSONObject jsonObject = this.getCallBackType(callBackType);
        if (jsonObject != null) {
            primaryKey = jsonObject.getString("primaryKey");
        }

        //重置参数
        this.initDesignFormInput();
        //初始化章节列表参数
        DesignFormInput input = this.getDesignFormInput();
        // The design input has just been rebuilt, so chapters created or changed in the closed
        // dialog already have permission entries when the tree is built.
        Map<Long, String> chapterPermMap = input == null ? new LinkedHashMap(10) : input.getChapterPermMap();
        //获取章节树
        List<Map<String, String>> chapters = DisclosureDesignHelper.getChapterInfoByTemplateAndPerm(this.getTemplateId(), chapterPermMap);
        // 对象转为VUE类型
        Object template = DisclosureDesignHelper.getTempalteInfo(this.getTemplateId());

        JSONObject data = new JSONObject();
        data.put("chapter", chapters);
        data.put("template", template);

        // 没有章节时清空选中章节
        if (chapters.size() == 0) {
            // When the template has no chapters left, the selection is cleared: the lock is
            // released, "0" is stored, all chapter buttons are disabled and the hint is sent
            // before the tree.
            this.changeChapter(null);
        }

        //如果是新增章节，就考虑是不是新增成功了，如果成功就直接切换;
        if (callBackType == DisclosureConstants.CallBackType.EVENT_CHAPTER_ADD && chapters.size() == 1) {
            // After an add that leaves exactly one chapter, that chapter is opened through
            // changeChapter instead of sending the tree. In every other case the tree and template
            // info go to the control. The method always returns true.
            this.changeChapter(LongUtil.toLong(chapters.get(0).get("id")));
        } else {
            // 赋值到vue中
            Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_CHAPTER_TREE, data, primaryKey);
            this.SendToVue(result);
        }

        return true;
    }

    public Long getDmModelId() {
        // Read from the form's custom parameter on every call and may be null, which
        // beforeF7Select checks before building filters.
        Long modelId = (Long) getFormCustomParam("KEY_MODEL_ID");
        return modelId;
    }

    /**
     * 获取缓存
     *
     * @return
     */
    public Long getTemplateId() {
        Long templateId = null;
        // The template id lives only in the cached design input, so it is null until
        // initDesignFormInput has cached it successfully.
        DesignFormInput input = this.getDesignFormInput();
        if (input != null) {
            templateId = input.getTemplateId();
        }
        return templateId;
    }

    protected Long getSelectChapterId() {
        // Returns 0L when nothing is stored. setSelectChapterId stores "0" for null, so 0 stands
        // for no selection in both paths.
        String chapterIdStr = this.getPageCache().get(KEY_CHAPTER_VUE);
        if (StringUtils.isEmpty(chapterIdStr)) {
            return 0L;
        }
        return LongUtil.toLong(chapterIdStr);
    }

    protected void setSelectChapterId(Long chapterId) {
        this.getPageCache().put(KEY_CHAPTER_VUE, chapterId == null ? "0" : chapterId.toString());
    }

    /**
     * 校验章节权限
     */
    protected Boolean checkPermClass() {
        // Without cached input, or without a valid selected chapter, the action is allowed.
        // Otherwise no permission or read permission shows a tip and returns false.
        DesignFormInput input = this.getDesignFormInput();
        if (input == null) {
            return true;
        }
        Long chapterId = getSelectChapterId();
        if (LongUtil.isvalidLong(chapterId)) {
            String perm = input.getChapterPermMap().get(chapterId);
            if (PermClassBaseHelper.isNoPerm(perm) || PermClassBaseHelper.isReadPerm(perm)) {
                //章节无读写权限
                this.getView().showTipNotification(ResManager.loadKDString("您没有该章节的读写权限。", "AbstractChapterPlugin_9", "epm-far-formplugin"));
                return false;
            }
        }
        return true;
    }

    /**
     * 校验模板权限
     *
     * @return
     */
    protected Boolean checkTemplatePermClass() {
        // Same rule as checkPermClass, applied to the cached template permission instead of a
        // chapter's.
        DesignFormInput input = this.getDesignFormInput();
        if (input == null) {
            return true;
        }
        String perm = input.getTemplatePerm();
        if (PermClassBaseHelper.isNoPerm(perm) || PermClassBaseHelper.isReadPerm(perm)) {
            //模板无读写权限
            this.getView().showTipNotification(ResManager.loadKDString("您没有该模板的读写权限。", "AbstractChapterPlugin_14", "epm-far-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 判断是否选择章节
     *
     * @return
     */
    protected boolean checkSelectChapter() {
        // Only a null id is rejected here; getSelectChapterId returns 0L when nothing is stored.
        Long chapterId = this.getSelectChapterId();
        if (Objects.isNull(chapterId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“章节”。", "AbstractChapterPlugin_7", "epm-far-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 保存操作
     */
    protected void saveOper() {
        // The selection and the inherited template check must pass; the save itself starts by
        // sending a DATA_SAVE request to the editor control.
        if (!checkSelectChapter()) return;

        //校验模板权限
        String msg = this.checkAnalysisTemplatePerm();
        if (!StringUtils.isEmpty(msg)) {
            this.getView().showTipNotification(msg);
            return;
        }

        SendToVue(DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_SAVE));
    }

    /**
     * 编辑基本信息
     */
    protected void modifyBaseInfoOper() {
        // The template's base-info form opens modally in edit mode, with the template id as both
        // primary key and custom parameter. Its close callback "fidm_template" leads
        // closedCallBack to rebuild the tree.
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("fidm_template");
        param.setCaption(ResManager.loadKDString("基本信息", "AbstractDesignPlugin_7",
                "epm-far-formplugin"));
        Object templateID = this.getTemplateId();
        param.setPkId(templateID);
        param.setCustomParam(PARAM_TEMPLATEID, templateID);
        param.setAppId("fidm");
        param.setStatus(OperationStatus.EDIT);
        // 设置关闭回调
        param.setCloseCallBack(new CloseCallBack(this, "fidm_template"));
        this.getView().showForm(param);
    }

    /**
     * 章节另存为章节库
     */
    protected void saveAsChapter(Long chapterId) {
        // The modal receives the chapter id and model id as custom parameters. Its close is
        // handled by the "fidm_chaptersave" branch, which only shows a notification.
        if (Objects.isNull(chapterId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择章节。", "AbstractChapterPlugin_5", "epm-far-formplugin"));
            return;
        }
        String formId = "fidm_chaptersave";
        Long dmModelId = this.getDmModelId();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("oldChapterId", chapterId);
        formShowParameter.setCustomParam("dmmodelid", dmModelId);
        formShowParameter.setFormId(formId);
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, formId));
        formShowParameter.setCaption(ResManager.loadKDString("另存为章节库", "AbstractChapterPlugin_10", "epm-far-formplugin"));
        this.getPlugin().getView().showForm(formShowParameter);
    }

    /**
     * 预览
     */
    protected void previewOper() {
        // The default preview does not ask for a randomized file name.
        previewOper(false);
    }

    /**
     * 预览
     *
     * @param randFileName
     */
    protected void previewOper(boolean randFileName) {
        if (!this.checkSelectChapter()) return;
        // A loaded chapter with no stored "url" has never been saved and cannot be previewed. A
        // chapter that cannot be loaded passes this check and goes on to the template test.
        DynamicObject chapter = DisclosureChapterHelper.getChapter(this.getSelectChapterId(), false);
        if (chapter != null && StringUtils.isEmpty(chapter.getString("url"))) {
            this.getView().showTipNotification(ResManager.loadKDString("章节内容为空，请先保存章节。", "AbstractDesignPlugin_8", "epm-far-formplugin"));
            return;
        }
        Long templateId = this.getTemplateId();
        // Preview needs a cached template id greater than zero; otherwise the same "save the
        // chapter first" tip is shown.
        if (templateId != null && templateId > 0) {
            DisclosurePreviewSelectHelper.openByChapter(this, this.getView(), this.getDmModelId(), templateId, this.getSelectChapterId(), randFileName, getWordView().getType());
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("章节内容为空，请先保存章节。", "AbstractDesignPlugin_8", "epm-far-formplugin"));
        }
    }

    /**
     * 生成完整报告
     */
    protected void generalReportOper() {
        String formId = "fidm_report_generate";
        String caption = ResManager.loadKDString("生成报告", "DiscTemplateListPlugin_8",
                "epm-far-formplugin");
        // The generate dialog gets its parameters from a GenerateFormInput with operation type
        // "generate" for the current model and template, and opens modally under the current page.
        GenerateFormInput formInput = new GenerateFormInput();
        formInput.setDmModelId(this.getDmModelId());
        formInput.setTemplateId(this.getTemplateId());
        formInput.setOperType("generate");
        FormShowParameter formShowParameter = DisclosureFormHelper.createFormParam(formInput);
        formShowParameter.setFormId(formId);
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(caption);
        CloseCallBack closeCallBack = new CloseCallBack(this, formId);
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 刷新
     */
    protected void refreshOper() {
        // 判断章节是否选择
        Long chapterId = this.getSelectChapterId();
        // KEY_OPERATION records that a refresh is pending; isDocChangedResult reads it to pick the
        // refresh confirmation. isDocChanged is an empty hook here, so subclasses decide when
        // isDocChangedResult is called.
        if (Objects.isNull(chapterId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“章节”。", "AbstractChapterPlugin_7",
                    "epm-far-formplugin"));
            return;
        }
        this.getPageCache().put(KEY_OPERATION, BTN_REFRESH);
        this.isDocChanged();
    }

    /**
     * 退出
     */
    protected void existOper() {
        // The operation is recorded before the selection check, so the direct
        // isDocChangedResult(false) call below already sees BTN_EXIT and closes the view.
        this.getPageCache().put(KEY_OPERATION, BTN_EXIT);
        // 判断章节是否选择
        Long chapterId = this.getSelectChapterId();
        if (Objects.isNull(chapterId)) {
            this.isDocChangedResult(false);
            return;

        }
        this.isDocChanged();
    }

    /**
     * vue文档是否被修改
     */
    protected void isDocChanged() {

    }

    /**
     * 确认文档是否被修改时的操作
     *
     * @param isChanged
     */
    protected void isDocChangedResult(boolean isChanged) {
        // A changed document asks for confirmation first. An unchanged one builds a Yes event and
        // calls confirmCallBack directly, so refresh reloads the current chapter and exit closes
        // the view without a dialog.
        String opertion = this.getPageCache().get(KEY_OPERATION);
        String msg = ResManager.loadKDString("数据已修改，本操作会丢失修改的内容，是否确认继续？", "AbstractDesignPlugin_18", "epm-far-formplugin");
        if (BTN_REFRESH.equals(opertion)) {
            if (isChanged) {
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACKID_CHAPTER_REFRESH, this));
            } else {
                MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, CALLBACKID_CHAPTER_REFRESH, MessageBoxResult.Yes.getValue());
                this.confirmCallBack(event);
            }
        } else if (BTN_EXIT.equals(opertion)) {
            if (isChanged) {
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACKID_CHAPTER_CLOSE, this));
            } else {
                MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, CALLBACKID_CHAPTER_CLOSE, MessageBoxResult.Yes.getValue());
                this.confirmCallBack(event);
            }
        } else if (BTN_CLICK_CHAPTER.equals(opertion)) {
            // Chapter selection shares the refresh callback, so a confirmed or unchanged selection
            // reloads whatever chapter id is stored under KEY_CHAPTER_VUE.
            if (isChanged) {
                //选择章节与刷新使用相同的回调
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACKID_CHAPTER_REFRESH, this));
            } else {
                MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, CALLBACKID_CHAPTER_REFRESH, MessageBoxResult.Yes.getValue());
                this.confirmCallBack(event);
            }
        }
    }
}
