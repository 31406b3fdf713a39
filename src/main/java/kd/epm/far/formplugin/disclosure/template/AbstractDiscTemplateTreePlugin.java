/*
 * Manages the catalog tree on a disclosure template list page and routes the tree toolbar buttons
 * to add, edit, delete or reorder catalogs. initTree loads the permission-filtered catalog rows,
 * builds the tree, and caches three page-cache strings that the other methods read back: the focus
 * id, the root id and the JSON tree list. Clicking a tree node stores the focus, enables or
 * disables the list toolbar by read-only permission, then refreshes the bill list. Reordering
 * first renumbers siblings whose sequence holds a zero, then swaps sequence with the nearest
 * sibling. The add, edit and delete paths finish by rebuilding the tree through their form or
 * confirm callbacks.
 */
package kd.epm.far.formplugin.disclosure.template;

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
import kd.epm.far.business.common.enums.DiscTemplateCatalogTypeEnum;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.fidm.base.DisclosureTreeHelper;
import kd.epm.far.business.fidm.base.dto.DisclosureTreeDto;
import kd.epm.far.business.fidm.perm.PermClassTemplateHelper;
import kd.epm.far.business.fidm.template.TemplateCatalogHelper;
import kd.epm.far.common.common.enums.Permission.DataTypeEnum;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.AppUtils;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMListPlugin;

/**
 * Base list plugin that subclasses extend through the refreshControl and refreshBillList hooks and
 * the entity-name getters.
 */
public class AbstractDiscTemplateTreePlugin extends AbstractBaseDMListPlugin {

    public static final String TEMPLATECATALOG = "templatecatalog";
    protected static final String MODEL = "model";


    /**
     * Keys are matched after lowercasing in click; when the focused catalog is read-only, these
     * buttons are refused before any action runs.
     */
    protected Set<String> permControlButton = new HashSet<>(
            Arrays.asList("btn_addnew", "btn_delete", "btn_modify", "btn_up", "btn_down")
         );

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void initialize() {

        super.initialize();
        addListeners();
    }

    /**
     * Must run during initialize so the button keys and the tree listener are registered before
     * the user can interact.
     */
    protected void addListeners() {

        this.addClickListeners("btn_addnew", "btn_delete",
                "btn_modify", "btn_up", "btn_down");

        TreeView tview = this.getControl(TEMPLATECATALOG);
        tview.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                // The clicked id is cached so that a later toolbar click acts on this node; the
                // tree list cache is not touched here.
                setFocusCataLog(evt.getNodeId().toString());

                //判断当前节点的权限信息，如果当前的节点是只读权限，则对应的按钮禁用
                if(isCataLogReadOnly(evt.getNodeId().toString())){
                    setButtonEnable(false);
                }else{
                    setButtonEnable(true);
                }
                //刷新BillList
                refreshBillList();
            }
        });

    }

    /**
     * These are the list toolbar items, separate from the btn_ tree buttons; those are guarded by
     * the permission check in click instead.
     */
    protected void setButtonEnable(boolean isEnable){
        getView().setEnable(isEnable, "bar_add","bar_copy","bar_uploadtemplate","bar_delete","bar_enable","bar_disable");
    }

    /**
     * Returns null when no node is cached, which click treats as "nothing selected".
     */
    protected String getFocusCataLog() {
        String nodeId = (String) this.getPageCache().get("focusnodeid");
        return nodeId;
    }

    /**
     * An empty id removes the key instead of storing "", so getFocusCataLog returns null
     * afterwards.
     */
    protected void setFocusCataLog(String nodeId) {
        if (StringUtils.isEmpty(nodeId)) {
            this.getPageCache().remove("focusnodeid");
        } else {
            this.getPageCache().put("focusnodeid", nodeId);
        }
    }

    protected String getRootNode() {
        String nodeId = (String) this.getPageCache().get("headnodeid");
        return nodeId;
    }

    protected void setRootNode(String nodeId) {
        if (StringUtils.isEmpty(nodeId)) {
            this.getPageCache().remove("headnodeid");
        } else {
            this.getPageCache().put("headnodeid", nodeId);
        }
    }

    /**
     * The cached JSON is parsed fresh on every call; a missing entry yields an empty list, so id
     * lookups against it find nothing.
     */
    protected List<DisclosureTreeDto> getTreeList() {
        String data = this.getPageCache().get("treelist");
        if (StringUtils.isEmpty(data)) {
            return new ArrayList<>(1);
        }
        return JSONArray.parseArray(data, DisclosureTreeDto.class);
    }

    /**
     * Null or empty input removes the cache key, which keeps the empty-list result of getTreeList
     * consistent.
     */
    protected void setTreeList(List<DisclosureTreeDto> templatecatalogs) {
        if (templatecatalogs == null || templatecatalogs.size() == 0) {
            this.getPageCache().remove("treelist");
        } else {
            this.getPageCache().put("treelist", JSON.toJSONString(templatecatalogs));
        }
    }

    /**
     * Rebuilds the whole tree from the database and re-establishes the cached state; focusNodeId
     * may be null or stale, in which case focus falls back to the root.
     */
    protected void initTree(String focusNodeId) {

        Long dmModelId = this.getDMModelId();
        // 获取目录树
        List<DisclosureTreeDto> templatecatalogs = PermClassTemplateHelper.getTemplateCatalogList(dmModelId,AppCatalogTypeEnum.FIDM_CATALOG.getType());

        // 获取根节点
        DisclosureTreeDto rootDto = DisclosureTreeHelper.getRoot(templatecatalogs);
        // With no root row the method returns early, so the tree control and all three cache
        // entries keep their previous values.
        if (rootDto == null) {
            return;
        }

        TreeNode root = new TreeNode();
        root.setId(rootDto.getId());
        root.setParentid("");
        // The root label comes from the app's catalog type name, not from the root row itself.
        root.setText(DiscTemplateCatalogTypeEnum.getCatalogByAppId(this.getBizAppId()).getName());

        // 完成树形结构拼装
        DisclosureTreeHelper.setEntryNode(root, templatecatalogs, rootDto.getId());
        DisclosureTreeHelper.spreadAllNode(root);

        // The list is cached before focusing so that permission lookups made after this refresh
        // see the new rows.
        setTreeList(templatecatalogs);
        TreeView tree = this.getControl(TEMPLATECATALOG);
        tree.deleteAllNodes();
        tree.addNode(root);
        TreeNode focusNode = DisclosureTreeHelper.findFocusNodeById(root, focusNodeId);
        // For example, after a delete refreshTreeAndList(null) is called, the lookup finds
        // nothing, and the root is focused.
        if (focusNode == null) {
            focusNode = root;
        }
        tree.focusNode(focusNode);
        // The root id is cached so that click can refuse delete, edit and move on it.
        setRootNode(rootDto.getId());
        setFocusCataLog(focusNode.getId());
    }

    /**
     * Checks run in this order: the base validator, a focused node, the read-only permission, then
     * a dispatch by button key.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control c = (Control) evt.getSource();

        if(!validator()){
            return;
        }

        String nodeId = this.getFocusCataLog();
        String headId = this.getRootNode();
        if (StringUtils.isEmpty(nodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中模板分类树节点后再操作。",
                    "AbstractTemplateTreePlugin_11", "epm-far-formplugin",
                    new Object[0]));
            return;
        }

        //如果是新增/删除等操作，且当前分类为只读权限，则不允许操作
        if(permControlButton.contains(c.getKey().toLowerCase(Locale.ENGLISH)) && isCataLogReadOnly(nodeId)){
                this.getView().showErrorNotification(ResManager.loadKDString("当前模板分类您仅有“只读”权限，不能进行此操作。",
                        "DiscTemplateListPlugin_18","epm-far-formplugin",new Object[0]));
                return ;
        }

        switch (c.getKey().toLowerCase(Locale.ENGLISH)) {
            case "btn_addnew":
                newTemplateCatalog(nodeId, true);
                break;
            case "btn_delete":
                // The comparison is against the root id cached by initTree; both ids are strings,
                // so the comparison ignores case.
                if (nodeId.equalsIgnoreCase(headId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("根节点不能删除。",
                            "AbstractTemplateTreePlugin_1", "epm-far-formplugin",
                            new Object[0]));
                    return;
                }
                // Nothing is deleted here; the deletion runs in confirmCallBack when the user
                // confirms under the "deletecatalog_comfirm" callback id.
                this.getView().showConfirm(ResManager.loadKDString("被删模板分类下的模板将会被移动到其直接上级模板分类上，是否继续删除？",
                        "AbstractTemplateTreePlugin_2", "epm-far-formplugin",
                        new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deletecatalog_comfirm", this));
                break;
            case "btn_modify":
                if (nodeId.equalsIgnoreCase(headId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("根节点不能编辑。",
                            "AbstractTemplateTreePlugin_20", "epm-far-formplugin",
                            new Object[0]));
                    return;
                }
                newTemplateCatalog(nodeId, false);
                break;
            case "btn_up":
            case "btn_down":
                if (nodeId.equalsIgnoreCase(headId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("根节点不能移动。",
                            "AbstractTemplateTreePlugin_21", "epm-far-formplugin",
                            new Object[0]));
                    return;
                }
                // The lowercased key is passed on, and it must equal "btn_up" or "btn_down" for
                // downAndUpMember to act.
                downAndUpMember(c.getKey().toLowerCase(Locale.ENGLISH));
                break;
            default:
                break;
        }
    }

    /**
     * 判断分类是否为只读权限
     * @param nodeId
     * @return
     */
    protected boolean isCataLogReadOnly(String nodeId){
        // Returns true only when the node's permission class type equals the READ index, ignoring
        // case; any other value, or an id missing from the cached list, counts as editable.
        List<DisclosureTreeDto> treeDtos = getTreeList();
        DisclosureTreeDto treeDto = DisclosureTreeHelper.findDtoById(treeDtos,nodeId);
        if(treeDto ==null){
            return false;
        }

        if(DataTypeEnum.READ.getIndex().equalsIgnoreCase(treeDto.getPermClassType())){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Works on the tree control's selected ids rather than the cached focus id, and takes the last
     * selected id when several are selected.
     */
    protected void downAndUpMember(String key) {
        TreeView treeView = (TreeView) getView().getControl(TEMPLATECATALOG);
        TreeView.TreeState treeState = treeView.getTreeState();
        List<String> selectNodeIds = treeState.getSelectedNodeId();
        if (selectNodeIds == null || selectNodeIds.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先选择一个模板分类。",
                    "AbstractTemplateTreePlugin_3", "epm-far-formplugin",
                    new Object[0]));
            return;
        }
        String selectedNodeId = selectNodeIds.get(selectNodeIds.size() - 1);
        
        // Any failure in renumbering or moving reloads the selected catalog, logs a failed move-up
        // or move-down operation, and rethrows the exception so the platform still reports it.
        try{
            // 判断同级分组是否有顺序是否有0
            if ("btn_up".equals(key)) {
                // Renumbering runs before the move because a zero sequence would make the
                // neighbour lookup and the swap unreliable.
                checkCatalogSeq(selectedNodeId);
                // 移动已选节点
                moveCatelogUp(selectedNodeId, getTemplateCataLogEntryEntity());
            }else if ("btn_down".equals(key)) {
                checkCatalogSeq(selectedNodeId);
                moveCatalogDown(selectedNodeId, getTemplateCataLogEntryEntity());
            }
        }catch (Exception e) {
            // 写失败操作日志
            DynamicObject dyTree = BusinessDataReader.loadSingle(Long.parseLong(selectedNodeId), EntityMetadataCache.getDataEntityType(getTemplateCataLogEntryEntity()));
            OperationName operationName = "btn_up".equals(key) ? OperationName.CATALOG_MOVE_UP : OperationName.CATALOG_MOVE_DOWN;
            // 写操作日志
            this.writeOpLog(OperationResult.FAILURE, operationName, dyTree);
            throw e;
        }
    }

    /**
     * Looks up the node's parent, then renumbers that parent's children if needed, which brings
     * the selected node's siblings into a usable order.
     */
    protected void checkCatalogSeq(String selectNodeId) {

        String parentId = this.queryParentId(selectNodeId, this.getTemplateCataLogEntryEntity());
        this.dealChildSeq(parentId);
    }

    /**
     * Swaps this catalog's sequence with the closest sibling above it, saves both rows, then
     * rebuilds the tree with focus kept on the moved catalog.
     */
    protected void moveCatelogUp(String id, String formId) {

        DynamicObject dyTree = BusinessDataReader.loadSingle(id, EntityMetadataCache.getDataEntityType(formId));

        // getDSeq returns 1 when the row is not found, so a missing row is reported as already at
        // the top.
        int seq = getDSeq(Long.parseLong(id), formId);
        if (seq == 1) {
            if(AppUtils.isFidmReport(this.getBizAppId())){
                this.getView().showTipNotification(ResManager.loadKDString("该模板目录已是当前父节点的最顶层，不能上移。",
                        "AbstractTemplateTreePlugin_4", "epm-far-formplugin",
                        new Object[0]));
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("该绩效分析分类已是当前父节点的最顶层，不能上移。",
                        "AbstractTemplateTreePlugin_15", "epm-far-formplugin",
                        new Object[0]));
            }
            return;
        }
        // The filter combines a smaller sequence with the same parent; ordered descending with a
        // limit of one, it picks the nearest sibling above. For example, with siblings at 1, 2 and
        // 3, moving the one at 3 finds the one at 2, and the two exchange 2 and 3.
        QFilter qf1 = new QFilter("sequence", "<", dyTree.getInt("sequence"));
        String parentId = this.queryParentId(id, formId);
        QFilter filter = new QFilter("parent", "=", LongUtil.toLong(parentId));
        QFilter[] filters = {qf1, filter};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), formId, "id,sequence", filters,
                "sequence desc", 1);
        // A sequence of 0 skips the move silently, with no tip shown.
        if (seq != 0) {
            if (dcs != null && dcs.size() > 0) {
                DynamicObject dyTree2 = BusinessDataReader.loadSingle(dcs.get(0).get("id"),
                        EntityMetadataCache.getDataEntityType(formId));
                int seq2 = dyTree2.getInt("sequence");
                dyTree2.set("sequence", seq);
                dyTree.set("sequence", seq2);
                // Both rows are saved in one call, so the swap is stored as a pair.
                SaveServiceHelper.save(dyTree.getDataEntityType(), new Object[]{dyTree, dyTree2});
                initTree(id);

                this.writeOpLog(OperationResult.SUCCESS, OperationName.CATALOG_MOVE_UP, dyTree);
            }else {
                if(AppUtils.isFidmReport(this.getBizAppId())){
                    this.getView().showTipNotification(ResManager.loadKDString("该模板目录已是当前父节点的最顶层，不能上移。",
                            "AbstractTemplateTreePlugin_4", "epm-far-formplugin",
                            new Object[0]));
                }else{
                    this.getView().showTipNotification(ResManager.loadKDString("该绩效分析分类已是当前父节点的最顶层，不能上移。",
                            "AbstractTemplateTreePlugin_15", "epm-far-formplugin",
                            new Object[0]));
                }
            }
        }
    }

    /**
     * Returns the parent id as a string, or "" when the query does not return exactly one row.
     */
    protected String queryParentId(String id, String entityId) {
        QFilter[] filters = {new QFilter("id", "=", LongUtil.toLong(id))};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), entityId, "parent", filters, "");
        if (dcs != null && dcs.size() == 1) {
            return dcs.get(0).getString("parent");
        }
        return "";
    }

    /**
     * Loads the parent's children ordered by longnumber. If any child has sequence 0, every child
     * is reloaded and numbered 1..n in the order of the loaded array. For example, sequences 0, 2,
     * 0 become 1, 2, 3.
     */
    protected void dealChildSeq(String parentId) {
        QFilter parent = new QFilter("parent", "=", LongUtil.toLong(parentId));
        QFilter[] filters = {parent};
        // 查询子节点
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
                this.getTemplateCataLogEntryEntity(), "id,sequence", filters, "longnumber");
        if (dcs != null && dcs.size() > 0) {
            Map<Long, Integer> map = new HashMap<>(16);
            List<Long> arrayList = new ArrayList<>(16);
            // 添加到集合中
            for (DynamicObject dy : dcs) {
                Long id = dy.getLong("id");
                arrayList.add(id);
                map.put(id, dy.getInt("sequence"));
            }
            // 存在顺序号为0的子节点时，重新编排顺序号
            if (map.values().contains(0)) {
                // The new object is created only to obtain the entity type name for loading and
                // saving; it is never saved itself.
                DynamicObject dyCatelog = BusinessDataServiceHelper.newDynamicObject(this.getTemplateCataLogEntryEntity());
                DynamicObject[] dyDealSeq = (DynamicObject[]) BusinessDataReader.load( arrayList.toArray(), EntityMetadataCache.getDataEntityType(dyCatelog.getDynamicObjectType().getName()));
                for (int i = 0; i < dyDealSeq.length; i++) {
                    dyDealSeq[i].set("sequence", i + 1);
                }
                SaveServiceHelper.save(EntityMetadataCache.getDataEntityType(dyCatelog.getDynamicObjectType().getName()), dyDealSeq);
            }
        }
    }

    /**
     * Reads the stored sequence for one id; when no single row matches it returns 1.
     */
    protected int getDSeq(long id, String formId) {
        QFilter[] filters = {new QFilter("id", "=", id)};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), formId, "sequence", filters,
                "sequence");
        if (dcs != null && dcs.size() == 1) {
            return dcs.get(0).getInt("sequence");
        }
        return 1;
    }

    /**
     * Mirrors moveCatelogUp with a greater sequence in ascending order. There is no early check
     * for the bottom: the bottom is detected only when no sibling is found.
     */
    protected void moveCatalogDown(String id, String formId) {
        DynamicObject dyTree = BusinessDataReader.loadSingle(id, EntityMetadataCache.getDataEntityType(formId));
        int seq = getDSeq(Long.parseLong(id), formId);
        QFilter qf1 = new QFilter("sequence", ">", dyTree.getInt("sequence"));
        String parentId = this.queryParentId(id, formId);
        QFilter filter = new QFilter("parent", "=", LongUtil.toLong(parentId));
        QFilter[] filters = {qf1, filter};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), formId, "id,sequence", filters,
                "sequence asc", 1);
        if (seq != 0) {
            if (dcs != null && dcs.size() > 0) {
                DynamicObject dyTree2 = BusinessDataReader.loadSingle(dcs.get(0).get("id"),
                        EntityMetadataCache.getDataEntityType(formId));
                int seq2 = dyTree2.getInt("sequence");
                dyTree2.set("sequence", seq);
                dyTree.set("sequence", seq2);
                SaveServiceHelper.save(dyTree.getDataEntityType(), new Object[]{dyTree, dyTree2});
                
                initTree(id);

                // 写成功操作日志
                this.writeOpLog(OperationResult.SUCCESS, OperationName.CATALOG_MOVE_DOWN, dyTree);
            } else {
                if(AppUtils.isFidmReport(this.getBizAppId())){
                    this.getView().showTipNotification(ResManager.loadKDString("该模板目录已是当前父节点的最底层，不能下移。",
                            "AbstractTemplateTreePlugin_5", "epm-far-formplugin",
                            new Object[0]));
                }else{
                    this.getView().showTipNotification(ResManager.loadKDString("该绩效分析分类已是当前父节点的最底层，不能下移。",
                            "AbstractTemplateTreePlugin_16", "epm-far-formplugin",
                            new Object[0]));
                }
            }
        }
    }


    /**
     * Opens the catalog form as a modal. An add passes pk 0 with the focused node as parent; an
     * edit passes the node id as pk, with the parent taken from the cached tree list.
     */
    protected void newTemplateCatalog(String nodeId, boolean isAddNew) {
        Map<String, Object> params = new HashMap<>(16);
        // The model id is read from the "dmmodelid" page-cache entry, not from getDMModelId.
        params.put("model", this.getPageCache().get("dmmodelid"));

        // The action id "fidm_tmplcatalog" is what closedCallBack matches to rebuild the tree.
        CloseCallBack closeCallBack = new CloseCallBack(this, "fidm_tmplcatalog");
        
        // Throws NumberFormatException if the cached focus id is not numeric.
        Long parentId = Long.parseLong(nodeId);
        List<DisclosureTreeDto> treeDtos = getTreeList();
        DisclosureTreeDto findDto = DisclosureTreeHelper.findDtoById(treeDtos, nodeId);
        if(isAddNew){
            params.put("parent", parentId);
            params.put("catcalogType", this.getCatalogType());
            params.put("type", "add");
            showForm(this.getTemplateCataLogEntryEntity(), params, closeCallBack, ShowType.Modal, 0);
        }else{
            params.put("catcalogType", this.getCatalogType());
            params.put("parent", findDto == null ? null : findDto.getParentId());
            params.put("type", "edit");
            showForm(this.getTemplateCataLogEntryEntity(), params, closeCallBack, ShowType.Modal, parentId);
        }
    }

    /**
     * An id of 0 opens a new record; any other id opens that record in EDIT status.
     */
    protected void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType,
                            long id) {
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);
        // Adding "entity" here makes params non-empty, so the custom params below are always set.
        params.put("entity", this.getTemplateCataLogEntryEntity());
        if (id != 0) {
            param.setPkId(id);
            param.setStatus(OperationStatus.EDIT);
        }
        if (params.size() > 0) {
            param.setCustomParams(params);
        }
        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(param);
    }

    /**
     * Returns null when no list rows are selected, showing the tip only if a message is given;
     * otherwise it loads full objects for the selected primary keys.
     */
    protected DynamicObject[] getSelectedTempDynaObjs(String noSelectedMsg) {
        BillList billList = this.getControl("billlistap");
        if (billList.getSelectedRows().size() == 0) {
            if (StringUtils.isNotEmpty(noSelectedMsg)) {
                this.getView().showTipNotification(noSelectedMsg);
            }
            return null;
        }
        return BusinessDataServiceHelper.load(billList.getSelectedRows().getPrimaryKeyValues(), billList.getEntityType());
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        // Acts only on the delete confirmation answered with Yes; any other dialog or answer falls
        // through to the base handling only.
        if (callBackId.equals("deletecatalog_comfirm") && mbce.getResult().equals(MessageBoxResult.Yes)) {

            Long dmModelId = getDMModelId();
            TreeView tree = this.getControl(TEMPLATECATALOG);
            // The node to delete is taken from the tree control's focus state, not from the cached
            // focus id.
            Map<String, Object> map = tree.getTreeState().getFocusNode();
            String nodeId = (String) map.get("id");

            ResultInfo resultInfo = TemplateCatalogHelper.deleteCatalog(dmModelId, LongUtil.toLong(nodeId));
            // On failure the helper's message is shown and the tree is left as it was.
            if (!resultInfo.isSuccess()) {
                this.getView().showErrorNotification(resultInfo.getMessage());
                return;
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AbstractDesignPlugin_0",
                    "epm-far-formplugin", new Object[0]));

            // A null focus makes initTree focus the root, because the deleted node no longer
            // exists.
            refreshTreeAndList(null);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The form returns a list of ids; when nothing is returned (for example, a cancelled
        // form), no refresh happens. Otherwise the first id becomes the new focus.
        if ("fidm_tmplcatalog".equals(actionId)) {
            List<Long> ids = closedCallBackEvent.getReturnData() == null ? null
                    : (ArrayList<Long>) closedCallBackEvent.getReturnData();

            if (ids != null && ids.size() > 0) {
                String nodeid = ids.get(0).toString();
                refreshTreeAndList(nodeid);
            }
        }
    }
    @Override
    public String getBizEntityNumber() {
        return "fidm_template";
    }

    protected String getEntryEntity() {
        return "fidm_template";
    }

    /**
     * The type is resolved from the current app id, and the same value is passed to the catalog
     * form as "catcalogType".
     */
    protected String getCatalogType() {
        return DiscTemplateCatalogTypeEnum.getCatalogByAppId(getBizAppId()).getType();
    }

    protected String getTemplateCataLogEntryEntity() {
        return "fidm_tmplcatalog";
    }

    /**
     * The tree is rebuilt first so that the two hooks run against the refreshed cache.
     */
    public void refreshTreeAndList(String focusNodeId) {

        initTree(focusNodeId);
        refreshControl();
        refreshBillList();
    }
    /**
     * 刷新树后要刷新的其他控件
     */
    protected void refreshControl() {
    }

    /**
     * 刷新billlist
     */
    protected void refreshBillList() {

    }

    /**
     * 写操作日志
     *
     * @param result 操作结果
     * @param opName 操作名称
     * @param template 模板
     */
    private void writeOpLog(OperationResult result, OperationName opName, DynamicObject template) {
        // A null template is logged with an empty number.
        String templateNumber = template != null ? template.getString("number") : "";
        OperationCategory operationCategory = OperationCategory.ANALYSIS_DESIGN;
        String formId = "far_analysisdesign";
        // 兼容处理
        if(getBizAppId().equalsIgnoreCase("fidm")){
            operationCategory = OperationCategory.TEMPLATE;
            formId = "fidm_templatelist";
        }
        super.writeOpLog(operationCategory, opName, result, formId, templateNumber);
    }
}
