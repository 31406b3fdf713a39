/*
 * Drives a pivot-analysis form. It reacts to model, dataset and scheme selections, computes
 * dataset rows through PivotServiceHelper, and pushes pivot models, save requests and
 * style-condition results to the front-end pivot table through evtToPivotTable. A catalog tree
 * click reaches treeClickNodeScheme, which calls openCmDataSetConfig when isCM is true and
 * openDataSetConfig otherwise; these fill the F7 parameter panel and feed rows into evtTreeClick.
 * The page cache holds the state shared between events: one-shot flags (CHANGESCHEME,
 * CHANGEDATASET_OPERATE, TREECLICK_CATALOG_EVT) make isEffective ignore dataset changes the code
 * triggers itself, and "dimsMember" holds the member map that dealMsg stores after
 * sendMsgToF7Panel sends a getF7Member command. Style-condition rows of far_pivotstylecondi are
 * created, changed, listed and deleted for the current scheme id when the pivot table raises
 * custom events.
 */
package kd.epm.far.formplugin.faranalysis.pivot;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogParam;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.dynamic.CommandParam;
import kd.epm.far.formplugin.faranalysis.AnalysisDesignConstants;
import kd.epm.far.formplugin.faranalysis.pivot.dto.ColsField;
import kd.epm.far.formplugin.faranalysis.pivot.dto.DataFormula;
import kd.epm.far.formplugin.faranalysis.pivot.dto.PivotModel;
import kd.epm.far.formplugin.faranalysis.pivot.dto.PivotStyleCondi;
import kd.epm.far.formplugin.faranalysis.pivot.uitls.PivotServiceHelper;

import org.apache.commons.collections.CollectionUtils;

public class PivotViewPlugin extends AbsPivotPlugin implements BeforeF7SelectListener, AfterF7SelectListener {
    private static final String VAR_PANEL = "varpanel";
    private static final String DIM_PANEL = "dimpanel";

    /**
     * Page-cache key that propertyChanged removes whenever the dataset field changes and
     * isEffective accepts the change, so no dimension-number map from the previous dataset
     * survives.
     */
    protected static final String DIMENSION_NUMBER_MAP_CACHE = "dimension_number_map_cache";
    private static final String BTN_REFRESH = "btn_refresh";
    private static final String BTN_SELECT = "btn_select";
    private static final String BTN_RESETPARAMS = "btn_resetparams";
    private static final String BTN_RESET = "btn_reset";
    /**
     * Page-cache key: evtRefresh stores "evtRefresh" under it, and closedCallBack removes it when
     * the dataset preview closes with no return data.
     */
    private static final String OPERATE_TYPE = "OPERATE_TYPE";
    /**
     * Close-callback action id given to the scheme-list modal opened by openSchemeList.
     */
    private static final String CALL_BACK_PIVOT_SCHEME_LIST = "CALL_BACK_PIVOT_SCHEME_LIST";
    /**
     * Action id that closedCallBack matches, when no return data came back, to clear the
     * OPERATE_TYPE flag left by evtRefresh.
     */
    private static final String DATASET_PREVIEW_PIVOT_CLOSE = "dataset_preview_pivot_close";
    /**
     * Action id of the scheme form opened in save-as mode; closedCallBack treats its return data
     * as the target scheme id.
     */
    private static final String CALL_BACK_PIVOT_SCHEME = "CALL_BACK_PIVOT_SCHEME";
    /**
     * Action id of the scheme form opened for a new scheme; closedCallBack reacts by refreshing
     * the tree and going back to the catalog.
     */
    private static final String CALL_BACK_ADDNEW_PIVOT_SCHEME = "CALL_BACK_ADDNEW_PIVOT_SCHEME";


    @Override
    public void registerListener(EventObject e) {
        // Runs the parent registration first, then adds the toolbar click handler and makes this
        // plugin the before/after F7 listener of dataset_basedata, so beforeF7Select can filter
        // the dataset list.
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        BasedataEdit datasetBaseData = (BasedataEdit) this
                .getControl("dataset_basedata");
        datasetBaseData.addBeforeF7SelectListener(this);
        datasetBaseData.addAfterF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // resetAppId runs before the parent's new-data handling, so anything the parent
        // initialises already sees the reset application id.
        resetAppId();
        super.afterCreateNewData(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // A model change reloads the tree through changeModel. A dataset change is handled only
        // when isEffective reports that the change did not come from a scheme switch, a catalog
        // click after deletion, or a dataset clear.
        if ("model".equals(propertyName)) {
            changeModel(e);
        } else if ("dataset_basedata".equals(propertyName)) {
            if (!isEffective()) {
                return;
            }
            this.getView().getPageCache().remove(DIMENSION_NUMBER_MAP_CACHE);
            // This flag makes evtTreeClick send PIVOT_CHANGE_DATASET instead of
            // PIVOT_TREECLICK_SCHEME, and it stops openDataSetConfig from clearing the scheme;
            // openDataSetConfig removes the flag at its end.
            getPageCache().put("CHANGEDATASET_OPERATE", "1");
            openDataSetConfig();
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // btn_newscheme opens the scheme form in new mode. btn_savenew and btn_saveas_cm both
            // open it in save-as mode, which first collects F7 members and needs a dataset.
            case "btn_newscheme":
                openAddPivotScheme(true);
                break;
            case "btn_save":
                itemClickSave();
                break;
            case "btn_savenew":
            case "btn_saveas_cm":
                openAddPivotScheme(false);
                break;
            case "btn_select":
                openSchemeList();
                break;
            case "btn_refresh":
                itemClickUpdate();
                break;
            case "btn_clear":
                evtClear();
                break;
            case "btn_info":
                openSchemeEdit();
                break;
            case "btn_del":
                showDelConfirm();
                break;
            case "btn_move":
                openMoveView();
                break;
            // btn_resetparams falls through into default, so this switch does nothing for it.
            case "btn_resetparams":

            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Parameter-panel buttons act only when a model, a scheme and a dataset are all present.
        // The checks short-circuit left to right, so checkScheme and checkDataSet run only after
        // the earlier checks pass.
        if(paramsButtons.contains(key)&&checkModel()&&checkScheme(true)&&checkDataSet(true)) {
                switch (key) {
                    case "btn_openparam":
                        collapseParamFlex(true);
                        break;
                    case "btn_collapseparam":
                        collapseParamFlex(false);
                        break;
                    case "btn_preview":
                        preViewDataSetTable();
                        break;
                    case "btn_update":
                        evtUpdateData();
                        break;
                    default:
                        break;
                }
        }
    }

    @Override
    public void customEvent(final CustomEventArgs evt) {


        // Front-end pivot events arrive by name with a JSON argument string. The style-condition
        // handlers answer through evtToPivotTable, while saveScheme reports its outcome through
        // notifications.
        String eventName = evt.getEventName();
        String eventArgs = evt.getEventArgs();

        if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_PIVOT_SAVE.toString())) {
            saveScheme(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_PIVOT_STYLE_CONDI_SAVE.toString())) {
            saveCondiStyle(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_PIVOT_STYLE_CONDI_QUERY_ALL.toString())) {
            pivotStyleCondiQuery();
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_PIVOT_STYLE_CONDI_DELETE.toString())) {
            deleteCondiStyle(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_PIVOT_STYLE_CONDI_MODIFY.toString())) {
            modifyCondiStyle(eventArgs);
        }


    }

    public void modifyCondiStyle(String eventArgs){
        // The expected argument is {"ids":[string ids], "data":[{id, propName, propType,
        // propValue}]}. Each data entry sets one property on the row with the same id.
        JSONObject joEventArgs = JSONObject.parseObject(eventArgs);
        JSONArray jaData = joEventArgs.getJSONArray("data");
        JSONArray jaIds = joEventArgs.getJSONArray("ids");
        boolean res = false;
        {
            JSONArray longIdsArray = new JSONArray();
            // Ids are parsed before the try block, so a non-numeric id throws
            // NumberFormatException and no isSuccess reply is sent.
            for(int i=0;i<jaIds.size();i++){
                long idLong = Long.parseLong(jaIds.getString(i));
                longIdsArray.add(idLong);
            }
            try{
                DynamicObject[] loadedDys = BusinessDataServiceHelper.load(longIdsArray.toArray(),EntityMetadataCache.getDataEntityType("far_pivotstylecondi"));
                long curSchemeId = getCurSchemeId();
                List<DynamicObject> schemeDys = new ArrayList<>(loadedDys.length);
                for (DynamicObject loadedDy : loadedDys) {
                    // Only rows whose pivotschemeid equals the current scheme are kept, so ids
                    // from another scheme are loaded but never changed or saved.
                    if (loadedDy.getLong("pivotschemeid") == curSchemeId) {
                        schemeDys.add(loadedDy);
                    }
                }
                DynamicObject[] dys = schemeDys.toArray(new DynamicObject[0]);
                for (DynamicObject dy : dys) {
                    for(Object objData:jaData){
                        JSONObject joData = (JSONObject) objData;
                        // The JSON id is a boxed Long that unboxes for the comparison; an entry
                        // without an id throws NullPointerException, which the catch below reports
                        // as a failure.
                        if(joData.getLong("id") == dy.getLong("id")){
                            Object propValue = joData.get("propValue");
                            // propType is compared without regard to case. For {propName:"index",
                            // propType:"Int", propValue:"3"} the row gets Integer 3; "Long" gives
                            // a Long, and any other type stores the raw JSON value.
                            if(joData.getString("propType").equalsIgnoreCase("Long"))
                                propValue = Long.valueOf(joData.getString("propValue"));
                            else if(joData.getString("propType").equalsIgnoreCase("Int"))
                                propValue = Integer.valueOf((joData.getString("propValue")));
                            dy.set(joData.getString("propName"),propValue);
                        }
                    }

                }
                // All filtered rows are saved in one call, including rows that no data entry
                // matched, which are saved unchanged.
                SaveServiceHelper.save(dys);
                res = true;
            }catch (Exception e){
                res = false;
            }
        }
        Map<String, Object> resMap = new HashMap<>();
        resMap.put("isSuccess",res);
        evtToPivotTable(resMap, AnalysisDesignConstants.PropsDataType.DATA_PIVOT_STYLE_CONDI_MODIFY);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // Returned data means the modal was confirmed. A null return only matters for the dataset
        // preview closing after evtRefresh.
        if (Objects.nonNull(returnData)) {
            switch (actionId) {
                case CALL_BACK_PIVOT_SCHEME:
                    refreshTreeView();
                    // The save-as form returns the target scheme id. evtPivotSave sends it to the
                    // pivot table as DATA_PIVOTSCHEME_SAVE, and saveScheme handles an
                    // EVENT_PIVOT_SAVE event whose PivotModel carries a scheme id.
                    evtPivotSave(returnData.toString());
                    break;
                case CALL_BACK_ADDNEW_PIVOT_SCHEME:
                case "EDITINFOR_CALLBACK":
                case "MOVE_CALLBACK":
                    // The three ids share one case and are told apart again here. Each branch
                    // refreshes the tree; a new scheme returns to the catalog, while edit and move
                    // only re-render the scheme field.
                    if (CALL_BACK_ADDNEW_PIVOT_SCHEME.equals(actionId)){
                        getView().showSuccessNotification(ResManager.loadKDString("方案保存成功。","PivotViewPlugin_5","epm-far-formplugin",new Object[0]));
                        refreshTreeView();
                        treeClickCatalog();
                    } else if ("EDITINFOR_CALLBACK".equals(actionId)){
                        getView().showSuccessNotification(ResManager.loadKDString("方案保存成功。","PivotViewPlugin_5","epm-far-formplugin",new Object[0]));
                        refreshTreeView();
                        getView().updateView("scheme");
                    } else if ("MOVE_CALLBACK".equals(actionId)){
                        getView().showSuccessNotification(ResManager.loadKDString("方案移动成功。","PivotViewPlugin_12","epm-far-formplugin",new Object[0]));
                        refreshTreeView();
                        getView().updateView("scheme");
                    }
                    break;
                default:
                    break;
            }
        } else {
            if (DATASET_PREVIEW_PIVOT_CLOSE.equals(actionId)&& StringUtils.equals("evtRefresh",(String)getPageCache().get(OPERATE_TYPE))) {
                getPageCache().remove(OPERATE_TYPE);
                return;
            }
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        String key = evt.getProperty().getName();
        // Every F7 except the model picker is cancelled while no model is chosen. The dataset
        // picker additionally gets its list filter through refreshDataSetList.
        if (!StringUtils.equals("model", key) && !this.checkModel()) {
            evt.setCancel(true);
        } else if (StringUtils.equals("dataset_basedata", key)) {
            this.refreshDataSetList(evt);
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
    }
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        super.treeNodeClick(evt);
        TreeView t = (TreeView) evt.getSource();

        Map<String, Object> focusNode = t.getTreeState().getFocusNode();
        // Only nodes with a parentid that is neither empty nor "0" are loaded, so clicks on
        // top-level nodes do nothing here.
        if (Objects.nonNull(focusNode) && Objects.nonNull(focusNode.get("parentid"))) {
            if (!StringUtils.equals("", focusNode.get("parentid").toString()) && !StringUtils.equals("0", focusNode.get("parentid").toString())) {
                // The catalog edit buttons are disabled for a scheme node before the scheme loads.
                // If the id is not a far_pivot_scheme row, treeClickNodeScheme does nothing else.
                this.resetStatus(false);
                this.getView().setEnable(false, "btn_modify", "btn_delete", "btn_up", "btn_down");
                String schemeId = focusNode.get("id").toString();

                try {
                    this.treeClickNodeScheme(schemeId);
                } catch (Exception e) {
                    // Errors while loading the scheme become an error notification, so the tree
                    // click itself never fails.
                    this.getView().showErrorNotification(e.getMessage());
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        if ("btn_delete".equals(callBackId)) {
            // Only a Yes on the btn_delete confirmation reaches the deletion; any other callback
            // id is ignored.
            if (evt.getResult() == MessageBoxResult.No) {
                return;
            }

            AnalysisOpLogParam logParam = this.getSingleLogParam();
            logParam.buildOpName(OperationName.DELETE_SCHEME);

            try {
                // The scheme is deleted first, then its style-condition rows are removed by
                // matching pivotschemeid against the same scheme id.
                PivotServiceHelper.deleteScheme(this.getCurSchemeId(), this.getView());
                //删除样式条件
                DeleteServiceHelper.delete("far_pivotstylecondi", new QFilter("pivotschemeid", "in", getCurSchemeId()).toArray());
                this.refreshTreeView();
                // The flag makes isEffective ignore the one dataset-field change caused by
                // returning to the catalog; isEffective removes it when it sees it.
                this.getPageCache().put("TREECLICK_CATALOG_EVT", "1");
                this.treeClickCatalog();
                TreeView tv = (TreeView) this.getControl("catalog");
                // The root node "0" is clicked so the view shows the catalog instead of the
                // deleted scheme.
                tv.treeNodeClick("", "0");
                this.evtPageInit();
                logParam.buildOpResult(OperationResult.SUCCESS);
            } catch (Exception exception) {
                logParam.buildOpResult(OperationResult.FAILURE);
                throw exception;
            } finally {
                AnalysisOpLogHelper.writeOperationLog(logParam);
            }
        }
    }

    @Override
    public boolean onlyAnalysis() {
        // The custom parameter counts as true only when its text parses as "true", ignoring case;
        // a missing parameter or any other text gives false.
        Object onlyAnalysis = this.getView().getFormShowParameter().getCustomParam("onlyAnalysis");
        if (Objects.nonNull(onlyAnalysis) && Boolean.parseBoolean(onlyAnalysis.toString())) {
            return true;
        } else {
            return false;
        }
    }

    public void itemClickUpdate() {
        // Data refresh needs a model, a scheme and a dataset; if one is missing, the matching
        // check runs and nothing is sent.
        if (this.checkModel() && this.checkScheme(true) && this.checkDataSet(true)) {
            this.evtUpdateData();
        }
    }

    @Override
    public void handlerView() {
        super.handlerView();
        // Only CM views change the split container. Only-analysis mode hides the left catalog
        // panel and binds the model's improvisation scheme.
        if (isCM()) {
            SplitContainer splitcontainerap = this.getControl("splitcontainerap");
            if (this.onlyAnalysis()) {
                splitcontainerap.hidePanel(SplitDirection.left, true);

                Long schemeId = null;
                try {
                    DynamicObject dy = QueryServiceHelper.queryOne("far_pivot_scheme", "id", new QFilter[]{PivotServiceHelper.getImprovisationQFilter(this.getCurModelId())});
                    // When no improvisation scheme exists, dy is null and this line throws. The
                    // catch shows the error, and the finally block then sets scheme to null.
                    schemeId = dy.getLong("id");
                } catch (Exception exception) {
                    this.getView().showErrorNotification(exception.getMessage());
                } finally {
                    // setValue sits in finally so the scheme field is always written: the found id
                    // on success, null otherwise.
                    this.getModel().setValue("scheme", schemeId);
                }
            } else {
                splitcontainerap.hidePanel(SplitDirection.left, false);
            }

        }
    }

    @Override
    public void evtPageInit() {
        // In only-analysis mode there is no catalog to initialise, so the current scheme is loaded
        // directly.
        if (this.onlyAnalysis()) {
            this.treeClickNodeScheme(this.getCurSchemeId().toString());
        } else {
            super.evtPageInit();
        }

    }

    private void itemClickSave() {
        if (this.checkModel() && this.checkDataSet(true) && this.checkScheme(true)) {
            //检查目录权限
            Map<String, Object> curTreeNode =  this.getCurTreeNode();
            // Saving stops when checkOnlyRead returns true for the focused tree node's id.
            if (Objects.nonNull(curTreeNode) && this.checkOnlyRead(curTreeNode.get("id").toString(), true)) {
                return;
            }
            // The F7 panel is asked for its selected members before the save request, because
            // saveDtoScheme later reads them from the "dimsMember" cache.
            sendMsgToF7Panel();

            // Only a save request is sent here; the pivot table then sends its state back, which
            // customEvent passes to saveScheme.
            this.evtPivotSave(String.valueOf(getCurSchemeId()));
        }
    }

    private void openAddPivotScheme(Boolean isNewScheme) {
        if (!this.checkModel()) {
            return;
        }
        //检查目录权限
        Map<String, Object> curTreeNode =  this.getCurTreeNode();
        if (Objects.nonNull(curTreeNode) && this.checkOnlyRead(curTreeNode.get("id").toString(), true)) {
            return;
        }
        // Save-as needs the current F7 selection; a brand-new scheme does not.
        if (!isNewScheme) {
            sendMsgToF7Panel();
        }

        // For a new scheme the condition short-circuits and no dataset is needed. For save-as,
        // checkDataSet(true) must pass.
        if (isNewScheme || checkDataSet(!isNewScheme)) {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setParentPageId(this.getView().getPageId());
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setFormId("far_pivot_scheme");
            // OPERATE_TYPE is passed as a Boolean here: true for a new scheme, false for save-as.
            // It is not the page-cache value of the same name.
            fsp.setCustomParam("OPERATE_TYPE", isNewScheme);
            fsp.setCustomParam("modelId", this.getCurModelId());
            fsp.setCustomParam("parentid", getCatalogParentId());
            fsp.setCustomParam("popdataset", this.checkPopDataSet(false));
            // Save-as passes the source scheme id; a new scheme passes null.
            fsp.setCustomParam("schemeId", isNewScheme ? null : this.getCurSchemeId().toString());
            // datasetId is null when no dataset is selected, so the scheme form gets no dataset.
            fsp.setCustomParam("datasetId", Objects.isNull(this.getModel().getValue("dataset_basedata")) ? null : getCurDataSetId());
            // The callback id decides which closedCallBack branch handles the result.
            fsp.setCloseCallBack(new CloseCallBack(this, isNewScheme ? CALL_BACK_ADDNEW_PIVOT_SCHEME : CALL_BACK_PIVOT_SCHEME));
            this.getView().showForm(fsp);
        }

    }

    private void openSchemeList() {
        if (this.checkModel() && this.checkDataSet(true)) {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setParentPageId(this.getView().getPageId());
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setFormId("far_pivotscheme_list");
            // Model and dataset values are cast directly, which relies on checkModel and
            // checkDataSet having passed; the scheme may still be empty and is then sent as null.
            fsp.setCustomParam("modelId", ((DynamicObject) this.getModel().getValue("model")).getLong("id"));
            fsp.setCustomParam("datasetId", ((DynamicObject) this.getModel().getValue("dataset_basedata")).getLong("id"));
            fsp.setCustomParam("schemeId", Objects.isNull(this.getModel().getValue("scheme")) ? null : ((DynamicObject) this.getModel().getValue("scheme")).getLong("id"));
            fsp.setCloseCallBack(new CloseCallBack(this, CALL_BACK_PIVOT_SCHEME_LIST));
            this.getView().showForm(fsp);
        }
    }

    private void openSchemeEdit() {
        if (!this.checkScheme(true)) {
            return;
        }
        //检查目录权限
        Map<String, Object> curTreeNode =  this.getCurTreeNode();
        if (Objects.nonNull(curTreeNode) && this.checkOnlyRead(curTreeNode.get("id").toString(), true)) {
            return;
        }

        // Edit needs only a scheme and a writable catalog node. The model and dataset ids go to
        // the edit form as parameters.
        Map<String, Object> params = new HashMap(16);
        params.put("modelId", this.getCurModelId());
        params.put("datasetId", this.getCurDataSetId());
        CloseCallBack closeCallBack = new CloseCallBack(this, "EDITINFOR_CALLBACK");
        long pkId = ((DynamicObject) this.getModel().getValue("scheme")).getLong("id");
        PivotServiceHelper.editScheme(pkId, this.getView(), params, closeCallBack);
    }

    private void openMoveView() {
        if (this.checkModel() && this.checkScheme(true)) {
            //检查目录权限
            Map<String, Object> curTreeNode =  this.getCurTreeNode();
            if (Objects.nonNull(curTreeNode) && this.checkOnlyRead(curTreeNode.get("id").toString(), true)) {
                return;
            }
            FormShowParameter fsp = new FormShowParameter();
            fsp.setParentPageId(this.getView().getPageId());
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setFormId("far_template_move");
            String treeListStr = this.getPageCache().get("treelist");
            if (StringUtils.isNotEmpty(treeListStr)){
                // The cached tree is stored as JSON. Only nodes whose type is "catalog" are
                // passed, so the move form offers catalogs as targets and never schemes.
                List<Map<String, Object>> treeList = SerializationUtils.fromJsonString(treeListStr, List.class);
                List<Map<String, Object>> newTreeList = treeList.stream().filter(v->"catalog".equals(v.get("type"))).collect(Collectors.toList());
                fsp.setCustomParam("treelist", newTreeList);
            }
            fsp.setCustomParam("modelId", this.getCurModelId());
            fsp.setCustomParam("schemeId", this.getCurSchemeId());
            fsp.setCloseCallBack(new CloseCallBack(this, "MOVE_CALLBACK"));
            this.getView().showForm(fsp);
        }
    }

    private void openCmDataSetConfig() {
        // 收起参数面板
        this.collapseParamFlex(false);

        if (this.checkModel()) {
            // 获取维度参数集合
            Map<String, List<Map<String, String>>> cmDimMap = getCmDimMap();
            Object result = null;
            String formalTipsStr = null;
            DatasetDto dto = null;
            try {
                if (this.checkDataSet(false)) {
                    // Pop-dataset status is false when a dataset exists and true when none does.
                    this.resetPopDataSetStatus(false);
                    if (onlyAnalysis()) {
                        // Only-analysis builds the formula from the form's custom parameters;
                        // otherwise the dataset dto is loaded for the current scheme with a
                        // dataset id of 0L.
                        DataFormula dataFormula = this.buildDataFormula(null);
                        dto = dataFormula.getDatasetDto();
                    } else {
                        dto = PivotServiceHelper.getDataSetDto(this.getCurSchemeId(), 0L);
                    }

                    // Only-analysis skips the completeness check; otherwise data is computed only
                    // when checkFillAllParams accepts the dimension map, and a tip is shown
                    // instead.
                    if (onlyAnalysis() || PivotServiceHelper.checkFillAllParams(dto, cmDimMap)) {
                        result = PivotServiceHelper.getEnhanceRes(dto, cmDimMap, this.isFAR());
                        PivotServiceHelper.handleDtoParamException(dto);
                        DatasetUtil.buildDetails(dto);
                        formalTipsStr = dto.getDetails();
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("请先补全数据集参数。", "PivotViewPlugin_16", "epm-far-formplugin", new Object[0]));
                    }
                } else {
                    this.resetPopDataSetStatus(true);
                }
            } catch (Exception exception) {
                // Errors become a notification, and the finally block still fills the panel, the
                // data and the tips, with an empty list and null tips when nothing was computed.
                this.getView().showErrorNotification(exception.getMessage());
            } finally {
                // 设置f7面板参数缓存
                this.getView().getPageCache().put("DisF7Set", toByteSerialized(cmDimMap));
                if (!onlyAnalysis()) {
                    this.collapseParamFlex(true);
                    this.refreshF7Panel();
                }

                // 填充数据集数据
                this.callBackPreviewPivotData(Objects.isNull(result) ? new ArrayList(12) : (List<Map>) result);
                // 填充公式提示
                this.updateFormalTips(formalTipsStr);
            }
        }
    }

    private void openDataSetConfig() {
        // 收起参数面板
        this.collapseParamFlex(false);
        if (this.checkModel()) {
            String formalTipsStr = "";
            // 检查数据集环境
            if (this.checkDataSet(true)) {
                long modelId = getCurModelId();
                // Both ids are read once and reused for the dimension defaults below.
                long dataSetId = getCurDataSetId();

                // 获取数据集对象
                DatasetDto dataSetDto = PivotServiceHelper.getDataSetDto(this.getCurSchemeId(), dataSetId);
                // Only the cached model id is updated here; the changed/unchanged result is not
                // used.
                this.cacheModelId();
                // allDimMap is rebuilt for every run and stored as Base64, so an earlier dataset's
                // map is never reused.
                this.getView().getPageCache().remove("allDimMap");
                Map<String, Map<String, String>> allDimMap = PivotServiceHelper.getDimMap(this.getView(), dataSetDto);

                checkDimsMap(allDimMap);

                this.getView().getPageCache().put("allDimMap", SerializationUtils.serializeToBase64(allDimMap));
                Map<String, List<Map<String, String>>> dataParams = new HashMap(12);

                try {
                    // 获取f7处理面板参数
                    Map<String, Boolean> f7Dims = PivotServiceHelper.getF7Dims(dataSetDto.getExpression());

                    // When the expression has no F7 dimensions, dataParams stays an empty map and
                    // only checkFillAllParams decides whether data is computed.
                    if (f7Dims == null || f7Dims.isEmpty()) {
                        this.collapseParamFlex(false);
                    } else {
                        this.collapseParamFlex(true);
                        // Default members for each F7 dimension come from the model, dataset,
                        // scheme and the full dimension map.
                        dataParams = PivotServiceHelper.getFarDefaultDimValue(modelId, dataSetId, this.getCurSchemeId(), allDimMap);
                    }

                    // The parameters are cached as bytes under DisF7Set before the check, so the
                    // F7 panel shows them even when they are incomplete.
                    this.getView().getPageCache().put("DisF7Set", toByteSerialized(dataParams));

                    // 判断是否补全参数
                    if (PivotServiceHelper.checkFillAllParams(dataSetDto, dataParams)) {
                        // 传入前台参数
                        Object result = PivotServiceHelper.getEnhanceRes(dataSetDto, dataParams, this.isFAR());
                        DatasetUtil.buildDetails(dataSetDto);
                        formalTipsStr = dataSetDto.getDetails();
                        // The rows go through callBackPreviewPivotData to evtTreeClick, which
                        // wraps them into a PivotModel for the pivot table.
                        this.callBackPreviewPivotData((List<Map>) result);
                    } else {
                        this.callBackPreviewPivotData(new ArrayList(12));
                        this.getView().showTipNotification(ResManager.loadKDString("请先补全数据集参数。", "PivotViewPlugin_16", "epm-far-formplugin", new Object[0]));
                    }
                } catch (Exception exception) {
                    // On failure the dataset field is re-rendered, the error is shown and an empty
                    // data set is sent, so the pivot table does not keep the old dataset's rows.
                    this.getView().updateView("dataset_basedata");
                    this.getView().showErrorNotification(exception.getMessage());
                    this.callBackPreviewPivotData(new ArrayList(12));
                } finally {
                    // The F7 panel and the formula tips are refreshed whether or not the
                    // computation succeeded; tips stay "" on failure.
                    this.refreshF7Panel();
                    // 填充公式提示
                    this.updateFormalTips(formalTipsStr);
                }
            } else {
                this.callBackPreviewPivotData(new ArrayList(12));
            }
        }

        // The scheme is cleared only when this run came from neither a dataset change nor a scheme
        // switch, and the focus is not a scheme node. For example, evtRefresh on a catalog node
        // clears the scheme.
        if (Objects.isNull(this.getPageCache().get("CHANGEDATASET_OPERATE")) && Objects.isNull(this.getPageCache().get("CHANGESCHEME")) && !this.isSchemeNode()) {
            this.getModel().setValue("scheme", null);
        }

        // Both flags are removed after every run, so they affect only the configuration pass that
        // set them.
        this.getPageCache().remove("CHANGESCHEME");
        this.getPageCache().remove("CHANGEDATASET_OPERATE");
    }

    private void showDelConfirm() {
        // Deletion needs the focus on a scheme node and a valid scheme; otherwise a tip asks the
        // user to pick one.
        if (this.isSchemeNode() && this.checkScheme(true)) {
            //检查目录权限
            Map<String, Object> curTreeNode =  this.getCurTreeNode();
            if (Objects.nonNull(curTreeNode) && this.checkOnlyRead(curTreeNode.get("id").toString(), true)) {
                return;
            }
            // The callback id "btn_delete" is what confirmCallBack checks before deleting.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("btn_delete");
            this.getView().showConfirm(ResManager.loadKDString("确认要删除选中的方案吗？", "PivotSchemeListPlugin_5", "epm-far-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的方案。", "PivotSchemeListPlugin_6", "epm-far-formplugin", new Object[0]));
        }

    }

    @Override
    public void callBackPreviewPivotData(List<Map> result) {
        // Preview data always reaches the pivot table through evtDataInit, then evtTreeClick.
        this.evtDataInit(result);
    }


    private void changeModel(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        DynamicObject newValue = (DynamicObject) changeSet[0].getNewValue();
        DynamicObject oldValue = (DynamicObject) changeSet[0].getOldValue();
        // A cleared model, or a reselection with the same primary key, leaves everything as it
        // was.
        if (newValue == null) {
            return;
        } else if (newValue != null && oldValue != null && newValue.getPkValue().equals(oldValue.getPkValue())){
            return;
        } else {
            // KEY_MODEL_ID stores getDMModelId while dmmodelid stores the newly selected row's id;
            // the two keys are filled from different sources.
            this.getPageCache().put("KEY_MODEL_ID", this.getDMModelId().toString());
            this.getPageCache().put("dmmodelid", newValue.getString("id"));
            // The remembered focus node is dropped, so the rebuilt tree does not point to a node
            // of the previous model.
            this.getPageCache().remove("focusnodeid");
            this.refreshTreeView();
            this.changeModelAndStatus();
            this.cacheModelMemory(newValue.getLong("id"));
        }
    }

    @Override
    public void treeClickNodeScheme(String schemeId) {
        // The formula tip is reset before loading, so stale tips from the previous scheme are not
        // shown if loading fails.
        this.updateFormalTips(ResManager.loadKDString("当前数据集公式。", "PivotViewPlugin_14", "epm-far-formplugin", new Object[0]));
        boolean exists = QueryServiceHelper.exists("far_pivot_scheme", new QFilter[]{new QFilter("id", "=", LongUtil.toLong(schemeId))});
        if (exists) {
            // CHANGESCHEME is set before the scheme and dataset values change. isEffective then
            // ignores the dataset change this load causes, and openDataSetConfig keeps the scheme
            // and removes the flag.
            this.getPageCache().put("CHANGESCHEME", "1");
            this.getModel().setValue("scheme", LongUtil.toLong(schemeId));
            this.loadDataSetModel(LongUtil.toLong(schemeId));
            Object pop = getModel().getValue("popdataset");
            // An empty popdataset value sets pop-dataset status to true; a non-empty one sets it
            // to false.
            this.resetPopDataSetStatus(pop == null || StringUtils.isEmpty(pop.toString()));
            if (this.isCM()) {
                this.openCmDataSetConfig();
            } else {
                this.openDataSetConfig();
            }

        }
    }

    /**
     * 填充数据集预览
     *
     * @param data 数据集结果
     */
    private void evtDataInit(List<Map> data) {
        // The rows pass straight to evtTreeClick, which decides between a full PivotModel and an
        // id-only one.
        this.evtTreeClick(data);

    }

    public void evtUpdateData() {
        // The F7 panel is asked for its members first, because getDataSetRes reads them from the
        // "dimsMember" cache.
        sendMsgToF7Panel();
        Object dataSetRes = this.getDataSetRes(false);
        // A null result, for example when parameters are incomplete and getDataSetRes has already
        // shown a tip, ends the update with no message to the pivot table.
        if (Objects.isNull(dataSetRes)) {
            return;
        } else {
            PivotModel pivotModel = this.getPivotModel((List)dataSetRes);
            Map<String, Object> params = this.buildPivotModel(pivotModel);
            String dataSetId = String.valueOf(this.getCurDataSetId());
            if (checkPopDataSet(false)){
                dataSetId = "1";
            }
            // For FAR, hasDataSet is the dataset id as a String, or "1" for a pop dataset; for
            // other apps it is the Long -1. For example dataset 42 gives "42".
            params.put("hasDataSet", isFAR() ?dataSetId: -1L);

            AnalysisOpLogParam logParam = this.getSingleLogParam();
            logParam.buildOpName(OperationName.SCHEME_REFRESH);

            try {
                this.evtToPivotTable(params, AnalysisDesignConstants.PropsDataType.PIVOT_UPDATE);
                logParam.buildOpResult(OperationResult.SUCCESS);
            } catch (Exception exception) {
                logParam.buildOpResult(OperationResult.FAILURE);
                // The exception is rethrown after the failure is logged, so the success
                // notification below appears only when the update was sent.
                throw exception;
            } finally {
                AnalysisOpLogHelper.writeOperationLog(logParam);
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("数据已更新。", "PivotViewPlugin_2", "epm-far-formplugin", new Object[0]));
        }
    }


    public void evtTreeClick(List<Map> data) {
        if (!this.checkModel()) {
            return;
        } else {
            PivotModel pivotModel = null;
            if (!this.checkDataSet(false)) {
                // Without a dataset, the pivot table gets a model with only the scheme id and null
                // metadata and rows, so it shows an empty layout.
                pivotModel = new PivotModel(String.valueOf(this.getCurSchemeId()), null, null);
            } else {
                pivotModel = this.getPivotModel(data);
            }

            Map<String, Object> params = this.buildPivotModel(pivotModel);
            String dataSetId = String.valueOf(this.getCurDataSetId());
            if (checkPopDataSet(false)){
                dataSetId = "1";
            }
            params.put("hasDataSet", isFAR() ?dataSetId: -1L);
            AnalysisDesignConstants.PropsDataType dataType = AnalysisDesignConstants.PropsDataType.PIVOT_TREECLICK_SCHEME;
            // A pending dataset change sends PIVOT_CHANGE_DATASET so the front end can tell a
            // dataset switch from a scheme click.
            if (Objects.nonNull(this.getPageCache().get("CHANGEDATASET_OPERATE"))) {
                dataType = AnalysisDesignConstants.PropsDataType.PIVOT_CHANGE_DATASET;
            }

            this.evtToPivotTable(params, dataType);
        }
    }

    public PivotModel getPivotModel(List<Map> data) {
        long modelId = this.getCurModelId();
        long dataSetId = this.getCurDataSetId();
        DataFormula dataFormula = null;
        try {
            // In CM mode the formula is rebuilt from the cached F7 members. An empty member map
            // passes null, so buildDataFormula keeps the saved parameters.
            if (this.isCM()) {
                Map<String, List<Map<String, String>>> dimMembers = new HashMap<>(12);
                String dimsMember = getView().getPageCache().get("dimsMember");
                if (StringUtils.isNotEmpty(dimsMember)) {
                    dimMembers = (Map<String, List<Map<String, String>>>) deSerializedBytes(dimsMember);
                }
                dataFormula = this.buildDataFormula(dimMembers.isEmpty() ? null : dimMembers);
            }
        } catch (Exception exception) {
            // Formula errors are shown but not rethrown, so the model is still built, with column
            // metadata taken from the rows.
            this.getView().showErrorNotification(exception.getMessage());
        }

        // Column metadata comes from the scheme's dataset dto for FAR. Otherwise it comes from the
        // formula's dto, or from the rows when no formula exists, using an empty list when the
        // rows are null.
        List<ColsField> meta = this.isFAR() ? PivotServiceHelper.getColsFields(PivotServiceHelper.getDataSetDto(this.getCurSchemeId(), dataSetId)) : (Objects.isNull(dataFormula) ? PivotServiceHelper.getColsFields(Objects.isNull(data) ? new ArrayList(2) : data) : PivotServiceHelper.getColsFields(dataFormula.getDatasetDto()));
        PivotModel pivotModel = new PivotModel(meta, data);
        // When a scheme is selected, its saved pivot fields and configuration are laid over the
        // new model, so the saved layout is kept.
        if (Objects.nonNull(this.getModel().getValue("scheme"))) {
            Long schemeId = this.getCurSchemeId();
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(schemeId), "far_pivot_scheme", "pivotfields,congfigfields");
            pivotModel.setId(String.valueOf(schemeId));
            pivotModel.setFields(JSONObject.parseObject(scheme.getString("pivotfields")));
            pivotModel.setConfig(JSONObject.parseObject(scheme.getString("congfigfields")));
        }

        return pivotModel;
    }

    public void evtChangeScheme(String schemeId) {
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(schemeId), "far_pivot_scheme", "pivotfields,congfigfields,dataset");
        if (Objects.nonNull(dy)) {
            String curDatasetId = String.valueOf(this.getCurDataSetId());
            // The dataset is switched only when the scheme's dataset differs from the current one.
            // Setting it fires propertyChanged, which CHANGESCHEME makes ignore when the focus is
            // a scheme node.
            if (!StringUtils.equals(curDatasetId, dy.getString("dataset"))) {
                if (this.isSchemeNode()) {
                    this.getPageCache().put("CHANGESCHEME", "1");
                }

                this.getModel().setValue("dataset_basedata", dy.get("dataset"));
                this.openDataSetConfig();
            }

            // The scheme is set last, after any dataset reconfiguration, so the new dataset's
            // configuration is already in place when the scheme value changes.
            this.getModel().setValue("scheme", LongUtil.toLong(schemeId));
        }
    }

    /**
     * 透视表保存
     *
     * @param schemeId 透视方案ID
     */
    public void evtPivotSave(String schemeId) {
        Map<String, Object> params = new HashMap<>(4);
        params.put("schemeId", schemeId);
        evtToPivotTable(params, AnalysisDesignConstants.PropsDataType.DATA_PIVOTSCHEME_SAVE);
    }

    public void evtRefresh() {
        if (this.checkModel() && this.checkDataSet(true)) {
            // The flag lets closedCallBack recognise, and clear, a dataset preview closed after
            // this refresh.
            this.getPageCache().put(OPERATE_TYPE, "evtRefresh");
            openDataSetConfig();
        }
    }

    public void evtClear() {
        // Clearing needs a scheme, a model and a dataset; the scheme check comes first here.
        if (this.checkScheme(true) && this.checkModel() && this.checkDataSet(true)) {
            AnalysisOpLogParam logParam = this.getSingleLogParam();
            logParam.buildOpName(OperationName.SCHEME_CLEAR);

            try {
                // No payload is needed; the event type alone asks the pivot table to clear.
                this.evtToPivotTable(Collections.emptyMap(), AnalysisDesignConstants.PropsDataType.DATA_PIVOTVIEW_CLEAR);
                logParam.buildOpResult(OperationResult.SUCCESS);
            } catch (Exception exception) {
                logParam.buildOpResult(OperationResult.FAILURE);
                throw exception;
            } finally {
                AnalysisOpLogHelper.writeOperationLog(logParam);
            }

            this.getView().showSuccessNotification(ResManager.loadKDString("方案已清空。", "PivotViewPlugin_3", "epm-far-formplugin", new Object[0]));
        }
    }

    /**
     * 透视表模型适配
     *
     * @param pivotModel 透视表模型
     */
    public Map<String, Object> buildPivotModel(PivotModel pivotModel) {
        Map<String, Object> params = new HashMap<>(4);
        // The key is the class's simple name "PivotModel", which is the key saveScheme reads back
        // through PivotModel.class.getSimpleName().
        params.put(pivotModel.getClass().getSimpleName(), pivotModel);
        return params;
    }

    public Map<String, Object> buildReturnObject(Object object) {
        Map<String, Object> params = new HashMap<>(4);
        // The key is the runtime class's simple name, for example "PivotStyleCondi"; a null object
        // throws NullPointerException.
        params.put(object.getClass().getSimpleName(), object);
        return params;
    }

    public void deleteCondiStyle(String eventArgs) {
        JSONObject joEventArgs = JSONObject.parseObject(eventArgs);
        JSONArray jaData = joEventArgs.getJSONArray("data");
        List<Long> ids = new ArrayList<>(10);
        // Each element of "data" must be a string id; another type throws ClassCastException
        // before the try, and no reply is sent.
        for(Object o:jaData.toArray()){
            ids.add(Long.parseLong((String)o));
        }

        // The scheme filter limits deletion to the current scheme's rows, whatever ids the event
        // carries.
        QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", ids), new QFilter("pivotschemeid", "=", getCurSchemeId())};
        boolean res = true;
        try {
            DeleteServiceHelper.delete("far_pivotstylecondi", qFilters);
        }catch (Exception e){
            res = false;
        }

        Map<String, Object> resMap = new HashMap<>();
        resMap.put("isSuccess",res);

        this.evtToPivotTable(resMap, AnalysisDesignConstants.PropsDataType.DATA_PIVOT_STYLE_CONDI_DELETE);
    }

    public void saveCondiStyle(String eventArgs) {
        JSONObject joEventArgs = JSONObject.parseObject(eventArgs);
        // openTarget "add" creates a new row with the current user as creator; "edit" loads the
        // row with the given id.
        String openTarget = joEventArgs.getString("openTarget");
        JSONObject joData = joEventArgs.getJSONObject("data");
        String id = joData.getString("id");
        String name = joData.getString("name");
        String scopes = joData.getString("scopes");
        String styles = joData.getString("styles");
        String headers = joData.getString("headers");
        String typeCell = joData.getString("typeCell");
        String typeHeader = joData.getString("typeHeader");
        String index = joData.getString("index");
        String enabled = joData.getString("enabled");
        long schemeId = getCurSchemeId();

        DynamicObject obj = new DynamicObject();
        if ("add".equals(openTarget)) {
            obj = BusinessDataServiceHelper.newDynamicObject("far_pivotstylecondi");
            obj.set("creatorid_id", RequestContext.get().getCurrUserId());
        } else if ("edit".equals(openTarget)) {
            obj = BusinessDataServiceHelper.loadSingle(id, "far_pivotstylecondi");
        }

        obj.set("name", name);
        obj.set("scopes", scopes);
        obj.set("styles", styles);
        obj.set("headers", headers);
        obj.set("celltype", typeCell);
        obj.set("headertype", typeHeader);
        // pivotschemeid is always set to the current scheme, whatever scheme the row had before.
        obj.set("pivotschemeid", schemeId);
        obj.set("index", index);
        obj.set("isenabled", enabled);

        Object[] saveResult;
        Map<String, Object> stringObjectMap = null;

        try{
            saveResult = SaveServiceHelper.save(new DynamicObject[]{obj});
        }catch (Exception e){
            // A failed save shows the error and leaves stringObjectMap null, and that null is
            // still sent below as the reply.
            saveResult = null;
            this.getView().showErrorNotification(e.getMessage());
        }

        if(saveResult!=null && saveResult.length>0){

            DynamicObject dynamicObject = (DynamicObject) saveResult[0];

            Date createTimeDate = (Date) dynamicObject.get("createtime");
            Date modifyTimeDate = (Date) dynamicObject.get("modifytime");
            // The date pattern comes from the platform's date-time format, and a new formatter is
            // made on each call.
            SimpleDateFormat dateFormat = new SimpleDateFormat(TimeServiceHelper.getDateTimeFormatString());
            String createTimmStr = dateFormat.format(createTimeDate);
            String modifyTimeStr = dateFormat.format(modifyTimeDate);

            long createUserId = dynamicObject.getLong("creatorid_id");
            long modifyUserId = dynamicObject.getLong("modifierid_id");
            String createUserName = "";
            String modifyUserName = "";

            // A user id of 0 means no user is recorded, so the name stays "" and no lookup is
            // made.
            if(createUserId != 0L){
                Map<String, Object> createUserInfoByID = UserServiceHelper.getUserInfoByID(createUserId);
                createUserName = String.valueOf(createUserInfoByID.get("name"));
            }

            if(modifyUserId != 0L){
                Map<String, Object> modifyUserInfoByID = UserServiceHelper.getUserInfoByID(modifyUserId);
                modifyUserName = String.valueOf(modifyUserInfoByID.get("name"));
            }

            PivotStyleCondi pivotStyleCondi = new PivotStyleCondi();

            pivotStyleCondi.setId(dynamicObject.get("id").toString());
            pivotStyleCondi.setPivotSchemeId(dynamicObject.get("pivotschemeid").toString());
            pivotStyleCondi.setName(dynamicObject.get("name").toString());
            pivotStyleCondi.setScopes(dynamicObject.get("scopes").toString());
            pivotStyleCondi.setStyles(dynamicObject.get("styles").toString());
            pivotStyleCondi.setHeaders(dynamicObject.get("headers").toString());
            pivotStyleCondi.setTypeCell(dynamicObject.get("celltype").toString());
            pivotStyleCondi.setTypeHeader(dynamicObject.get("headertype").toString());
            pivotStyleCondi.setIndex(dynamicObject.get("index").toString());
            pivotStyleCondi.setEnabled(dynamicObject.get("isenabled").toString());
            pivotStyleCondi.setCreateUser(createUserName);
            pivotStyleCondi.setCreateTime(createTimmStr);
            pivotStyleCondi.setModifyUser(modifyUserName);
            pivotStyleCondi.setModifyTime(modifyTimeStr);

            // The reply key is "PivotStyleCondi", from buildReturnObject.
            stringObjectMap = buildReturnObject(pivotStyleCondi);
        }

        this.evtToPivotTable(stringObjectMap, AnalysisDesignConstants.PropsDataType.DATA_PIVOT_STYLE_CONDI_QUERY_ONE);
    }

    /**
     * 构建单个样式条件规则
     * @param dynamicObject 样式条件数据
     * @return 样式条件规则
     */
    private PivotStyleCondi buildStyleCondi(DynamicObject dynamicObject){
        // Unlike saveCondiStyle, both users are looked up without checking for id 0, and
        // String.valueOf turns a missing name into "null".
        Date createTimeDate = (Date) dynamicObject.get("createtime");
        Date modifyTimeDate = (Date) dynamicObject.get("modifytime");
        SimpleDateFormat dateFormat = new SimpleDateFormat(TimeServiceHelper.getDateTimeFormatString());
        String createTimmStr = dateFormat.format(createTimeDate);
        String modifyTimeStr = dateFormat.format(modifyTimeDate);

        long createUserId = dynamicObject.getLong("creatorid_id");
        long modifyUserId = dynamicObject.getLong("modifierid_id");
        Map<String, Object> createUserInfoByID = UserServiceHelper.getUserInfoByID(createUserId);
        String createUserName = String.valueOf(createUserInfoByID.get("name"));
        Map<String, Object> modifyUserInfoByID = UserServiceHelper.getUserInfoByID(modifyUserId);
        String modifyUserName = String.valueOf(modifyUserInfoByID.get("name"));
        PivotStyleCondi pivotStyleCondi = new PivotStyleCondi();
        pivotStyleCondi.setId(dynamicObject.get("id").toString());
        pivotStyleCondi.setPivotSchemeId(dynamicObject.get("pivotschemeid").toString());
        pivotStyleCondi.setName(dynamicObject.get("name").toString());
        pivotStyleCondi.setScopes(dynamicObject.get("scopes").toString());
        pivotStyleCondi.setStyles(dynamicObject.get("styles").toString());
        pivotStyleCondi.setHeaders(dynamicObject.get("headers").toString());
        pivotStyleCondi.setTypeCell(dynamicObject.get("celltype").toString());
        pivotStyleCondi.setTypeHeader(dynamicObject.get("headertype").toString());
        pivotStyleCondi.setIndex(dynamicObject.get("index").toString());
        pivotStyleCondi.setEnabled(dynamicObject.get("isenabled").toString());
        pivotStyleCondi.setCreateUser(createUserName);
        pivotStyleCondi.setCreateTime(createTimmStr);
        pivotStyleCondi.setModifyUser(modifyUserName);
        pivotStyleCondi.setModifyTime(modifyTimeStr);

        return pivotStyleCondi;
    }

    public void pivotStyleCondiQuery() {
        // Only rows of the current scheme are loaded.
        QFilter[] filters = {new QFilter("pivotschemeid", "=", getCurSchemeId())};
        Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper
                .loadFromCache("far_pivotstylecondi",
                        filters);
        // The list follows the order of the map returned by loadFromCache; nothing here sorts it
        // by index.
        Collection<DynamicObject> values = loadFromCache.values();
        List<PivotStyleCondi> pivotStyleCondiList = new ArrayList<>(10);

        for(DynamicObject dynamicObject : values){
            pivotStyleCondiList.add(buildStyleCondi(dynamicObject));
        }

        Map<String, Object> pivotStyleCondiListMap = new HashMap<>();
        pivotStyleCondiListMap.put("pivotStyleCondiList", pivotStyleCondiList);
        this.evtToPivotTable(pivotStyleCondiListMap, AnalysisDesignConstants.PropsDataType.DATA_PIVOT_STYLE_CONDI_QUERY_ALL);
    }


    public boolean saveScheme(String eventArgs) {
        if (Objects.nonNull(eventArgs)) {
            //将eventArgs构建为PivotModel对象
            PivotModel pivotModel = JSONObject.parseObject(JSONObject.parseObject(eventArgs).getJSONObject(PivotModel.class.getSimpleName()).toJSONString(), PivotModel.class);
            // Saving needs a model id that still exists in far_pivot_scheme; otherwise a tip says
            // the scheme is missing and false is returned.
            if (!Objects.isNull(pivotModel) && !Objects.isNull(pivotModel.getId())&&QueryServiceHelper.exists("far_pivot_scheme", LongUtil.toLong(pivotModel.getId()))) {
                // 执行保存方案
                boolean saveFlag = this.saveDtoScheme(pivotModel, JSONObject.toJSONString(pivotModel.getFields()), JSONObject.toJSONString(pivotModel.getConfig()));

                // 保存方案日志
                DynamicObject scheme = QueryServiceHelper.queryOne("far_pivot_scheme",
                        "number,name", new QFilter[] { new QFilter("id", "=", LongUtil.toLong(pivotModel.getId())) });
                // The log uses the saved scheme's number when it can be queried, and falls back to
                // the scheme in the form.
                AnalysisOpLogParam logParam = (Objects.isNull(scheme) ? this.getSingleLogParam() : this.getSingleLogParam(scheme));
                if (saveFlag) {
                    logParam.buildOpResult(OperationResult.SUCCESS);
                    this.getView().showSuccessNotification(ResManager.loadKDString("方案保存成功。", "PivotViewPlugin_5", "epm-far-formplugin", new Object[0]));
                } else {
                    logParam.buildOpResult(OperationResult.FAILURE);
                    this.getView().showErrorNotification(ResManager.loadKDString("方案保存失败。", "PivotViewPlugin_6", "epm-far-formplugin", new Object[0]));
                }

                // An id equal to the current scheme is logged as a save; any other id comes from
                // save-as and is logged as SCHEME_SAVE_AS.
                if (Objects.equals(pivotModel.getId(), ((DynamicObject) this.getModel().getValue("scheme")).getString("id"))) {
                    logParam.buildOpName(OperationName.SCHEME_SAVE);
                } else {
                    logParam.buildOpName(OperationName.SCHEME_SAVE_AS);
                }

                AnalysisOpLogHelper.writeOperationLog(logParam);
                return saveFlag;
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("透视方案不存在或已被删除。", "PivotViewPlugin_4", "epm-far-formplugin", new Object[0]));
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * 保存业务数据
     *
     * @param pivotModel 透视表模型
     * @return 是否保存成功
     */
    public boolean saveDtoScheme(PivotModel pivotModel, Object pivotParams, Object pivotConfig) {
        // The member map comes from the "dimsMember" cache that dealMsg fills; when the cache is
        // empty an empty map is stored.
        Map<String, List<Map<String, String>>> dimMembers = new HashMap<>(12);
        String dimsMember = getView().getPageCache().get("dimsMember");
        if (StringUtils.isNotEmpty(dimsMember)) {
            dimMembers = (Map<String, List<Map<String, String>>>) deSerializedBytes(dimsMember);
        }

        DynamicObject dy = BusinessDataServiceHelper.loadSingle(pivotModel.getId(), "far_pivot_scheme");
        if (dy != null) {
            dy.set("pivotfields", pivotParams);
            dy.set("congfigfields", pivotConfig);
            // CM keeps everything in dataparams as a serialized DataFormula and clears dataset and
            // dims. Only-analysis uses the form's parameters and ignores the cached members.
            if (this.isCM()) {
                DataFormula dataFormula = this.onlyAnalysis() ? this.buildDataFormula(null) : buildDataFormula(dimMembers);
                dy.set("dataset", null);
                dy.set("dims", null);
                dy.set("dataparams", JSONObject.toJSONString(dataFormula));
            } else {
                // With no dataset selected and a pop dataset in use, only the stored formula's
                // dimension parameters are replaced with the cached members.
                if (this.getCurDataSetId() == 0L && this.checkPopDataSet(false)) {
                    DataFormula dataparams = JSONObject.parseObject(dy.getString("dataparams"),DataFormula.class);
                    dataparams.setDimParams(dimMembers);
                    dy.set("dataset", null);
                    dy.set("dims", null);
                    dy.set("dataparams", JSONObject.toJSONString(dataparams));
                } else {
                    // The plain case stores the dataset id and members as dims JSON and clears
                    // dataparams, so one scheme row never holds both shapes.
                    dy.set("dataset", this.getCurDataSetId());
                    dy.set("dims", JSONObject.toJSONString(dimMembers));
                    dy.set("dataparams", null);
                }
            }
            try {
                SaveServiceHelper.save(new DynamicObject[]{dy});
                return true;
            } catch (Exception exception) {
                // Save failures return false instead of throwing, and saveScheme turns that into a
                // failure log and error message.
                return false;
            }

        }
        return false;
    }

    public void refreshDataSetList(BeforeF7SelectEvent evt) {
        // The dataset F7 list is limited by getDataSetFilter for the DM model and sorted newest
        // first.
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        QFilter filter = this.getDataSetFilter(this.getDMModelId());
        ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
        listFilterParameter.setFilter(filter);
        listFilterParameter.setOrderBy("createtime desc");
    }

    public QFilter getDataSetFilter(Long modelId) {
        // A null model id filters on 0, so no model's datasets match by accident.
        QFilter filter = new QFilter("discmodel", "=", Objects.nonNull(modelId) ? modelId : 0L);
        QFilter scopeFilter = new QFilter("scope", "=", "1");
        filter.and("type", "=", "2");
        // The scope filter, the model id, the current user and the FAR app number go to
        // DatasetServiceHelper before the scope filter is ANDed into the result.
        DatasetServiceHelper.addDataSetF7Filter(scopeFilter, modelId, RequestContext.get().getCurrUserId(), ApplicationTypeEnum.FAR.getAppnum());
        return filter.and(scopeFilter);
    }

    private void treeClickCurScheme(String schemeId) {
        // An empty id is ignored. A non-numeric one throws NumberFormatException in the query
        // below.
        if (StringUtils.isEmpty(schemeId)) {
            return;
        }
        // 切换到方案所在的树节点
        DynamicObject dy = QueryServiceHelper.queryOne("far_pivot_scheme", "catalog", new QFilter[]{new QFilter("id", "=", Long.parseLong(schemeId))});

        if (Objects.nonNull(dy)) {
            TreeView t = (TreeView) this.getControl("catalog");
            // The click goes to the scheme's catalog node and uses the scheme id as the node id.
            t.treeNodeClick(dy.getString("catalog"), schemeId);
        }
    }

    private void preViewDataSetTable() {
        // Members are requested first, then the data is computed and shown in the preview table.
        sendMsgToF7Panel();
        getDataSetRes(true);
    }


    /**
     * 获取数据集结果，按需打开预览页面
     *
     * @return 数据集结果
     */
    private Object getDataSetRes(boolean isShowTable) {
        // Members come from the "dimsMember" cache that dealMsg fills; without it the map stays
        // empty.
        Map<String, List<Map<String, String>>> dimMembers = new HashMap<>(12);
        String dimsMember = getView().getPageCache().get("dimsMember");
        if (StringUtils.isNotEmpty(dimsMember)) {
            dimMembers = (Map<String, List<Map<String, String>>>) deSerializedBytes(dimsMember);
        }

        Object res = null;
        String formalTipsStr = null;
        DatasetDto datasetDto = null;
        // CM builds the dto from a formula: only-analysis uses the form's parameters alone,
        // otherwise the cached members are overlaid.
        if (this.isCM()) {
            if (this.onlyAnalysis()) {
                datasetDto = this.buildDataFormula(null).getDatasetDto();
            } else {
                DataFormula dataFormula = this.buildDataFormula(dimMembers);
                datasetDto = dataFormula.getDatasetDto();
            }

        } else {
            // 获取数据集
            datasetDto = PivotServiceHelper.getDataSetDto(this.getCurSchemeId(), this.getCurDataSetId());
            // 检查数据集有没有未传入的参数，有参数缺失 则报错，参数填充不完整
            Map<String, Boolean> f7Dims = PivotServiceHelper.getF7Dims(datasetDto.getExpression());
            // 判断是否补全参数
            if (!f7Dims.isEmpty() && (dimMembers == null || dimMembers.isEmpty())) {
                throw new KDBizException(ResManager.loadKDString("参数成员存在异常。", "PivotViewPlugin_11", "epm-far-formplugin", new Object[0]));
            }
        }

        if (datasetDto == null) {
            throw new KDBizException(ResManager.loadKDString("取数公式对象不存在。", "PivotViewPlugin_17", "epm-far-formplugin", new Object[0]));
        }

        if (this.onlyAnalysis()) {
            // Only-analysis replaces the cached members with the form's dimMap, upper-cased by
            // getCmDimMap.
            dimMembers = this.getCmDimMap();
        }


        // Incomplete parameters outside only-analysis show a tip and leave res null. evtUpdateData
        // then stops, and the preview opens with null.
        if (this.onlyAnalysis() || PivotServiceHelper.checkFillAllParams(datasetDto, dimMembers)) {
            // 传入前台参数
            res = PivotServiceHelper.getEnhanceRes(datasetDto, dimMembers, this.isFAR());
            PivotServiceHelper.handleDtoParamException(datasetDto);
            DatasetUtil.buildDetails(datasetDto);
            formalTipsStr = datasetDto.getDetails();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先补全数据集参数。", "PivotViewPlugin_16", "epm-far-formplugin", new Object[0]));
        }
        // Tips are updated on both paths; they are null when nothing was computed.
        this.updateFormalTips(formalTipsStr);

        // The preview table opens only for preview requests; evtUpdateData passes false and uses
        // the returned rows.
        if (isShowTable) {
            // 打开预览页面
            PivotServiceHelper.showTableView(res, this.getView(), String.valueOf(this.getCurModelId()), String.valueOf(this.getCurDataSetId()));
        }

        return res;
    }

    private DataFormula buildDataFormula(Map<String, List<Map<String, String>>> params) {
        DataFormula dataFormula = null;
        if (this.onlyAnalysis()) {
            // In only-analysis mode non-empty params are written into the form's custom-parameter
            // map under "dimMap", and the dataset dto is built from that map.
            Map<String, Object> customParams = (Map<String, Object>) this.getShowCustomParams();
            if (Objects.nonNull(params) && !params.isEmpty()) {
                customParams.put("dimMap", params);
            }

            dataFormula = new DataFormula((Map<String, List<Map<String, String>>>) customParams.get("dimMap"), PivotServiceHelper.createDataSetDto(customParams, this.onlyAnalysis()));
        } else {
            // Otherwise the scheme's saved formula is used, or an empty DataFormula when none is
            // saved; empty params leave it unchanged.
            dataFormula = (DataFormula) this.getShowCustomParams();
            DatasetDto datasetDto = dataFormula.getDatasetDto();
            if (Objects.nonNull(params) && !params.isEmpty()) {
                Map<String, List<Map<String, String>>> allParams = params;
                if (!dataFormula.isAllowEdit()) {
                    // When the formula is not editable, only saved dimensions with empty member
                    // lists are kept, then params overlay them. For example, saved {A:[a1], B:[]}
                    // with params {B:[b1]} gives {B:[b1]}, and params {C:[c1]} gives {B:[],
                    // C:[c1]}.
                    allParams = dataFormula.getDimParams().entrySet().stream().filter((entry) -> ((List)entry.getValue()).isEmpty()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a));
                    allParams.putAll(params);
                    // The expression and temporary expression are rebuilt from the merged
                    // parameters so the dto matches the new dimensions.
                    String formulaStr = DatasetUtil.buildExpression(allParams, null, false);
                    datasetDto.setExpression(formulaStr);
                    datasetDto.setTempExpression(formulaStr);
                }

                // An editable formula takes params as they are, and its expression is left
                // unchanged.
                dataFormula.setDimParams(allParams);
            }
        }

        return dataFormula;
    }

    @Override
    public void refreshF7Panel() {
        // The panel opens only with a model, a dataset and a scheme; otherwise it is collapsed.
        if (this.checkModel() && this.checkDataSet(true) && this.checkScheme(true)) {
            Map<String, Object> params = new HashMap<>(12);
            params.put("modelId", this.getCurModelId());
            params.put("datasetId", this.getCurDataSetId());
            params.put("scheme", this.getCurSchemeId());
            params.put("DataSetDto", PivotServiceHelper.getDataSetDto(this.getCurSchemeId(), this.getCurDataSetId()));
            if (this.isCM()) {
                Map<String, List<Map<String, String>>> dimMap = this.getCmDimMap();
                // CM also passes default members with upper-cased keys, or an empty map when there
                // are none.
                params.put("defaultMembers", Objects.isNull(dimMap) ? Maps.newHashMapWithExpectedSize(12) : dimMap);
            }

            PivotServiceHelper.showF7Panel(this.getView(), params);
        } else {
            this.collapseParamFlex(false);
        }

    }

    @Override
    public void dealMsg(CommandParam com) {
        String operation = com.getOperation();
        // Only getF7Member replies are handled. The first parameter is taken as the member map and
        // stored as bytes under "dimsMember".
        if (StringUtils.equals("getF7Member", operation)) {
            List<Object> param = com.getParam();
            if (CollectionUtils.isNotEmpty(param)) {
                Map<String, List<Map<String, String>>> dims = (Map<String, List<Map<String, String>>>) param.get(0);
                getView().getPageCache().put("dimsMember", toByteSerialized(dims));
            }
        }

    }

    private void sendMsgToF7Panel() {
        // The command asks far_pivot_f7 for its selected members, and dealMsg stores the answer.
        CommandParam commandParam = new CommandParam("far_pivot", "far_pivot_f7", "getF7Member");
        sendMsg(this.getView(), commandParam);
    }


    private boolean isEffective() {
        // CHANGESCHEME blocks dataset handling but is not removed here; openDataSetConfig removes
        // it.
        if (Objects.nonNull(this.getPageCache().get("CHANGESCHEME"))) {
            return false;
        }

        if (Objects.nonNull(this.getPageCache().get("TREECLICK_CATALOG_EVT"))) {
            // TREECLICK_CATALOG_EVT and clear_dataset work once: each is removed the first time it
            // blocks a change.
            this.getPageCache().remove("TREECLICK_CATALOG_EVT");
            return false;
        }

        if (Objects.nonNull(this.getView().getPageCache().get("clear_dataset"))) {
            this.getView().getPageCache().remove("clear_dataset");
            return false;
        }

        return true;
    }


    /**
     * 缓存模型id，如果有改变则更新缓存，返回true
     *
     * @return true：模型缓存id已更改;false：未更改
     */
    private boolean cacheModelId() {
        // The cached id is compared as text with the current model id; only a different value is
        // written back.
        String cacheModel = (String) getView().getPageCache().get("cache_model");
        if (StringUtils.equals(cacheModel, String.valueOf(getCurModelId()))) {
            return false;
        }
        this.getView().getPageCache().put("cache_model", String.valueOf(getCurModelId()));
        return true;
    }

    private Map<String, List<Map<String, String>>> getCmDimMap() {
        Object params = this.getShowCustomParams();
        Map<String, List<Map<String, String>>> dimMap = new HashMap<>(12);
        if (params instanceof Map) {
            // Keys are upper-cased, for example {"entity":[...]} becomes {"ENTITY":[...]}. A
            // missing dimMap gives null, and parameters of any other type give an empty map.
            Map<String, List<Map<String, String>>> tempDimMap = (Map<String, List<Map<String, String>>>) ((Map) params).get("dimMap");
            dimMap = this.keyTransferUpper(tempDimMap);
        } else if (params instanceof DataFormula) {
            Map<String, List<Map<String, String>>> tempDimMap = ((DataFormula) params).getDimParams();
            dimMap = this.keyTransferUpper(tempDimMap);
        }

        return dimMap;
    }

    private Map<String, List<Map<String, String>>> keyTransferUpper(Map<String, List<Map<String, String>>> objectMap) {
        // Keys that become equal when upper-cased, such as "Entity" and "ENTITY", make
        // Collectors.toMap throw IllegalStateException, and a null member list throws
        // NullPointerException.
        return Objects.isNull(objectMap) ? null : (Map)objectMap.entrySet().stream().collect(Collectors.toMap((entry) -> {
            return ((String)entry.getKey()).toUpperCase();
        }, Map.Entry::getValue));
    }

    private Object getShowCustomParams() {
        if (this.onlyAnalysis()) {
            // Only-analysis reads the form's custom-parameter map; otherwise the current scheme's
            // dataparams are parsed into a DataFormula.
            return this.getView().getFormShowParameter().getCustomParams();
        } else {
            DynamicObject dy = QueryServiceHelper.queryOne("far_pivot_scheme", "number,name,dataparams", new QFilter[]{new QFilter("id", "=", this.getCurSchemeId())});
            DataFormula dataparams = JSONObject.parseObject(dy.getString("dataparams"),DataFormula.class);
            // A scheme with no stored dataparams gives an empty DataFormula, so callers always get
            // an object.
            return Objects.isNull(dataparams) ? new DataFormula() : dataparams;
        }
    }

    private List<Map<String, String>> mockGetDim(String dimStr) {
        List<Map<String, String>> list = new ArrayList<>();
        // The string must be a JSON array of objects; each object becomes a Map, and any other
        // element throws ClassCastException.
        JSONArray jsonArray = JSONArray.parseArray(dimStr);

        for (Object o : jsonArray) {
            JSONObject jsonObject = (JSONObject) o;
            list.add(jsonObject.toJavaObject(Map.class));
        }

        return list;
    }


    private AnalysisOpLogParam getSingleLogParam() {
        // The form's current scheme is used, so a call with no scheme selected fails when its
        // number is read.
        DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme");
        return this.getSingleLogParam(scheme);
    }

    private AnalysisOpLogParam getSingleLogParam(DynamicObject scheme) {
        String entity;
        String numberField;
        String selectedField;
        // For the FAR app the model number comes from fidm_model.number; otherwise it comes from
        // bcm_model.shownumber.
        if (ApplicationTypeEnum.FAR.getAppnum().equals(this.getView().getFormShowParameter().getAppId())) {
            entity = "fidm_model";
            numberField = "number";
            selectedField = "id,number,name";
        } else {
            entity = "bcm_model";
            numberField = "shownumber";
            selectedField = "id,shownumber,name";
        }

        DynamicObject model = QueryServiceHelper.queryOne(entity, selectedField, new QFilter[]{new QFilter("id", "=", this.getDMModelId())});
        String schemeNumber = scheme.getString("number");
        // The log entry is filed under the pivot-table category for far_pivot_scheme, and its
        // format parameters are the model number followed by the scheme number.
        return (new AnalysisOpLogParam()).buildOpCategory(OperationCategory.PIVOT_TABLE).buildFormNumber("far_pivot_scheme").buildAppId(this.getView()).buildFormatParams(new Object[]{model.getString(numberField), schemeNumber});
    }


}
