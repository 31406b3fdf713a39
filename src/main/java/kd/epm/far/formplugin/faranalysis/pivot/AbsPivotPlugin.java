/*
 * Backs a form that shows a model's pivot analysis catalogs and schemes as a tree and handles the
 * catalog and pop-up dataset actions. After new data is created, it stores the selected model and
 * makes sure the root catalog exists. It then builds the tree from the far_pivotcatalog and
 * far_pivot_scheme rows, dropping the ones the user has no permission for, and sends a page-init
 * event to the custom control. Button clicks are dispatched only after three checks pass: a model
 * is selected, a tree node is focused, and that node is not read-only. Confirm dialogs and modal
 * forms report back through the callback ids handled in confirmCallBack and closedCallBack. Shared
 * state lives in the page cache: the focused node id, the head node id, the serialized tree root
 * and node list, and the read-only ids. Subclasses fill in hooks such as treeClickNodeScheme,
 * onlyAnalysis and initPivotData.
 */
package kd.epm.far.formplugin.faranalysis.pivot;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.Tips;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.perm.permclass.PermClassCache;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogParam;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.BCMTreeUtils;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;
import kd.epm.far.formplugin.common.dynamic.MainPage;
import kd.epm.far.formplugin.common.usermemory.UserMemoryUtil;
import kd.epm.far.formplugin.faranalysis.AnalysisDesignConstants;
import kd.epm.far.formplugin.faranalysis.AnalysisServiceHelper;
import kd.epm.far.formplugin.faranalysis.pivot.dto.DataFormula;
import kd.epm.far.formplugin.faranalysis.pivot.uitls.PivotServiceHelper;

/**
 * Abstract base for pivot form plugins. Concrete subclasses supply the scheme-level behaviour
 * through the empty hooks, while this class owns the catalog tree, the catalog maintenance buttons
 * and the pop-up dataset stored in a scheme's dataparams JSON.
 */
public abstract class AbsPivotPlugin extends AbstractBaseDMFormPlugin implements IPivot, TreeNodeClickListener, MainPage {

    public static final String APPID = "far";
    public static final String MODEL = "model";
    public static final String DISCMODEL = "discmodel";
    protected static final String CTL_TOOLBAR_AP = "toolbarap";//顶部菜单
    protected static final String CTL_CUSTOMCONTROLAP = "customcontrolap";//参数设置
    public static final String DATASET_BASEDATA = "dataset_basedata";//数据集
    public static final String POP_DATASET = "popdataset";//弹出式数据集
    protected static final String BTN_SAVE = "btn_save";//保存
    protected static final String BTN_SAVENEW = "btn_savenew";//另存方案
    protected static final String BTN_SAVEAS_CM = "btn_saveas_cm";//即席保存方案
    protected static final String BTN_NEWSCHEME = "btn_newscheme";//新建方案
    public static final String BTN_MOVE = "btn_move";//移动
    public static final String BTN_CLEAR = "btn_clear";//清空
    public static final String BTN_INFO = "btn_info";//属性
    public static final String BTN_DEL = "btn_del";//方案删除
    public static final String SCHEME = "scheme";//分析方案
    public static final String DataSetDto_Key = "DataSetDto";
    public static final String MODELID = "modelId";
    public static final String DATASETID = "datasetId";
    public static final String SCHEMEID = "schemeId";

    public static final String CACHE_MODEL = "cache_model";//缓存是否需要重新加载体系
    /**
     * 分析目录
     */
    protected static final String FAR_PIVOT_CATALOG = "catalog";
    //id
    protected static final String ID = "id";
    //名称
    protected static final String NAME = "name";
    //编码
    protected static final String NUMBER = "number";
    //父目录
    protected static final String PARENT = "parent";
    //父目录id
    protected static final String PARENTID = "parentid";
    //排序
    protected static final String SEQUENCE = "sequence";
    //分析树
    protected static final String TREE_LIST = "treelist";
    //当前获取焦点节点id
    protected static final String FOCUS_NODEID = "focusnodeid";
    /**
     * Page cache key for the JSON of the root TreeNode. initTree writes it after each rebuild, and
     * getCurTreeNode reads it to find the focused node again.
     */
    protected static final String TREEROOT = "TREEROOT";
    //弹出目录和方案操作的页面传递处理标识
    protected static final String TREENODEPERM = "treenodeperm";
    protected static final String CATCALOGTYPE = "catcalogType";
    //分类保存回调
    protected static final String CATALOGNODE_CALLBACK = "CATALOGNODE_CALLBACK";
    //弹出式数据集回调
    protected static final String POPDATASET_CALLBACK = "POPDATASET_CALLBACK";
    //修改方案参数后回调
    protected static final String EDITINFOR_CALLBACK = "EDITINFOR_CALLBACK";
    protected static final String MOVE_CALLBACK = "MOVE_CALLBACK";
    /**
     * Flag key that changeModelAndStatus sets to "1" and that every tree click removes before
     * deciding whether to set it again.
     */
    protected static final String TREECLICK_CATALOG_EVT = "TREECLICK_CATALOG_EVT";
    //上移
    protected static final String BTN_UP = "btn_up";
    //下移动
    protected static final String BTN_DOWN = "btn_down";
    //新增分类
    protected static final String BTN_ADDNEW = "btn_addnew";
    //修改分类
    protected static final String BTN_MODIFY = "btn_modify";
    //删除分类
    protected static final String BTN_DELETE = "btn_delete";
    //新增参数
    protected static final String BTN_NEWPOP = "btn_newpop";
    //新增数据集
    protected static final String BTN_NEWPOP1 = "btn_newpop1";
    //编辑参数
    protected static final String BTN_EDITPOP = "btn_editpop";
    //删除参数
    protected static final String BTN_DELPOP = "btn_delpop";
    //刷新
    protected static final String BTN_REFRESHLIST = "btn_refreshlist";
    //打开参数面板
    protected static final String BTN_OPENPARAM = "btn_openparam";
    //折叠参数面板
    protected static final String BTN_COLLAPSEPARAM = "btn_collapseparam";
    //数据预览
    protected static final String BTN_PREVIEW = "btn_preview";
    //更新数据
    protected static final String BTN_UPDATE = "btn_update";
    //删除分类确认
    protected static final String DELETECATALOG_COMFIRM = "deletecatalog_comfirm";
    protected Map<String, Integer> catalogList = Maps.newLinkedHashMapWithExpectedSize(12);
    public static final String ALL_DIM_MAP_CACHE = "allDimMap";
    //获取数据源
    protected static final String DIMF7MAP = "dimf7map";
    protected static final String DIMENSION_NUMBER_MAP_CACHE = "dimension_number_map_cache";
    //分析方案操作：只读获取
    protected static final String ONLY_READNODES = "ONLY_READNODES";
    public static final String CHANGESCHEME = "CHANGESCHEME";
    public static final String CHANGEDATASET_OPERATE = "CHANGEDATASET_OPERATE";
    // 取模型对象类型标识
    public static final String MODEL_TYPE = "model_type";
    /**
     * Buttons that change catalogs or the pop-up dataset. click refuses them when the focused node
     * is in the cached read-only list; keys are compared in lower case.
     */
    protected Set<String> noControlButtons =
            new HashSet<>(Arrays.asList(BTN_ADDNEW,
                    BTN_DELETE, BTN_MODIFY, BTN_UP, BTN_DOWN, BTN_NEWPOP, BTN_NEWPOP1, BTN_DELPOP, BTN_EDITPOP));
    protected Set<String> paramsButtons =
            new HashSet<>(Arrays.asList(BTN_OPENPARAM, BTN_COLLAPSEPARAM, BTN_PREVIEW, BTN_UPDATE));

    protected Set<String> popButtons =
            new HashSet<>(Arrays.asList(BTN_NEWPOP, BTN_DELPOP, BTN_EDITPOP));
    /**
     * Set to "1" in the page cache after a pop-up dataset is saved from the dataset form.
     */
    public static final String CLEAR_DATASET = "clear_dataset";//新建方案重置

    @Override
    public void initialize() {
        // 基于特定『模型对象类型』,使用不同权限应用
        resetAppId();
        // resetAppId runs first, so the show parameter already carries the business app id when
        // super.initialize and the listener registration run.
        super.initialize();
        // Registers the catalog and pop-up buttons. Keys not handled by this class's click switch
        // fall through to its default case.
        addClickListeners();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The catalog tree reports node clicks to treeNodeClick on this plugin.
        TreeView tview = this.getControl(FAR_PIVOT_CATALOG);
        tview.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Order matters here. initModel stores the model that initNode reads through
        // getCurModelId; initNode makes sure the root rows exist before refreshTreeView queries
        // them; the status and panel resets put the page in catalog mode; the page-init event is
        // sent last.
        initModelHandler();
        super.afterCreateNewData(e);
        // If this ran after initNode, getCurModelId would still return 0 and initNode would skip
        // creating the roots.
        initModel();
        initNode();
        handlerView();
        resetStatus(true);
        collapseParamFlex(false);
        resetPopDataSetStatus(true);
        refreshTreeView();
        evtPageInit();
    }

    /**
     * 根据按钮Key分发事件处理
     *
     * @param evt the event which given information about the click event
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        //检查体系
        if (!checkModel()) {
            return;
        }
        // initTree leaves "0" (the root) or the restored focus id here. It is empty only when no
        // tree has been loaded.
        String nodeId = this.getPageCache().get(FOCUS_NODEID);
        if (StringUtils.isEmpty(nodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中文件夹后再操作。", "AbstractAnalysisTreePlugin_0", "epm-far-formplugin", new Object[]{}));
            return;
        }
        // The key is lower-cased with Locale.ENGLISH so that the match with the lower-case
        // constants does not depend on the server's default locale. Refresh is not in
        // noControlButtons, so it still works on read-only nodes.
        if (noControlButtons.contains(c.getKey().toLowerCase(Locale.ENGLISH))) {
            if (checkOnlyRead(nodeId, true)) {
                return;
            }
        }
        switch (c.getKey().toLowerCase(Locale.ENGLISH)) {
            case BTN_REFRESHLIST:// 刷新
                refreshTreeView();
                break;
            case BTN_ADDNEW://增加分类
                newCatalog(nodeId, true);
                break;
            case BTN_DELETE://删除分类
                //根节点不可以删除
                if (nodeId.equals(this.getPageCache().get("headnodeid"))) {
                    // The cached head node id is the root id "0" written by initRootNode.
                    this.getView().showTipNotification(ResManager.loadKDString("根节点不允许删除。", "AbsPivotPlugin_11", "epm-far-formplugin", new Object[]{}));
                    return;
                }
                // Deletion itself happens in confirmCallBack, only after the user answers Yes.
                this.getView().showConfirm(ResManager.loadKDString("确认要删除选中的分析方案分类吗？", "PivotSchemeListPlugin_11",
                        "epm-far-formplugin", new Object[]{}), MessageBoxOptions.YesNo, new ConfirmCallBackListener(DELETECATALOG_COMFIRM));
                break;
            case BTN_MODIFY://修改分类
                //根节点不可以编辑
                if (nodeId.equals(this.getPageCache().get("headnodeid"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("根节点不允许编辑。", "AbsPivotPlugin_3", "epm-far-formplugin", new Object[]{}));
                    return;
                }
                newCatalog(nodeId, false);
                break;
            case BTN_UP:
                //上移
            case BTN_DOWN:
                // Up and down share one handler, which reads the direction from the lower-cased
                // key.
                downAndUpMember(nodeId, c.getKey().toLowerCase(Locale.ENGLISH));
                break;
            case BTN_NEWPOP://新增参数
            case BTN_NEWPOP1://新增参数
                // Both add buttons open the same confirm, whose callback id is BTN_NEWPOP.
                openPopConfirm();
                break;
            case BTN_EDITPOP://编辑参数
                openPop(false);
                break;
            case BTN_DELPOP://删除参数
                delPopConfirm();
                break;
            default:
                break;
        }
    }

    @Override
    public String getModelSign() {
        return MODEL;
    }

    /**
     * 树节点点击触发
     *
     * @param evt
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        //缓存焦点节点
        cacheTreeNode(evt);
        //去掉数据缓存页回退标识
        this.getView().getPageCache().remove(TREECLICK_CATALOG_EVT);
        // The selection is read from the control's tree state rather than from the event.
        TreeView t = (TreeView) evt.getSource();
        // Catalog edit, delete and move buttons are re-enabled on every click. Deleting a pop-up
        // dataset disables them again.
        this.getView().setEnable(true, BTN_MODIFY, BTN_DELETE, BTN_UP, BTN_DOWN);
        Map<String, Object> focusNode = t.getTreeState().getFocusNode();
        // A focus node whose parent id is "" (the root built by initRootNode) or "0" (a top-level
        // catalog) resets the page to catalog mode. A scheme node carries its catalog id as
        // parent, for example "42", so it does not.
        if (Objects.nonNull(focusNode) && Objects.nonNull(focusNode.get(PARENTID)) && (StringUtils.equals("0", focusNode.get(PARENTID).toString()) || StringUtils.equals("", focusNode.get(PARENTID).toString()))) {
            changeModelAndStatus();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        // Each confirm opened by this class is routed by its callback id, and only a Yes answer
        // acts.
        if (DELETECATALOG_COMFIRM.equals(callBackId)) {
            //删除分类
            if (evt.getResult() == MessageBoxResult.Yes) {
                deleteCatalogNode();
            }
        } else if (BTN_NEWPOP.equals(callBackId) || BTN_NEWPOP1.equals(callBackId)) {
            //新增参数
            if (evt.getResult() == MessageBoxResult.Yes) {
                // Reached from openPopConfirm, so new pop-up datasets are only created after the
                // overwrite warning is accepted.
                openPop(true);
            }
        } else if (BTN_DELPOP.equals(callBackId)) {
            //删除参数
            if (evt.getResult() == MessageBoxResult.Yes) {
                // After the dataset fields are cleared, the page stays in scheme mode
                // (resetStatus(false)). The catalog buttons are disabled and the subclass hook
                // reloads the current scheme; when no scheme is selected it receives "0".
                delPivotPop();
                resetStatus(false);
                this.getView().setEnable(false, BTN_MODIFY, BTN_DELETE, BTN_UP, BTN_DOWN);
                treeClickNodeScheme(getCurSchemeId().toString());
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // A dialog closed without returning data leaves the page as it is.
        if (Objects.nonNull(returnData)) {
            switch (actionId) {
                case CATALOGNODE_CALLBACK://目录保存回调
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractAnalysisPlugin_4", "epm-far-formplugin", new Object[]{}));
                    refreshTreeView();
                    break;
                case POPDATASET_CALLBACK://参数设置回调
                    // The returned JSON is read as a DatasetDto and merged into the current
                    // scheme's dataparams.
                    savePopDto(SerializationUtils.fromJsonString(returnData.toString(), DatasetDto.class));
                    getView().getPageCache().put(CLEAR_DATASET, "1");//数据集之前的 重置上次的通用数据集
                    // The global dataset field is cleared because savePopDto has just nulled the
                    // scheme's dataset column.
                    this.getModel().setValue(DATASET_BASEDATA, null);
                    treeClickNodeScheme(getCurSchemeId().toString());
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void checkPerm(String opkey, String entityId) {
        // When isCM() is true, permission checks are skipped entirely.
        if (isCM()) {
            return;
        }
        super.checkPerm(opkey, entityId);

    }

    private void initModel() {
        // The model id comes from getPivotModelId, so the CM analysis-only case takes it from the
        // form's custom parameter.
        Long modelId = getPivotModelId();
        this.getModel().setValue(MODEL, modelId);
        // newCatalog reads "dmmodelid" and passes it to the catalog form.
        this.getPageCache().put("dmmodelid", String.valueOf(modelId));
        //缓存上次使用的体系
        cacheModelMemory(modelId);
    }

    /**
     * Subclasses override this to return true. Many visibility rules below test it together with
     * isCM().
     */
    public boolean onlyAnalysis() {
        // 即席分析中 本领域对象仅供逻辑分析  默认false 重写后为true
        return false;
    }

    public void handlerView() {
        // Outside the isCM() case, only the ad-hoc save button and the refresh button are hidden.
        if (isCM()) {
            //即席分析中一分析二选一
            if (onlyAnalysis()) {
                // Inside this branch onlyAnalysis() is true, so every !onlyAnalysis() argument is
                // false: the model field is disabled and the panels and scheme buttons are hidden.
                getView().setEnable(!onlyAnalysis(), MODEL);
                getView().setVisible(!onlyAnalysis(), "flexpanelap1");
                getView().setVisible(!onlyAnalysis(), SCHEME);
                getView().setVisible(false, BTN_NEWSCHEME, BTN_SAVE, BTN_INFO, BTN_MOVE, BTN_DEL, BTN_SAVEAS_CM);
            } else {
                getView().setVisible(false, BTN_SAVEAS_CM);
            }
            //刷新按钮仅在仅供分析时显示
            getView().setVisible(onlyAnalysis(), "btn_refresh");
        } else {
            getView().setVisible(false, BTN_SAVEAS_CM);
            getView().setVisible(false, "btn_refresh");
        }
    }

    /**
     * Hook with the id of the scheme to reload. Callers pass getCurSchemeId() as text, so "0"
     * means no scheme is selected.
     */
    public void treeClickNodeScheme(String schemeId) {

    }

    @Override
    public AbstractFormPlugin getPivotPlugin() {
        return this;
    }

    @Override
    public String getModelTypeSign() {
        return MODEL_TYPE;
    }

    @Override
    public ApplicationTypeEnum getAppType() {
        // 基于特定『模型对象类型』,使用不同应用对象
        String bizAppId = getBizAppId();
        // An empty business app id falls back to FAR; any other value is looked up by its number.
        return StringUtils.isEmpty(bizAppId) ? ApplicationTypeEnum.FAR : ApplicationTypeEnum.getEnumByNumber(bizAppId);
    }

    protected Long getPivotModelId() {
        // By default the model id comes from getDMModelId.
        Long modelId = getDMModelId();
        // In the CM analysis-only case the id is read from the custom parameter MODELID. The cast
        // requires that parameter to be a Long or null.
        if (isCM() && onlyAnalysis()) {
            //即席分析中逻辑二
            modelId = (Long) getView().getFormShowParameter().getCustomParam(MODELID);
        }
        return modelId;
    }

    protected void cacheModelMemory(Long modelId) {
        // A missing or zero id is never written to user memory.
        if (Objects.isNull(modelId) || modelId == 0L) {
            return;
        }
        ApplicationTypeEnum applicationType = this.getApplicationType();
        // The memory entry is keyed by user, model and the application type's index sign.
        String appSign = applicationType.getOIndex();
        UserMemoryUtil.saveUserMemory(this.getUserId(), modelId, appSign);
    }

    private void initNode() {
        // 0 means no model is selected, and then no root rows are created.
        long modelId = getCurModelId();
        if (modelId == 0L) {
            return;
        }
        // Root catalog rows are created per model and per model entity type.
        PivotServiceHelper.addCatalogRoot(modelId, getModelEntity());
        //即席分析增加方案根节点
        if (isCM()) {
            // The CM case also asks the helper to add its extra root for the model.
            PivotServiceHelper.addImprovisation(modelId);
        }
    }

    /**
     * Empty hook for subclasses.
     */
    public void initPivotData() {
    }

    private void initTree() {
        //无体系无需加载
        if (!checkModel()) {
            // checkModel shows a tip when no model is selected.
            return;
        }
        // Root rows are ensured here as well, because the tree can be rebuilt later without going
        // through afterCreateNewData.
        long modelId = getCurModelId();
        //初始化根节点
        initNode();
        TreeNode catalog = new TreeNode();
        //当前选中的节点ID，默认选中根节点
        String nodeId = this.getPageCache().get(FOCUS_NODEID);
        String algoKey = this.getClass().getName();
        String selectFields = this.getSelectFields();
        QFilter fmodelId = new QFilter(MODEL, "=", modelId);
        fmodelId.and(MODEL_TYPE, "=", getModelEntity());
        QFilter[] filters = {fmodelId};
        // Catalog rows come back ordered by sequence. That order also decides the first TREE_LIST
        // entry used by getCatalogParentId.
        String orderBys = SEQUENCE;
        //获取目录树
        DynamicObjectCollection dcs = QueryServiceHelper.query(algoKey, "far_pivotcatalog", selectFields, filters, orderBys);
        // 权限控制
        PermClassCache.cachePermission(getPageCache(), "far_pivotcatalog", String.valueOf(modelId));
        //获取当前用户下的所有分类和方案的id
        cacheAllOnlyReadNodes();
        // Catalog ids under permission class "1" are left out of the tree, together with every
        // scheme filed under them.
        List<Long> noPerms = getNoPermIds("far_pivotcatalog", modelId, RequestContext.get().getUserId());
        //树结构集合
        List<Map<String, String>> treeList = new ArrayList<>(16);
        //刷新到最外层，默认选中根
        this.getPageCache().remove(FOCUS_NODEID);
        // 根据目录id 获取目录id集合 放入treeList中，如果存在权限控制，则去除有权限ID
        loadTreeNode(modelId, dcs, noPerms, treeList);
        //转化为树对象
        String headid = initRootNode(catalog);
        // Each rebuild replaces TREE_LIST, so getCatalogParentId always works on the latest
        // permitted list.
        this.getPageCache().put(TREE_LIST, SerializationUtils.toJsonString(treeList));
        // Attaches the flat list entries to the root using their parentid values, then expands
        // every node.
        BCMTreeUtils.setEntryNodeDm(catalog, treeList, headid);
        BCMTreeUtils.spreadAllNode(catalog);
        // With no root id there is nothing to show, and TREEROOT keeps its previous value.
        if (StringUtils.isEmpty(catalog.getId())) {
            return;
        }
        TreeView tree = this.getControl(FAR_PIVOT_CATALOG);
        tree.addNode(catalog);
        // getCurTreeNode rebuilds the tree from this JSON, so it must be written after all
        // children are attached.
        this.getPageCache().put(TREEROOT, SerializationUtils.toJsonString(catalog));
        // The earlier focus is searched for in the new tree. For example, a catalog that was
        // deleted or is no longer permitted is not found.
        TreeNode fo = findFocusNodeById(nodeId, catalog);
        //默认设置根节点被选中
        if (fo == null) {
            // If the earlier focus is not found, the root gets focus; FOCUS_NODEID still holds the
            // "0" written by initRootNode.
            fo = catalog;
        } else {
            this.getPageCache().put(FOCUS_NODEID, fo.getId());
        }
        // Focuses the restored node, or the root when none was found.
        tree.focusNode(fo);
    }

    private void loadTreeNode(long modelId, DynamicObjectCollection dcs, List<Long> noPerms, List<Map<String, String>> treeList) {
        // Collects the ids of the catalogs that were kept, so schemes are only loaded for catalogs
        // the user can see.
        Set<Long> ids = new HashSet<>(12);
        if (dcs != null && dcs.size() > 0) {
            for (DynamicObject dc : dcs) {
                // Skips catalogs under permission class "1". Example: catalogs 1 and 2 with 2
                // denied gives ids {1}, so no scheme in catalog 2 is even queried.
                if (noPerms.contains(dc.getLong(ID))) {
                    //判断目录是否有权限
                    continue;
                }
                ids.add(dc.getLong(ID));
                buildTreeNodeList(treeList, dc, true);
            }
        }
        QFilter qFilter = new QFilter(MODEL, "=", modelId);
        // Schemes are restricted to the same model, the kept catalogs and the current model entity
        // type.
        qFilter.and("catalog", "in", ids).and(MODEL_TYPE, "=", getModelEntity());
        // loadFromCache returns a map, and only its values are used. Newest schemes are requested
        // first.
        Collection<DynamicObject> schemes = BusinessDataServiceHelper.loadFromCache("far_pivot_scheme", "id,number,name,catalog", new QFilter[]{qFilter}, "createtime desc").values();
        // Scheme-level permission class "1" is checked separately from the catalog filter.
        List<Long> noPermScheme = getNoPermIds("far_pivot_scheme", modelId, RequestContext.get().getUserId());
        if (!schemes.isEmpty()) {
            for (DynamicObject scheme : schemes) {
                if (noPermScheme.contains(scheme.getLong(ID))) {
                    //判断方案是否有权限
                    continue;
                }
                // Schemes are appended after all catalogs, so catalog entries always come first in
                // TREE_LIST.
                buildTreeNodeList(treeList, scheme, false);
            }
        }
    }

    /**
     * 获取树的头节点
     *
     * @param catalog
     * @return 根节点id
     */
    private String initRootNode(TreeNode catalog) {
        // "0" is the id that the delete, edit and move checks compare against "headnodeid". It is
        // also the parent value treated as top level by treeNodeClick and isSchemeNode.
        String headid = "0";
        String headName = ResManager.loadKDString("数据分析方案", "AbsPivotPlugin_4", "epm-far-formplugin", new Object[]{});
        catalog.setId(headid);
        catalog.setIcon("kdfont kdfont-wenjianjia");
        // Each rebuild resets focus to the root; initTree restores an earlier focus afterwards
        // only if it still exists.
        this.getPageCache().put(FOCUS_NODEID, headid);
        this.getPageCache().put("headnodeid", headid);
        // The empty parent id is what treeNodeClick treats as the root.
        catalog.setParentid("");
        catalog.setType("default");
        catalog.setText(headName);
        return headid;
    }

    private void buildTreeNodeList(List<Map<String, String>> treeList, DynamicObject dc, boolean isCatalog) {
        // Every entry holds id, number, name, parentid and type; scheme entries also carry an
        // icon.
        Map<String, String> memberMap = new HashMap<>(12);
        memberMap.put(ID, dc.getString(ID));
        memberMap.put(NUMBER, dc.getString(NUMBER));
        if (isCatalog) {
            memberMap.put(NAME, dc.getString(NAME));
            // A catalog's parentid is its parent field. Top-level catalogs are the ones whose
            // parent the move queries match with 0.
            memberMap.put(PARENTID, dc.getString(PARENT));
            memberMap.put("type", "catalog");
        } else {
            // A scheme's name is a localized string, so the value for the current language is
            // stored.
            memberMap.put(NAME, dc.getLocaleString(NAME).getLocaleValue());
            // A scheme's parentid is its catalog's id. That is why isSchemeNode can tell schemes
            // from top-level catalogs, whose parentid is "0".
            memberMap.put(PARENTID, ((DynamicObject) dc.get("catalog")).getString(ID));
            memberMap.put("icon", "kdfont kdfont-qingfenxibaobiao");
            memberMap.put("type", "scheme");
        }
        treeList.add(memberMap);
    }

    /**
     * 刷新TreeView
     */

    public void refreshTreeView() {
        // All nodes are deleted first, so the rebuilt root is not added next to the old one.
        TreeView Tree = this.getControl(FAR_PIVOT_CATALOG);
        Tree.deleteAllNodes();
        initTree();
    }

    /**
     * Empty hook for preview results.
     */
    public void callBackPreviewPivotData(List<Map> result) {
    }

    /**
     * Empty hook for refreshing the F7 panel.
     */
    public void refreshF7Panel() {
    }

    public void evtPageInit() {
        // The page-init event carries no extra parameters, only the dataType, timestamp and i18n
        // entries added by evtToPivotTable.
        evtToPivotTable(null, AnalysisDesignConstants.PropsDataType.PIVOT_PAGE_INIT);
    }

    /**
     * 传参交互函数
     *
     * @param params 配置
     * @param evtName
     */
    protected void evtToPivotTable(Map<String, Object> params, AnalysisDesignConstants.PropsDataType evtName) {
        // Builds the payload that is handed to the custom control.
        JSONObject dataObj = new JSONObject();
        dataObj.put("dataType", evtName);
        // A fresh timestamp is added to every payload.
        dataObj.put("t", TimeServiceHelper.now());
        dataObj.put("i18n", AnalysisServiceHelper.getI18n());
        if (Objects.nonNull(params)) {
            // Parameters are copied after the fixed keys, so a caller's entry replaces them. For
            // example, params {"t": 1} overwrites the timestamp.
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                dataObj.put(key, value);
            }
        }
        SendToVue(dataObj);
    }

    protected void SendToVue(Object data) {
        // The parameter-setting control must be a CustomControl, otherwise the cast fails.
        CustomControl custom = (CustomControl) this.getView().getControl(CTL_CUSTOMCONTROLAP);
        custom.setData(data);
    }

    protected void addClickListeners() {
        // The param and preview buttons are registered here but not handled in this class's click
        // switch.
        this.addClickListeners(BTN_ADDNEW, BTN_DELETE, BTN_MODIFY, BTN_UP, BTN_DOWN,
                BTN_OPENPARAM, BTN_COLLAPSEPARAM, BTN_PREVIEW, BTN_UPDATE, BTN_NEWPOP, BTN_NEWPOP1, BTN_EDITPOP, BTN_DELPOP, BTN_REFRESHLIST);
    }

    protected void newCatalog(String nodeId, boolean isAddNew) {
        Map<String, Object> params = new HashMap<>(16);
        // 体系
        params.put(MODEL, getPageCache().get("dmmodelid"));
        // The catalog form's result comes back to closedCallBack under CATALOGNODE_CALLBACK, which
        // refreshes the tree.
        CloseCallBack closeCallBack = new CloseCallBack(this, CATALOGNODE_CALLBACK);
        if (isAddNew) {
            // 添加
            params.put(PARENT, "0");
            // A pk id of 0 makes showForm open a blank form. The parent is always "0", so new
            // catalogs are created at the top level.
            params.put("type", "add");
            this.showForm("far_pivotcatalog", params, closeCallBack, ShowType.Modal, 0);
        } else {
            // 修改
            long id = Long.parseLong(nodeId);
            // The focused node id, parsed as a long, becomes the pk, and showForm then opens the
            // form in EDIT status.
            params.put(PARENT, "0");
            params.put("type", "edit");
            this.showForm("far_pivotcatalog", params, closeCallBack, ShowType.Modal, id);
        }
    }

    protected void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType, long id) {
        // Opens any form id, but always tags the parameters with entity far_pivotcatalog.
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);
        params.put("entity", "far_pivotcatalog");
        // A non-zero id opens an existing record for editing; 0 means a new record.
        if (id != 0) {
            param.setPkId(id);
            param.setStatus(OperationStatus.EDIT);
        }
        if (params.size() > 0) {
            // The caller's map, including the added entity entry, becomes the custom parameters.
            param.setCustomParams(params);   //修改的传入自定义参数
        }
        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(param);
    }

    /**
     * Subclasses can override these fields, but buildTreeNodeList reads id, name, number and
     * parent from the returned rows.
     */
    protected String getSelectFields() {
        return "id,name,number,parent";
    }

    /**
     * 递归查找相应的树节点
     *
     * @param id   树节点id
     * @param tree 树
     * @return 相应的节点
     */
    private TreeNode findFocusNodeById(String id, TreeNode tree) {
        // Depth-first search that returns the first node whose id matches, or null for an empty id
        // or a null tree.
        if (StringUtils.isEmpty(id) || tree == null)
            return null;
        if (id.equals(tree.getId()))
            return tree;
        if (tree.getChildren() != null) {
            for (TreeNode c : tree.getChildren()) {
                TreeNode fc = findFocusNodeById(id, c);
                if (fc != null)
                    return fc;
            }
        }
        return null;
    }

    public List<Long> getNoPermIds(String entityName, Long modelId, String userId) {
        // Fills the list from entry "1" of the permission map, looked up for the entity, model,
        // user and the form's current app id.
        List<Long> noPermIds = Lists.newArrayList();
        // 禁止访问的id
        noPermIds.addAll(PermClassEntityHelper.getDiscPermissionMap(entityName, modelId,
                LongUtil.toLong(userId), this.getView().getFormShowParameter().getAppId()).get("1"));

        return noPermIds;
    }

    /**
     * 获取目录和方案数据权限下的仅读的id集合
     */
    protected void cacheAllOnlyReadNodes() {
        // Read-only catalog ids and read-only scheme ids are kept in one list, because
        // checkOnlyRead only tests whether an id is present.
        List<Long> noPermIds = Lists.newArrayList();
        //先获取目录，后获取方案
        List<Long> onlyReadCatalogIds = getOnlyReadIds("far_pivotcatalog", getCurModelId(), RequestContext.get().getUserId());
        List<Long> onlyReadSchemeIds = getOnlyReadIds("far_pivot_scheme", getCurModelId(), RequestContext.get().getUserId());
        noPermIds.addAll(onlyReadCatalogIds);
        noPermIds.addAll(onlyReadSchemeIds);
        // Stored as serialized bytes; checkOnlyRead reads it back with deSerializedBytes.
        this.getView().getPageCache().put(ONLY_READNODES, toByteSerialized(noPermIds));
    }

    /**
     * 检查id是否只读
     * @param id ID
     * @param displayTip 是否显示提示
     * @return true 只读，false 非只读
     */
    protected boolean checkOnlyRead(String id, boolean displayTip) {
        // An empty cache entry (no tree loaded yet) counts as not read-only.
        String permS = this.getView().getPageCache().get(ONLY_READNODES);
        if (StringUtils.isNotEmpty(permS)) {
            List<Long> noPermIds = deSerializedBytes(permS);
            // The id must be numeric. The root id "0" is never a stored record id here.
            if (noPermIds.contains(Long.parseLong(id))) {
                if (displayTip) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("当前节点您仅有“只读”权限，不能进行此操作。", "AbsPivotPlugin_5", "epm-far-formplugin", new Object[]{}));
                }
                return true;
            }
        }
        return false;
    }

    // 获取方案/目录 只读权限
    public List<Long> getOnlyReadIds(String entityName, Long modelId, String userId) {
        // 只读id集合
        List<Long> readOnlyPerms = new ArrayList<>();
        // Read-only ids come from entry "2" of the same permission map whose entry "1"
        // getNoPermIds uses.
        readOnlyPerms.addAll(PermClassEntityHelper.getDiscPermissionMap(entityName, modelId,
                LongUtil.toLong(userId), this.getView().getFormShowParameter().getAppId()).get("2"));
        return readOnlyPerms;
    }

    protected void resetAppId() {
        // Later permission lookups read the app id from the show parameter, so it is replaced with
        // the business app id here.
        getView().getFormShowParameter().setAppId(getBizAppId());
    }

    /**
     * 验证模型，不存在则提示
     *
     * @return 是否存在
     */
    public boolean checkModel() {
        // Used as the guard before any action that needs a model.
        if (Objects.isNull(this.getModel().getValue(MODEL))) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "AbstractBaseFormPlugin_5", "epm-far-formplugin", new Object[]{}));
            return false;
        }
        return true;
    }

    /**
     * 验证数据集
     *
     * @return 是否已选择数据集
     */
    public boolean checkDataSet(boolean showTip) {
        // Passes if either a global dataset is selected or the pop-up dataset label is non-empty.
        // Example: global null and pop label "" fails, while global null and pop label "X" passes.
        if (Objects.isNull(this.getModel().getValue(DATASET_BASEDATA))
                && (Objects.isNull(this.getModel().getValue(POP_DATASET))
                || StringUtils.isEmpty(this.getModel().getValue(POP_DATASET).toString()))) {
            if (showTip) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择或新增数据集。", "PivotViewPlugin_15", "epm-far-formplugin", new Object[]{}));
            }
            return false;
        }
        return true;
    }

    public boolean checkPopDataSet(boolean showTip) {
        // Checks only the pop-up dataset label; an empty string counts as missing.
        if (Objects.isNull(this.getModel().getValue(POP_DATASET))
                || StringUtils.isEmpty(this.getModel().getValue(POP_DATASET).toString())) {
            if (showTip) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择或新增数据集。", "PivotViewPlugin_15", "epm-far-formplugin", new Object[]{}));
            }
            return false;
        }
        return true;
    }

    /**
     * 验证分析方案
     *
     * @return 是否已选择分析方案
     */
    public boolean checkScheme(boolean showTip) {
        // Only a selected scheme passes; its id is then read with getCurSchemeId.
        if (Objects.isNull(this.getModel().getValue(SCHEME))) {
            if (showTip) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择分析方案。", "PivotViewPlugin_1", "epm-far-formplugin", new Object[]{}));
            }
            return false;
        }
        return true;
    }

    public void checkDimsMap(Object allStr) {
        // A null value stops the operation with a business exception instead of a tip.
        if (Objects.isNull(allStr)) {
            throw new KDBizException(ResManager.loadKDString("查询不到当前体系的维度信息。", "DataSetPreviewPlugin_3", "epm-far-formplugin", new Object[]{}));
        }
    }

    /**
     * 上下移动分析分类
     *
     * @param nodeId 树点击节点
     * @param key 按钮标识
     */
    protected void downAndUpMember(String nodeId, String key) {
        //根节点不可以移动
        if (nodeId.equals(this.getPageCache().get("headnodeid"))) {
            // The nodeId argument is used only for this root check.
            this.getView().showTipNotification(ResManager.loadKDString("根节点不允许移动。", "AbsPivotPlugin_12", "epm-far-formplugin", new Object[]{}));
            return;
        }
        TreeView treeView = (TreeView) this.getView().getControl(FAR_PIVOT_CATALOG);

        // The moved node is the last selected id in the tree state, not the nodeId argument.
        TreeView.TreeState treeState = treeView.getTreeState();
        List<String> selectNodeIds = treeState.getSelectedNodeId();
        // With nothing selected, a tip is shown and nothing moves.
        if (selectNodeIds == null || selectNodeIds.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一个分析分类。", "AbsPivotPlugin_6", "epm-far-formplugin", new Object[]{}));
            return;
        }
        String selectedNodeId = selectNodeIds.get(selectNodeIds.size() - 1);
        try {
            // The key arrives lower-cased from click, which matches the constants.
            if (BTN_UP.equals(key)) {
                moveCatalogUp(selectedNodeId, "far_pivotcatalog");
            } else if (BTN_DOWN.equals(key)) {
                moveCatalogDown(selectedNodeId, "far_pivotcatalog");
            }
        } catch (Exception e) {
            // Exceptions are rethrown unchanged.
            throw e;
        }
    }

    /**
     * 上移目录集合中对象
     *
     * @param id
     * @param formId
     */
    protected void moveCatalogUp(String id, String formId) {
        // The record is loaded first so that its current sequence can be swapped.
        DynamicObject dyTree = BusinessDataReader.loadSingle(id, EntityMetadataCache.getDataEntityType(formId));
        // A sequence of 0 is treated as already at the top. getDSeq returns 1 when the row is not
        // found exactly once.
        int seq = getDSeq(Long.parseLong(id), formId);
        if (seq == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("该分类已是当前父节点的最顶层，不能上移。", "AbsPivotPlugin_7", "epm-far-formplugin", new Object[]{}));
        } else {
            String parentId = "0";
            QFilter qFilter = new QFilter(MODEL, "=", getCurModelId());
            // Looks for top-level catalogs (parent 0) in the same model with a smaller sequence.
            // Sorting them in descending order and taking one row gives the nearest one above.
            qFilter.and(PARENT, "=", 0L).and(SEQUENCE, "<", dyTree.getInt(SEQUENCE));
            QFilter[] filters = {qFilter};
            // Example: the moved catalog has sequence 3 and its siblings have 1 and 2. The row
            // with sequence 2 is returned.
            DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), formId, "id,sequence", filters, SEQUENCE + " desc", 1);
            if (dcs != null && dcs.size() > 0) {
                AnalysisOpLogParam logParam = getSingleLogParam(dyTree);
                logParam.buildOpName(OperationName.CATALOG_MOVE_UP);
                try {
                    DynamicObject dyTree2 = BusinessDataReader.loadSingle(dcs.get(0).get(ID), EntityMetadataCache.getDataEntityType(formId));
                    // The two sequences are swapped: in the example the moved catalog gets 2 and
                    // its neighbour gets 3.
                    int seq2 = dyTree2.getInt(SEQUENCE);
                    dyTree2.set(SEQUENCE, seq);
                    dyTree.set(SEQUENCE, seq2);
                    // Both records are saved in one call, so neither is written with the other's
                    // old value alone.
                    SaveServiceHelper.save(dyTree.getDataEntityType(), new Object[]{dyTree, dyTree2});
                    ((TreeView) this.getControl(FAR_PIVOT_CATALOG)).deleteAllNodes();
                    // The tree is rebuilt so the new order shows, then the moved catalog is
                    // refocused as a child of "0".
                    initTree();
                    TreeNode node = new TreeNode(parentId, id, dyTree.getString(NAME));
                    ((TreeView) this.getControl(FAR_PIVOT_CATALOG)).focusNode(node);
                    logParam.buildOpResult(OperationResult.SUCCESS);
                } catch (Exception e) {
                    logParam.buildOpResult(OperationResult.FAILURE);
                    throw e;
                } finally {
                    // The operation log is written after both success and failure, and the
                    // exception still propagates.
                    AnalysisOpLogHelper.writeOperationLog(logParam);
                }
            } else {
                // No catalog with a smaller sequence exists, so this one is already first.
                this.getView().showTipNotification(ResManager.loadKDString("该分类已是当前父节点的最顶层，不能上移。", "AbsPivotPlugin_7", "epm-far-formplugin", new Object[]{}));
            }
        }
    }

    /**
     * 下移目录集合中对象
     *
     * @param id
     * @param formId
     */
    protected void moveCatalogDown(String id, String formId) {
        // Unlike moving up, there is no sequence-0 shortcut; only the neighbour query decides.
        DynamicObject dyTree = BusinessDataReader.loadSingle(id, EntityMetadataCache.getDataEntityType(formId));
        int seq = getDSeq(Long.parseLong(id), formId);
        String parentId = "0";
        QFilter qFilter = new QFilter(MODEL, "=", getCurModelId());
        // The nearest top-level sibling below is the one with the next larger sequence, sorted
        // ascending with a limit of one row.
        qFilter.and(PARENT, "=", 0L).and(SEQUENCE, ">", dyTree.getInt(SEQUENCE));
        QFilter[] filters = {qFilter};
        // Example: sequences 3, 5 and 8 with the moved catalog at 5. The row at 8 is returned and
        // the two swap to 8 and 5.
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), formId, "id,sequence", filters, SEQUENCE + " asc", 1);
        if (dcs != null && dcs.size() > 0) {
            AnalysisOpLogParam logParam = getSingleLogParam(dyTree);
            try {
                logParam.buildOpName(OperationName.CATALOG_MOVE_DOWN);
                DynamicObject dyTree2 = BusinessDataReader.loadSingle(dcs.get(0).get(ID), EntityMetadataCache.getDataEntityType(formId));
                int seq2 = dyTree2.getInt(SEQUENCE);
                dyTree2.set(SEQUENCE, seq);
                dyTree.set(SEQUENCE, seq2);
                SaveServiceHelper.save(dyTree.getDataEntityType(), new Object[]{dyTree, dyTree2});
                ((TreeView) this.getControl(FAR_PIVOT_CATALOG)).deleteAllNodes();
                // Rebuilding the tree shows the new order; the moved catalog is then focused
                // again.
                initTree();
                TreeNode node = new TreeNode(parentId, id, dyTree.getString(NAME));
                ((TreeView) this.getControl(FAR_PIVOT_CATALOG)).focusNode(node);
                logParam.buildOpResult(OperationResult.SUCCESS);
            } catch (Exception e) {
                logParam.buildOpResult(OperationResult.FAILURE);
                throw e;
            } finally {
                AnalysisOpLogHelper.writeOperationLog(logParam);
            }
        } else {
            // No larger sequence exists, so the catalog is already last.
            this.getView().showTipNotification(ResManager.loadKDString("该分类已是当前父节点的最底层，不能下移。", "AbsPivotPlugin_8", "epm-far-formplugin", new Object[]{}));
        }
    }

    /**
     * 获取目录排序
     *
     * @param id
     * @param formId
     * @return 排序号，查不到唯一记录时为1
     */
    protected int getDSeq(long id, String formId) {
        // Looks the row up by id and returns its sequence only when exactly one row matches.
        QFilter[] filters = {new QFilter(ID, "=", id)};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), formId, SEQUENCE, filters, SEQUENCE);
        // Zero rows or several rows fall back to 1.
        if (dcs != null && dcs.size() == 1) {
            return dcs.get(0).getInt(SEQUENCE);
        } else {
            return 1;
        }
    }

    /**
     * 单个删除目录节点
     */
    private void deleteCatalogNode() {
        // Stays null until a catalog is loaded, so a failure in isOk writes no log.
        AnalysisOpLogParam logParam = null;
        try {
            // isOk shows its own tip for each rejected case.
            if (isOk()) {
                Map<String, Object> focusNode = getCurTreeNode();
                String catalogId = focusNode.get(ID).toString();
                // The catalog record is loaded only to build the log parameters.
                DynamicObject dyTree = BusinessDataReader.loadSingle(LongUtil.toLong(catalogId), EntityMetadataCache.getDataEntityType("far_pivotcatalog"));
                logParam = getSingleLogParam(dyTree);
                logParam.buildOpName(OperationName.DELETE_SCHEME_CATALOG);
                // Deletes by id, and the returned count tells success from failure.
                int delete = DeleteServiceHelper.delete("far_pivotcatalog",
                        new QFilter[]{new QFilter(ID, "=", Long.parseLong(catalogId))});
                // A count above zero refreshes the tree, which also drops the deleted node's
                // focus.
                if (delete > 0) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AbstractTemplateTreePlugin_7", "epm-far-formplugin", new Object[]{}));
                    refreshTreeView();
                    logParam.buildOpResult(OperationResult.SUCCESS);
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("删除失败。", "AbsPivotPlugin_9", "epm-far-formplugin", new Object[]{}));
                    logParam.buildOpResult(OperationResult.FAILURE);
                }
                // The log is written once on the normal path, whatever the count.
                AnalysisOpLogHelper.writeOperationLog(logParam);
            }
        } catch (Exception e) {
            // Failures after the log parameters are built are logged as FAILURE before the
            // exception is rethrown.
            if (Objects.nonNull(logParam)) {
                logParam.buildOpResult(OperationResult.FAILURE);
                AnalysisOpLogHelper.writeOperationLog(logParam);
            }
            throw e;
        }
    }

    private boolean isOk() {
        // Rules are checked in order: a node is focused, it is not the root, it is not the default
        // catalog, it is not the model's last catalog, and it holds no schemes.
        Map<String, Object> focusNode = getCurTreeNode();
        if (Objects.isNull(focusNode)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择分类节点。", "AbsPivotPlugin_10", "epm-far-formplugin", new Object[]{}));
            return false;
        }
        String catalogId = focusNode.get(ID).toString();
        // 根节点不可以删除
        if (catalogId.equals(this.getPageCache().get("headnodeid"))) {
            this.getView().showTipNotification(ResManager.loadKDString("根节点不允许删除。", "AbsPivotPlugin_11", "epm-far-formplugin", new Object[]{}));
            return false;
        }
        // 默认分类不允许删
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(catalogId, "far_pivotcatalog", NUMBER);
        // A catalog whose number is "default" can never be deleted.
        if (Objects.nonNull(dy) && StringUtils.equals(dy.getString(NUMBER), "default")) {
            this.getView().showTipNotification(ResManager.loadKDString("默认分析分类不允许删除。", "AbsPivotPlugin_13", "epm-far-formplugin", new Object[]{}));
            return false;
        }
        long modelId = getModelId();
        QFilter filter = new QFilter(MODEL, "=", Objects.nonNull(modelId) ? modelId : 0L);
        // Catalogs are counted per model. A count of 1 means the focused catalog is the only one
        // left.
        int count = QueryServiceHelper.queryOne("far_pivotcatalog", "count(id) num", new QFilter[]{filter}).getInt("num");
        if (count == 1) {
            this.getView().showTipNotification(ResManager.loadKDString("至少保留一个分类。", "AbsPivotPlugin_1", "epm-far-formplugin", new Object[]{}));
            return false;
        }
        // Any scheme in the model filed under this catalog blocks the delete.
        boolean catalog = QueryServiceHelper.exists("far_pivot_scheme",
                new QFilter[]{new QFilter(MODEL, "=", modelId).and("catalog", "=", Long.parseLong(catalogId))});
        if (catalog) {
            this.getView().showTipNotification(ResManager.loadKDString("当前分类下存在方案，无法删除当前分类节点。", "AbsPivotPlugin_2", "epm-far-formplugin", new Object[]{}));
            return false;
        }
        return true;
    }

    protected void treeClickCatalog() {
        //树节点点击目录事件
        resetStatus(true);
        // Dataset and scheme fields are cleared without touching the cache.
        clearDatasetAndScheme();
        collapseParamFlex(false);
    }

    protected void resetStatus(boolean flag) {
        // true means catalog mode: the load and new-scheme controls show and the scheme buttons
        // hide; false is the reverse.
        getView().setVisible(flag, "load");
        getView().setVisible(flag, BTN_NEWSCHEME);
        // These scheme-level buttons are always the opposite of the new-scheme button.
        getView().setVisible(!flag, BTN_SAVE, BTN_INFO, BTN_MOVE, BTN_CLEAR, BTN_DEL);
        //即席二 参数面板隐藏
        getView().setVisible(isCM() && onlyAnalysis() ? false : !flag, "paramsflex");
        //即席分析中 强制隐藏数据集
        getView().setVisible(isCM() ? false : !flag, DATASET_BASEDATA);
        // handlerView runs last so that the isCM() visibility rules override the general ones
        // above.
        handlerView();
    }


    /**
     * 清空数据集和分析方案.无缓存
     */
    protected void clearDatasetAndScheme() {
        // Setting both fields to null returns the form to the no-scheme state.
        getModel().setValue(DATASET_BASEDATA, null);
        getModel().setValue(SCHEME, null);
    }

    /**
     * 折叠参数板
     *
     * @param visiable
     */
    public void collapseParamFlex(boolean visiable) {
        // When onlyAnalysis() is true, all three controls stay hidden. Otherwise the panel and the
        // collapse button follow visiable and the open button shows the opposite.
        getView().setVisible(onlyAnalysis() ? false : visiable, "paramflex");
        getView().setVisible(onlyAnalysis() ? false : visiable, BTN_COLLAPSEPARAM);
        getView().setVisible(onlyAnalysis() ? false : !visiable, BTN_OPENPARAM);
    }

    /**
     * 获取当前节点
     *
     * @return 当前焦点节点，无目录信息时为null
     */
    protected Map<String, Object> getCurTreeNode() {
        // Besides returning the node, this refocuses the control on the cached focus id.
        TreeView tview = (TreeView) this.getControl(FAR_PIVOT_CATALOG);
        String nodeId = this.getPageCache().get(FOCUS_NODEID);
        String treeRoot = this.getPageCache().get(TREEROOT);
        //不存在目录信息
        if (StringUtils.isEmpty(treeRoot) || StringUtils.isEmpty(nodeId)) {
            return null;
        }
        // The tree is rebuilt from the cached JSON because the control itself only exposes its
        // focus state.
        TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(TREEROOT), TreeNode.class);
        TreeNode focusNodeById = findFocusNodeById(nodeId, root);
        if (focusNodeById != null) {
            tview.focusNode(focusNodeById);
        }
        // If the cached id is not found, whatever the control last focused is returned.
        return tview.getTreeState().getFocusNode();
    }

    /**
     * 当前点击节点是否为方案
     *
     * @return true 方案,false 目录
     */
    public boolean isSchemeNode() {
        //不存在目录信息
        Map<String, Object> curTreeNode = this.getCurTreeNode();
        // The root (parentid "") and top-level catalogs (parentid "0") return false. A scheme in
        // catalog 42 has parentid "42" and returns true.
        if (Objects.nonNull(curTreeNode) && Objects.nonNull(curTreeNode.get(PARENTID))
                && StringUtils.isNotEmpty(curTreeNode.get(PARENTID).toString())) {
            if (!StringUtils.equals("0", curTreeNode.get(PARENTID).toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取当前体系id
     *
     * @return 体系id，未选择时为0
     */
    public Long getCurModelId() {
        // The model value is a DynamicObject; its id is returned, or 0 when nothing is selected.
        return Objects.nonNull(this.getModel().getValue(MODEL))
                ? ((DynamicObject) this.getModel().getValue(MODEL)).getLong(ID) : 0L;
    }

    /**
     * 获取当前数据集id
     *
     * @return 数据集id，未选择时为0
     */
    public Long getCurDataSetId() {
        // Same pattern for the global dataset: 0 when it is empty.
        return Objects.nonNull(getModel().getValue(DATASET_BASEDATA))
                ? ((DynamicObject) getModel().getValue(DATASET_BASEDATA)).getLong(ID) : 0L;
    }

    /**
     * 获取当前分析方案id
     *
     * @return 分析方案id，未选择时为0
     */
    public Long getCurSchemeId() {
        // Same pattern for the scheme: 0 when none is selected.
        return Objects.nonNull(getModel().getValue(SCHEME))
                ? ((DynamicObject) getModel().getValue(SCHEME)).getLong(ID) : 0L;
    }

    /**
     * 当前节点父id信息，如果没有则取默认分集
     *
     * @return 分类id
     */
    public Long getCatalogParentId() {
        Map<String, Object> curTreeNode = this.getCurTreeNode();
        // Stays 0 when there is no focused node or the root has no catalog list.
        Long catalogId = 0L;
        if (Objects.nonNull(curTreeNode)) {
            String id = curTreeNode.get(ID).toString();
            // The root id "0" has no catalog of its own.
            if (StringUtils.equals("0", id)) {
                //如果当前节点为根，则取默认分组
                String treeListStr = this.getPageCache().get(TREE_LIST);
                if (StringUtils.isNotEmpty(treeListStr)) {
                    List<Map<String, Object>> treeList = SerializationUtils.fromJsonString(treeListStr, List.class);
                    if (!treeList.isEmpty()) {
                        // The first TREE_LIST entry is the first permitted catalog by sequence,
                        // because catalogs are listed before schemes.
                        Map<String, Object> node = treeList.get(0);
                        catalogId = Long.parseLong(node.get(ID).toString());
                    }
                }
            } else {
                // A top-level catalog maps to its own id; a scheme maps to its parent catalog.
                // Example: scheme 7 in catalog 42 gives 42.
                if (StringUtils.equals("0", curTreeNode.get(PARENTID).toString())) {
                    catalogId = Long.parseLong(curTreeNode.get(ID).toString());
                } else {
                    catalogId = Long.parseLong(curTreeNode.get(PARENTID).toString());
                }
            }
        }
        return catalogId;
    }

    /**
     * 缓存树节点信息
     *
     * @param evt 事件组合
     */
    protected void cacheTreeNode(TreeNodeEvent evt) {
        // getCurTreeNode and the click checks later read these entries.
        this.getPageCache().put(FOCUS_NODEID, evt.getNodeId().toString());
        // The parent node id is cached under the PARENT key.
        this.getPageCache().put(PARENT, evt.getParentNodeId().toString());
    }

    protected void changeModelAndStatus() {
        //数据缓存索引
        this.getPageCache().put(TREECLICK_CATALOG_EVT, "1");
        // Puts the page back into catalog mode, clears the dataset and scheme, collapses the panel
        // and re-sends the page-init event.
        resetStatus(true);
        clearDatasetAndScheme();
        collapseParamFlex(false);
        evtPageInit();
    }

    public void updateFormalTips(String tipStr) {
        Label formalTip = this.getView().getControl("formal");
        Tips tips = new Tips();
        // An empty tip text falls back to a fixed resource message.
        tips.setContent(StringUtils.isNotEmpty(tipStr) ? new LocaleString(tipStr) : new LocaleString(ResManager.loadKDString("该数据集暂不支持显示公式。", "AbsPivotPlugin_16", "epm-far-formplugin", new Object[]{})));
        tips.setType("text");
        formalTip.addTips(tips);
        // updateView pushes the new tip to the client.
        getView().updateView();
    }

    public void loadDataSetModel(Long schemeId) {
        // The label is cleared first, so a scheme without dataset parameters ends with an empty
        // label.
        getModel().setValue(POP_DATASET, null);
        //即席分析仅显示固定名称
        if (isCM() && onlyAnalysis()) {
            // In the CM analysis-only case a fixed resource label is shown and the scheme is not
            // read.
            getModel().setValue(POP_DATASET, ResManager.loadKDString("即席分析", "PivotServiceHelper_3", "epm-far-formplugin", new Object[]{}));
        } else {
            DynamicObject dy = QueryServiceHelper.queryOne("far_pivot_scheme", "number,name,dataset,dataparams", new QFilter[]{new QFilter("id", "=", schemeId)});
            if (dy != null) {
                // A stored dataset id of 0 is shown as an empty global dataset.
                getModel().setValue(DATASET_BASEDATA, dy.getLong("dataset") == 0L ? null : dy.get("dataset"));
                // dataparams is scheme JSON parsed into DataFormula; the pop-up dataset lives
                // inside it.
                DataFormula dataparams = JSONObject.parseObject(dy.getString("dataparams"), DataFormula.class);
                if (dataparams != null && dataparams.getDatasetDto() != null) {
                    String name = dataparams.getDatasetDto().getNameStr();
                    // The DTO's name is preferred; when it is empty, the scheme's own name is
                    // used.
                    getModel().setValue(POP_DATASET, StringUtils.isEmpty(name) ? dy.getString(NAME) : name);
                }
            }
        }
    }

    public void resetPopDataSetStatus(boolean flag) {
        // true shows only the add button; false shows edit and delete instead.
        this.getView().setVisible(flag, BTN_NEWPOP);
        this.getView().setVisible(!flag, BTN_DELPOP, BTN_EDITPOP);
        resetDataSetVisible();
    }

    public void resetDataSetVisible() {
        // 数据集隐藏显示
        if (isFAR()) {
            // Only under FAR does the pop-up label decide visibility: when it is non-empty, the
            // global dataset field and the second add button hide.
            Object pop = this.getModel().getValue(POP_DATASET);
            boolean hasPop = pop != null && !StringUtils.isEmpty(pop.toString());
            this.getView().setVisible(hasPop, POP_DATASET);
            this.getView().setVisible(!hasPop, DATASET_BASEDATA, BTN_NEWPOP1);
        } else {
            // Outside FAR, the global dataset field and the second add button are always hidden.
            this.getView().setVisible(false, DATASET_BASEDATA, BTN_NEWPOP1);
        }
    }

    public void openPopConfirm() {
        // A Yes answer reaches confirmCallBack, which calls openPop(true).
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(BTN_NEWPOP);
        this.getView().showConfirm(ResManager.loadKDString("新增弹出式数据集后会覆盖全局数据集，删除后才可以重新选择全局数据集。", "AbsPivotPlugin_18",
                "epm-far-formplugin", new Object[]{}), MessageBoxOptions.YesNo, confirmCallBacks);
    }

    public void delPopConfirm() {
        // A Yes answer reaches confirmCallBack, which clears the dataset and resets the view.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(BTN_DELPOP);
        this.getView().showConfirm(ResManager.loadKDString("删除当前方案弹出式数据集后无法找回，确定要删除该数据集吗？", "AbsPivotPlugin_19",
                "epm-far-formplugin", new Object[]{}), MessageBoxOptions.YesNo, confirmCallBacks);
    }

    public void openPop(boolean isAddNew) {
        // 编辑
        if (!isAddNew && !checkPopDataSet(true)) {
            return;
        }
        // 检查方案是否可编辑
        if (!isAddNew) {
            // Editing also needs the scheme's DataFormula to allow edits. A missing scheme row
            // skips this check.
            DynamicObject dy = BusinessDataServiceHelper.loadSingle("far_pivot_scheme", "dataparams", new QFilter[]{new QFilter("id", "=", getCurSchemeId())});
            if (dy != null) {
                DataFormula dataparams = JSONObject.parseObject(dy.getString("dataparams"), DataFormula.class);
                if (dataparams == null || !dataparams.isAllowEdit()) {
                    getView().showTipNotification(ResManager.loadKDString("仅支持弹出式数据集编辑。", "AbsPivotPlugin_20", "epm-far-formplugin", new Object[]{}));
                    return;
                }
            }
        }
        // Both adding and editing need a model and a scheme. The form comes from
        // PivotServiceHelper and reports back as POPDATASET_CALLBACK.
        if (checkModel() && checkScheme(true)) {
            FormShowParameter pivotPopForm = PivotServiceHelper.getPivotPopForm(getCurModelId(), getCurSchemeId(), isFAR());
            pivotPopForm.setCloseCallBack(new CloseCallBack(this, POPDATASET_CALLBACK));
            getView().showForm(pivotPopForm);
        }
    }

    public void delPivotPop() {
        // Runs only with a model, a scheme and a pop-up dataset all present; each check shows its
        // own tip.
        if (checkModel() && checkScheme(true) && checkPopDataSet(true)) {
            DynamicObject Dy = BusinessDataServiceHelper.loadSingle("far_pivot_scheme"
                    , "pivotfields,congfigfields,dataparams"
                    , new QFilter[]{new QFilter(ID, "=", getCurSchemeId())});
            if (Dy == null) {
                return;
            }
            // dataparams, pivotfields and congfigfields are cleared together, so the scheme keeps
            // no field layout built on the removed dataset.
            Dy.set("dataparams", null);
            Dy.set("pivotfields", null);
            Dy.set("congfigfields", null);
            SaveServiceHelper.save(Dy.getDataEntityType(), new Object[]{Dy});
        }
    }

    public void savePopDto(DatasetDto dto) {
        // A null DTO is ignored.
        if (dto == null) {
            return;
        }
        if (!checkModel() && !checkScheme(true)) {
            return;
        }
        // Loads only the columns that are rewritten below.
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("far_pivot_scheme", "pivotfields,congfigfields,dataset,dims,dataparams", new QFilter[]{new QFilter("id", "=", getCurSchemeId())});
        if (dy != null) {
            DataFormula dataparams = JSONObject.parseObject(dy.getString("dataparams"), DataFormula.class);
            if (dataparams != null) {
                // An existing DataFormula keeps its other settings and only gets the new DTO.
                dataparams.setDatasetDto(dto);
            } else {
                dataparams = new DataFormula();
                // A new DataFormula is marked editable, so openPop later allows editing this
                // dataset.
                dataparams.setAllowEdit(true);
                dataparams.setDatasetDto(dto);
            }
            dy.set("dataparams", JSONObject.toJSONString(dataparams));
            // The global dataset, dims and field layouts are cleared, leaving the pop-up DTO as
            // the scheme's only dataset source.
            dy.set("dataset", null);
            dy.set("dims", null);
            dy.set("pivotfields", null);
            dy.set("congfigfields", null);
            SaveServiceHelper.save(new DynamicObject[]{dy});
        }
        // The cached "dimsMember" entry is removed even when no scheme row was found.
        getView().getPageCache().remove("dimsMember");
    }

    /**
     * 获取单个分析分类操作日志参数
     *
     * @param catalog 分析分类
     * @return 日志参数
     */
    private AnalysisOpLogParam getSingleLogParam(DynamicObject catalog) {
        String numberField;
        // FAR logs the model's number field; other apps log its shownumber field.
        if (ApplicationTypeEnum.FAR.getAppnum().equals(this.getView().getFormShowParameter().getAppId())) {
            numberField = "number";
        } else {
            numberField = "shownumber";
        }
        // The model must be selected, because its number is read without a null check.
        DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
        String schemeNumber = catalog.getString(NUMBER);
        // The log is filed under the pivot table category for far_pivotcatalog, with the model
        // number and the catalog number as format parameters.
        return new AnalysisOpLogParam().buildOpCategory(OperationCategory.PIVOT_TABLE)
                .buildFormNumber("far_pivotcatalog").buildAppId(this.getView()).buildFormatParams(model.getString(numberField), schemeNumber);
    }
}
