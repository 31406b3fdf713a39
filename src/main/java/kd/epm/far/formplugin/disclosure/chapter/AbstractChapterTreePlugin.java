/*
 * Manages a chapter-category tree shown beside a bill list, and handles adding, editing, deleting
 * and reordering categories. The page cache holds the shared state between requests: the focused
 * node id, the root node id, and the permission-tagged category list stored as JSON. initTree
 * fills all three, and click, isCataLogReadOnly and newCatalog read them back. Add and edit open a
 * modal form whose close callback reloads the tree, and delete runs only after a confirm dialog.
 * Moving a category up or down first renumbers siblings if any has sequence 0, then swaps its
 * sequence with the nearest sibling and rebuilds the tree.
 */
package kd.epm.far.formplugin.disclosure.chapter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.AppCatalogTypeEnum;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.base.DisclosureTreeHelper;
import kd.epm.far.business.fidm.base.dto.DisclosureTreeDto;
import kd.epm.far.business.fidm.chapter.ChapterCatalogHelper;
import kd.epm.far.business.fidm.perm.PermClassChapterRepositoryHelper;
import kd.epm.far.common.common.enums.Permission.DataTypeEnum;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMListPlugin;

public class AbstractChapterTreePlugin extends AbstractBaseDMListPlugin{

    /**
     * Key of the tree control, used for the click listener, for rebuilding the tree and for
     * reading its focus and selection state.
     */
    protected static final String CATALOG_TREE = "catalog_tree";

    /**
     * Lower-cased keys that are refused in click when the focused category is read-only; clicks on
     * any other key skip the permission check.
     */
    protected Set<String> permControlButton = new HashSet<>(Arrays.asList("btn_addnew", "btn_modify",
                                                                              "btn_delete", "btn_up", "btn_down"));

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void initialize() {
        DisclosureFormHelper.resetAppId(this.getView());
        super.initialize();
        addListeners();
    }

    @Override
    public String getModelSign() {
        return "model";
    }

    protected void addListeners(){
        this.addClickListeners("btn_addnew", "btn_delete", "btn_modify", "btn_up", "btn_down");

        TreeView tview = this.getControl(CATALOG_TREE);
        // The focus is cached before the permission check and the list refresh, so both of them
        // see the node that was just clicked.
        tview.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                setFocusCataLog(evt.getNodeId().toString());
                if (isCataLogReadOnly(evt.getNodeId().toString())){
                    AbstractChapterTreePlugin.this.setButtonEnable(false);
                } else{
                    AbstractChapterTreePlugin.this.setButtonEnable(true);
                }
                refreshBillList();
            }
        });
    }

    /**
     * 设置按钮是否可用
     */
    protected void setButtonEnable(boolean isEnable){
        // Toggles the bar_delete, bar_enable and bar_disable toolbar items, which are separate
        // from the btn_ keys checked in click.
        this.getView().setEnable(isEnable, new String[] {"bar_delete", "bar_enable", "bar_disable"});
    }

    /**
     * 获取当前选中的章节分类节点ID，如果没有，则返回null
     */
    protected String getFocusCataLog(){
        String nodeId = (String) this.getPageCache().get("focusnodeid");
        return nodeId;
    }


    /**
     * An empty id removes the cache entry instead of storing a blank value, so that
     * getFocusCataLog returns null.
     */
    protected void setFocusCataLog(String nodeId){
        if (StringUtils.isEmpty(nodeId)){
            this.getPageCache().remove("focusnodeid");
        } else{
            this.getPageCache().put("focusnodeid", nodeId);
        }
    }


    /**
     * 获取当前树的根节点ID
     */
    protected String getRootNode() {
        String nodeId = (String) this.getPageCache().get("headnodeid");
        return nodeId;
    }


    /**
     * Same rule as setFocusCataLog: an empty id clears the cached root id.
     */
    protected void setRootNode(String nodeId) {
        if (StringUtils.isEmpty(nodeId)) {
            this.getPageCache().remove("headnodeid");
        } else {
            this.getPageCache().put("headnodeid", nodeId);
        }
    }

    /**
     * Each call parses a new list from the cached JSON, so changes to the returned list are kept
     * only if they are passed back to setTreeList. When nothing is cached, the result is an empty
     * list, not null.
     */
    protected List<DisclosureTreeDto> getTreeList(){
        String data = (String) this.getPageCache().get("treelist");
        if (StringUtils.isEmpty(data)){
            return new ArrayList<DisclosureTreeDto>(1);
        } else{
            return JSONArray.parseArray(data, DisclosureTreeDto.class);
        }

    }

    /**
     * A null or empty list removes the cache entry, and getTreeList then returns an empty list.
     */
    protected void setTreeList(List<DisclosureTreeDto> catalogs){
        if (catalogs == null || catalogs.size() == 0){
            this.getPageCache().remove("treelist");
        } else{
            this.getPageCache().put("treelist", JSON.toJSONString(catalogs));
        }
    }


    /**
     * Loads the permission-filtered categories of the current model and builds the tree under the
     * root that DisclosureTreeHelper finds. If there is no root, the method returns and leaves the
     * tree and all cached ids unchanged. Focus falls back to the root when focusNodeId is null or
     * not found in the tree. For example, after a delete, refreshTreeAndList(null) lands on the
     * root.
     */
    protected void initTree(String focusNodeId){
        Long dmModelId = getDMModelId();
        List<DisclosureTreeDto> catalogs = PermClassChapterRepositoryHelper.getChapterRepositoryList(dmModelId);
        DisclosureTreeDto rootDto = DisclosureTreeHelper.getRoot(catalogs);

        if (rootDto == null){
            return;
        }
        TreeNode root = new TreeNode();
        root.setId(rootDto.getId());
        root.setParentid("");
        // The root always shows this fixed localized label, whatever name is stored on the root
        // record.
        root.setText(ResManager.loadKDString("章节分类","ChapterRepoChapterCategory_0",
                "epm-far-formplugin"));
        DisclosureTreeHelper.setEntryNode(root, catalogs, rootDto.getId());
        DisclosureTreeHelper.spreadAllNode(root);
        // The list is cached so that later permission checks and edits can look up nodes without
        // another query.
        setTreeList(catalogs);

        TreeView tree = this.getControl(CATALOG_TREE);
        // Existing nodes are cleared first; otherwise each rebuild would add a second root.
        tree.deleteAllNodes();
        tree.addNode(root);

        TreeNode focusNode = DisclosureTreeHelper.findFocusNodeById(root, focusNodeId);

        if (focusNode == null) {
            focusNode = root;
        }

        tree.focusNode(focusNode);
        this.setRootNode(rootDto.getId());
        this.setFocusCataLog(focusNode.getId());
    }



    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();

        // If the base validation fails, the click stops before any focus or permission check.
        if (!validator()){
            return;
        }

        String nodeId = getFocusCataLog();
        String headId = getRootNode();

        // Every button needs a focused category, which comes from the page cache filled by
        // initTree or by a tree click.
        if (StringUtils.isEmpty(nodeId)){
            this.getView().showTipNotification(ResManager.loadKDString("请先选中章节分类树节点后再操作。","AbstractChapterTreePlugin_11",
                    "epm-far-formplugin"));
            return;
        }

        // Keys are lower-cased so that the check matches the lower-case entries in
        // permControlButton.
        if (permControlButton.contains(c.getKey().toLowerCase(Locale.ENGLISH)) && this.isCataLogReadOnly(nodeId)){
            this.getView().showTipNotification(ResManager.loadKDString("当前章节分类您仅有“只读”权限，不能进行此操作。","AbstractChapterTreePlugin_12",
                    "epm-far-formplugin"));
            return;
        }


        switch (c.getKey().toLowerCase(Locale.ENGLISH)) {
            case "btn_addnew":
                newCatalog(nodeId, true);
                break;

            case "btn_delete":
                // The root is found by comparing the focused id with the cached root id.
                if (nodeId.equals(headId)){
                    this.getView().showTipNotification(ResManager.loadKDString("根节点不能删除。","AbstractModuleTreePlugin_1",
                            "epm-far-formplugin"));
                    return;
                }
                // Nothing is deleted here; confirmCallBack does the deletion when it receives the
                // "deletecatalog_comfirm" callback id.
                this.getView().showConfirm(ResManager.loadKDString("被删章节分类下的章节将会被移动到其直接上级章节分类上，是否继续删除？","AbstractChapterTreePlugin_15",
                    "epm-far-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deletecatalog_comfirm", this));
                break;

            case "btn_modify":
                if (nodeId.equals(headId)){ //不能编辑根
                    this.getView().showTipNotification(ResManager.loadKDString("根节点不能编辑。","AbstractModuleTreePlugin_13",
                            "epm-far-formplugin"));
                    return;
                }
                newCatalog(nodeId, false);
                break;

            case "btn_up":
            case "btn_down":
                if (nodeId.equals(headId)){
                    this.getView().showTipNotification(ResManager.loadKDString("根节点不能移动。","AbstractModuleTreePlugin_14",
                            "epm-far-formplugin"));
                    return;
                }
                // Moves act on the tree's selected node, not on the cached focus id.
                downAndUpMember(c.getKey().toLowerCase(Locale.ENGLISH));
                break;
        }
    }


    /**
     * A node that is missing from the cached list is treated as writable. A node is read-only only
     * when its permission type equals the READ index, compared without regard to case.
     */
    protected boolean isCataLogReadOnly(String nodeId){
        List<DisclosureTreeDto> treeDtos = getTreeList();
        DisclosureTreeDto treeDto = DisclosureTreeHelper.findDtoById(treeDtos, nodeId);
        if (treeDto == null){ //没有权限控制
            return false;
        }
        if (DataTypeEnum.READ.getIndex().equalsIgnoreCase(treeDto.getPermClassType())){
            return true; //只读
        } else{
            return false;
        }
    }


    /**
     * Takes the last id in the selection list. For example, a selection of [a, b] moves b. With no
     * selection it shows a tip and does nothing.
     */
    protected void downAndUpMember(String key) {
        TreeView treeView = (TreeView) this.getView().getControl("catalog_tree");
        TreeView.TreeState treeState = treeView.getTreeState();
        List<String> selectNodeIds = treeState.getSelectedNodeId();
        if (selectNodeIds == null || selectNodeIds.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一个章节分类。", "AbstractChapterTreePlugin_16",
                    "epm-far-formplugin"));
            return;
        }

        String selectedNodeId = selectNodeIds.get(selectNodeIds.size() - 1);
        if ("btn_up".equals(key)) {
            // Renumbering runs before the move so that siblings with sequence 0 have real
            // positions to swap.
            checkCatalogSeq(selectedNodeId);
            moveCatalogUp(selectedNodeId, getCatalogEntryEntity());
        } else    if ("btn_down".equals(key)) {
            checkCatalogSeq(selectedNodeId);
            moveCatalogDown(selectedNodeId, getCatalogEntryEntity());
        }


    }



    /**
     * Looks up the node's parent and renumbers that parent's children when any of them has
     * sequence 0.
     */
    protected void checkCatalogSeq(String selectNodeId) {
        String parentId = queryParentId(selectNodeId, getCatalogEntryEntity());
        dealChildSeq(parentId);// 判断当前非根节点的字节点是否有序号为0的情况来调整序号的初始值
    }

    /**
     * Swaps the node's sequence with the sibling just above it. That sibling has the same parent
     * and the current app's catalog type, and has the largest sequence below the node's. For
     * example, a node at 3 with siblings at 1, 2 and 5 swaps with the one at 2. The node then has
     * 2 and the sibling has 3. Both rows are saved in one call, and the tree is rebuilt with the
     * moved node focused.
     */
    protected void moveCatalogUp(String id, String formId) {
        // These new objects serve only to get the entity type name, and the load on the next line
        // replaces the first one.
        DynamicObject dyTree = BusinessDataServiceHelper.newDynamicObject(formId);
        DynamicObject dyTree2 = BusinessDataServiceHelper.newDynamicObject(formId);
        dyTree = BusinessDataReader.loadSingle(id, EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));
        int seq = getDSeq(Long.parseLong(id), formId);
        // Sequence 1 counts as the top. getDSeq also returns 1 when the row is not found, so a
        // missing row gets this same tip.
        if (seq == 1) {
            this.getView().showTipNotification(ResManager.loadKDString("该章节分类已是当前父节点的最顶层，不能上移。","AbstractChapterTreePlugin_17",
                    "epm-far-formplugin"));
            return;
        }
        QFilter qf1 = new QFilter("sequence", "<", dyTree.getInt("sequence"));
        String parentId = queryParentId(id, formId);
        QFilter filter = new QFilter("parent", "=", LongUtil.toLong(parentId));
        QFilter catalogtype = new QFilter("catalogtype", "=", AppCatalogTypeEnum.getCatalogByAppId(getBizAppId()).getType());
        QFilter[] filters = new QFilter[]{qf1, filter, catalogtype};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), formId, "id,sequence",
                filters, "sequence desc", 1);

        // A sequence of 0 skips the swap without any message.
        if (seq != 0) {
            if (dcs != null && dcs.size() > 0) {
                dyTree2 = BusinessDataReader.loadSingle(dcs.get(0).get("id"), EntityMetadataCache
                        .getDataEntityType(dyTree.getDynamicObjectType().getName()));
                int seq2 = dyTree2.getInt("sequence");
                dyTree2.set("sequence", seq);
                dyTree.set("sequence", seq2);
                // Both records go through one save call, so the two sequences are written
                // together.
                SaveServiceHelper.save(dyTree.getDataEntityType(), new Object[]{dyTree, dyTree2});
                initTree(id);
                writeOpLog(OperationResult.SUCCESS, OperationName.CATALOG_MOVE_UP, dyTree);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("该章节分类已是当前父节点的最顶层，不能上移。","AbstractChapterTreePlugin_17",
                        "epm-far-formplugin"));
            }
        }

    }
    /**
     * Returns the parent id as a string, or an empty string unless exactly one row matches the id.
     */
    protected String queryParentId(String id, String entityId) {
        QFilter[] filters = new QFilter[]{ new QFilter("id", "=", LongUtil.toLong(id))};

        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
                entityId, "parent", filters, "");

        if (dcs != null && dcs.size() == 1) {
            return  dcs.get(0).getString("parent");
        } else{
            return "";
        }

    }

    /**
     * Reads the children of the parent ordered by longnumber. If any child has sequence 0, it
     * loads them all and sets sequences 1..n in the order of the loaded array. For example,
     * sequences [0, 0, 3] become 1, 2 and 3. If no child has sequence 0, nothing is written. The
     * parent filter alone selects the children; catalog type is not part of it.
     */
    protected void dealChildSeq(String parentId) {
        QFilter parent = new QFilter("parent", "=", LongUtil.toLong(parentId));
        QFilter[] filters = new QFilter[]{parent};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
                this.getCatalogEntryEntity(),"id,sequence",filters, "longnumber");
        if (dcs != null && dcs.size() > 0) {
            Map<Long, Integer> map = new HashMap<>(16);
            List<Long> arrayList = new ArrayList<>(16);
            for (DynamicObject dy : dcs) {
                Long id = dy.getLong("id");
                arrayList.add(id);
                map.put(id, dy.getInt("sequence"));
            }
            if (map.values().contains(0)) {
                DynamicObject dyCatelog = BusinessDataServiceHelper.newDynamicObject(this.getCatalogEntryEntity());
                DynamicObject[] dyDealSeq = (DynamicObject[]) BusinessDataReader.load(arrayList.toArray(), EntityMetadataCache
                        .getDataEntityType(dyCatelog.getDynamicObjectType().getName()));
                for (int i = 0; i < dyDealSeq.length; i++) {
                    dyDealSeq[i].set("sequence", i + 1);
                }
                SaveServiceHelper.save(EntityMetadataCache
                        .getDataEntityType(dyCatelog.getDynamicObjectType().getName()), dyDealSeq);
            }
        }

    }


    /**
     * Returns the stored sequence of a single row, or 1 when the row is missing or the query does
     * not return exactly one row.
     */
    protected int getDSeq(long id, String formId) {
        QFilter[] filters = new QFilter[]{new QFilter("id", "=", id)};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), formId,
                "sequence", filters, "sequence");
        if (dcs != null && dcs.size() == 1) {
            return  dcs.get(0).getInt("sequence");
        }
        return 1;
    }



    /**
     * Mirror of moveCatalogUp: it swaps with the same-parent, same-type sibling that has the
     * smallest sequence above the node's. For example, a node at 2 with siblings at 1, 4 and 6
     * swaps with the one at 4. There is no seq == 1 check here; the "bottom" tip appears when no
     * larger sibling exists.
     */
    protected void moveCatalogDown(String id, String formId) {
        DynamicObject dyTree = BusinessDataServiceHelper.newDynamicObject(formId);
        DynamicObject dyTree2 = BusinessDataServiceHelper.newDynamicObject(formId);
        dyTree = BusinessDataReader.loadSingle(id, EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));
        int seq = getDSeq(Long.parseLong(id), formId);
        QFilter qf1 = new QFilter("sequence", ">", dyTree.getInt("sequence"));
        String parentId = queryParentId(id, formId);
        QFilter filter = new QFilter("parent", "=", LongUtil.toLong(parentId));
        QFilter catalogtype = new QFilter("catalogtype", "=", AppCatalogTypeEnum.getCatalogByAppId(getBizAppId()).getType());
        QFilter[] filters = new QFilter[]{qf1, filter, catalogtype};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), formId,
                "id,sequence", filters, "sequence asc", 1);
        // As when moving up, a sequence of 0 skips the move without any message.
        if (seq != 0) {
            if (dcs == null || dcs.size() <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("该章节分类已是当前父节点的最底层，不能下移。","AbstractChapterTreePlugin_18",
                        "epm-far-formplugin"));
                return;
            }
            dyTree2 = BusinessDataReader.loadSingle(dcs.get(0).get("id"), EntityMetadataCache.getDataEntityType(dyTree
                    .getDynamicObjectType().getName()));
            int seq2 = dyTree2.getInt("sequence");
            dyTree2.set("sequence", seq);
            dyTree.set("sequence", seq2);
            SaveServiceHelper.save(dyTree.getDataEntityType(), new Object[]{dyTree, dyTree2});
            initTree(id);
            writeOpLog(OperationResult.SUCCESS, OperationName.CATALOG_MOVE_DOWN, dyTree);
        }
    }


    /**
     * 新增/编辑章节分类
     */
    protected void newCatalog(String nodeId, boolean isAddNew){
        // The model id is read from the page cache under "KEY_MODEL_ID" and passed on to the
        // opened form.
        Map<String, Object> params = new HashMap<String, Object>(16);
        params.put("model", this.getPageCache().get("KEY_MODEL_ID"));

        // The action id matches the "fidm_chaptergroup" case in closedCallBack, which refreshes
        // the tree after the form closes.
        CloseCallBack closeCallBack = new CloseCallBack(this, "fidm_chaptergroup");

        List<DisclosureTreeDto> treeDtos = this.getTreeList();
        DisclosureTreeDto findDto = DisclosureTreeHelper.findDtoById(treeDtos, nodeId);
        if (isAddNew){
            // On add, the focused node becomes the parent. Passing id 0 makes showForm open a new
            // record instead of loading one. A non-numeric node id throws NumberFormatException
            // here.
            long id = Long.parseLong(nodeId);
            params.put("parent", id);
            params.put("catcalogType", getCatalogType());
            params.put("type", "add"); //"新增子节点"
            showForm(this.getCatalogEntryEntity(), params, closeCallBack, ShowType.Modal,  0);

        } else{

            long id = Long.parseLong(nodeId);
            params.put("catcalogType", this.getCatalogType());
            // On edit, the parent comes from the cached tree list. It is null when the node is not
            // in that list.
            params.put("parent", findDto == null ? null : findDto.getParentId());
            params.put("type", "edit");
            showForm(this.getCatalogEntryEntity(), params, closeCallBack, ShowType.Modal, id);
        }



    }


    /**
     * An id of 0 opens the form without a primary key. Any other id loads that record in EDIT
     * status. The "entity" entry is added first, so params is never empty and the custom params
     * are always set.
     */
    protected void showForm(String formId, Map<String,Object> params,  CloseCallBack closeCallBack, ShowType showType, long id){
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType( showType);
        param.setFormId(formId);
        params.put("entity", this.getCatalogEntryEntity());
        param.setCaption(ResManager.loadKDString("章节分类","AbstractChapterTreePlugin_19",
                "epm-far-formplugin"));

        if (id != 0){
            param.setPkId(id);
            param.setStatus(OperationStatus.EDIT);
        }
        if (params.size() > 0){
            param.setCustomParams(params);
        }

        if (closeCallBack != null){
            param.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(param);
    }


    /**
     * Returns null when the bill list has no selected rows, and shows the message only when it is
     * not empty. Otherwise it loads the full records of the selected primary keys from the list's
     * entity type.
     */
    protected DynamicObject[] getSelectedTempDynaObjs(String noSelectedMsg) {
        BillList billList = (BillList) this.getView().getControl("billlistap");
        if (billList.getSelectedRows().size() == 0) {
            if (StringUtils.isNotEmpty(noSelectedMsg)) {
                this.getView().showTipNotification(noSelectedMsg);
            }
            return null;
        }
        return BusinessDataServiceHelper.load(billList.getSelectedRows().getPrimaryKeyValues(),
                billList.getEntityType());
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();

        // Only the delete confirmation is handled here. Any other callback id or result falls
        // through with no action.
        if (callBackId.equals("deletecatalog_comfirm") && mbce.getResult().equals(MessageBoxResult.Yes)){
            Long dmModelId = this.getDMModelId();
            TreeView tree = this.getControl(CATALOG_TREE);
            Map<String, Object> map = tree.getTreeState().getFocusNode();
            // The node id comes from the tree control's focus state, not from the cached focus id.
            String nodeId = (String) map.get("id");
            ResultInfo resultInfo = ChapterCatalogHelper.deleteChapterCatalog(dmModelId,LongUtil.toLong(nodeId));
            // On failure the helper's message is shown, and the tree and list are left as they
            // were.
            if (!resultInfo.isSuccess()){
                this.getView().showErrorNotification(resultInfo.getMessage());
                return;
            }

            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。","AbstractDesignPlugin_0", "epm-far-formplugin"));
            // Passing null makes initTree focus the root, because the deleted node no longer
            // exists.
            refreshTreeAndList(null);

        }
    }



    /**
     * 窗口关闭回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "fidm_chaptergroup":
                // The form returns a list of ids, and its first entry becomes the new focus. A
                // null or empty result leaves the tree unrefreshed.
                List<Long> ids = (closedCallBackEvent.getReturnData() == null) ? null:(ArrayList)closedCallBackEvent.getReturnData();
                if (ids != null && ids.size() > 0){
                    String nodeid = ids.get(0).toString();
                    refreshTreeAndList(nodeid);
                }
                break;
            default:
                break;
        }
    }



    @Override
    public String getBizEntityNumber() {
        return "fidm_chapter";
    }


    /**
     * Name of the chapter entity. A subclass can override it together with getBizEntityNumber.
     */
    protected String getEntryEntity(){
        return "fidm_chapter";
    }

    /**
     * Catalog type passed to the add and edit form. The move queries take their type from the
     * current app id instead.
     */
    protected String getCatalogType(){
        return AppCatalogTypeEnum.FIDM_CATALOG.getType();
    }

    /**
     * Category entity used as the form id of the add and edit dialog and as the target of every
     * sequence and parent query.
     */
    protected String getCatalogEntryEntity(){
        return "fidm_chaptergroup";
    }

    /**
     * The tree is rebuilt first, so that refreshControl and refreshBillList see the new focus and
     * root in the page cache.
     */
    public void refreshTreeAndList(String focusNodeId){
        initTree(focusNodeId);
        this.refreshControl();
        this.refreshBillList();
    }

    /**
     * Hook with an empty body here, run after each tree rebuild in refreshTreeAndList.
     */
    protected void refreshControl(){}

    /**
     * Hook that reloads the list for the focused category; it runs after tree clicks and after
     * refreshTreeAndList, and is empty here.
     */
    protected void refreshBillList(){

    }

    /**
     * Logs under the chapter repository category and uses the category's number, or an empty
     * string when the record is null.
     */
    private void writeOpLog(OperationResult result, OperationName opName, DynamicObject cateLog){
        String cateLogNumber = cateLog != null ? cateLog.getString("number") : "";
        super.writeOpLog(OperationCategory.CHAPTEREPOSITORY, opName, result, "fidm_chapterepositorylist", cateLogNumber);
    }

}
