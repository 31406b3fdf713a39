/*
 * Relays events between the analysis design page's front-end custom control and server-side
 * helpers, and serves as the base class for concrete analysis plugins. customEvent receives a
 * named event, stores its JSON arguments in the page cache under "KEY_" plus the event name,
 * records that name as the current operation, and then hands off to an ev* handler; many handlers
 * are empty hooks left for subclasses. Handlers either compute a result (module calculation,
 * preview, linkage, drilling) and push it back through SendToVue, or open a modal form whose close
 * returns through closedCallBack by action id. Dimension member F7 selection shares the
 * KEY_TEMPLATEDIMMAP and KEY_DIMF7MAP page-cache maps, which initDimF7 or evDimF7 write and
 * beforeF7Select reads. The select-return methods depend on customEvent having cached the request
 * that opened the form.
 */
package kd.epm.far.formplugin.faranalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.business.bcm.dimension.BCMMemberReader;
import kd.epm.far.business.bcm.dto.BCMMemberTreeNode;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.module.ModuleServiceHelper;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.business.far.enums.DynamicControlSourceEnum;
import kd.epm.far.business.far.enums.MoudleLinkageEnum;
import kd.epm.far.business.far.model.AnalysisDataHandler;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.ObjectSerialUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;
import kd.epm.far.formplugin.faranalysis.uitls.AnalysisCommonOperateHelper;
import kd.epm.far.formplugin.faranalysis.uitls.AnalysisExceptionHelper;

/**
 * @title AbstractAnalysisPlugin
 * @description 分析数据定义 Plugin抽象类
 */
public class AbstractAnalysisPlugin extends AbstractBaseDMFormPlugin implements BeforeF7SelectListener, UploadListener {

    /**
     * Page-cache key for the JSON template dimension map: keys of the form
     * "dimensionId/dimNumber", each mapped to a set of ids. initDimF7 writes it; evDimF7 and
     * beforeF7Select read it back.
     */
    protected static final String KEY_TEMPLATEDIMMAP = "KEY_TEMPLATEDIMMAP";
    /**
     * Page-cache key for the map from lower-cased dimension number to dimension id. initDimF7
     * writes it, evDimF7 replaces it with the dimensions of the current request, and
     * beforeF7Select reads it.
     */
    protected static final String KEY_DIMF7MAP = "KEY_DIMF7MAP";

    /**
     * Key of the custom control that SendToVue writes to; every result in this class reaches the
     * front end through this control.
     */
    protected static final String CTL_CUSTOMCONTROLAP = "customcontrolap";

    // 弹窗返回标识
    protected static final String CLOSEDCALLBACK_FILTER_VALUE = "singlememberf7";
    /**
     * Close-callback ids given to the single and multi member F7 forms. closedCallBack sends both
     * to dimMemberReturn, and beforeF7Select also compares the single id with the F7 property
     * name.
     */
    protected static final String CLOSEDCALLBACK_MULTI_FILTER_VALUE = "multimemberf7";

    /**
     * Close-callback id of the image upload form opened by evSelectImage; closedCallBack passes
     * its return to selectImageReturn.
     */
    protected static final String CALLBACKIMAGECLOSE = "imageclosecallback";
    /**
     * Page-cache key holding the name of the last custom event accepted by customEvent. It tells a
     * plain dimension F7 apart from a parameter-page F7 when the selection comes back.
     */
    protected static final String KEY_CUSTOM_OPERATION = "KEY_CUSTOM_OPERATION";
    /**
     * Added to linkage and drilling replies so the front end can tell which event produced a
     * refreshed item.
     */
    private static final String EVENT_NAME = "eventName";
    //mapping 保存

    private  static final  String CALL_BACK_SET_MAPPING = "setMapping";

    /**
     * Action id that closedCallBack answers with a joint-search callback notice whose payload is
     * an empty string.
     */
    private static final String CALL_BACK_DATA_JOINT_SEARCH = "CALL_BACK_DATA_JOINT_SEARCH" ;
    /**
     * Only delegates to the base class; this class registers no control listeners of its own.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The base initialisation runs first, then the app id is reset from the "appId" custom
        // parameter. After that, the F7 caches are built, but only when a model id is present.
        super.afterCreateNewData(e);
        // 解决前端打开透视模型，需要进行二次初始化的问题
        resetAppId();

        // 在前端设计章节时加载已维度资料数据
        if (Objects.nonNull(getDmModelId())) {
            // Building the caches here lets beforeF7Select find both maps even if the page never
            // receives an evDimF7 event.
            initDimF7();
        }

    }

    /**
     * 子页面，返回数据
     *
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // The action id picks which child form closed; each case turns that form's return data
        // into a reply for the front end.
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();

        // A null return, such as a child form closed without confirming, skips every case.
        if (Objects.nonNull(returnData)) {
            switch (actionId) {
                case "far_analysis_preview":
                    previewCallBack(returnData);
                    break;

                case "far_preview_config":
                    // 记录预览参数数据
                    Map<String, String> returnInfo = (Map<String, String>) ObjectSerialUtil
                            .deSerializedBytes(String.valueOf(returnData));
                    // The preview config form returns a serialized string map. Its "previewsource"
                    // entry picks between the personalised-parameter preview and the design
                    // preview, and previewDesign puts the DESIGNANALYSIS source name into that
                    // form's parameters.
                    String previewSource = returnInfo.get("previewsource");
                    String previewResult = returnInfo.get("previewresult");
                    if (DynamicControlSourceEnum.ICONPARAMETERS.getSourceName().equals(previewSource)) {
                        // 个性化参数预览
                        eventIndividualizedResult(previewResult);
                    } else {
                        // 设计分析预览（设计分析预览也可以走这里的逻辑）
                        previewWithNoDeSerialized(previewResult, false);
                    }
                    break;

                // The content of the return value is ignored here; any non-null return reloads the
                // module list for the model.
                case "far_module_reportity_bak":
                    moduleSaveCallBack();
                    break;

                // The single-select and multi-select F7 share one handler, and dimMemberReturn
                // tells them apart by the runtime type of the returned data.
                case CLOSEDCALLBACK_FILTER_VALUE:
                case CLOSEDCALLBACK_MULTI_FILTER_VALUE:
                    // 维度、主数据、参数值 F7
                    dimMemberReturn(returnData);
                    break;

                case CALLBACKIMAGECLOSE:
                    selectImageReturn(returnData);
                    break;
                case CALL_BACK_SET_MAPPING:
                    // The mapping request cached when EVENT_SAVE_MAP_MAPPING arrived supplies the
                    // "id" used as the reply's key. The returned mapping data is wrapped as
                    // DATA_SAVE_MAP_MAPPING.
                    JSONObject jsonObject = getCallBackType(AnalysisDesignConstants.CallBackType.EVENT_SAVE_MAP_MAPPING);
                    Object result = AnalysisDesignHelper.getPropsDataResult(
                            AnalysisDesignConstants.PropsDataType.DATA_SAVE_MAP_MAPPING, returnData, jsonObject.getString("id"));
                    // The success notice is shown before the saved mapping is pushed to the front
                    // end.
                    getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractAnalysisPlugin_4", "epm-far-formplugin", new Object[0]));
                    SendToVue(result);
                    break;
                case CALL_BACK_DATA_JOINT_SEARCH:
                    // 通知vue
                    result = AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_JOINT_SEARCH_CALLBACK, "", AnalysisDesignConstants.CallBackType.EVENT_DATA_JOINT_SEARCH.toString());
                    SendToVue(result);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 弹窗点击事件，父页面，确认返回数据
     *
     * @param evt
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Only delegates; no message-box results are handled at this level.
        super.confirmCallBack(evt);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // 获取f7事件的参数
        super.beforeF7Select(evt);
        // The F7 property name picks the case; only the single-member F7 property is filtered, and
        // every other F7 passes through unchanged.
        String key = evt.getProperty().getName();
        switch (key) {
            case CLOSEDCALLBACK_FILTER_VALUE:
                // When the last accepted event was EVENT_DIM_F7, its cached request is used;
                // otherwise the parameter-page request cached under EVENT_DIM_PARAM_F7 is used.
                AnalysisDesignConstants.CallBackType callBackType = AnalysisDesignConstants.CallBackType.EVENT_DIM_F7;
                if (!StringUtils.equals(getCustomF7KeyOperation(), callBackType.toString())) {
                    callBackType = AnalysisDesignConstants.CallBackType.EVENT_DIM_PARAM_F7;
                }
                JSONObject jsonObject = getCallBackType(callBackType);
                if (Objects.nonNull(jsonObject)) {
                    // The dimension number is lower-cased to match the keys in KEY_DIMF7MAP, which
                    // are stored lower-cased, so "Entity" looks up "entity".
                    String dimKey = jsonObject.getJSONObject("dim").getString("number").toLowerCase();
                    if (!StringUtils.isEmpty(dimKey)) {
                        // Filtering happens only when the requested dimension is one of those
                        // recorded in KEY_DIMF7MAP; for any other dimension the F7 opens
                        // unfiltered.
                        Map<String, Long> f7DimMap = SerializationUtils
                                .fromJsonString(getPageCache().get(KEY_DIMF7MAP), Map.class);
                        if (Objects.nonNull(f7DimMap.get(dimKey))) {
                            Map<String, Set<Long>> templateDimMap = SerializationUtils
                                    .fromJsonString(getPageCache().get(KEY_TEMPLATEDIMMAP), Map.class);
                            // The scenario dimension's id is passed along only when "scenario" is
                            // among the recorded dimensions. For example,
                            // {"entity":5,"scenario":7} passes 7, and a map without "scenario"
                            // passes null.
                            Object scenario = null;
                            if (f7DimMap.containsKey("scenario")) {
                                scenario = f7DimMap.get("scenario");
                            }
                            // 内部进行了filter
                            AnalysisSingleF7ServiceHelper.beforeF7Select(evt, getSourceModelId(),
                                    templateDimMap, f7DimMap, scenario, dimKey);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @SuppressWarnings(value = "unused")
    @Override
    public void customEvent(CustomEventArgs evt) {
        // An event without a name is logged and dropped before anything is cached.
        String eventName = evt.getEventName();
        if (StringUtils.isEmpty(eventName)) {
            log.info("eventName is empty");
            return;
        }
        String eventArgs = evt.getEventArgs();
        try {
            // valueOf throws for any name that is not a CallBackType constant. The exception is
            // logged and the event dropped, so only enum names are cached and dispatched.
            AnalysisDesignConstants.CallBackType callBackType = AnalysisDesignConstants.CallBackType.valueOf(eventName);
            // Caching the arguments under "KEY_" plus the event name lets later callbacks read
            // back the request that opened a form: closedCallBack, beforeF7Select and the select
            // returns.
            putCallBackType(callBackType, eventArgs);
            // Every accepted event overwrites the recorded operation, so the F7 handlers follow
            // whichever event arrived last.
            setCustomF7KeyOperation(eventName);// 记录当前保存类型
        } catch (Exception ex) {
            log.error(ex);
            return;
        }

        // Each event reaches at most one handler. EVENT_DIM_F7 and EVENT_DIM_PARAM_F7 both use
        // evDimF7 and are told apart later by the recorded operation. EVENT_DIMPARAM_PREVIEW
        // previews its arguments directly. An enum name missing from this chain is cached and
        // otherwise ignored.
        if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_GETITEMID.toString())) {
            // 获取item id
            evGetItemId(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_COPY.toString())) {
            // 复制模块
            evCopy(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_DS_F7.toString())) {
            // 数据集 F7
            evDSF7(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_SAVE.toString())) {
            // 保存模块
            evSave(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_VAR_ADD.toString())) {
            // 新增变量
            evVarAdd(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_VAR_DELETE.toString())) {
            // 删除变量
            evVarDelete(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_VAR_EDIT.toString())) {
            // 修改变量
            evVarEdit(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_DS_ADD.toString())) {
            // 新建数据集
            evDSAdd(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_DS_DELETE.toString())) {
            // 删除数据集
            evDSDelete(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_DS_EDIT.toString())) {
            // 修改数据集
            evDSEdit(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_DS_FILTER.toString())) {
            // 过滤条件
            evDSFilter(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_PREVIEW.toString())) {
            // 预览
            evPreview(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_INDIVIDUALIZED_SETTING.toString())) {
            // 个性化参数预览
            evIndividualizedPreview(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_PREVIEW2.toString())) {
            // 设计分析预览
            evPreview2(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_DIMPARAM_PREVIEW.toString())) {
            // 同，设计分析预览刷新
            previewWithNoDeSerialized(eventArgs, false);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_MODULE_SAVE.toString())) {
            // 保存模板
            evSaveModule(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_MODULE_ADDITEM.toString())) {
            // 新建模块
            evModuleAddItem(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_SELECTIMAGE.toString())) {
            // 选择图片
            evSelectImage(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_DIM_F7.toString())) {
            // 维度 F7
            evDimF7(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_DIM_PARAM_F7.toString())) {
            // 参数页面的维度Filter
            evDimF7(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.DATA_THEME_PAGE_REFRESH.toString())) {
            // 主题分析 页面刷新
            evRefreshThemePreview(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_THEME_SAVE.toString())) {
            // 主题分析 保存
            evThemeSave(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_THEMATICANALYSIS.toString())) {
            // 打开 专题分析
            evThematicAnalysis(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_ITEM_REFRESH.toString())) {
            // 模块刷新
            evItemRefresh(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_DATASET_VIEW.toString())) {
            // 数据集预览
            evDatasetView(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_DATASET_FORMULA.toString())) {
            // 数据集公式编辑
            evDatasetFormula(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_ITEM_LINKAGE.toString())) {
            // 联动
            evItemlinkage(eventArgs, eventName);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_DRILL.toString())) {
            // 数据钻取
            evItemNewDrilling(eventArgs, eventName);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_DATA_JOINT_SEARCH.toString())) {
            // 数据联查
            evDataJointSearch(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_SAVE_MAP_MAPPING.toString())) {
            // 打开映射档案
            evOpenMappingPage(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_DATAPOINT_FORMULA.toString())) {
            // 数据点公式编辑
            evDataPointFormula(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_ITEMS_REFRESH.toString())) {
            // 多个模块刷新
            evItemsRefresh(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_DOSEARCH.toString())) {
            // 联动标准
            doSearch(eventArgs);
        }
    }

    private void evOpenMappingPage(String eventArgs) {
        // The arguments carry the cell address, dimension number, current mapping and dataset id
        // that are passed on to the mapping form.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        if (StringUtils.isBlank(jsonObject.get("dimNumber"))) {
            // A missing or blank dimNumber stops here with an error notice, so no mapping form
            // opens without a chosen position.
            getView().showErrorNotification(ResManager.loadKDString("请选择位置。", "AbstractAnalysisPlugin_3",
                    "epm-far-formplugin", new Object[0]));
            return;
        }
        // 展示表单，返回保存映射信息。
        FormShowParameter fsp = new FormShowParameter();
        // The mapping form opens modally as a child of this page and receives the model id
        // together with the request's mapping context.
        fsp.setParentPageId(getView().getPageId());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId("far_map_mapping");
        fsp.setCustomParam("modelId", getDmModelId());
        fsp.setCustomParam("address", jsonObject.get("address"));
        fsp.setCustomParam("dimNumber", jsonObject.get("dimNumber"));
        fsp.setCustomParam("mapping", jsonObject.get("mapping"));
        fsp.setCustomParam("datasetId", jsonObject.get("datasetId"));
        // When the form closes, closedCallBack reports the save under CALL_BACK_SET_MAPPING.
        fsp.setCloseCallBack(new CloseCallBack(this, CALL_BACK_SET_MAPPING));
        getView().showForm(fsp);

    }

    /**
     * Empty hook; subclasses provide the data point formula editing.
     */
    protected void evDataPointFormula(String eventArgs) {

    }

    private void evCopy(String eventArgs) {
        // Copies arrive as an "itemList"; each item receives a fresh id and a "_copy" name, and
        // then parent ids and line references are rewritten to the new ids.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONArray itemList = (JSONArray) jsonObject.get("itemList");
        // Maps each old item id to its new id, so later references inside the copied set can be
        // redirected.
        Map<String, String> idMap = Maps.newHashMapWithExpectedSize(itemList.size());
        itemList.forEach(item -> {
            JSONObject itemObj = (JSONObject) item;
            // For example, an item with id "100" and name "Sales" gets a newly generated id and
            // the name "Sales_copy", and idMap records "100" against the new id.
            String id = String.valueOf(ID.genLongId());
            idMap.put(itemObj.get("id").toString(), id);
            itemObj.put("id", id);
            itemObj.put("name", itemObj.get("name").toString() + "_copy");
        });
        // A second pass is needed because a "pid" may point at an item that appears later in the
        // list, whose new id is only known once the first pass ends.
        itemList.forEach(item -> {
            JSONObject itemObj = (JSONObject) item;
            // Only "pid" values that are valid longs are remapped. A parent outside the copied set
            // keeps its old value through getOrDefault; for example, pid "7" not in idMap stays
            // "7".
            if (LongUtil.isvalidLong(itemObj.get("pid"))) {
                itemObj.put("pid", idMap.getOrDefault(itemObj.get("pid").toString(), itemObj.get("pid").toString()));
            }
            // When the item carries a line list at the path "c.lineList", the helper rewrites its
            // item references with the same id map.
            Object lineList = AnalysisCommonOperateHelper.changeFieldByPath(itemObj, "c.lineList", "", true);
            if (lineList != null) {
                AnalysisCommonOperateHelper.copyDupontLine(lineList, idMap);
            }
        });
        // The rewritten items go back as DATA_COPY_RESULT with no primary key.
        Object result = AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_COPY_RESULT, itemList, null);
        SendToVue(result);
    }

    protected void evGetItemId(String eventArgs) {
        // Generates a new long id for the front end and echoes back the requested "type". The
        // reply is tagged with the request's primaryKey so the caller can match it.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        String itemId = String.valueOf(ID.genLongId());

        JSONObject data = new JSONObject(2);
        data.fluentPut("type", jsonObject.getString("type"));
        data.fluentPut("itemId", itemId);

        Object result = AnalysisDesignHelper.getPropsDataResult(
                AnalysisDesignConstants.PropsDataType.DATA_GETITEMID_RESULT, data,
                jsonObject.getString("primaryKey"));
        SendToVue(result);
    }

    /**
     * Empty hooks from here down to evDSFilter; subclasses implement the dataset F7, save,
     * variable and dataset events.
     */
    protected void evDSF7(String eventArgs) {
        // 子类实现
    }

    protected void evSave(String eventArgs) {
        // 子类实现
    }

    protected void evVarAdd(String eventArgs) {
        // 子类实现
    }

    protected void evVarDelete(String eventArgs) {
        // 子类实现
    }

    protected void evVarEdit(String eventArgs) {
        // 子类实现
    }

    protected void evDSAdd(String eventArgs) {
        // 子类实现
    }

    protected void evDSDelete(String eventArgs) {
        // 子类实现
    }

    protected void evDSEdit(String eventArgs) {
        // 子类实现
    }

    protected void evDSFilter(String eventArgs) {
        // 子类实现
    }

    protected void evPreview(String eventArgs) {
        // Design preview against the current model id; previewDesign chooses between a direct
        // preview and the preview config form.
        previewDesign(getDmModelId(), eventArgs);
    }

    private void previewDesign(Long dmModelId, String eventArgs) {
        // "queryConfig" must be present in the arguments, because its "dimList" decides which path
        // the preview takes.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject queryConfig = jsonObject.getJSONObject("queryConfig");
        JSONArray dimList = queryConfig.getJSONArray("dimList");
        // An explicitly empty dimList previews at once from the raw arguments, while a missing
        // dimList (null) goes to the helper branch.
        if (Objects.nonNull(dimList) && dimList.size() == 0) {
            previewWithNoDeSerialized(eventArgs, false);
        } else {
            // A non-empty result is serialized and passed to previewCallBack, which deserializes
            // it again, so both callers of previewCallBack share one input format.
            String previewResult = AnalysisServiceHelper.getPreviwResult(jsonObject, true, eventArgs);
            if (org.apache.commons.lang.StringUtils.isNotEmpty(previewResult)) {
                previewCallBack(ObjectSerialUtil.toByteSerialized(previewResult));
            } else {
                // With no result, the preview config form opens modally. Its return comes back to
                // closedCallBack as "far_preview_config" with the DESIGNANALYSIS source, which
                // routes it to previewWithNoDeSerialized.
                Map<String, Object> params = new HashMap<>();
                params.put("modelId", dmModelId);
                params.put("previewData", eventArgs);
                params.put("previewsource", DynamicControlSourceEnum.DESIGNANALYSIS.getSourceName());
                params.put("chapterId", jsonObject.get("chapterId"));

                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("far_preview_config");
                formShowParameter.setCustomParams(params);
                formShowParameter.setParentPageId(getView().getPageId());
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack closeCallBack = new CloseCallBack(this, "far_preview_config");
                formShowParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(formShowParameter);
            }
        }
    }

    protected void evPreview2(String eventArgs) {
        // The helper receives this plugin and the page id; an empty result sends nothing from
        // here.
        String previewResult = AnalysisServiceHelper.preview(this, getDmModelId(), getView().getPageId(), eventArgs, false);
        if (!StringUtils.isEmpty(previewResult)) {
            previewCallBack(ObjectSerialUtil.toByteSerialized(previewResult));
        }
    }

    /**
     * 联动撤销
     *
     * @param eventArgs
     */
    protected void doSearch(String eventArgs) {
        // The helper result is either the marker "emptydimmember", a preview string, or empty.
        // compType "Design" selects the design-analysis path, and any other value selects the
        // theme-analysis path.
        String previewResult = AnalysisServiceHelper.doSearch(eventArgs);

        // 设计分析，不一样逻辑处理
        JSONObject jsonObject = Objects.nonNull(eventArgs) ? JSONObject.parseObject(eventArgs) : new JSONObject();
        String compType = jsonObject.getString("compType");
        try {
            // On the marker, the page is refreshed from the incoming arguments themselves rather
            // than from a computed result.
            if ("emptydimmember".equals(previewResult)) {
                if (Objects.equals("Design", compType)) {
                    // 调用设计分析的方法
                    previewWithNoDeSerialized(eventArgs, false);
                } else {
                    // 主题分析，调用主题分析的方法
                    evRefreshThemePreview(eventArgs);
                }
                return;
            }
            // For the theme path the computed result is not used; the theme preview is rebuilt
            // from the incoming arguments. An empty result sends nothing.
            if (!StringUtils.isEmpty(previewResult)) {
                if (Objects.equals("Design", compType)) {
                    // 设计分析
                    previewCallBack(ObjectSerialUtil.toByteSerialized(previewResult));
                } else {
                    // 主题分析
                    evRefreshThemePreview(eventArgs);
                }
            }
        } catch (Exception e) {
            // Any failure while refreshing is replaced by one localized business error; the
            // original exception is not attached.
            throw new KDBizException(ResManager.loadKDString("组件数据计算异常。", "AnalysisCalcHelper_0",
                    "epm-far-formplugin", new Object[0]));
        }
    }

    protected void evIndividualizedPreview(String eventArgs) {
        // The page's model id is the default, and a converted id read from the arguments replaces
        // it.
        Long dmModelId = getDMModelId();
        // 先转modelId，从sheet那里转，（convertModelId实现主）
        Long convertModelId = AnalysisServiceHelper.convertModelId(eventArgs);
        // A converted id of 0 keeps the page's model; for example, 0 keeps the current id, and 123
        // previews against model 123.
        if (convertModelId != 0) {
            dmModelId = convertModelId;
        }

        // The preview is opened with the personalised-parameter source name, and a non-empty
        // result is pushed at once through previewCallBack.
        String previewResult = AnalysisServiceHelper.openPreviewParamView(this, dmModelId, getView().getPageId(),
                eventArgs, DynamicControlSourceEnum.ICONPARAMETERS.getSourceName());
        if (!StringUtils.isEmpty(previewResult)) {
            previewCallBack(ObjectSerialUtil.toByteSerialized(previewResult));
        }
    }

    protected void evRefreshThemePreview(String eventArgs) {
        // Null arguments send nothing. Otherwise the theme page preview is rebuilt in non-design
        // mode from the items, page config, query config and i18n in the arguments.
        if (Objects.nonNull(eventArgs)) {
            JSONObject jsonObject = JSON.parseObject(eventArgs);
            JSONArray itemList = jsonObject.getJSONArray("itemList");
            // When there is no "itemList", a single "item" is wrapped into a list; {"item":{...}}
            // becomes [item], and with neither key present the list stays empty.
            if (Objects.isNull(itemList)) {
                itemList = new JSONArray();
                JSONObject item = jsonObject.getJSONObject("item");
                if (Objects.nonNull(item)) {
                    itemList.add(item);
                }

            }
            Object result = AnalysisDesignHelper.themePageRefreshPreviewResult(false,
                    itemList,
                    jsonObject.getJSONObject("pageConfig"),
                    jsonObject.getJSONObject("queryConfig"),
                    jsonObject.getJSONObject("i18n")
            );
            SendToVue(result);
        }
    }

    protected void evSaveModule(String eventArgs) {
        // 子类实现
    }

    protected void evSelectImage(String eventArgs) {
        // 此处打开一个上传文件的动态表单。返回文件的地址
        Map<String, Object> params = new HashMap<>(16);
        params.put("pkId", (JSON.parseObject(eventArgs)).get("itemId"));
        params.put("formId", getView().getFormShowParameter().getFormId());

        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("far_analysisupploadimage");
        // Opened in add-new status, so the upload form starts a new record.
        param.setStatus(OperationStatus.ADDNEW);
        param.setCloseCallBack(new CloseCallBack(this, CALLBACKIMAGECLOSE));
        param.setCustomParams(params);

        getView().showForm(param);
    }

    protected void evModuleAddItem(String eventArgs) {
        // 子类实现
    }

    /**
     * @Description 维度F7，打开参数设置页面
     */
    protected void evDimF7(String eventArgs) {
        // The arguments carry the clicked "dim", an optional "dimList" of the component's
        // dimensions, and the dataset id passed to the F7.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject dimJsonObject = jsonObject.getJSONObject("dim");
        JSONArray dimListObject = jsonObject.getJSONArray("dimList");
        Long dimensionId = dimJsonObject.getLong("id");
        // A parameter-page dimension sends its real dimension id as "dimid", which takes
        // precedence over "id".
        Long dimId = dimJsonObject.getLong("dimid"); // 参数页面的维度传过来的id和自定义的数据，是不一样的
        //数据集id,多数据集/单数据集/eb数据集都传
        String datasetId = jsonObject.getString("datasetId");

        if (Objects.nonNull(dimId)) {
            dimensionId = dimId;
        }
        // 初始化模板维度和F7对应的map
        if (Objects.isNull(getPageCache().get(KEY_TEMPLATEDIMMAP))) {
            // The caches are built on demand here when afterCreateNewData had no model id to build
            // them from.
            initDimF7();
        }
        Map<String, Set<Long>> templateDimMap = SerializationUtils
                .fromJsonString(getPageCache().get(KEY_TEMPLATEDIMMAP), Map.class);

        // The F7 map is rebuilt from this request alone and then replaces the cached one, so
        // beforeF7Select filters only the dimensions named here.
        Map<String, Long> dimF7Map = new LinkedHashMap<>(templateDimMap.size());
        if (Objects.nonNull(dimListObject) && dimListObject.size() > 0) {
            for (Object dimObject : dimListObject) {
                JSONObject dim = (JSONObject) dimObject;
                // For example, a dimList of
                // [{"number":"Entity","id":5},{"number":"Scenario","id":7}] becomes
                // {"entity":5,"scenario":7}. The "scenario" entry is what beforeF7Select passes on
                // as the scenario.
                dimF7Map.put(dim.getString("number").toLowerCase(), dim.getLong("id"));
            }
        } else {
            dimF7Map.put(dimJsonObject.getString("number").toLowerCase(), dimJsonObject.getLong("id"));
        }

        // 把当前配置的维度存入
        getPageCache().put(KEY_DIMF7MAP, SerializationUtils.toJsonString(dimF7Map));

        // Dimensions are resolved against the source model, not the design model.
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(getSourceModelId());

        // 开启F7
        DimensionInfo dimensionInfo = DimensionUtils.getDimById(modelStrategyEx.getDim().getDimList(false), dimensionId);
        // "isDim" selects the F7: "1" opens a single-member F7 and "2" opens a multi-member F7
        // preloaded with the chosen "members". Any other value opens nothing.
        String isDim = dimJsonObject.getString("isDim");
        // 单选情况
        if (Objects.equals(isDim, "1")) {
            // 参数页面，维度F7，弹出维度成员
            modelStrategyEx.getDimensionF7().createSingleMemberF7(getView(), this,
                    dimensionInfo, CLOSEDCALLBACK_FILTER_VALUE, this.getClass().getName(), true, datasetId);
        } else if (Objects.equals(isDim, "2")) {
            // 多选情况
            boolean isEb = DisModelTypeEnum.EB.getType().equals(modelStrategyEx.getModel().getModelInfo().getModelType());
            // members为已选中的成员信息
            JSONArray members = dimJsonObject.getJSONArray("members");
            // 这个数据集的参数
            DynamicObject dataSet = DatasetDataReader.getDataSet(LongUtil.toLong(datasetId));
            // For a dataset that is not multiple-valued, the eb dataset comes from its single
            // dataset record. For a multiple-valued dataset it is "default" when the model is of
            // EB type, and null otherwise.
            String ebDatset = null;
            if (!Objects.equals(DataSetTypeEnum.MULTIPLE_VALUED.getType(), dataSet.getString("type"))) {
                DynamicObject singleDS = DatasetDataReader.getSingleDS(LongUtil.toLong(datasetId));
                ebDatset = singleDS.getString("ebdataset");
            } else {
                ebDatset = isEb ? "default" : null;
            }
            // The multi-select returns through CLOSEDCALLBACK_MULTI_FILTER_VALUE, and
            // closedCallBack passes the selected collection on to multiSelectReturn.
            modelStrategyEx.getDimensionF7().openComMultiF7WithClick(getView(), members, dimensionInfo, ebDatset, this,
                    CLOSEDCALLBACK_MULTI_FILTER_VALUE, getPluginName());
        }

    }


    protected void evThemeSave(String eventArgs) {
        // 子类实现
    }

    protected void evThematicAnalysis(String eventArgs) {
        // 跳转到专题分析页面
        if (StringUtils.isEmpty(eventArgs)) {
            return;
        }
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        String myAnaNumber = jsonObject.getString("number");
        if (StringUtils.isEmpty(myAnaNumber)) {
            return;
        }

        // 查询 是否存在 数据
        QFilter mqFilter = new QFilter("model", "=", getDmModelId());
        QFilter nqFilter = new QFilter("number", "=", myAnaNumber);
        // The theme analysis is loaded by model and number together; when no record matches, an
        // error notice is shown and nothing opens.
        DynamicObject templateDy = BusinessDataServiceHelper.loadSingle("far_themeanalysis",
                "id, name, number", new QFilter[]{mqFilter, nqFilter});
        if (Objects.isNull(templateDy)) {
            getView().showErrorNotification(ResManager.loadKDString("关联的主题分析不存在或已删除，请检查数据链接是否正确。",
                    "AbstractAnalysisPlugin_2", "epm-far-formplugin", new Object[0]));
            return;
        }
        long myAnalysisId = templateDy.getLong("id");

        IFormView mainPageView = getView().getMainView();
        IFormView parentView = getView().getParentView();
        // The page id is derived from the record id, so each theme analysis maps to one tab; for
        // example, id 42 gives "42far_themeanalysisview".
        String pageId = String.valueOf(myAnalysisId) + "far_themeanalysisview";
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(8);
        customParams.put("themeAnalysisId", myAnalysisId);
        customParams.put("number", templateDy.getString("number"));
        customParams.put("fileName", templateDy.getString("name"));
        customParams.put("appId", getBizAppId());
        customParams.put("dmmodelid", getDMModelId());
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("far_themeanalysisview");
        formShowParameter.setCustomParams(customParams);
        formShowParameter.setCaption(templateDy.getString("name"));
        formShowParameter.setPageId(pageId);
        // 按打开方式分别处理：newWindows 为弹窗，否则新建或激活tab页
        String openStyle = jsonObject.getString("openStyle");
        // "newWindows" opens a 1100 by 800 pixel modal and flags it with newWindows=1. Any other
        // style opens a main-window tab, or reuses one that is already open.
        if (StringUtils.equals(openStyle, "newWindows")) {
            StyleCss inlineStyleCss = new StyleCss();
            inlineStyleCss.setHeight("800px");
            inlineStyleCss.setWidth("1100px");
            customParams.put("newWindows", "1");
            formShowParameter.getOpenStyle()
                    .setInlineStyleCss(inlineStyleCss);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(formShowParameter);
        } else {
            // If the main view holds no page with that id, a new tab is opened from the parent
            // view; otherwise the existing tab is activated. In both cases the action is sent to
            // that view rather than to this one.
            if (mainPageView.getView(pageId) == null) {
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parentView.showForm(formShowParameter);
                getView().sendFormAction(parentView);
            } else {
                IFormView childFormView = mainPageView.getView(pageId);
                childFormView.activate();
                getView().sendFormAction(childFormView);
            }
        }
    }

    protected void evItemlinkage(String eventArgs, String eventName) {
        if (StringUtils.isEmpty(eventArgs)) {
            return;
        }
        // Needs item.dataset.request; its legendNumber is kept so it can be restored after the
        // calculation.
        JSONObject eventArgsObj = JSON.parseObject(eventArgs);
        JSONObject item = eventArgsObj.getJSONObject("item");
        JSONObject request = item.getJSONObject("dataset").getJSONObject("request");
        String oldLegendNumber = request.getString("legendNumber");
        JSONArray drillingPath = getDrillingPath(item);
        if (Objects.isNull(drillingPath)) {
            drillingPath = new JSONArray();
        }
        boolean changeLegendNumber = false;
        if (Objects.nonNull(drillingPath) && drillingPath.size() > 0) {
            // A rotate step in the drilling path replaces legendNumber for this calculation, and
            // the arguments are re-serialized so the helper sees the change.
            String rotateSeriesNumber = getRotateSeriesNumber(drillingPath);
            if (StringUtils.isNotEmpty(rotateSeriesNumber)) {
                changeLegendNumber = true;
                request.put("legendNumber", rotateSeriesNumber);
                eventArgs = JSONObject.toJSONString(eventArgsObj);
            }
        }
        // Dimensions fixed by direct drilling and the linkage dimension map from
        // item.c.config.compLinkage.dimMap both go to the LINKAGE data handler.
        Map<String, String> availableDimsForDrilling = this.getAvailableDims(drillingPath);

        Map availableDimsForLinkage = eventArgsObj.getJSONObject("item")
                .getJSONObject("c")
                .getJSONObject("config")
                .getJSONObject("compLinkage")
                .getObject("dimMap", Map.class);
        JSONObject data = new JSONObject(2);
        JSONObject itemResult = AnalysisServiceHelper.moduleCalcute(getDmModelId(), eventArgs, new AnalysisDataHandler(MoudleLinkageEnum.LINKAGE, availableDimsForLinkage, availableDimsForDrilling));
        data.fluentPut("item", itemResult);
        JSONObject requestResult = itemResult.getJSONObject("dataset").getJSONObject("request");
        // The legend is restored only when it was replaced, so the front end keeps its own series
        // dimension.
        if (Objects.nonNull(requestResult) && changeLegendNumber) {
            requestResult.put("legendNumber", oldLegendNumber);
        }
        // The reply is keyed by the calculated item's id and tagged with the event name.
        Object propsDataResult = AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_ITEM_REFRESH_RESULT, data, itemResult.getString("id"));
        JSONObject result = (JSONObject) JSON.toJSON(propsDataResult);
        result.put(EVENT_NAME, eventName); // 增加事件名称标识
        SendToVue(result);

    }

    protected void evItemNewDrilling(String eventArgs, String eventName) {
        if (StringUtils.isEmpty(eventArgs)) {
            return;
        }
        // Recalculates an item along its drilling path; an empty path sends nothing.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject item = jsonObject.getJSONObject("item");
        JSONObject dataset = item.getJSONObject("dataset");
        JSONObject request = dataset.getJSONObject("request");
        String oldLegendNumber = request.getString("legendNumber");

        JSONArray drillingPath = this.getDrillingPath(item);

        if (Objects.isNull(drillingPath)) {
            drillingPath = new JSONArray();
        }
        JSONObject data = new JSONObject(2);
        if (drillingPath.size() > 0) {
            // Only the last path step is examined for the leaf check.
            JSONObject pathItemObj = drillingPath.getJSONObject(drillingPath.size() - 1);
            String drillType = pathItemObj.getString("type");
            String dimNumber = pathItemObj.getString("dimNumber");
            String seriesNumber = pathItemObj.getString("seriesNumber");
            // A last step of type "next_direct" with both a dimension and a member number is
            // looked up in the data source's model.
            if (StringUtils.equals(drillType, "next_direct")
                    && StringUtils.isNotEmpty(dimNumber)
                    && StringUtils.isNotEmpty(seriesNumber)) {
                long dataSrcId;
                String dataSrcType = dataset.getString("dataSrcType");
                // A current-model data source uses the design model id; any other source resolves
                // the data source id from the item's single dataset.
                if (DataSrcTypeEnum.CURRENT_MODEL.getFormId().equals(dataSrcType)) {
                    // 当前模型数据源
                    dataSrcId = getDmModelId();
                } else {
                    // 单数据集数据源
                    dataSrcId = DatasetServiceHelper.getDataSrcIdByDatasetOfSingleDS(dataset.getLong("id"));
                }
                BCMMemberTreeNode memberByNumber = BCMMemberReader.findMemberByNumber(
                        BCMMemberReader.findModelNumberById(dataSrcId), dimNumber, seriesNumber);

                //假如最后一个member为底层成员，则删除最后一个item
                if (memberByNumber != null) {
                    // A leaf member has nothing below it, so its step is dropped. drillingPath was
                    // read from the parsed item, so the removal also reaches the arguments
                    // re-serialized below.
                    boolean leaf = memberByNumber.isLeaf();
                    if (leaf) {
                        drillingPath.remove(drillingPath.size() - 1);
                    }
                }
            }
            // As in linkage, the last rotate step's dimension number becomes the legend for the
            // calculation.
            String rotateSeriesNumber = getRotateSeriesNumber(drillingPath);
            if (StringUtils.isNotEmpty(rotateSeriesNumber)) {
                request.put("legendNumber", rotateSeriesNumber);
            }
            // Re-serializing carries both the trimmed path and the new legend into the
            // calculation.
            eventArgs = JSONObject.toJSONString(jsonObject);

            Map<String, String> availableDims = getAvailableDims(drillingPath);

            // The DRILLING handler receives the dimension and member numbers fixed by the direct
            // steps that remain.
            JSONObject itemResult = AnalysisServiceHelper.moduleCalcute(getDmModelId(), eventArgs, new AnalysisDataHandler(MoudleLinkageEnum.DRILLING, availableDims));
            data.fluentPut("item", itemResult);
            JSONObject requestResult = itemResult.getJSONObject("dataset").getJSONObject("request");
            if (Objects.nonNull(requestResult)) {
                // The original legend is always written back here, whether or not it was replaced.
                requestResult.put("legendNumber", oldLegendNumber);
            }
            // Unlike linkage, the reply is keyed by the request's primaryKey.
            Object propsDataResult = AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_ITEM_REFRESH_RESULT, data, jsonObject.getString("primaryKey"));
            JSONObject result = (JSONObject) JSON.toJSON(propsDataResult);
            result.put(EVENT_NAME, eventName);
            SendToVue(result);
        }
    }

    private JSONArray getDrillingPath(JSONObject item) {

        // Reads c.config.dataDrillingDown.path. A missing level along that chain throws and yields
        // an empty array, while a present object without "path" returns null, which callers turn
        // into an empty array.
        JSONArray jsonArray;
        try {
            jsonArray = item.getJSONObject("c").getJSONObject("config").getJSONObject("dataDrillingDown").getJSONArray("path");
        } catch (Exception e) {
            jsonArray = new JSONArray();
        }
        return jsonArray;
    }

    /**
     * 从数据钻取路径中，获取最后一个“旋转”路径的维度编码
     */
    private String getRotateSeriesNumber(JSONArray pathArray) {
        // Scans from the end; for example, [direct Entity, rotate Account, rotate Period] gives
        // "Period", and a path with no rotate step gives "".
        String seriesNumber = "";
        for (int i = pathArray.size() - 1; i >= 0; i--) {
            JSONObject pathItemObj = (JSONObject) pathArray.get(i);
            String drillType = pathItemObj.getString("type");
            if (StringUtils.equals(drillType, "next_rotate")) {
                seriesNumber = pathItemObj.getString("dimNumber");
                break;
            }
        }
        return seriesNumber;
    }


    /**
     * 收集“直接钻取”路径的维度及成员编码，维度重复时保留最后一次钻取的成员
     */
    private Map<String, String> getAvailableDims(JSONArray pathArray) {
        // Scanning from the end means the latest member wins for each dimension. For example,
        // [direct Entity=A, direct Entity=B, rotate X] gives {Entity: B}. Steps with a null
        // dimNumber are skipped.
        Map<String, String> availableDims = Maps.newHashMapWithExpectedSize(pathArray.size());
        for (int i = pathArray.size() - 1; i >= 0; i--) {
            JSONObject pathItemObj = (JSONObject) pathArray.get(i);
            String drillType = pathItemObj.getString("type");
            if (StringUtils.equals(drillType, "next_direct")) {
                String dimNumber = pathItemObj.getString("dimNumber");
                if (Objects.nonNull(dimNumber) && !availableDims.containsKey(dimNumber)) {
                    availableDims.put(dimNumber, pathItemObj.getString("seriesNumber"));
                }
            }
        }
        return availableDims;
    }

    /**
     * 数据联查
     */
    protected void evDataJointSearch(String eventArgs) {
        // Empty arguments do nothing.
        if (StringUtils.isEmpty(eventArgs)) {
            return;
        }

        JSONObject eventJson = JSON.parseObject(eventArgs);
        JSONObject item = eventJson.getJSONObject("item");
        long datasetId;
        // A missing dataset or id fails here; a null id cannot unbox to long. The failure becomes
        // a localized error about the dataset id.
        try {
            datasetId = item.getJSONObject("dataset").getLong("id");
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("数据集取数id异常。", "AbstractAnalysisPlugin_5",
                    "epm-far-formplugin", new Object[0]));
        }
        // The preview page opens with getModelId() and the full event JSON.
        DatasetServiceHelper.openPreviewPageWithoutPopup(getView(), this, getModelId(), datasetId, eventJson);
    }

    protected void evItemRefreshAndSave(String eventArgs) {
        // Calculates one item with no linkage or drilling handler and sends it as
        // DATA_ITEM_REFRESH_RESULT, keyed by the request's primaryKey.
        if (StringUtils.isEmpty(eventArgs)) {
            return;
        }

        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject itemResult;
        itemResult = AnalysisServiceHelper.moduleCalcute(getDmModelId(), eventArgs, null);
        JSONObject data = new JSONObject(2);
        data.fluentPut("item", itemResult);

        Object result = AnalysisDesignHelper.getPropsDataResult(
                AnalysisDesignConstants.PropsDataType.DATA_ITEM_REFRESH_RESULT, data,
                jsonObject.getString("primaryKey"));

        SendToVue(result);


    }

    protected void evItemRefresh(String eventArgs) {
        // Single-item refresh: empty arguments do nothing. Otherwise the whole argument string
        // goes to the module calculation, and the result comes back under the request's
        // primaryKey.
        if (StringUtils.isEmpty(eventArgs)) {
            return;
        }

        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject itemResult;
        itemResult = AnalysisServiceHelper.moduleCalcute(getDmModelId(), eventArgs, null);
        JSONObject data = new JSONObject(2);
        data.fluentPut("item", itemResult);

        Object result = AnalysisDesignHelper.getPropsDataResult(
                AnalysisDesignConstants.PropsDataType.DATA_ITEM_REFRESH_RESULT, data,
                jsonObject.getString("primaryKey"));

        SendToVue(result);
    }

    /**
     * Empty hooks; subclasses provide the dataset view and formula editing.
     */
    protected void evDatasetView(String eventArgs) {
        // 子类实现
    }

    protected void evDatasetFormula(String eventArgs) {
        // 子类实现
    }

    /**
     * 数据发送给VUE
     */
    protected void SendToVue(Object data) {
        // The control is looked up on every call, and whatever is passed becomes its data on the
        // front end.
        CustomControl custom = getView().getControl(CTL_CUSTOMCONTROLAP);
        custom.setData(data);
    }

    /**
     * 记录当前调用类型
     */
    protected void putCallBackType(AnalysisDesignConstants.CallBackType callBackType, String value) {
        // The key combines "KEY_" with the event name; EVENT_SAVE gives "KEY_EVENT_SAVE". A newer
        // event of the same type overwrites the cached arguments.
        getPageCache().put("KEY_" + callBackType.toString(), value);
    }

    /**
     * 获取当前调用类型
     */
    protected JSONObject getCallBackType(AnalysisDesignConstants.CallBackType callBackType) {
        // Returns null when nothing, or an empty string, was cached for that type.
        String data = getPageCache().get("KEY_" + callBackType.toString());
        if (!StringUtils.isEmpty(data)) {
            return JSON.parseObject(data);
        } else {
            return null;
        }
    }

    protected String getCallBackPrimaryKey(AnalysisDesignConstants.CallBackType callBackType) {
        // Returns "" rather than null when no request is cached or it has no primaryKey.
        String result = "";
        JSONObject jsonObject = getCallBackType(callBackType);
        if (Objects.nonNull(jsonObject)) {
            result = jsonObject.getString("primaryKey");
            if (StringUtils.isEmpty(result)) {
                result = "";
            }
        }
        return result;
    }

    /**
     * 获取dmModelId
     *
     * @return
     */
    protected Long getDmModelId() {
        // Alias of getDMModelId used throughout this class.
        return getDMModelId();
    }


    /**
     * 初始化模板维度以及收集默认维度的F7
     */
    protected void initDimF7() {
        // Without a positive model id both caches stay unset, and evDimF7 will try again later.
        if (getDmModelId() <= 0) {
            return;
        }

        // 维度成员预览数据权限集合
        Map<String, Set<Long>> templateDimMap = AnalysisSingleF7ServiceHelper
                .getDimDataMap(getDmModelId(), getSourceModelId(), null);
        // Template keys have the form "dimensionId/dimNumber"; for example, "12/Entity" becomes
        // entity -> 12. The linked map keeps the template order.
        Map<String, Long> dimF7Map = new LinkedHashMap<>(templateDimMap.size());
        for (Map.Entry<String, Set<Long>> entry : templateDimMap.entrySet()) {
            String dimKey = entry.getKey();
            String[] splitDimKey = dimKey.split("/");
            Long dimensionId = LongUtil.toLong(splitDimKey[0]);
            String dimNumber = splitDimKey[1];
            dimF7Map.put(dimNumber.toLowerCase(), dimensionId);
        }
        // Both caches are written together, so beforeF7Select and evDimF7 always find a matching
        // pair.
        getPageCache().put(KEY_DIMF7MAP, SerializationUtils.toJsonString(dimF7Map));
        getPageCache().put(KEY_TEMPLATEDIMMAP, SerializationUtils.toJsonString(templateDimMap));
    }

    /**
     * 预览打开值返回
     */
    protected boolean previewCallBack(Object returnData) {
        // Preview in non-design mode.
        return previewCallBack(returnData, false);
    }

    protected boolean previewCallBack(Object returnData, boolean isDesignMode) {
        // Null returns false and sends nothing.
        if (Objects.isNull(returnData)) {
            return false;
        }
        // The data must be a serialized string such as ObjectSerialUtil.toByteSerialized produces;
        // once deserialized it is the preview JSON text.
        String eventArgs = (String) deSerializedBytes((String) returnData);
        JSONObject jsonObject = JSON.parseObject(eventArgs);

        // The preview takes the items, page config, query config, i18n and chapter id from that
        // JSON.
        Object result = AnalysisDesignHelper.dataPreviewResult(isDesignMode,
                jsonObject.getJSONArray("itemList"),
                jsonObject.getJSONObject("pageConfig"),
                jsonObject.getJSONObject("queryConfig"),
                jsonObject.getJSONObject("i18n"),
                jsonObject.getLong("chapterId"));
        SendToVue(result);
        return true;
    }

    protected void moduleSaveCallBack() {
        // The module list is reloaded for the model, and the reply is keyed by the primaryKey of
        // the last EVENT_MODULE_SAVE request.
        List<Map<String, Object>> moduleList = ModuleServiceHelper.getModuleList(getDmModelId());
        Object result = AnalysisDesignHelper.getPropsDataResult(
                AnalysisDesignConstants.PropsDataType.DATA_MODULE_REFRESH, moduleList,
                getCallBackPrimaryKey(AnalysisDesignConstants.CallBackType.EVENT_MODULE_SAVE));
        SendToVue(result);
    }

    protected void previewWithNoDeSerialized(String eventArgs, boolean isDesignMode) {
        // Takes raw JSON rather than a serialized string. As in the theme refresh, a lone "item"
        // is wrapped into the list; null arguments send nothing.
        if (Objects.nonNull(eventArgs)) {
            JSONObject jsonObject = JSON.parseObject(eventArgs);
            JSONArray itemList = jsonObject.getJSONArray("itemList");
            if (Objects.isNull(itemList)) {
                itemList = new JSONArray();
                JSONObject item = jsonObject.getJSONObject("item");
                if (Objects.nonNull(item)) {
                    itemList.add(item);
                }
            }
            Object result = AnalysisDesignHelper.dataPreviewResult(isDesignMode,
                    itemList,
                    jsonObject.getJSONObject("pageConfig"),
                    jsonObject.getJSONObject("queryConfig"),
                    jsonObject.getJSONObject("i18n"),
                    jsonObject.getLong("chapterId"));
            SendToVue(result);
        }
    }

    protected void eventIndividualizedResult(String previewData) {
        // Wraps the parameter preview's "item" and sends it under the preview's own primaryKey;
        // null data does nothing.
        if (Objects.isNull(previewData)) {
            return;
        }
        JSONObject jsonObject = JSON.parseObject(previewData);

        JSONObject data = new JSONObject(2);
        JSONObject item = jsonObject.getJSONObject("item");
        data.fluentPut("item", item);

        Object result = AnalysisDesignHelper.paramPreviewResult(false, data,
                jsonObject.getJSONObject("pageConfig"),
                jsonObject.getJSONObject("queryConfig"),
                jsonObject.getJSONObject("i18n"),
                jsonObject.getString("primaryKey"));
        SendToVue(result);
    }

    protected boolean dimMemberReturn(Object returnData) {
        if (Objects.isNull(returnData)) {
            return false;
        }

        // A single-select F7 returns one DynamicObject and a multi-select returns a collection;
        // any other type is ignored and returns false.
        if (returnData instanceof DynamicObject) {
            return singleSelectReturn((DynamicObject) returnData);
        } else if (returnData instanceof Collection) {
            return multiSelectReturn((Collection) returnData);
        } else {
            return false;
        }
    }

    protected boolean multiSelectReturn(Collection returnData) {
        // Uses the same choice as beforeF7Select: the recorded operation selects either the
        // dimension F7 request and reply type, or the parameter F7 pair.
        AnalysisDesignConstants.CallBackType callBackType = AnalysisDesignConstants.CallBackType.EVENT_DIM_F7;
        AnalysisDesignConstants.PropsDataType propsDataType = AnalysisDesignConstants.PropsDataType.DATA_DIM_F7_RESULT;
        if (!StringUtils.equals(getCustomF7KeyOperation(), callBackType.toString())) {
            callBackType = AnalysisDesignConstants.CallBackType.EVENT_DIM_PARAM_F7;
            propsDataType = AnalysisDesignConstants.PropsDataType.EVENT_DIM_PARAM_F7_RESULT;
        }
        JSONObject jsonObject = getCallBackType(callBackType);
        // Without a cached request nothing is sent and false is returned.
        if (Objects.isNull(jsonObject)) {
            return false;
        }
        // Unlike the F7 map keys, the dimension number is sent back unchanged here, not
        // lower-cased.
        String dimKey = jsonObject.getJSONObject("dim").getString("number");
        JSONArray members = new JSONArray(returnData.size());
        for (Object member : returnData) {
            // List rows give their primary key, number and name. Tree rows are read by property
            // index (4 for id, 2 for number, 3 for name). Elements of any other type are skipped.
            if (member instanceof ListSelectedRow) { // 列表框
                ListSelectedRow memberRow = (ListSelectedRow) member;
                Map<String, Object> memberMap = new HashMap<>(3);
                memberMap.put("id", String.valueOf(memberRow.getPrimaryKeyValue()));
                memberMap.put("number", memberRow.getNumber());
                memberMap.put("name", memberRow.getName());
                members.add(memberMap);
            } else if (member instanceof DynamicObject) { // 树形控件
                DynamicObject memberDy = (DynamicObject) member;
                Map<String, Object> memberMap = new HashMap<>(3);
                memberMap.put("id", memberDy.getString(4));
                memberMap.put("number", memberDy.getString(2));
                memberMap.put("name", memberDy.getString(3));
                members.add(memberMap);
            }
        }

        JSONObject data = new JSONObject(2);
        data.fluentPut("dimNumber", dimKey);
        data.fluentPut("members", members);

        Object result = AnalysisDesignHelper.getPropsDataResult(propsDataType, data,
                jsonObject.getString("primaryKey"));

        SendToVue(result);
        return true;
    }

    protected boolean singleSelectReturn(DynamicObject returnData) {
        AnalysisDesignConstants.CallBackType callBackType = AnalysisDesignConstants.CallBackType.EVENT_DIM_F7;
        AnalysisDesignConstants.PropsDataType propsDataType = AnalysisDesignConstants.PropsDataType.DATA_DIM_F7_RESULT;
        if (!StringUtils.equals(getCustomF7KeyOperation(), callBackType.toString())) {
            callBackType = AnalysisDesignConstants.CallBackType.EVENT_DIM_PARAM_F7;
            propsDataType = AnalysisDesignConstants.PropsDataType.EVENT_DIM_PARAM_F7_RESULT;
        }
        // Without a cached request for the chosen type, nothing is sent and false is returned.
        JSONObject jsonObject = getCallBackType(callBackType);
        if (Objects.nonNull(jsonObject)) {
            String dimKey = jsonObject.getJSONObject("dim").getString("number");
            Map<String, Object> memberMap = new HashMap<>(3);
            memberMap.put("id", returnData.getString("id"));
            memberMap.put("name", returnData.getString("name"));
            // 储存variable是 编码组合：维度短名.成员编码
            // 判断是否是variable类型
            if (jsonObject.getString("primaryKey").startsWith("variable")
                    || jsonObject.getString("primaryKey").startsWith("dimvarparamf7")
                    || (jsonObject.getString("primaryKey").equals("queryComp")  && Objects.isNull(jsonObject.getJSONObject("dim").getString("isDim")))) {
                // Variables (primaryKey starting with "variable" or "dimvarparamf7"), and
                // "queryComp" when dim.isDim is absent, store the number as short number plus
                // member number. For example, "ENT" and "E01" give "ENT.E01". shortNumber falls
                // back to dimShortNumber.
                JSONObject dimObject = jsonObject.getJSONObject("dim");
                String dimShortNum = dimObject.getString("shortNumber");
                if (Objects.isNull(dimShortNum)) {
                    dimShortNum = dimObject.getString("dimShortNumber");
                }
                memberMap.put("number", dimShortNum + "." + returnData.getString("number"));
            } else {
                // Every other case sends the plain member number.
                memberMap.put("number", returnData.getString("number"));
            }

            JSONObject data = new JSONObject(2);
            data.fluentPut("dimNumber", dimKey);
            data.fluentPut("member", memberMap);

            Object result = AnalysisDesignHelper.getPropsDataResult(propsDataType, data,
                    jsonObject.getString("primaryKey"));
            SendToVue(result);
            return true;
        }
        return false;
    }

    /**
     * 获取当前操作
     *
     * @return
     */
    private String getCustomF7KeyOperation() {
        // Read and written through the view's page cache; setCustomF7KeyOperation is called from
        // customEvent only.
        return getView().getPageCache().get(KEY_CUSTOM_OPERATION);
    }

    /**
     * 记录当前操作
     *
     * @param customKey
     */
    private void setCustomF7KeyOperation(String customKey) {
        getView().getPageCache().put(KEY_CUSTOM_OPERATION, customKey);
    }


    protected boolean selectImageReturn(Object returnData) {
        if (Objects.isNull(returnData)) {
            return false;
        }
        // The upload form returns a serialized string map; an empty map sends nothing.
        Map<String, String> uploaDataMap = (Map<String, String>) deSerializedBytes((String) returnData);
        if (uploaDataMap.isEmpty()) {
            return false;
        }
        JSONObject jsonObject = getCallBackType(AnalysisDesignConstants.CallBackType.EVENT_SELECTIMAGE);
        if (Objects.nonNull(jsonObject)) {
            JSONObject data = new JSONObject(2);
            // The uploaded "url" is paired with the item id from the cached EVENT_SELECTIMAGE
            // request, so the image lands on the item that asked for it.
            data.fluentPut("url", uploaDataMap.get("url"));
            data.fluentPut("itemId", jsonObject.getString("itemId"));

            Object result = AnalysisDesignHelper.getPropsDataResult(
                    AnalysisDesignConstants.PropsDataType.DATA_SELECTIMAGE_RESULT, data,
                    getCallBackPrimaryKey(AnalysisDesignConstants.CallBackType.EVENT_SELECTIMAGE));

            SendToVue(result);
        }
        return false;
    }

    /**
     * 批量组件刷新
     */
    protected void evItemsRefresh(String eventArgs) {
        if (StringUtils.isEmpty(eventArgs)) {
            return;
        }
        // "item" is an array, and each element is calculated on its own by putting it back under
        // "item" in the same argument object and re-serializing.
        JSONArray itemList = new JSONArray();
        JSONObject eventArgsObj = JSON.parseObject(eventArgs);
        String primaryKey = eventArgsObj.getString("primaryKey");
        JSONArray itemArr = eventArgsObj.getJSONArray("item");
        for (Object o : itemArr) {
            eventArgsObj.put("item", o);
            String eventArgsStr = JSON.toJSONString(eventArgsObj);
            JSONObject itemResult;
            // For example, three items cause three calculations, and their results keep the input
            // order in one reply keyed by the request's primaryKey.
            itemResult = AnalysisServiceHelper.moduleCalcute(getDmModelId(), eventArgsStr, null);
            itemList.add(itemResult);
        }
        JSONObject data = new JSONObject(2);
        data.fluentPut("item", itemList);
        Object result = AnalysisDesignHelper.getPropsDataResult(
                AnalysisDesignConstants.PropsDataType.DATA_ITEM_REFRESH_RESULT, data,
                primaryKey);
        SendToVue(result);
    }

    /**
     * 解决前端打开透视模型，需要进行二次初始化的问题
     */
    protected void resetAppId() {
        // Copies the "appId" custom parameter onto the show parameter's app id.
        getView().getFormShowParameter().setAppId((String) getView().getFormShowParameter().getCustomParam("appId"));
    }

    /**
     * 初始化错误处理
     *
     * @param ex
     */
    protected void dataError(Throwable ex) {
        // Logs the failure under a localized title, builds a message with the helper (limit
        // argument 30), and shows it through the string overload.
        String title = ResManager.loadKDString("初始化失败", "AbstractAnalysisPlugin_1", "epm-far-formplugin", new Object[0]);
        log.error(title, ex);
        String errorMsg = AnalysisExceptionHelper.buildExceptionMsg(title, ex, 30);
        dataError(errorMsg);
    }


    /**
     * 初始化错误处理
     */
    protected void dataError(String errorMsg) {
        // The message is sent as {"error":{"msg":...}} with type DATA_ERROR and an empty primary
        // key.
        Map<String, Object> data = new HashMap<>(2);
        Map<String, Object> error = new HashMap<>(2);
        error.put("msg", errorMsg);
        data.put("error", error);
        Object result = AnalysisDesignHelper.getPropsDataResult(
                AnalysisDesignConstants.PropsDataType.DATA_ERROR,
                data, "");
        SendToVue(result);
    }

}
