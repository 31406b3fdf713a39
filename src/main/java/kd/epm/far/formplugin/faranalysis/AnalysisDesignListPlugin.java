/*
 * Runs a list page of analysis boards (the "fidm_template" entity) for one model. The selected
 * catalog and the "treecheckbox" value decide which boards the bill list shows, and toolbar
 * actions work on the first selected row. The page cache carries shared state between events:
 * "dmmodelid", "focusnodeid", "treelist", "nodeperm" and "template". Actions that need a
 * confirmation or a child form start with showConfirm or showForm and finish later in
 * confirmCallBack or closedCallBack. Each callback id or action id set when a dialog opens must
 * match the string its handler checks. Every refresh rebuilds the list filter from the model, the
 * focused catalog (optionally with its descendants) and permission exclusions.
 */
package kd.epm.far.formplugin.faranalysis;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.epm.far.business.common.enums.DiscTemplateCatalogTypeEnum;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.mutex.MutexServiceHelper;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.common.common.enums.PermEnum;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.ObjectSerialUtil;
import kd.epm.far.formplugin.faranalysis.design.AnalysisDesignExportPlugin;
import kd.epm.far.formplugin.faranalysis.myanalysis.MyAnalysisHelper;
import kd.epm.far.formplugin.faranalysis.themeanalysis.ThemeAnalysisHelper;
import kd.epm.far.formplugin.faranalysis.uitls.AnalysisCommonOperateHelper;

/**
 * List plugin for the board design page. Tree handling and permission helpers such as
 * isNodeReadOnly, setButtonEnable and refrushTree are called from here and defined outside this
 * class.
 */
public class AnalysisDesignListPlugin extends AbstractDesignTreePlugin {

    /**
     * Key of the bill list control that every list operation in this class looks up.
     */
    private static final String BILL_LIST_AP = "billlistap";
    /**
     * When this cache entry is absent, no catalog is chosen: the list filter then matches nothing,
     * and add or import stop with a tip.
     */
    private static final String FOCUS_NODE_ID = "focusnodeid";// 获取焦点节点;
    /**
     * Its boolean value decides whether getCatalogqFilter also takes in the descendant catalogs of
     * the focused node.
     */
    private static final String TREE_CHECK_BOX = "treecheckbox";// 子节点选择框
    private static final String TEMPLATE_CATALOG = "templatecatalog";// 分析设计分类catalog
    /**
     * Same key that getModelSign returns; openAnalysisBaseInfo reads the model object from this
     * field.
     */
    private static final String CTL_MODEL = "modelbd";// 模型

    @Override
    public void initialize() {
        // The list is bound to the business entity number, so it loads records of that form; link
        // clicks go to hyperLinkClick, which opens the board in a designer tab.
        super.initialize();

        // 单据列表操作；
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        // 设置单据id
        billList.setBillFormId(this.getBizEntityNumber());
        billList.addHyperClickListener(this::hyperLinkClick);
    }

    @Override
    public void registerListener(EventObject e) {
        // The row-click listener lets listRowClick recompute button states every time the
        // selection changes.
        super.registerListener(e);
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        billList.addListRowClickListener(this);
    }

    /**
     * 设置业务模型
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        // Must be non-null, since toString is called on it below.
        Long dmModelId = getDMModelId();
        // 增加根节点
        addCatalogRoot(dmModelId);
        super.afterCreateNewData(e);

        this.getModel().setValue(CTL_MODEL, dmModelId);
        // 只缓存模型
        getPageCache().put("dmmodelid", dmModelId.toString());
        refrushBillList();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 模型变更时，刷新树与列表
        if (!validator()) {
            return;
        }
        String key = e.getProperty().getName();
        // Toggling the descendants checkbox only re-queries the list, because the filter reads the
        // checkbox value.
        if (key.equals(TREE_CHECK_BOX)) {
            refrushBillList();
        } else if (key.equals(CTL_MODEL)) {
            // Only the first change-set entry is read. A null on either side counts as a real
            // change, so clearing or first setting the model rebuilds everything.
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();

            // 切换模型时无修改，不做处理
            if (newValue != null && oldValue != null && newValue.getPkValue().equals(oldValue.getPkValue())) {
                return;
            }
            // 无论发生何种变化, 先更新缓存
            this.getPageCache().put("KEY_MODEL_ID", this.getDMModelId().toString());

            // 增加根节点
            addCatalogRoot(this.getDMModelId());
            TreeView tree = (TreeView) this.getControl(TEMPLATE_CATALOG);
            // All old nodes are cleared before initTree, otherwise catalogs of the previous model
            // would remain beside the new ones.
            tree.deleteAllNodes();
            initTree(); // 直接调用赋值节点操作
            // 刷新报告
            refrushBillList();
        }
    }

    /**
     * 生成分析设计 根节点分类
     */
    private void addCatalogRoot(Long dmModelId) {

        // A root exists when a catalog in this model has number "root" and passes the catalog-type
        // filter. Only then is creation skipped, so repeated calls never add a second root.
        QFilter mqFilter = new QFilter("model", "=", dmModelId);

        QFilter nqFilter = new QFilter("number", "=", "root");
        // 判断是否存在根节点
        boolean exists = QueryServiceHelper.exists("fidm_tmplcatalog",
                new QFilter[] {mqFilter, nqFilter, getCatalogtypeQFilter()});
        if (!exists) {
            createRootNode(dmModelId);
        }
    }

    private void createRootNode(Long dmModelId) {
        // 创建根节点
        DiscTemplateCatalogTypeEnum catalogTypeEnum = DiscTemplateCatalogTypeEnum.getCatalogByAppId(getBizAppId());
        DynamicObject catalog = BusinessDataServiceHelper.newDynamicObject("fidm_tmplcatalog");
        catalog.set("model", dmModelId);
        catalog.set("number", "root");
        catalog.set("longnumber", "root");
        catalog.set("name", catalogTypeEnum.getLanguageName());
        // A fresh root has no children yet, so it starts as a leaf.
        catalog.set("isleaf", Boolean.TRUE);
        catalog.set("catalogtype", catalogTypeEnum.getType());
        catalog.set("status", "C");
        catalog.set("enable", "1");
        // Saved directly, and the tree is refreshed at once so the new root appears.
        SaveServiceHelper.save(catalog.getDynamicObjectType(), new Object[] {catalog});
        refrushTree();
    }

    /**
     * 单据列表 工具操作 打开修改表单并传值
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // A failed validator() blocks every toolbar action.
        if (!validator()) {
            return;
        }
        String key = evt.getItemKey();
        switch (key) {
            case "bar_add":
                // 新增并打开模板添加页面
                String catelogId = this.getPageCache().get(FOCUS_NODE_ID);
                if (catelogId == null) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请选择分类后再操作。", "AnalysisDesignListPlugin_0",
                                    "epm-far-formplugin", new Object[0]));
                    return;
                }
                Map<String, Object> params = new HashMap();
                // Both ids are parsed from cached strings; openFormPage uses "fidm_template" as
                // the action id, so closedCallBack opens the designer for the id the add form
                // returns.
                params.put("modelId", Long.valueOf((String)this.getPageCache().get("dmmodelid")));
                params.put("templateCatalogId", Long.valueOf((String)this.getPageCache().get("focusnodeid")));
                String title = ResManager.loadKDString("新增看板", "AnalysisDesignListPlugin_1",
                        "epm-far-formplugin", new Object[0]);
                openFormPage("fidm_template", title, params);
                break;
            case "bar_delete":
                // deleteTemplate only runs checks and asks for confirmation; the deletion itself
                // happens in confirmCallBack.
                deleteTemplate();
                break;
            case "bar_copy":
                copyTempalte();
                break;
            case "bar_enable":
                // Enabling needs no confirmation; setStatus(true) saves at once.
                setStatus(true);
                break;
            case "bar_disable":
                // Only the first selected object is checked. An already disabled board gets a tip;
                // otherwise a confirm with id "disableTempalte_comfirm" leads to setStatus(false).
                DynamicObject[] tempObjs =
                        getSelectedTempDynaObjs(ResManager.loadKDString("请选择具体行。", "AnalysisDesignListPlugin_2",
                                "epm-far-formplugin", new Object[0]));
                if (tempObjs != null && !tempObjs[0].getBoolean("status")) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("分析设计已禁用。", "AnalysisDesignListPlugin_3",
                                    "epm-far-formplugin", new Object[0]));
                    return;
                }
                if (tempObjs != null) {
                    this.getView().showConfirm(String.format(
                            ResManager.loadKDString("禁用分析设计“%s”后将不能发布，确认禁用？",
                                    "AnalysisDesignListPlugin_4", "epm-far-formplugin", new Object[0]),
                            tempObjs[0].getString("name")), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("disableTempalte_comfirm", this));
                }
                break;
            case "bar_preview":
                // getSelectedIds already shows a tip and returns null when nothing is selected, so
                // that case needs no handling here.
                Object[] selectedIds = getSelectedIds();
                if (selectedIds != null) {
                    ModelInfo modelInfo = this.getDiscModel();
                    // Preview needs the disclosure model; when it is missing, a tip is shown and
                    // the switch is left.
                    if (Objects.isNull(modelInfo)) {
                        this.getView().showTipNotification(ResManager.loadKDString(
                                "您要读取的体系数据在系统中不存在，可能已被删除。",
                                "AnalysisDesignListPlugin_23", "epm-far-formplugin", new Object[0]));
                        break;
                    }
                    // Only the first selected board is previewed; the page id is passed along with
                    // the two model ids.
                    AnalysisServiceHelper.previewSelect(this, this.getDMModelId(), modelInfo.getId(),
                            this.getView().getPageId(), LongUtil.toLong(selectedIds[0]));
                }
                break;
            case "bar_refresh":
                // Order matters: the tree reloads first, then the read-only state of the focused
                // node is re-evaluated, then the list is re-queried with the current filter.
                this.refrushTree();
                this.refreshPermCache();
                this.refrushBillList();
                break;
            case "my_analysis":
                DynamicObject[] tempSelectObjs =
                        this.getSelectedTempDynaObjs(ResManager.loadKDString("请选择具体行。", "AnalysisDesignListPlugin_2",
                                "epm-far-formplugin", new Object[]{}));
                if (tempSelectObjs != null && tempSelectObjs.length > 0) {
                    // Publishing to my analysis is refused for a disabled board.
                    if (!tempSelectObjs[0].getBoolean("status")) {
                        this.getView().showTipNotification(ResManager
                                .loadKDString("请先启用当前分析看板后再发布。", "AnalysisDesignListPlugin_18",
                                        "epm-far-formplugin", new Object[0]));
                        return;
                    }
                    // The publish form's result is reported in closedCallBack under
                    // "far_myanalysis".
                    MyAnalysisHelper.openAdd(this, this.getDMModelId(), tempSelectObjs[0].getLong("id"));
                }
                break;
            case "subject_analysis":
                DynamicObject[] tempThemSelectObjs =
                        this.getSelectedTempDynaObjs(ResManager.loadKDString("请选择具体行。", "AnalysisDesignListPlugin_2",
                                "epm-far-formplugin", new Object[]{}));
                if (tempThemSelectObjs != null && tempThemSelectObjs.length > 0) {
                    // Same enabled check before theme publishing, whose result comes back under
                    // "far_themeanalysisboard".
                    if (!tempThemSelectObjs[0].getBoolean("status")) {
                        this.getView()
                                .showTipNotification(ResManager.loadKDString("选中的数据已被禁用。", "AnalysisDesignListPlugin_5",
                                        "epm-far-formplugin", new Object[0]));
                        return;
                    }
                    ThemeAnalysisHelper.openAdd(this, this.getDMModelId(), tempThemSelectObjs[0].getLong("id"));
                }
                break;
            case "bar_baseinfo":
                this.modifyBaseInfo();
                break;
            case "bar_import":
                // 获取左侧分类
                String catelogIdstr = this.getPageCache().get(FOCUS_NODE_ID);
                if (catelogIdstr == null) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请选择分类后再操作。", "AnalysisDesignListPlugin_0",
                                    "epm-far-formplugin", new Object[0]));
                    return;
                }
                // 跳转到导入分析看板模板界面
                Map<String, Object> params1 = new HashMap();
                // The import form receives the model under key "dmmodelid", while the add form
                // uses "modelId".
                params1.put("dmmodelid", Long.valueOf((String)this.getPageCache().get("dmmodelid")));
                params1.put("templateCatalogId", Long.valueOf((String)this.getPageCache().get("focusnodeid")));
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setFormId("far_analysisdesignimport");
                showParameter.setCustomParams(params1);
                // The callback id matches the branch in closedCallBack that refreshes the list and
                // reports success.
                showParameter.setCloseCallBack(new CloseCallBack(this, "far_analysisdesignimport"));
                this.getView().showForm(showParameter);
                break;
            case "bar_export":
                BillList billList = this.getView().getControl(BILL_LIST_AP);

                // Only the first selected row is exported, even when several are selected.
                ListSelectedRowCollection collection = billList.getSelectedRows();
                if (collection.isEmpty()) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请选择具体行。", "AnalysisDesignListPlugin_2",
                                    "epm-far-formplugin", new Object[0]));
                    return;
                }

                ListSelectedRow row = collection.get(0);
                exportTemplate(row);
                break;
            case "bar_importlog":
                // Opened without a close callback, so closing the log list triggers no refresh.
                Map<String, Object> params2 = new HashMap();
                params2.put("modelId", Long.valueOf((String)this.getPageCache().get("dmmodelid")));
                FormShowParameter showParameter1 = new FormShowParameter();
                showParameter1.getOpenStyle().setShowType(ShowType.Modal);
                showParameter1.setFormId("far_analysisimportloglist");
                showParameter1.setCustomParams(params2);
                this.getView().showForm(showParameter1);
                break;
            default:
                break;
        }
    }

    /**
     * Exports one board by primary key, using getModelId() rather than the disclosure model id.
     */
    private void exportTemplate(ListSelectedRow row) {
        AnalysisDesignExportPlugin exportPlugin =
                new AnalysisDesignExportPlugin(this.getModelId(), (Long)row.getPrimaryKeyValue());
        try {
            String url = exportPlugin.exportTemplate();
            // An empty URL leaves the page silent: no download starts and no message appears.
            if (StringUtils.isNotEmpty(url)) {
                // The client downloads the exported file through this action; the success message
                // quotes the row's number.
                getClientViewProxy().addAction("download", url);
                // 导出成功
                this.getView()
                        .showSuccessNotification(String.format(
                                ResManager.loadKDString("分析看板 “%1$s” 导出成功。", "AnalysisDesignListPlugin_24",
                                        "epm-far-formplugin", new Object[0]),
                                row.getNumber()));
            }
        } catch (Exception e) {
            // 导出失败
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    private void modifyBaseInfo() {
        Object[] selectedIds = getSelectedIds();
        // getSelectedIds returns null on an empty selection and has already shown a tip.
        if (selectedIds == null || selectedIds.length <= 0) {
            return;
        }
        Object templateID = selectedIds[0];
        openAnalysisBaseInfo(templateID);
    }

    private void refreshPermCache() {
        // Drops the cached read-only list so it is not reused after the refresh.
        getPageCache().remove("readonlylist");
        String nodeId = (String)this.getPageCache().get(FOCUS_NODE_ID);
        // A read-only focused node stores "2" in "nodeperm"; listRowClick then leaves button
        // states alone for every row. Any other node stores "3".
        if (!StringUtils.isEmpty(nodeId) && isNodeReadOnly(nodeId)) {
            this.getPageCache().put("nodeperm", "2");
            setButtonEnable(Boolean.FALSE, Boolean.TRUE);
            return;
        }
        // 更新当前节点权限
        this.getPageCache().put("nodeperm", "3");
        setButtonEnable(Boolean.TRUE, Boolean.TRUE);
    }

    /**
     * 行点击
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        if (billList.getSelectedRows().size() > 0
                && !StringUtils.equals("2", this.getPageCache().get("nodeperm"))) {// selectNodeId可能为0
            // Defaults to 0 when the list returns no primary key array.
            Long selectNodeId = 0L;
            Object[] selectNodeIds;
            if ((selectNodeIds = billList.getSelectedRows().getPrimaryKeyValues()) != null) {
                selectNodeId = LongUtil.toLong(selectNodeIds[0]);
            }
            DynamicObject template = BusinessDataServiceHelper.loadSingle(selectNodeId, "fidm_template");
            // Catalog read-only status is checked before the per-board permission, and it takes
            // precedence.
            String cataLogId = template.getString("templatecatalog.id");
            final boolean isCatalogOnlyRead = isNodeReadOnly(cataLogId);
            if (isCatalogOnlyRead) {
                setButtonEnable(Boolean.FALSE, Boolean.TRUE);
                getPageCache().put("template", "true");
            } else {
                String perm = PermClassEntityHelper.getSingleDiscPermission("fidm_template",
                        selectNodeId, this.getDMModelId(), this.getUserId(), "fidmmodel", getBizAppId());
                // The permission string must be numeric, or Integer.parseInt throws.
                if (PermEnum.READONLY.getValue() == Integer.parseInt(perm)) {
                    setButtonEnable(Boolean.FALSE, Boolean.FALSE);
                    getPageCache().put("template", "true");
                } else {
                    setButtonEnable(Boolean.TRUE, Boolean.FALSE);
                    getPageCache().put("template", "false");
                }
            }
        } else if (billList.getSelectedRows().size() == 0
                && !StringUtils.equals("2", this.getPageCache().get("nodeperm"))) {
            this.setButtonEnable(Boolean.TRUE, Boolean.FALSE);
        }
    }

    /**
     * 复制模板表单服务
     */
    private void copyTempalte() {
        // Copies the first selected board. Its number and name get "copy" appended: number "A01"
        // becomes "A01copy".
        DynamicObject[] tempObjs = getSelectedTempDynaObjs(ResManager.loadKDString("请选择具体行。", "AnalysisDesignListPlugin_2", "epm-far-formplugin", new Object[0]));
        if (tempObjs != null) {
            String newNumber = tempObjs[0].getString("number").concat("copy");
            String newName = tempObjs[0].getString("name").concat("copy");
            // Number uniqueness is checked only within the board's own model.
            QFilter qf = new QFilter("model", "=", tempObjs[0].getLong("model.id"));
            qf.and("number", "=", newNumber);

            // A number over 50 or a name over 100 characters cannot be saved. The user is asked to
            // rename instead; on Yes, confirmCallBack opens the rename form.
            if (newNumber.length() > 50 || newName.length() > 100) {
                this.getView().showConfirm(ResManager.loadKDString("编码或名称超过长度限制，请重新命名。", "AnalysisDesignListPlugin_6", "epm-far-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("copyTempalte_comfirm", this));
            } else if (QueryServiceHelper.exists("fidm_template", qf.toArray())) {
                this.getView().showConfirm(ResManager.loadKDString("编码已存在，请重新命名。", "AnalysisDesignListPlugin_7", "epm-far-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("copyTempalte_comfirm", this));
            } else {
                // With no conflict, the copy is made directly and the list is refreshed so it
                // shows.
                AnalysisCommonOperateHelper.copyTempalte(tempObjs[0], newNumber, newName, getBizAppId());
                this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "AnalysisDesignListPlugin_8", "epm-far-formplugin", new Object[0]));
                this.refrushBillList();
            }
        }
    }

    /**
     * Builds the parameters for the rename-and-copy form from the first selected board, with type
     * "generate". Returns null when nothing is selected.
     */
    private Map<String, Object> buildOpenFormPageParams() {
        Object[] selectedIds = getSelectedIds();
        if (selectedIds != null) {
            Map<String, Object> params = new HashMap();
            params.put("modelId", Long.valueOf((String)this.getPageCache().get("dmmodelid")));
            params.put("templateId", selectedIds[0]);
            params.put("type", "generate");

            return params;
        }
        return null;
    }

    /**
     * 显示确认框
     */
    private void deleteTemplate() {
        Object[] selectedIds = getSelectedIds();
        if (selectedIds != null) {
            BillList billList = this.getView().getControl(BILL_LIST_AP);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(selectedIds[0], billList.getEntityType());
            Boolean status = dynamicObject.getBoolean("status");
            if (status) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("当前看板已启用，请先禁用后再删除。",
                                "AnalysisDesignListPlugin_20", "epm-far-formplugin", new Object[0]));
                return;
            }
            // 当前看板已在其他页签中打开时不允许删除
            IFormView mainPageView = this.getView().getMainView();
            if (Objects.nonNull(mainPageView)) {
                // This page id is built the same way as in showAnyliscTemplateEdit, so a designer
                // tab already open for this board is found here.
                String pageId = this.getView().getPageId() + selectedIds[0] + "far_analysisdesign";
                IFormView openTemplateView = mainPageView.getView(pageId);
                if (Objects.nonNull(openTemplateView)) {
                    String templateNum = dynamicObject.getString("number");
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString(
                                    "当前看板已在其他页签中打开，请先关闭分析看板“%s”页签。",
                                    "AnalysisDesignListPlugin_21", "epm-far-formplugin",
                                    new Object[0]),
                            templateNum));
                    return;
                }
            }
            // 判断当前操作的记录是否被独占使用了
            Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(String.valueOf(selectedIds[0]),
                    "far_analysisdesign", "ANALYSIS_DESIGN");
            if (Objects.nonNull(lockInfo)) {
                String lockedUserId = lockInfo.get("userid");
                // The lock's user id is parsed with Long.parseLong, so it must be numeric.
                Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(Long.parseLong(lockedUserId));
                String currentUserName = (String) userInfo.get("name");
                String templateNum = dynamicObject.getString("number");
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("“%1$s”：“%2$s”正在编辑该记录，请稍后再试或联系管理员。",
                                "AnalysisDesignListPlugin_22", "epm-far-formplugin",
                                new Object[0]),
                        templateNum, currentUserName));
                return;
            }
            this.getView().showConfirm(ResManager.loadKDString("请确认是否删除？", "AnalysisDesignListPlugin_9",
                    "epm-far-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("deleteTemplate_comfirm", this));
        }
    }

    /**
     * Saves the first selected board as enabled or disabled. Enabling an already enabled board
     * only shows a tip; the disable path was already checked in itemClick.
     */
    private void setStatus(boolean status) {
        DynamicObject[] tempObjs = getSelectedTempDynaObjs(ResManager.loadKDString("请选择具体行。", "AnalysisDesignListPlugin_2", "epm-far-formplugin", new Object[0]));
        if (tempObjs != null) {
            if (status && tempObjs[0].getBoolean("status")) {
                this.getView().showTipNotification(ResManager.loadKDString("分析设计已启用。", "AnalysisDesignListPlugin_10", "epm-far-formplugin", new Object[0]));
                return;
            }
            // Written as "1" or "0", and read back through getBoolean.
            tempObjs[0].set("status", status ? "1" : "0");
            try {
                SaveServiceHelper.save(tempObjs);
                if (status) {
                    this.writeOpLog(OperationResult.SUCCESS, OperationName.ENABLE, tempObjs[0]);
                    this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "AnalysisDesignListPlugin_11", "epm-far-formplugin", new Object[0]));
                } else {
                    this.writeOpLog(OperationResult.SUCCESS, OperationName.DISABLE, tempObjs[0]);
                    this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "AnalysisDesignListPlugin_12", "epm-far-formplugin", new Object[0]));
                }
            } catch (Exception e) {
                if (status) {
                    this.writeOpLog(OperationResult.FAILURE, OperationName.ENABLE, tempObjs[0]);
                } else {
                    this.writeOpLog(OperationResult.FAILURE, OperationName.DISABLE, tempObjs[0]);
                }
                // The failure is logged and then rethrown so the error still surfaces; the list
                // refresh below runs only after a successful save.
                throw e;
            }

            this.refrushBillList();
        }
    }

    /**
     * 删除模板服务
     */
    private void doDeleteTemplate() {
        Object[] selectedIds = getSelectedIds();
        if (selectedIds == null) {
            return;
        }
        QFilter filter = new QFilter("id", "in", selectedIds[0]);
        DeleteServiceHelper.delete("fidm_template", filter.toArray());

        QFilter permFilter = new QFilter("entityid", "in", selectedIds[0]);
        permFilter.and("fidmmodel", "=", this.getDMModelId());
        DeleteServiceHelper.delete("bcm_permclass_entity", permFilter.toArray());

        QFilter qf = new QFilter("template", "=", selectedIds[0]);
        DeleteServiceHelper.delete("fidm_report", qf.toArray());

        QFilter chapterfilter = new QFilter("template", "=", selectedIds[0]);
        // Chapter ids are read before the chapters are deleted, because variables and datasets are
        // matched by chapterid.
        DynamicObjectCollection chapters = QueryServiceHelper.query("fidm_chapter", "id", chapterfilter.toArray());

        // 章节列表
        List<Long> chapterIds = new ArrayList<>(2);
        chapters.stream().forEach(m -> chapterIds.add(m.getLong("id")));

        // 3.删除章节关联的模块
        for (Long chapterId : chapterIds) {
            // 3.1加载章节单据，取出分录中引用的模块
            DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
            DynamicObjectCollection chapterModules = chapter.getDynamicObjectCollection("entryentity");
            // Zero ids (entries with no module) are dropped and duplicates removed, so each module
            // is deleted once.
            List<Long> moduleIds = chapterModules.stream().map(e -> e.getLong("module.id")).filter(e -> (!e.equals(0L))).distinct().collect(Collectors.toList());
            // The delete is skipped when a chapter references no modules, so no query runs with an
            // empty "in" list.
            if (moduleIds.size() > 0) {
                DeleteServiceHelper.delete("fidm_modulerepository", new QFilter[] {new QFilter("id", "in", moduleIds)});
            }

        }

        // 3.2 删除报告变量
        DeleteServiceHelper.delete("fidm_disc_variable", new QFilter("chapterid", "in", chapterIds).toArray());
        // 3.3 删除报告数据集
        DeleteServiceHelper.delete("fidm_dataset", new QFilter("chapterid", "in", chapterIds).toArray());
        // 3.4 删除报告章节
        DeleteServiceHelper.delete("fidm_chapter", chapterfilter.toArray());

        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AnalysisDesignListPlugin_13", "epm-far-formplugin", new Object[0]));
        this.refrushBillList();
    }

    /**
     * Shows the "select a row" tip and returns null when nothing is selected; otherwise it returns
     * every selected key, and callers use index 0.
     */
    private Object[] getSelectedIds() {
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        if (billList.getSelectedRows().size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择具体行。", "AnalysisDesignListPlugin_2", "epm-far-formplugin", new Object[0]));
            return null;
        }
        return billList.getSelectedRows().getPrimaryKeyValues();
    }

    /**
     * 监听返回值，刷新列表
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Each action id equals the id given when the child form was opened.
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // The add form returns the new board's id as a Long, which opens it in the designer; the
        // list is refreshed either way.
        if (actionId.equals("fidm_template")) {
            if (returnData != null) {
                showAnyliscTemplateEdit((Long)returnData);
            }
            this.refrushBillList();
        } else if (actionId.equals("far_analysiscopy") && returnData != null) {
            this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "AnalysisDesignListPlugin_8", "epm-far-formplugin", new Object[0]));
            this.refrushBillList();
        } else if (Objects.equals("far_myanalysis", actionId)) {
            if (Objects.nonNull(returnData)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("发布成功。", "AnalysisDesignListPlugin_14", "epm-far-formplugin", new Object[0]));
            }
        } else if (Objects.equals("far_themeanalysisboard", actionId)) {
            if (Objects.nonNull(returnData)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("发布成功。", "AnalysisDesignListPlugin_14", "epm-far-formplugin", new Object[0]));
            }

        } else if (actionId.equals("fidm_tmpl_modifyBaseInfo") && returnData != null) {

            this.refrushBillList();
        } else if (Objects.equals("far_analysis_preview", actionId) || Objects.equals("far_preview_config", actionId)) {
            if (Objects.nonNull(returnData)) {
                Object[] selectedIds = this.getSelectedIds();
                // Needs the list selection to still exist; otherwise nothing is shown.
                if (selectedIds == null || selectedIds.length == 0) {
                    return;
                }
                Map<String, String> returnInfo = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(String.valueOf(returnData));
                String previewResult = returnInfo.get("previewresult");
                if (Objects.nonNull(previewResult)){
                    AnalysisServiceHelper.previewWindow(this, this.getDMModelId(), previewResult, LongUtil.toLong(selectedIds[0]));
                }
            }
        } else if ("openAnalysisBaseInfo".equals(actionId)) {
            // The list refreshes even on cancel; the success message only appears when data came
            // back.
            this.refrushBillList();
            if (Objects.nonNull(returnData)) {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("保存成功。", "AnalysisTemplateInfoPlugin_0", "epm-far-formplugin", new Object[0]));
            }
        } else if ("far_analysisdesignimport".equals(actionId)) {
            // Refreshes after import whatever the result; the message requires returned data.
            this.refrushBillList();
            if (Objects.nonNull(returnData)) {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("分析看板导入成功。", "AnalysisDesignImportPlugin_7", "epm-far-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 确认框回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        // The board's id, number and name are read before deletion, so the log can record its
        // number after the record is gone.
        if ("deleteTemplate_comfirm".equals(callBackId) && mbce.getResult().equals(MessageBoxResult.Yes)) {
            Object[] selectedIds = this.getSelectedIds();
            if (Objects.isNull(selectedIds)) {
                return;
            }
            QFilter filter = new QFilter("id", "in", selectedIds[0]);
            DynamicObject template = QueryServiceHelper.queryOne("fidm_template", "id,number,name", new QFilter[] {filter});
            try {
                this.doDeleteTemplate();
                this.writeOpLog(OperationResult.SUCCESS, OperationName.DELETE, template);
            } catch (Exception e) {
                this.writeOpLog(OperationResult.FAILURE, OperationName.DELETE, template);
                // The failure is logged and then rethrown so the error still surfaces.
                throw e;
            }
        } else if ("copyTempalte_comfirm".equals(callBackId) && mbce.getResult().equals(MessageBoxResult.Yes)) {
            // On Yes, the rename form opens for the first selected board; its result is handled
            // under "far_analysiscopy".
            Map<String, Object> preview = this.buildOpenFormPageParams();
            if (preview != null) {
                openFormPage("far_analysiscopy",
                        ResManager.loadKDString("编码名称维护", "AnalysisDesignListPlugin_15", "epm-far-formplugin", new Object[0]), preview);
            }
        } else if ("disableTempalte_comfirm".equals(callBackId) && mbce.getResult().equals(MessageBoxResult.Yes)) {
            // On Yes, disables the first selected board.
            this.setStatus(false);
        } else if ("settingmodel".equals(callBackId)) {
            ListShowParameter lShowParameter = new ListShowParameter();
            lShowParameter.setBillFormId("fidm_model");
            Map<String, Object> parameter=new HashMap<>(8);

            lShowParameter.setCustomParams(parameter);
            lShowParameter.setCustomParam("billFormId", "fidm_model");
            lShowParameter.setCustomParam("ServiceAppId", this.getView().getFormShowParameter().getServiceAppId());
            lShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(lShowParameter);
            this.getView().invokeOperation("close");
        }
    }

    @Override
    protected void refrushBillList() {
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        QFilter filter = new QFilter("model", "=", this.getDMModelId());
        getCatalogqFilter(filter);
        // 增加权限限制
        this.addPermClassFilter(filter);
        // Clearing first keeps a stale selection from surviving a filter change, so toolbar
        // actions never act on hidden rows.
        billList.clearSelection(); // 刷新前先清除原有选中行
        // Rows are sorted by sequence, then by number.
        billList.setFilterParameter(new FilterParameter(filter, "sequence asc,number asc"));
        billList.refresh();
    }

    /**
     * Adds a "not in" condition for the board ids stored under key "1" of the permission map for
     * this user, model and app.
     */
    private void addPermClassFilter(QFilter qFilter) {
        List<Long> noPermIds = new ArrayList<>();
        noPermIds.addAll(PermClassEntityHelper
                .getDiscPermissionMap("fidm_template", this.getDMModelId(), this.getUserId(), getBizAppId())
                .get("1"));
        qFilter.and(new QFilter("id", "not in", noPermIds));
    }

    /**
     * 设置分类查询过滤；
     * 
     * @param filter
     */
    private void getCatalogqFilter(QFilter filter) {
        // 获取当前选中的模板节点
        String nodeId = (String)this.getPageCache().get(FOCUS_NODE_ID);
        if (nodeId != null) {
            QFilter qFilter1 = new QFilter(TEMPLATE_CATALOG, "=", LongUtil.toLong(nodeId));

            // 是否包含子节点
            boolean isallchild = Boolean.parseBoolean(this.getModel().getValue(TREE_CHECK_BOX).toString());
            if (isallchild) {
                @SuppressWarnings("unchecked")
                List<Map<String, String>> treeList =
                        (List<Map<String, String>>)SerializationUtils.fromJsonString(this.getPageCache().get("treelist"),
                                List.class);

                List<String> list = new ArrayList<>(16);
                queryAllChildNodeList(nodeId, treeList, list);
                // The "in" branch is added only when descendants were found, so the query never
                // has an empty list.
                if (list.size() > 0) {
                    qFilter1.or(TEMPLATE_CATALOG, "in", LongUtil.toLongList(list));
                }
            }
            filter.and(qFilter1);
        } else {
            // 控制分类为空时不显示数据
            filter.and(new QFilter("1", "!=", 1));
        }
    }

    /** 超链打开看板 **/
    public void hyperLinkClick(HyperLinkClickEvent arg) {
        BillListHyperLinkClickEvent e = (BillListHyperLinkClickEvent)arg;
        ListSelectedRow currentRow = e.getCurrentRow();
        showAnyliscTemplateEdit((Long)currentRow.getPrimaryKeyValue());
    }

    /**
     * Opens a board in the designer. A page id built from this page id, the board id and
     * "far_analysisdesign" is deterministic, so a tab already open for the board is activated
     * instead of duplicated.
     */
    private void showAnyliscTemplateEdit(Long templateId) {

        IFormView mainPageView = this.getView().getMainView();
        IFormView parentView = this.getView().getParentView(); // 所属父主界面；
        String pageId = this.getView().getPageId() + templateId + "far_analysisdesign";
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            // Pushes the pending client actions so the activation takes effect.
            this.getView().sendFormAction(childFormView);
        } else {

            // 构建参数
            Map<String, Object> customParams = new HashMap<>(8);

            // Loads only id, name and number; a default chapter id is also looked up so the
            // designer opens on a chapter.
            DynamicObject templateDy = BusinessDataServiceHelper.loadSingleFromCache(templateId,
                    "fidm_template", "id, name, number");
            customParams.put("templateID", templateDy.get("id"));
            customParams.put("number", templateDy.getString("number"));
            customParams.put("fileName", templateDy.getString("name"));
            customParams.put("appId", getBizAppId());
            customParams.put("chapterId",
                    AnalysisServiceHelper.getDefaultChapterId(this.getDMModelId(), templateId).toString());
            customParams.put("dmmodelid", this.getDMModelId());
            // Carries the read-only flag cached by listRowClick into the designer.
            customParams.put("template", getPageCache().get("template"));

            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("far_analysisdesign");
            formShowParameter.setCustomParams(customParams);
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCaption(templateDy.getString("name"));
            formShowParameter.setPageId(pageId);
            // The tab is opened through the parent view. With no parent view, nothing opens.
            if (parentView != null) {
                parentView.showForm(formShowParameter);
                this.getView().sendFormAction(parentView);
            }
        }
    }

    /**
     * For catalog add, modify, delete, up and down it shows a read-only tip when
     * "categoryReadOnly" is cached. super.checkPerm still runs afterwards, so the tip alone does
     * not stop the operation.
     */
    @Override
    public void checkPerm(String opkey) {
        // 若catagoryReadOnly不为空，则对新增、移动、修改、删除分类提示：
        if ((opkey.equals("btn_addnew") || opkey.equals("btn_modify") || opkey.equals("btn_delete")
                || opkey.equals("btn_up") || opkey.equals("btn_down"))
                && this.getPageCache().get("categoryReadOnly") != null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("当前分类您仅有“只读”权限，不能进行此操作。",
                            "AnalysisDesignListPlugin_16", "epm-far-formplugin", new Object[0]));
        }
        super.checkPerm(opkey);
    }

    private void openAnalysisBaseInfo(Object templateID) {
        final FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        // 基本信息表单标识
        param.setFormId("far_analysis_baseinfo");
        // 名称
        param.setCaption(ResManager.loadKDString("基本信息", "AnalysisDesignListPlugin_17", "epm-far-formplugin", new Object[0]));
        param.setCustomParam("analysis_id", templateID);
        // The model id is passed only when the model field has a value.
        if (Objects.nonNull(this.getModel().getValue(CTL_MODEL))) {
            Long modelId = LongUtil.toLong(((DynamicObject)this.getModel().getValue(CTL_MODEL)).getLong("id"));
            // 赋值模型
            param.setCustomParam("model", modelId);
        }
        // Passes the cached read-only flag; the form's result returns under
        // "openAnalysisBaseInfo".
        param.setCustomParam("template", getPageCache().get("template"));
        param.setCloseCallBack(new CloseCallBack(this, "openAnalysisBaseInfo"));
        // The app id is taken from this form's own custom parameter.
        param.setAppId((String)this.getFormCustomParam("appId"));
        this.getView().showForm(param);
    }

    /**
     * Opens a modal child form whose close action id equals its form id, so closedCallBack can
     * branch on the form id.
     */
    private void openFormPage(String formId, String caption, Map<String, Object> params) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        // Adds "classname" into the caller's own map before it is passed as the form's parameters.
        params.put("classname", AnalysisDesignListPlugin.class.getName());
        formShowParameter.setCustomParams(params);
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(caption);
        CloseCallBack closeCallBack = new CloseCallBack(this, formId);
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public String getModelSign() {
        // Same key as CTL_MODEL.
        return "modelbd";
    }

    /**
     * Logs an operation on a board under the analysis-design category; a null board is logged with
     * an empty number.
     */
    private void writeOpLog(OperationResult result, OperationName opName, DynamicObject template) {
        String templateNumber = template != null ? template.getString("number") : "";
        super.writeOpLog(OperationCategory.ANALYSIS_DESIGN, opName, result,
                "far_analysisdesign", templateNumber);
    }
}
