/*
 * Creates and edits a theme analysis record ("far_themeanalysis") for the model whose id arrives
 * as the custom parameter "dmmodelid". On a new record the user adds boards through a multi-select
 * list of enabled "fidm_template" rows, and the returned rows fill the board_list entry. The save
 * button first checks the read-only "perm" flag and then validateNumber. It then calls editData
 * when the record already has an id, or addData otherwise. Each of these saves inside a
 * transaction, writes an operation log, and on success hands the id back to the parent view and
 * closes. addData also saves one board record and one publish log per selected template that has a
 * default chapter. The permission class is loaded after data load and saved together with the
 * record.
 */
package kd.epm.far.formplugin.faranalysis.themeanalysis;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.enums.DiscTemplateCatalogTypeEnum;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.GlobalIdUtil;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;
import kd.epm.far.formplugin.faranalysis.AnalysisServiceHelper;
import kd.epm.far.formplugin.faranalysis.uitls.AnalysisPublishLogServiceHelper;

public class ThemeAnalysisPlugin extends AbstractBaseDMFormPlugin implements BeforeF7SelectListener, IBillPlugin {

    /**
     * Custom parameter key read by validateNumber; when its value equals EDIT, a number clash is
     * checked against the found record's id instead of being rejected at once.
     */
    public static final String OPERATION = "operation";     // 操作类型
    public static final String ADDNEW = "addnew";           // 新增
    public static final String EDIT = "edit";               // 编辑

    // 主表字段
    private static final String MODEL = "model";
    /**
     * The permission class F7 field: it is filtered in registerListener, read on save, and
     * refilled in loadPermClass.
     */
    private static final String PERMCLASS = "permclass";
    /**
     * Passed to every PermClassEntityHelper call as the model field name it works with.
     */
    private static final String FIDMMODEL = "fidmmodel";
    // 按钮
    private static final String BTN_SAVE = "btn_save";
    // 工具栏
    private static final String ADVCONTOOLBARAP = "advcontoolbarap";
    private static final String BTN_ADD = "btn_add";
    private static final String BTN_PARAM_EDIT = "btn_param_edit";
    // 子表字段
    private static final String BOARD_LIST = "board_list";


    /**
     * Page cache key that holds a JSON map from a board id, as a string, to a ready
     * default-parameter JSON; addData uses it in place of the computed defaults.
     */
    private static final String PARAM_CACHE = "param_cache";// 默认参数缓存

    @Override
    public void registerListener(EventObject e) {
        // Limits the permission class F7 to the current model and app, and registers the save
        // button and the entry toolbar so that click and itemClick receive their events.
        super.registerListener(e);
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl(PERMCLASS), getDMModelId(), FIDMMODEL, getBizAppId());
        this.addClickListeners(BTN_SAVE);
        this.addItemClickListeners(ADVCONTOOLBARAP);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Uses the id passed in "dmmodelid", so a new record always belongs to the model the form
        // was opened for.
        Long dmModelId = getDmModelId();
        this.getModel().setValue(MODEL, dmModelId);
    }

    @Override
    public void afterBindData(EventObject e) {
        // The board management panel is shown only while the record is unsaved, meaning its id is
        // null or "0"; boards are saved only by addData, so an existing record hides the panel.
        if ((Objects.isNull(this.getValue("id")) || "0".equals(this.getValue("id").toString()))) {
            this.getView().setVisible(true, "analysismanageflex");
        } else {
            this.getView().setVisible(false, "analysismanageflex");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Only the add item is handled here; other toolbar items fall through to the base class.
        if (BTN_ADD.equals(key)) {
            this.addBoard();
        }
    }

    private Map<String, String> getParamMap() {
        String paramStr = this.getPageCache().get(PARAM_CACHE);
        // With no cached entry an empty map is returned, so addData's lookups yield null and it
        // computes defaults for every board.
        if (StringUtils.isEmpty(paramStr)) {
            return Collections.emptyMap();
        } else {
            return SerializationUtils.fromJsonString(paramStr, Map.class);
        }

    }

    // 检验选中行
    private void checkSelectedRow(int[] selectRows) {
        // Requires exactly one row: zero rows and two or more rows each raise a business exception
        // with their own message.
        if (selectRows.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请选中看板。", "ThemeAnalysisPlugin_3", "epm-far-formplugin", new Object[0]));
        }
        if (selectRows.length != 1) {
            throw new KDBizException(ResManager.loadKDString("只能选择一条数据。", "ThemeAnalysisPlugin_4", "epm-far-formplugin", new Object[0]));
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BTN_SAVE.equals(key)) {
            // A non-empty message means the form was opened read-only, so saving stops before any
            // validation or database work.
            String msg = this.checkAnalysisPerm();
            if (!StringUtils.isEmpty(msg)) {
                this.getView().showTipNotification(msg);
                return;
            }
            // The same id test as afterBindData picks the path: a non-zero id updates the stored
            // record, and a null or "0" id inserts a new one.
            if (!(Objects.isNull(this.getValue("id")) || "0".equals(this.getValue("id").toString()))) {
                this.editData();
            } else {
                this.addData();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        switch (actionId) {
            // This action id matches the CloseCallBack set in addBoard, so this branch receives
            // the rows picked in that list.
            case "fidm_template":
                // 模板——看板 选择列表
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
                // The return data is null when the list is closed without confirming, and then
                // nothing is added.
                if (Objects.nonNull(selectedRows)) {
                    List<Long> selectedValues = new ArrayList<>(2);
                    for (ListSelectedRow row : selectedRows) {
                        selectedValues.add(LongUtil.toLong(row.getPrimaryKeyValue()));
                    }
                    // Rows are appended to whatever board_list already holds; nothing is
                    // deduplicated, so picking the same template again adds a second row.
                    this.addRows(selectedValues);
                }
                break;
            default:
                break;
        }
    }

    private void addRows(List<Long> selectedValues) {
        String selectFields = "id,name,number";
        QFilter fmodelid = new QFilter("model", "=", getDmModelId());
        QFilter fid = new QFilter("id", "in", selectedValues);
        // The model filter drops any id that does not belong to the current model, and the rows
        // come back ordered by the template's "sequence".
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "fidm_template", selectFields, new QFilter[]{fmodelid, fid}, "sequence");
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The entry rows are created between beginInit and endInit, in init mode, and updateView
        // then refreshes the grid so the new rows appear.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("boardid");
        vs.addField("boardname");
        vs.addField("boardnumber");
        for (DynamicObject item : dcs) {
            // Values must follow the field order above: id to boardid, name to boardname, number
            // to boardnumber.
            vs.addRow(new Object[]{item.getLong("id"), item.getString("name"), item.getString("number")});
        }
        model.batchCreateNewEntryRow(BOARD_LIST, vs);
        this.getModel().endInit();
        this.getView().updateView(BOARD_LIST);
    }

    public Long getDmModelId() {
        Long modelId = null;
        // Returns null when the form was opened without "dmmodelid"; callers pass that value
        // straight into their filters.
        Object temp = this.getFormCustomParam("dmmodelid");
        if (Objects.nonNull(temp)) {
            modelId = LongUtil.toLong(temp.toString());
        }
        return modelId;
    }

    public void addBoard() {
        String selectFields = "id";
        QFilter fmodelid = new QFilter("model", "=", getDmModelId());
        QFilter ftype = DiscTemplateCatalogTypeEnum.getCatalogTypeQfByAppId(getBizAppId());
        // Collects the template catalogs of this model that match the current app's catalog type;
        // the list then shows only templates inside those catalogs.
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "fidm_tmplcatalog", selectFields, new QFilter[]{fmodelid, ftype}, "sequence");
        List<Long> catelogIds = Lists.newArrayListWithExpectedSize(2);
        for (DynamicObject item : dcs) {
            catelogIds.add(item.getLong("id"));
        }
        ListShowParameter lsp = (ListShowParameter) ShowFormHelper.createShowListForm("fidm_template", true);

        lsp.setCloseCallBack(new CloseCallBack(this, "fidm_template"));
        lsp.setHasRight(true);
        lsp.setCaption(ResManager.loadKDString("分析设计", "ThemeAnalysisPlugin_2", "epm-far-formplugin", new Object[0]));
        // The list opens as the standard F7 list form over "fidm_template" with multi-select on,
        // and its result comes back through closedCallBack.
        lsp.setFormId("bos_listf7");
        lsp.setBillFormId("fidm_template");
        lsp.setMultiSelect(true);
        List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
        qFilters.add(new QFilter("model", "=", getDMModelId()));
        // Only templates whose status is true are offered.
        qFilters.add(new QFilter("status", "=", true));
        qFilters.add(new QFilter("templatecatalog", "in", catelogIds));
        lsp.setListFilterParameter(new ListFilterParameter(qFilters, null));
        this.getView().showForm(lsp);
    }

    private boolean validateNumber() {
        String number = (String) getValue("number");
        // Allows letters, digits, '.', '-' and '_', at least one character, and rejects a leading
        // '_'; for example "a_1.b" matches and "_a" does not.
        String regEx = "^(?!_)[-a-zA-Z0-9_.]{1,}$";
        // An empty number skips the format checks but still goes through the uniqueness query
        // below.
        if (StringUtils.isNotEmpty(number)) {
            Pattern pattern = Pattern.compile(regEx);
            Matcher matcher = pattern.matcher(number);

            // 错误提示信息
            String showMsg = String.format(ResManager.loadKDString("%s：“编码”不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
                    "ThemeAnalysisPlugin_0",
                    "epm-far-formplugin", new Object[0]), number);

            if (!matcher.matches()) {
                this.getView().showErrorNotification(showMsg);
                return false;
            }
            // The pattern alone still accepts ".a", "-a" and "a..b", so these three cases are
            // rejected here with the same message.
            if (number.contains("..") || number.startsWith(".") || number.startsWith("-")) {
                this.getView().showErrorNotification(showMsg);
                return false;
            }
        }
        //pkId可能为空
        Long pkId = null;
        // Outside a bill view pkId stays null, and then the record's own id is not excluded from
        // the clash count.
        if (this.getView().getFormShowParameter() instanceof BillShowParameter) {
            pkId = LongUtil.toLong(((BillShowParameter) this.getView().getFormShowParameter()).getPkId());
        }
        Long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
        // Numbers must be unique within one model; the same number may exist in a different model.
        QFilter filter = new QFilter(MODEL, "=", Objects.nonNull(modelId) ? modelId : 0l);
        filter.and("number", "=", number);
        if (Objects.nonNull(pkId)) {
            filter.and("id", "!=", pkId);
        }
        // Counts other records in this model with the same number; for a new record any match at
        // all is a clash.
        int count = QueryServiceHelper.queryOne("far_themeanalysis", "count(id) num", new QFilter[]{filter}).getInt("num");
        if (count > 0 && !EDIT.equals(this.getFormCustomParam(OPERATION))) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s：“编码”已存在。", "ThemeAnalysisPlugin_1", "epm-far-formplugin", new Object[0]), number));
            // In edit mode a clash is reported only when the id of a matching record differs from
            // pkId.
            return false;
        } else if (count > 0 && EDIT.equals(this.getFormCustomParam(OPERATION))) {

            DynamicObject dynamicObject = QueryServiceHelper
                    .queryOne("far_themeanalysis", "id", new QFilter[]{filter});
            Long id = dynamicObject.getLong("id");
            if (!Objects.equals(pkId,id)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s：“编码”已存在。", "ThemeAnalysisPlugin_1", "epm-far-formplugin", new Object[0]), number));
                return false;
            }
        }
        return true;
    }

    private void editData() {
        if (!validateNumber()) {
            return;
        }

        long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
        boolean isSuccess = false;
        // A fresh id is generated in advance; it is used only when no stored id exists, and
        // otherwise it is replaced by the record's own id.
        long id = GlobalIdUtil.genGlobalLongId();
        // The try-with-resources block closes the transaction; markRollback in the catch undoes
        // both the record save and the permission class save when either one fails.
        try (TXHandle tx = TX.required()) {
            try {
                DynamicObject newMyAnalysis = null;
                if (!Objects.isNull(this.getValue("id")) && !"0".equals(this.getValue("id").toString())) {
                    id = LongUtil.toLong(this.getValue("id"));
                    QFilter filter = new QFilter("model", "=", modelId);
                    filter.and("id", "=", id);
                    String selctFields = "id,number,name,description,modifier,modifytime,permclass";
                    // Loads only the listed fields of the record, scoped to both the model and the
                    // id, so only those fields are written back by the save below.
                    newMyAnalysis = BusinessDataServiceHelper.loadSingle("far_themeanalysis", selctFields, new QFilter[]{filter});
                } else {
                    newMyAnalysis = BusinessDataServiceHelper.newDynamicObject("far_themeanalysis");
                    newMyAnalysis.set("id", id);
                    newMyAnalysis.set("masterid", GlobalIdUtil.genGlobalLongId());
                    newMyAnalysis.set("model", this.getValue("model"));
                    newMyAnalysis.set("createtime", TimeServiceHelper.now());
                    newMyAnalysis.set("creator", RequestContext.get().getCurrUserId());
                    newMyAnalysis.set("status", this.getValue("status"));
                    newMyAnalysis.set("enable", this.getValue("enable"));
                }
                DynamicObject permclass = (DynamicObject) this.getValue(PERMCLASS);
                // A cleared permission class field is stored as null rather than left unchanged.
                newMyAnalysis.set(PERMCLASS, Objects.isNull(permclass) ? null : permclass.get("id"));
                newMyAnalysis.set("number", this.getValue("number"));
                newMyAnalysis.set("name", this.getValue("name"));
                newMyAnalysis.set("description", this.getValue("description"));
                newMyAnalysis.set("modifier", RequestContext.get().getCurrUserId());
                newMyAnalysis.set("modifytime", TimeServiceHelper.now());
                SaveServiceHelper.save(new DynamicObject[]{newMyAnalysis});
                // The permission class is saved from the form's data entity, so it follows what
                // the user picked on this form.
                PermClassEntityHelper.saveDiscPermClass(getModel().getDataEntity(), FIDMMODEL, this.getBizAppId());
                isSuccess = true;
                writeOpLog(OperationResult.SUCCESS, OperationName.EDIT_BASEINFO);
            } catch (Exception e) {
                writeOpLog(OperationResult.FAILURE, OperationName.EDIT_BASEINFO);
                // The error is shown and the form stays open with its changes; isSuccess stays
                // false, so the close below is skipped.
                this.getView().showErrorNotification(e.getMessage());
                tx.markRollback();
            }
        }
        // The close happens after the transaction block ends, so the parent receives the id only
        // after the work has committed.
        if (isSuccess) {
            // Clearing the changed flag stops the close from asking the user to save changes that
            // are already stored.
            this.getModel().setDataChanged(false);
            this.returnDataToParent(id);
            this.getView().close();
        }
    }

    private void addData() {
        if (!validateNumber()) {
            return;
        }
        // The id is generated before the boards are built, because each board stores it in
        // "themeanalysis" before the parent is saved.
        long themeanalysisId = GlobalIdUtil.genGlobalLongId();
        Long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
        DynamicObjectCollection boardList = this.getModel().getEntryEntity(BOARD_LIST);
        List<DynamicObject> saveBoardList = new ArrayList<>(10);
        List<DynamicObject> logs = new ArrayList<>();
        Map<String, String> paramMap = this.getParamMap();
        if (Objects.nonNull(boardList)) {
            int sequence = 0;
            // sequence counts every entry row, including rows that are skipped; with three rows
            // where the second has no default chapter, the saved boards get sequences 1 and 3.
            for (DynamicObject item : boardList) {
                sequence++;
                Long chapterId = AnalysisServiceHelper.getDefaultChapterId(modelId, item.getLong("boardid"));
                // Templates without a default chapter are skipped silently: they get no board and
                // no publish log.
                if (Objects.nonNull(chapterId)) {
                    // The same model id is passed as the first two arguments.
                    Map<String, Object> dataInit = AnalysisServiceHelper.getDataInit(modelId, modelId, chapterId, false);
                    DynamicObject newBoard = BusinessDataServiceHelper.newDynamicObject("far_themeanalysisboard");
                    newBoard.set("id", GlobalIdUtil.genGlobalLongId());
                    newBoard.set("number", GlobalIdUtil.genGlobalLongId());
                    newBoard.set("name", item.getString("boardname"));
                    newBoard.set("description", "");
                    newBoard.set("themeanalysis", themeanalysisId);
                    // The board stores the initial view data of its chapter as JSON.
                    newBoard.set("viewdata", SerializationUtils.toJsonString(dataInit));
                    if (Objects.isNull(paramMap.get(item.getString("boardid")))) {
                        // Without a cached entry, the defaults are built from the dimension list
                        // ("dimList") inside the view data's "queryConfig" object.
                        Map<String, Object> defaultparamData = AnalysisServiceHelper.getDefaultparamData(((JSONObject) dataInit.get("queryConfig")).getJSONArray("dimList"));
                        newBoard.set("defaultparam", SerializationUtils.toJsonString(defaultparamData));
                    } else {
                        newBoard.set("defaultparam", paramMap.get(item.getString("boardid")));
                    }
                    newBoard.set("model", this.getValue("model"));
                    // New boards always start with status "C" and enable "1", whatever the status
                    // and enable values of the parent record are.
                    newBoard.set("status", "C");
                    newBoard.set("enable", "1");
                    newBoard.set("masterid", GlobalIdUtil.genGlobalLongId());
                    newBoard.set("createtime", TimeServiceHelper.now());
                    newBoard.set("creator", RequestContext.get().getCurrUserId());
                    newBoard.set("modifier", RequestContext.get().getCurrUserId());
                    newBoard.set("modifytime", TimeServiceHelper.now());
                    newBoard.set("sequence", sequence);
                    saveBoardList.add(newBoard);

                    // One publish log per saved board, holding the template id and name, the theme
                    // analysis name and the type value "2".
                    DynamicObject dylog = AnalysisPublishLogServiceHelper.newAnalysisPublishLog(item.getLong("boardid"),
                            item.getString("boardname"),
                            this.getValue("name").toString(), "2"
                    );
                    logs.add(dylog);
                }
            }
        }
        // Everything is built before the transaction starts; only the saves, the log insert and
        // the permission class save run inside it.
        DynamicObject newAnalysis = BusinessDataServiceHelper.newDynamicObject("far_themeanalysis");
        newAnalysis.set("id", themeanalysisId);
        newAnalysis.set("masterid", GlobalIdUtil.genGlobalLongId());
        newAnalysis.set("model", this.getValue("model"));
        newAnalysis.set("createtime", TimeServiceHelper.now());
        newAnalysis.set("creator", RequestContext.get().getCurrUserId());
        newAnalysis.set("status", this.getValue("status"));
        newAnalysis.set("enable", this.getValue("enable"));
        newAnalysis.set("number", this.getValue("number"));
        newAnalysis.set("name", this.getValue("name"));
        newAnalysis.set("description", this.getValue("description"));
        newAnalysis.set("modifier", RequestContext.get().getCurrUserId());
        newAnalysis.set("modifytime", TimeServiceHelper.now());
        // Unlike editData, the whole permission class value from the model is stored here, not its
        // id.
        newAnalysis.set(PERMCLASS, this.getModel().getValue(PERMCLASS));

        boolean isSuccess = false;
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{newAnalysis});
                // Boards and logs are saved only when there are any, so a theme analysis with no
                // usable board is still saved by itself.
                if (saveBoardList.size() > 0) {
                    SaveServiceHelper.save(saveBoardList.toArray(new DynamicObject[saveBoardList.size()]));
                }
                if (logs.size() > 0) {
                    AnalysisPublishLogServiceHelper.batchInsertAnalysisPublishLog(logs);
                }
                // Here the permission class is saved from the new record object, because the
                // form's data entity has no stored id yet.
                PermClassEntityHelper.saveDiscPermClass(newAnalysis, FIDMMODEL, this.getBizAppId());
                isSuccess = true;
                writeOpLog(OperationResult.SUCCESS, OperationName.CREATE);
            } catch (Exception e) {
                writeOpLog(OperationResult.FAILURE, OperationName.CREATE);
                this.getView().showErrorNotification(e.getMessage());
                // Rolling back removes the parent record, the boards and the logs together, so a
                // failure leaves no partly saved theme analysis.
                tx.markRollback();
            }
        }
        if (isSuccess) {
            this.getModel().setDataChanged(false);
            this.returnDataToParent(themeanalysisId);
            this.getView().close();
        }
    }

    public void afterLoadData(EventObject e) {
        // Called for a record loaded from the database, so the permission class is shown from its
        // stored link, not from the form's field.
        Long dynId = (Long) this.getModel().getDataEntity().getLong("id");
        loadPermClass(dynId);
    }

    private void loadPermClass(Long dynId) {
        DynamicObject permClassEntity = PermClassEntityHelper.getDiscPermissionClassEntity("far_themeanalysis", dynId, getDMModelId(), FIDMMODEL, this.getBizAppId());
        // If no permission class entity is found, the field keeps its current value.
        if (permClassEntity != null) {
            Long permClassId = permClassEntity.getLong(PERMCLASS + ".id");
            this.getModel().setValue(PERMCLASS, permClassId);
        }
    }

    private String checkAnalysisPerm() {
        String perm = (String) this.getView().getFormShowParameter().getCustomParam("perm");
        String msg = "";
        // Only the value "2" marks the form read-only; any other value, or no value, allows
        // saving.
        if ("2".equals(perm)) {
            msg = ResManager.loadKDString("当前“主题分析”为只读权限，无法保存。", "ThemeAnalysisLayoutPlugin_1", "epm-far-formplugin", new Object[0]);
        }
        return msg;
    }

    private void writeOpLog(OperationResult result, OperationName opName) {
        // The record's number is logged as the object identifier, and an empty string is used when
        // no number is set, as can happen on a failed save.
        String templateNumber = this.getValue("number") != null ? this.getValue("number").toString() : "";
        super.writeOpLog(OperationCategory.THEMEANLYSIS, opName, result, "far_themeanalysis", templateNumber);
    }
}
