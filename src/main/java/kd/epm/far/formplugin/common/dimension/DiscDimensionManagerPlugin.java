/*
 * Manages the dimension members of a model: a dimension tree lists the model's dimensions, and a
 * click on one fills the member area in one of four ways. Ordinary dimensions load into a lazily
 * expanded tree entry grid. Intercompany members go to a bill list filtered by a left member tree.
 * Entity members are loaded per consolidation scheme picked in a scheme tree. The extension
 * dimension goes to a structure bill list. Most state travels through the page cache (current
 * dimension id, member entity name, extension flag, clicked side-tree nodes, search keys), so a
 * dimension click must come before expansion, refresh or search, which read those values back.
 * Grid row selection cascades down to descendants and clears ancestors when a row is deselected.
 */
package kd.epm.far.formplugin.common.dimension;

import com.alibaba.fastjson.JSON;
import com.google.common.cache.Cache;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.bcm.cslscheme.CslSchemeServiceHelper;
import kd.epm.far.business.bcm.dimension.StoredMemberFetch;
import kd.epm.far.business.bcm.exchangeRate.ExchageRateServiceHelper;
import kd.epm.far.business.common.control.tree.AbstractTreeNode;
import kd.epm.far.business.common.control.tree.TreeModel;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.enums.DmDimMemberEntityEnum;
import kd.epm.far.business.common.enums.DmDimShowPropertyEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.common.common.LanguageHelper;
import kd.epm.far.common.common.MessageConstant;
import kd.epm.far.common.common.cache.CacheKey;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.enums.DimEntityNumEnum;
import kd.epm.far.common.common.enums.PeriodLangENEnum;
import kd.epm.far.common.common.enums.StorageTypeEnum;
import kd.epm.far.common.common.enums.dimension.SysDimensionEnum;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.QFBuilder;
import kd.epm.far.common.common.util.ThrowableHelper;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;
import kd.epm.far.formplugin.common.base.tree.ICEntityTreeBuilder;
import kd.epm.far.formplugin.common.search.DimensionMemberSearch;
import kd.epm.far.formplugin.common.search.SearchCacheManager;
import kd.epm.far.formplugin.common.util.DimensionUtil;
import kd.epm.far.formplugin.common.util.ModelUtil;
import kd.epm.far.formplugin.common.util.TreeEntryEntityUtil;
import kd.epm.far.formplugin.common.util.TreeEntryNewUtil;
import kd.epm.far.formplugin.common.util.TreeSearchUtil;
import kd.epm.far.formplugin.common.util.VirtualLoadingUtil;

/**
 * 维度管理维度成员列表界面
 */
public class DiscDimensionManagerPlugin extends AbstractBaseDMFormPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener {

    /**
     * Page-cache key holding the id of the last clicked consolidation-scheme node; buildCslTree
     * reuses it to reselect the node, and the member search uses it as the scheme filter when a
     * non-root scheme is focused.
     */
    protected static final String CSLTREENODECLICK = "csltreenodeclick";
    protected static final String cslschemetree = "cslschemetree";
    protected static final String flexpanelap7 = "flexpanelap7";
    /**
     * Page-cache key whose value is the string "true" or "false"; getDimension reads it to choose
     * the dimension entity, and treeOnClick and buildMemberTrees read it to pick the extension
     * layout.
     */
    protected static final String ISEXTDIM = "isExtDim";
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DiscDimensionManagerPlugin.class);
    private static final String cache_root = "cache_root";
    private static final String introducesynchro = "introducesynchro";
    private static final String treeviewap = "treeviewap";
    private static final String treeentryentity = "treeentryentity";
    /**
     * Page-cache key holding the clicked intercompany tree node id, stored through
     * toByteSerialized and read back with deSerializedBytes as a long.
     */
    private static final String TREELEFT = "treeleft";
    private static final String TREELEFTNODECLICK = "treeleftnodeclick";
    private static final String BILLLISTAP = "billlistap";
    private static final String EXTDIMBILLLISTAP = "extdimbilllistap";
    private static final String EXTDIMTREEVIEW = "extdimtreeview";
    /**
     * Page-cache key holding the clicked extension-structure node id as a plain string;
     * addExtEntityFilter parses it with Long.parseLong.
     */
    private static final String EXTDIMTREENODECLICK = "extdimtreenodeclick";
    private static final String INCLUDEEXTSUBORDINATES = "includeextsubordinates";
    private static final String SPLITCONTAINERAP1 = "splitcontainerap1";
    private static final String SPLITCONTAINERAP3 = "splitcontainerap3";
    /**
     * Page-cache key for the id of the dimension whose members are shown; refreshMembers,
     * queryTreeNodeChildren and the search all read it. The field is static and not final, so the
     * value is shared by every instance of the class.
     */
    protected static String dimensionCacheKey = "select";
    /**
     * Page-cache key for the member entity name used by every member query; baritemrefresh does
     * nothing while it is empty, that is, before any dimension has been clicked.
     */
    protected static String memberformCacheKey = "memberformCache";
    /**
     * Page-cache key under which selectRowsChange stores the final selected row indexes as a JSON
     * array.
     */
    private static String SELET_ROWS = "selectRows";
    /**
     * This key and the next two are removed by DeleteSearchCache whenever the dimension or search
     * context changes.
     */
    private static String ALL_SHOW_ROW_ID = "allshowrowid";
    private static String ROW_LIST = "rowlist";
    private static String ROW_COUNT = "rowcount";

    /**
     * Only delegates to the base class; onGetControl registers this plugin as the F7 listener of
     * the bdcurrency field.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
    }


    /**
     * Registers the toolbar, the three tree-click handlers, the grid cell click, the search box
     * and the up/down search images; every handler here depends on the page-cache keys that the
     * others write.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.addItemClickListeners("toolbarap");
        TreeView tree = getView().getControl(treeviewap);
        TreeEntryGrid treeEntry = getControl(treeentryentity);
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                // In consolidation models the focused dimension id is looked up in the
                // extension-dimension entity first, because getDimension chooses which entity to
                // load from the ISEXTDIM flag set here.
                TreeView.TreeState state = tree.getTreeState();
                if (state.getFocusNode() != null && isCM()){
                    long dimensionKeyID = LongUtil.toLong(state.getFocusNode().get("id"));
                    if( QueryServiceHelper.exists("bcm_dimension_ext", dimensionKeyID)) {
                        getPageCache().put(ISEXTDIM, Boolean.TRUE.toString());
                    } else {
                        getPageCache().put(ISEXTDIM, Boolean.FALSE.toString());
                    }
                    DynamicObject dimension = getDimension(dimensionKeyID);
                    String dimensionNumber = dimension.getString("number");
                    getPageCache().put("dimensionnumber", dimensionNumber);
                    // Only the Entity dimension shows the business change type column, so its
                    // combo items are loaded when that dimension is chosen.
                    if ("Entity".equals(dimensionNumber)){
                        initBizChangeType();
                    }
                }
                // Runs for every model type; when no node is focused, treeOnClick falls back to
                // the dimension id already cached under dimensionCacheKey.
                treeOnClick(tree);
            }
        });
        treeEntry.addCellClickListener(this);


        // 公式方案树节点点击
        TreeView cslTree = getView().getControl(cslschemetree);
        cslTree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                cslTreeNodeClick(cslTree);
            }
        });

        TreeView extDimTree = getView().getControl(EXTDIMTREEVIEW);
        extDimTree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                // The node id is cached before the refresh so that the set-filter listener of the
                // extension bill list and a later checkbox change can read the same node.
                getPageCache().put(EXTDIMTREENODECLICK, evt.getNodeId() + "");
                extDimTreeRefresh(evt);
            }
        });


        // Pressing enter in the search box starts a forward search from the current grid row.
        Search se = getControl("searchap");
        se.addEnterListener(searchEvent -> {
            Object selectPk = treeEntry.getView().getModel().getValue("memberid");
            int selectRow = treeEntry.getModel().getEntryCurrentRowIndex(treeentryentity);
            // Without a memberid on the current row there is no starting point to record, so the
            // search is skipped.
            if (selectPk == null) {
                return;
            }
            if (StringUtils.isNotEmpty(searchEvent.getText())) {
                // The whole search event is serialized and cached as "search"; the up and down
                // images replay this cached JSON, so it is what the search uses as its text.
                String searchContent = JSON.toJSONString(searchEvent);
                getPageCache().put("search", searchContent);
                getPageCache().put("lastsearch", selectPk.toString());
                getPageCache().put("lastselect", selectRow + "");
                dimensionMemberSearchAndUpdateShowView(searchContent, 1);
            }
        });
        // imageup and imagedown step through the cached search; click passes -1 for up and 1 for
        // down.
        this.addClickListeners("imageup", "imagedown");
    }


    /**
     * Filters for both bill lists are supplied through set-filter listeners, so the clicked tree
     * node and the subordinate checkboxes are applied whenever a list asks for its filters, not
     * only when treeRefresh or extDimTreeRefresh set them.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = getControl(BILLLISTAP);
        TreeView tree = getView().getControl(TREELEFT);
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                treenodeClick(tree);
            }
        });

        billList.addSetFilterListener(new SetFilterListener() {
            @Override
            public void setFilter(SetFilterEvent event) {
                // The checkbox is read each time the filter runs, like the extension list's.
                boolean includeSubordinates = (boolean) getModel().getValue("includesubordinates");
                QFilter qFilter = addICEntityFilter(includeSubordinates);
                event.getQFilters().add(qFilter);
                // Long numbers of descendants begin with the long number of their ancestor, so
                // this ordering lists each member before the members below it.
                event.setOrderBy("longnumber");
            }
        });

        BillList extbillList = getControl(EXTDIMBILLLISTAP);
        extbillList.addSetFilterListener(event -> {
            boolean includeextsubordinates = (boolean) getModel().getValue(INCLUDEEXTSUBORDINATES);
            QFilter qFilter = addExtEntityFilter(includeextsubordinates);
            event.getQFilters().add(qFilter);
            // Matches the ordering extDimTreeRefresh sets, so both paths show the structure level
            // by level in display sequence.
            event.setOrderBy("level,dseq");
        });
    }

    /**
     * Builds the extension-structure filter from the cached node. Example: node 42 with level "1"
     * and the checkbox on gives model AND level in (1,2,3). Any other case where node 42 is found
     * gives model AND (parent.id = 42 OR id = 42). With no cached node, or a node id that loads
     * nothing, only the model condition is returned.
     */
    private QFilter addExtEntityFilter(boolean includeextsubordinates) {
        String serial = getPageCache().get(EXTDIMTREENODECLICK);
        QFilter qFilter = new QFilter("model", QCP.equals, getSourceModelId());
        if (StringUtils.isNotEmpty(serial)){
            long id = serial != null  ? Long.parseLong(serial) : 0;
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(id, "bcm_structofextend", "id,level");
            if (dy != null && includeextsubordinates && "1".equals(dy.getString("level"))) {
                qFilter.and("level", "in", Arrays.asList(1,2,3));
            } else if (dy != null) {
                qFilter.and(new QFilter( "parent.id", QCP.equals, dy.getLong("id"))
                        .or(new QFilter( "id", QCP.equals, dy.getLong("id"))));
            }
        }
        return qFilter;
    }

    /**
     * Caches the focused intercompany node and refreshes the bill list; when nothing is focused
     * the previously cached node stays in effect.
     */
    private void treenodeClick(TreeView tree) {
        TreeView.TreeState state = tree.getTreeState();
        if (state.getFocusNode() != null) {
            long id = Long.parseLong((String) state.getFocusNode().get("id"));
            getPageCache().put(TREELEFTNODECLICK, toByteSerialized(id));
        }
        treeRefresh();
    }


    /**
     * 获取维度
     */
    public DynamicObject getDimension(String dimensionID) {
        // Converts the id string with LongUtil.toLong and delegates to the long overload.
        return this.getDimension(LongUtil.toLong(dimensionID));
    }

    /**
     * 获取维度
     */
    public DynamicObject getDimension(long dimensionID) {
        DynamicObject dimension = null;
        if (getPageCache().get(ISEXTDIM) != null && !Boolean.FALSE.toString().equals(getPageCache().get(ISEXTDIM))) {
            if (isEPM()) {
                //EPM 模型下不按扩展维度处理，扩展维度标记改为false
                getPageCache().put(ISEXTDIM, Boolean.FALSE.toString());
                //平台类型
                dimension = BusinessDataServiceHelper.loadSingle(dimensionID, "epm_dimension");
            }else {
                dimension = BusinessDataServiceHelper.loadSingle(dimensionID, "bcm_dimension_ext");
            }
        } else {
            if (isCM()) {
                //协同类型
                dimension = BusinessDataServiceHelper.loadSingle(dimensionID, "bcm_dimension");
            } else if (isEPM()) {
                //平台类型
                dimension = BusinessDataServiceHelper.loadSingle(dimensionID, "epm_dimension");
            } else {
                dimension = null;
            }
        }
        return dimension;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // A zero source model id means no model is chosen, so every toolbar item is refused with a
        // tip.
        if (0 == this.getSourceModelId()) {
            this.getView().showTipNotification(ResManager.loadKDString("“体系”不能为空。", "DiscDimensionManagerPlugin_1", "epm-far-formplugin", new Object[0]));
            return;
        }
        switch (key) {
            case "baritemrefresh":
                baritemrefresh();
                break;
            default:
                break;
        }
    }

    /**
     * Reloads the current dimension's members while keeping expansion and selection; it returns at
     * once when no member entity has been cached yet.
     */
    private void baritemrefresh() {
        // 获取当前的成员实体
        String memberId = getPageCache().get(memberformCacheKey);
        if (StringUtils.isEmpty(memberId)) {
            return;
        }
        // 清空右键操作 cut 相关的缓存
        getPageCache().put("cutmember", null);
        getPageCache().put("allcutmember", null);
        // 启用删除按钮
        this.getView().setEnable(true, "baritemdel");
        // 标记为刷新
        ThreadCache.put(CacheKey.PrefixString + "isRefresh", true);
        // 重新加载成员
        refreshMembers();
    }

    /**
     * Reloads the grid and restores it. Expanded rows are remembered by memberid, the cached
     * dimension node is clicked again to rebuild the grid, and the same members are expanded
     * again. The current row index is selected again afterwards.
     */
    private void refreshMembers() {
        TreeEntryGrid tEntry = this.getControl(treeentryentity);
        int[] selectRows = null;
        // The multi-row selection is kept only when the introducesynchro marker is present; the
        // marker is removed at the end of the method.
        if (introducesynchro.equals(getPageCache().get(introducesynchro))) {
            selectRows = tEntry.getSelectRows();
        }
        int fo = this.getModel().getEntryCurrentRowIndex(treeentryentity);
        // While keepTree is "true", buildMemberTrees and cslTreeNodeClick do not reset the grid's
        // collapse state or the cached expanded ids.
        getPageCache().put("keepTree", "true");
        //  先进行标记
        List<String> exids = tEntry.getExpandNodes();
        // 记录展开节点对应的成员
        List<String> exmemberids = new ArrayList<>(10);
        DynamicObjectCollection objs = getModel().getEntryEntity(treeentryentity);
        for (DynamicObject obj : objs) {
            String id = obj.getString("id");
            if (exids != null && exids.contains(id)) {
                exmemberids.add(obj.getString("memberid"));
            }
        }

        TreeView tree = getView().getControl(treeviewap);
        String nodeID = getPageCache().get(dimensionCacheKey);
        // Simulates a click on the cached dimension node, which runs the dimension click handling
        // and rebuilds the grid before the expansion is replayed.
        tree.treeNodeClick("root", nodeID);
        List<Integer> exrow = new ArrayList<>(10);
        TreeEntryGrid treeEntry = this.getControl(treeentryentity);
        List<String> ids = new ArrayList<>(exmemberids);
        // Each pass re-reads the grid and expands at most one listed member, the first one in grid
        // order. Children loaded by one pass therefore become visible to the next. Example: with
        // m1 and its child m5 expanded, pass one loads m1's children and pass two can then find
        // m5. The loop stops when the list is empty or no listed member is in the grid.
        while (ids.size() > 0) {
            List<Integer> unleafRows = new ArrayList<>(10);
            objs = this.getModel().getEntryEntity(treeentryentity);
            for (int i = 0; i < objs.size(); i++) {
                if (ids.contains(objs.get(i).getString("memberid"))) {
                    unleafRows.add(i);
                    ids.remove(objs.get(i).getString("memberid"));
                    break;
                }
            }
            if (unleafRows.size() == 0) {
                break;
            } else {

                for (Integer rid : unleafRows) {
                    Map<String, Object> map = new HashMap<>(16);
                    map.put("rowkey", rid);
                    map.put("id", objs.get(rid).get("id"));
                    treeEntry.loadChildrenData(map);
                    exrow.add(rid);
                }
            }
        }
        int[] exrowarr = new int[exrow.size()];
        for (int i = 0; i < exrowarr.length; i++) {
            exrowarr[i] = exrow.get(i);
        }
        // Collapses everything, then expands only the recorded rows.
        treeEntry.setCollapse(true);
        treeEntry.expandOne(exrowarr);
        getPageCache().put("keepTree", "false");
        //没有数据时剪切、粘贴按钮不可用
        DynamicObjectCollection dyc = this.getModel().getEntryEntity(treeentryentity);
        // An empty grid has nothing to cut or paste, so both buttons are disabled.
        if (dyc.isEmpty()) {
            this.getView().setEnable(false, "baritemcut");
            this.getView().setEnable(false, "baritempaste");
        } else {
            //获取选中行
            int index = tEntry.getSelectRows().length == 0 ? 0 : tEntry.getSelectRows()[0];
            DynamicObject selectDynamicObject = (DynamicObject) dyc.get(index);
            if (selectDynamicObject.getInt("storagetype") == 3) {
                this.getView().setEnable(false, "baritemcut");
                this.getView().setEnable(false, "baritempaste");
            }
        }

        // Restores the row that was current before the reload.
        tEntry.selectRows(fo);
        if (introducesynchro.equals(getPageCache().get(introducesynchro))) {
            getPageCache().remove(introducesynchro);
            if (selectRows != null && selectRows.length > 0) {
                tEntry.selectRows(selectRows, selectRows[0]);
            } else {
                tEntry.selectRows(fo);
            }
        }
    }

    @Override
    public String getBizEntityNumber() {
        // Business entity this form reports through the base plugin's getBizEntityNumber hook.
        return "bcm_dimension";
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (isCM()) {
            searchCMDimension(this.getTimer(), null);
        } else if (isEPM()) {
            searchEPMDimension(this.getTimer(), null);
        }
        // Without a model the member areas are hidden and a tip is shown; otherwise the model is
        // checked, errors are shown without stopping, and the model is written to the dmmodel
        // field.
        if (Objects.isNull(this.getDMModelId()) || Objects.equals(this.getDMModelId(), 0L)) {
            this.getView().setVisible(false, SPLITCONTAINERAP1, SPLITCONTAINERAP3);
            this.getView().showTipNotification(ResManager.loadKDString("“体系”不能为空。", "DimensionDisplayList_203", "epm-far-formplugin", new Object[0]));
        } else {
            ResultInfo resultInfo = new ModelStrategyEx(this.getDMModelId()).getModel().checkModel();
            if(!resultInfo.isSuccess()) {
                this.getView().showErrorNotification(resultInfo.getMessage());
            }
            this.getModel().setValue("dmmodel", this.getDMModelId());
        }
    }

    /**
     * Fills the dimension tree for consolidation models. A null modelId means the source model is
     * used, and zero returns at once. Dimensions come from bcm_dimension ordered by dseq, and the
     * single extension dimension of the model, if one exists, is appended as the last node.
     * Application type, model type and the isstate parameter decide which dimensions are hidden.
     * timeClick decides which node is focused and clicked.
     */
    protected void searchCMDimension(EnumTime timeClick, Long modelId) {
        if (Objects.isNull(modelId)) {
            modelId = this.getSourceModelId();
        }
        if (Objects.isNull(modelId) || modelId == 0) {
            return;
        }
        String fselectColumn = "id,name,number,shortnumber,membermodel,issysdimension,dseq";
        QFilter fmodelid = new QFilter("model", QCP.equals, modelId);
        QFilter[] filters = {fmodelid};
        String orderBys = "dseq";
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "bcm_dimension", fselectColumn, filters, orderBys);
        DynamicObject extDim = null;
        if (modelId != null && !(0 == modelId)) {
            fselectColumn = "id,name,number,shortnumber,dseq";
            extDim = QueryServiceHelper.queryOne("bcm_dimension_ext", fselectColumn, filters);
        }
        boolean flag = false;
        // flag records that the extension record was appended, so it can be removed from dcs again
        // at the end.
        if(extDim != null) {
            dcs.add(extDim);
            flag = true;
        }
        if (dcs == null || dcs.size() <= 0) {

            // With no dimensions, every member area is hidden and no tree is built.
            this.getView().setVisible(false, "splitcontainerap2");

            this.getView().setVisible(false, SPLITCONTAINERAP1);
            this.getView().setVisible(false, SPLITCONTAINERAP3);

        } else {
            TreeView tree = this.getView().getControl(treeviewap);
            TreeNode root = new TreeNode();
            root.setId("root");
            Set<String> eb_hideDim = new HashSet<>();
            //如果是  全面预算应用 那么过滤  场景 业务流程  度量
            if (ApplicationTypeEnum.EB.getAppnum().equals(ModelUtil.queryApp(this.getView()).getAppnum())) {
                eb_hideDim = Sets.newHashSet(DimEntityNumEnum.SCENARIO.getNumber(), DimEntityNumEnum.PROCESS.getNumber(),
                        DimEntityNumEnum.METRIC.getNumber());
            } else if (ApplicationTypeEnum.BGMD.getAppnum().equals(ModelUtil.queryApp(this.getView()).getAppnum())) {
                eb_hideDim = Sets.newHashSet(DimEntityNumEnum.SCENARIO.getNumber(), DimEntityNumEnum.PROCESS.getNumber(),
                        DimEntityNumEnum.METRIC.getNumber());
                // 如果是 编制项目但是体系不是 编制项目就不能存在币种
                DynamicObject modelobj = QueryServiceHelper.queryOne("bcm_model", "isspptproject",
                        new QFilter[]{new QFilter("id", "=", modelId)});
                if (modelobj == null) {
                    throw new KDBizException(
                            ResManager.loadKDString("当前体系已经不存在。", "DimensionDisplayList_105", "epm-far-formplugin", new Object[0]));
                } else {
                    if (!modelobj.getBoolean("isspptproject")) {
                        eb_hideDim.add(DimEntityNumEnum.CURRENCY.getNumber());
                    }
                }
            }
            // RPT 过滤  流程审计
            if (this.getDMModel() != null && DisModelTypeEnum.RPT.getType().equalsIgnoreCase(this.getDMModel().getModelType())) {
                eb_hideDim.add(DimEntityNumEnum.PROCESS.getNumber());
                eb_hideDim.add(DimEntityNumEnum.AUDITTRIAL.getNumber());
            }

            for (DynamicObject task : dcs) {

                // The my-company dimension is shown only when the count of its members with
                // issysmember not equal to 1 is nonzero; an empty count result leaves num at 1, so
                // the dimension stays visible.
                if (DimEntityNumEnum.MYCOMPANY.getNumber().equals(task.getString("number"))) {
                    //非系统成员大于0，才显示维度
                    fselectColumn = "count(*) as num";
                    QFilter fmodelid2 = new QFilter("issysmember", QCP.not_equals, 1);
                    filters = new QFilter[]{fmodelid, fmodelid2};
                    DynamicObjectCollection dcs2 = QueryServiceHelper.query("bcm_mycompanymembertree", fselectColumn, filters);
                    int num = 1;
                    if (dcs2 != null && dcs2.size() > 0) {
                        num = Integer.parseInt((dcs2.get(0)).get("num").toString());
                    }
                    if (num == 0) {
                        continue;
                    }
                }

                // 需要隐藏的维度不暴露
                if (eb_hideDim.contains(task.getString("number"))) {
                    continue;
                }

                // 如果是报表模型  则 数据类型 维度 不暴露
                if (SysDimensionEnum.DataType.getNumber().equals(task.getString("number")) && "2".equals(this.getView().getFormShowParameter().getCustomParam("isstate"))) {
                    continue;

                } else if (this.getView().getFormShowParameter().getCustomParam("isstate") == null) {
                    // 没有参数时过滤数据类型维度
                    if (SysDimensionEnum.DataType.getNumber().equals(task.getString("number"))) {
                        continue;
                    }
                }
                TreeNode dimensionNode = new TreeNode();
                dimensionNode.setId(task.getString("id"));
                // Node text is the name followed by the short number in brackets, for example
                // "Account(A)".
                dimensionNode.setText(String.format("%s(%s)", task.getString("name"), task.getString("shortnumber")));
                dimensionNode.setData(task);
                root.addChild(dimensionNode);
            }
            tree.deleteAllNodes();
            tree.addNode(root);
            tree.expand("root");
            // 编制体系、编制方案模型默认选中数据类型维度，没有则选中第一个维度
            if ((ApplicationTypeEnum.BGBD.getAppnum().equalsIgnoreCase(ModelUtil.queryApp(this.getView()).toString()) && "1".equals(this.getView().getFormShowParameter().getCustomParam("isstate")))
                    || (ApplicationTypeEnum.BGMD.getAppnum().equalsIgnoreCase(ModelUtil.queryApp(this.getView()).toString()) && "1".equals(this.getView().getFormShowParameter().getCustomParam("isstate")))) {
                // 编制体系 编制方案模型隐藏掉几个按钮
                this.setVisable();

                this.setVisableitem();
                List<TreeNode> children = root.getChildren();
                for (TreeNode treeNode : children) {
                    if ((SysDimensionEnum.DataType.getNumber().equals(((DynamicObject) treeNode.getData()).getString("number")))) {
                        tree.focusNode(treeNode);
                        getPageCache().put(dimensionCacheKey, treeNode.getId());
                        tree.treeNodeClick(("root"), treeNode.getId());
                        getPageCache().put(dimensionCacheKey, treeNode.getId());
                        getPageCache().put("isdt", "1");
                    }
                }
                // 如果集合中没有则 重置默认选中 第一个维度
                if (getPageCache().get("isdt") == null) {
                    tree.focusNode(root.getChildren().get(0));
                    getPageCache().put(dimensionCacheKey, root.getChildren().get(0).getId());
                    tree.treeNodeClick(("root"), root.getChildren().get(0).getId());
                    getPageCache().put(dimensionCacheKey, root.getChildren().get(0).getId());
                }
            } else {
                // 如果是刷新 则取出选中的node 用以恢复
                if (timeClick == EnumTime.A || timeClick == EnumTime.B || timeClick == EnumTime.D) {
                    String focusNodeId = getPageCache().get("focusNodeId");
                    if (focusNodeId == null) {
                        tree.focusNode(root.getChildren().get(0));
                        tree.treeNodeClick(("root"), root.getChildren().get(0).getId());
                        getPageCache().put(dimensionCacheKey, root.getChildren().get(0).getId());
                    } else {
                        tree.focusNode(root.getTreeNode(focusNodeId, 10));
                        tree.treeNodeClick(("root"), focusNodeId);
                        getPageCache().put(dimensionCacheKey, focusNodeId);
                    }
                } else if (timeClick == EnumTime.C) {
                    tree.focusNode(root.getChildren().get(root.getChildren().size() - 1));
                    tree.treeNodeClick(("root"), root.getChildren().get(root.getChildren().size() - 1).getId());
                    getPageCache().put(dimensionCacheKey, root.getChildren().get(root.getChildren().size() - 1).getId());
                } else if (timeClick == EnumTime.E) {
                    tree.focusNode(searchTreeNode(root, getPageCache().get(dimensionCacheKey)));
                }
            }
            // Drops the appended extension record, so dcs again holds only the query result.
            if (flag) {
                dcs.remove(dcs.size() - 1);
            }
        }
    }

    /**
     * Same tree build for EPM models from epm_dimension. The model record is read from epm_model,
     * and only currency can be hidden, when isspptproject is false. Only A, B and D select a node;
     * any other timeClick leaves the tree unfocused.
     */
    protected void searchEPMDimension(EnumTime timeClick, Long modelId) {
        if (Objects.isNull(modelId)) {
            modelId = this.getSourceModelId();
        }
        if (Objects.isNull(modelId) || modelId == 0) {
            return;
        }
        String fselectColumn = "id,name,number,shortnumber,membermodel,issysdimension,dseq";
        QFilter fmodelid = new QFilter("model", QCP.equals, modelId);
        QFilter[] filters = {fmodelid};
        String orderBys = "dseq";
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "epm_dimension", fselectColumn, filters, orderBys);
        if (dcs == null || dcs.size() <= 0) {

            this.getView().setVisible(false, "splitcontainerap2");

            this.getView().setVisible(false, SPLITCONTAINERAP1);
            this.getView().setVisible(false, SPLITCONTAINERAP3);

        } else {
            TreeView tree = this.getView().getControl(treeviewap);
            TreeNode root = new TreeNode();
            root.setId("root");
            Set<String> eb_hideDim = new HashSet<>();
            // 如果是 编制项目但是体系不是 编制项目就不能存在币种
            DynamicObject modelobj = QueryServiceHelper.queryOne("epm_model", "isspptproject",
                    new QFilter[]{new QFilter("id", "=", modelId)});
            if (modelobj == null) {
                throw new KDBizException(
                        ResManager.loadKDString("当前体系已经不存在。", "DimensionDisplayList_105", "epm-far-formplugin", new Object[0]));
            } else {
                if (!modelobj.getBoolean("isspptproject")) {
                    eb_hideDim.add(DimEntityNumEnum.CURRENCY.getNumber());
                }
            }
            for (DynamicObject task : dcs) {
                // 如果是报表模型  则 数据类型 维度 不暴露
                if (eb_hideDim.contains(task.getString("number")) || SysDimensionEnum.DataType.getNumber().equals(task.getString("number")) && "2".equals(this.getView().getFormShowParameter().getCustomParam("isstate"))) {
                    continue;
                } else if (this.getView().getFormShowParameter().getCustomParam("isstate") == null) {
                    // 没有参数时过滤数据类型维度
                    if (SysDimensionEnum.DataType.getNumber().equals(task.getString("number"))) {
                        continue;
                    }
                }
                TreeNode dimensionNode = new TreeNode();
                dimensionNode.setId(task.getString("id"));
                dimensionNode.setText(String.format("%s(%s)", task.getString("name"), task.getString("shortnumber")));
                dimensionNode.setData(task);
                root.addChild(dimensionNode);
            }
            tree.deleteAllNodes();
            tree.addNode(root);
            tree.expand("root");
            // 如果是刷新 则取出选中的node 用以恢复
            if (timeClick == EnumTime.A || timeClick == EnumTime.B || timeClick == EnumTime.D) {
                String focusNodeId = getPageCache().get("focusNodeId");
                if (focusNodeId == null) {
                    tree.focusNode(root.getChildren().get(0));
                    tree.treeNodeClick(("root"), root.getChildren().get(0).getId());
                    getPageCache().put(dimensionCacheKey, root.getChildren().get(0).getId());
                } else {
                    tree.focusNode(root.getTreeNode(focusNodeId, 10));
                    tree.treeNodeClick(("root"), focusNodeId);
                    getPageCache().put(dimensionCacheKey, focusNodeId);
                }
            }
        }
    }

    /**
     * Compares only the direct children of root with nodeId and falls back to the first child when
     * none matches.
     */
    private TreeNode searchTreeNode(TreeNode root, String nodeId) {
        for (TreeNode node : root.getChildren()) {
            if (nodeId.equals(node.getId())) {
                return node;
            }
        }
        return root.getChildren().get(0);
    }

    /**
     * A when the form has been initialised before, B on the first call; the isAlreadyInit marker
     * is written on that first call.
     */
    private EnumTime getTimer() {
        if (StringUtils.isNotEmpty(getPageCache().get("isAlreadyInit"))) {
            return EnumTime.A;
        }
        getPageCache().put("isAlreadyInit", "1");
        return EnumTime.B;
    }


    /**
     * Runs on each dimension change. Clears the saved search and the bill list's sort, condition
     * and column filter, then enables search only for dimensions other than InternalCompany and
     * Extends.
     */
    protected void handleOnClickCommonEvent(String dimensionNum) {
        //清除保存的搜索结果和面板的搜索编辑框
        DeleteSearchCache();
        //清除左下成员列表的模糊查询,排序,过滤
        AbstractGrid control = this.getControl(BILLLISTAP);
        control.getEntryState().put("sortInfo", null);
        control.getEntryState().put("oldCondition", null);
        control.getEntryState().put("columnQFilter", null);

        if ("InternalCompany".equals(dimensionNum) || "Extends".equals(dimensionNum)) {
            this.getView().setEnable(false, "searchap", "imageup", "imagedown");
        } else {
            this.getView().setEnable(true, "searchap", "imageup", "imagedown");
        }
    }

    /**
     * Prefers the focused node of the given tree and falls back to the cached dimension id, which
     * may itself be null.
     */
    protected String getSelectDimensionId(TreeView tree) {
        String dimensionID;
        TreeView.TreeState state = tree.getTreeState();
        if (state.getFocusNode() != null) {
            dimensionID = state.getFocusNode().get("id").toString();
        } else {
            dimensionID = getPageCache().get(dimensionCacheKey);
        }
        return dimensionID;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Both search images need the dmmodelid page-cache value that the member search later
        // reads.
        if (StringUtils.isEmpty(getPageCache().get("dmmodelid"))) {
            this.getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
            return;
        }
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("imageup".equals(key)) {
            if (StringUtils.isEmpty(getPageCache().get("search"))) {
                this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                return;
            }
            // Up replays the cached search with direction -1 from wherever the searcher stands.
            String text = getPageCache().get("search");
            dimensionMemberSearchAndUpdateShowView(text, -1);
        } else if ("imagedown".equals(key)) {
            if (StringUtils.isEmpty(getPageCache().get("search"))) {
                this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                return;
            }
            TreeEntryGrid treeEntry = this.getControl(treeentryentity);
            Object selectPk = treeEntry.getView().getModel().getValue("memberid");
            int selectRow = treeEntry.getModel().getEntryCurrentRowIndex(treeentryentity);

            // Down first records the current row's memberid and row index as the new starting
            // point, then searches with direction 1.
            String text = getPageCache().get("search");
            if (StringUtils.isNotEmpty(text)) {
                getPageCache().put("lastsearch", selectPk.toString());
                getPageCache().put("lastselect", selectRow + "");
                dimensionMemberSearchAndUpdateShowView(text, 1);
            }
        }
    }


    /**
     * Picks the member layout for the clicked dimension. The extension flag gives the structure
     * tree with its bill list. Otherwise the member entity from membermodel decides: intercompany
     * members get the left tree with a bill list, entity members get the scheme tree with the
     * grid, and others load straight into the grid with the left panel hidden. An empty dimension
     * id throws.
     */
    protected void treeOnClick(TreeView tree) {
        String dimensionID = getSelectDimensionId(tree);
        if (StringUtils.isEmpty(dimensionID)) {
            throw new KDBizException(ResManager.loadKDString("请选择体系。", "ICEntityDisplayList_1", "epm-far-formplugin", new Object[0]));
        }
        DynamicObject dimension = this.getDimension(dimensionID);
        String dimensionNumber = dimension.getString("number");
        getPageCache().put("dimensionNum",dimensionNumber);
        this.handleOnClickCommonEvent(dimensionNumber);
        // Marks a dimension change so the next search resets its hit index.
        getPageCache().put("dimensionChange", "true");

        if (Boolean.TRUE.toString().equals(getPageCache().get(ISEXTDIM))) {
            // 扩展属性维度树形界面
            initExtDimTreeView(null);
            getPageCache().put(memberformCacheKey, "bcm_structofextend");
            getPageCache().put(dimensionCacheKey, dimensionID);
            // The checkbox starts on, so the first structure listing includes subordinate levels.
            this.getModel().setValue(INCLUDEEXTSUBORDINATES, Boolean.TRUE);
            this.getView().setVisible(false, "splitcontainerap2");
            this.getView().setVisible(false, SPLITCONTAINERAP1);
            this.getView().setVisible(true, SPLITCONTAINERAP3);
            this.getView().setVisible(true, "datatype");
        } else {
            String entityNum = DmDimMemberEntityEnum.getNewEntityNum(dimension.getString("membermodel"));
            getPageCache().put(dimensionCacheKey, dimensionID);
            if ("bcm_icmembertree".equals(entityNum)) {
                getPageCache().put(memberformCacheKey, entityNum);
                // Set before initLeftTree because treeRefresh reads this checkbox to decide
                // whether descendants are listed.
                getModel().setValue("includesubordinates", Boolean.TRUE);
                initLeftTree();

                this.getView().setVisible(false, "splitcontainerap2");

                this.getView().setVisible(true, SPLITCONTAINERAP1);
                this.getView().setVisible(false, SPLITCONTAINERAP3);
            } else if ("bcm_entitymembertree".equals(entityNum)) {
                getPageCache().put(memberformCacheKey, entityNum);
                getPageCache().put("dimensionNum",dimensionNumber);
                // buildCslTree clicks a scheme node, and cslTreeNodeClick loads the entity members
                // for that scheme.
                buildCslTree();
                this.getView().setVisible(true, "splitcontainerap2");
                this.getView().setVisible(false, SPLITCONTAINERAP1, SPLITCONTAINERAP3, flexpanelap7);
                SplitContainer container = this.getControl("splitcontainerap2");
                container.hidePanel(SplitDirection.left, false);

            } else {
                // Loads the members directly; the left panel of splitcontainerap2 is collapsed
                // because no scheme tree applies.
                superTreeOnClick(tree);
                this.getView().setVisible(true, "splitcontainerap2");
                this.getView().setVisible(false, SPLITCONTAINERAP1);
                this.getView().setVisible(false, SPLITCONTAINERAP3);
                this.getView().setVisible(false, flexpanelap7);
                SplitContainer container = this.getControl("splitcontainerap2");
                container.hidePanel(SplitDirection.left, true);
            }
        }
    }

    /**
     * Loads the model's extension-structure records except level 3, ordered by dseq, and rebuilds
     * the tree; clickId, when given, is reselected instead of the root.
     */
    private void initExtDimTreeView(String clickId) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", QCP.equals, getSourceModelId()));
        qfBuilder.add(new QFilter("level", QCP.not_equals, 3));
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_structofextend", "id,name,number,parent,storagetype,dseq", qfBuilder.toArray(), "dseq");
        AbstractTreeNode root = ICEntityTreeBuilder.getICEntityTreeNode(doc);

        if (root != null) {
            TreeView tree = this.getControl(EXTDIMTREEVIEW);
            tree.deleteAllNodes();
            buildExtDimTree(root, clickId);
        }
    }

    private void buildExtDimTree(AbstractTreeNode<Object> root, String clickId){
        TreeView tree = this.getControl(EXTDIMTREEVIEW);
        if (root != null) {
            TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<>(root);
            TreeNode nodeRoot = treemodel.buildEntryTree(tree);

            // Closes nodes on a pass with limit 999 and then reopens nodes on a pass with limit 0;
            // the later pass wins for nodes both reach.
            nodeRoot.iterate(999, (node) -> {
                node.setIsOpened(false);
            });
            nodeRoot.iterate(0, (node) -> {
                node.setIsOpened(true);
            });

            if (root.getChildren() == null) {
                return;
            }

            // A given node other than the root is cached, clicked and focused; otherwise the root
            // becomes the clicked node.
            if (StringUtils.isNotEmpty(clickId) && !clickId.equals(root.getId())){
                getPageCache().put(EXTDIMTREENODECLICK, clickId);
                tree.treeNodeClick("root", clickId);
                tree.focusNode(new TreeNode(root.getId(), clickId, ""));
            }  else {
                getPageCache().put(EXTDIMTREENODECLICK, root.getId());
                tree.treeNodeClick("", root.getId());
                tree.focusNode(new TreeNode("0", root.getId(), root.getName()));
            }
        }
    }


    /**
     * Builds the intercompany tree from bcm_icmembertree members that are not leaves or whose
     * number is ICOEntity, ICEntity or ICNone, ordered by level and dseq.
     */
    public void initLeftTree() {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", QCP.equals, getSourceModelId()));
        qfBuilder.add(new QFilter("isleaf", QCP.equals, "0")).or(new QFilter("number", QCP.in, new String[]{"ICOEntity", "ICEntity", "ICNone"}));
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_icmembertree", "id,name,number,parent,isleaf,storagetype,level,dseq", qfBuilder.toArray(), "level,dseq");
        AbstractTreeNode root = ICEntityTreeBuilder.getICEntityTreeNode(doc);
        if (root != null) {
            TreeView tree = this.getControl(TREELEFT);
            tree.deleteAllNodes();
            buildLeftTree(root);
        }
    }

    /**
     * Opens the top of the tree and restores the cached clicked node. On first use the root id is
     * cached as the clicked node. The node is then looked up with a depth limit of 999, focused,
     * and the bill list is refreshed.
     */
    private void buildLeftTree(AbstractTreeNode<Object> root) {
        TreeView tree = this.getControl(TREELEFT);
        if (root != null) {
            TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<>(root);
            TreeNode nodeRoot = treemodel.buildEntryTree(tree);

            nodeRoot.iterate(0, (node) -> {
                node.setIsOpened(true);
            });

            if (root.getChildren() == null) {
                return;
            }
            String serial = getPageCache().get(TREELEFTNODECLICK);
            long clickId;
            if (StringUtils.isNotEmpty(serial)){
                clickId = (long) deSerializedBytes(serial);
            }  else {
                clickId = Long.parseLong(root.getId());
                getPageCache().put(TREELEFTNODECLICK, toByteSerialized(clickId));
            }
            TreeNode node = nodeRoot.getTreeNode(String.valueOf(clickId), 999);
            tree.focusNode(node);
            treeRefresh();
        }
    }


    /**
     * Sets the filter on the list at once so the change shows without waiting for a reload, and
     * clears the selection because the rows change.
     */
    private void treeRefresh() {
        BillList billList = getControl(BILLLISTAP);
        boolean includeSubordinates = (boolean) getModel().getValue("includesubordinates");
        QFilter qFilter =  addICEntityFilter(includeSubordinates);
        billList.setClearSelection(true);
        FilterParameter fp = new FilterParameter();
        fp.setFilter(qFilter);
        fp.setOrderBy("longnumber");
        billList.setFilterParameter(fp);
        billList.refresh();
    }

    /**
     * Builds the intercompany list filter. With the checkbox on and cached node number ICEntity,
     * members whose long number contains "ICEntity!" are added, together with the member numbered
     * ICEntity in this model. With it off, only direct children (parent.id equal to the node) are
     * added. Without a cached node only the model condition is used.
     */
    private QFilter addICEntityFilter(boolean includeSubordinates){
        String serial = getPageCache().get(TREELEFTNODECLICK);
        QFilter qFilter = new QFilter("model", QCP.equals, getSourceModelId());
        if (StringUtils.isNotEmpty(serial)){
            long id = (long) deSerializedBytes(serial);
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(id, "bcm_icmembertree", "id,number");
            String number = dy == null ? "" : dy.getString("number");
            if (includeSubordinates) {
                qFilter.and(new QFilter( "longnumber", QCP.like, "%"+number+'!'+"%"));
                qFilter.or(new QFilter("number", QCP.equals, number).and(new QFilter("model", QCP.equals, getSourceModelId())));
            } else if (dy != null){
                qFilter.and(new QFilter( "parent.id", QCP.equals, dy.getLong("id")));
            }
        }
        return qFilter;
    }

    /**
     * Clears the grid, caches the dimension and marks the change, then loads the members and
     * pushes the grid to the client; a null dimension leaves the grid empty.
     */
    private void superTreeOnClick(TreeView tree) {
        String dimensionID = getSelectDimensionId(tree);
        //先清空
        this.getModel().deleteEntryData(treeentryentity);
        getPageCache().put(dimensionCacheKey, dimensionID);
        getPageCache().put("dimensionChange", "true");

        // 获取维度
        DynamicObject dimension = this.getDimension(dimensionID);
        if (dimension != null) {
            // 查询加载维度下的成员
            buildMemberTrees(dimension, dimensionID);
            this.getView().updateView(treeentryentity);
        }
    }

    /**
     * Loads full member objects with the same filters as the row query and hands them to
     * TreeEntryEntityUtil.updateMemeberForSeq; the loaded objects are not otherwise used here.
     */
    private void updateMember(String menberentityid, QFilter[] filters, String selectMemberFields) {
        DynamicObject[] dys = BusinessDataServiceHelper.load(menberentityid, selectMemberFields, filters, null);
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        dynamicObjects.addAll(Arrays.asList(dys));
        TreeEntryEntityUtil.updateMemeberForSeq(dynamicObjects);
    }


    /**
     * Columns to fill in the grid: the display list for the entity and application, plus "cycle"
     * for the data type list, plus memberid, longnumber, nodetype, creator and createtime.
     */
    private List<String> getProperties(String menberentityid, String appId) {
        DmDimShowPropertyEnum showpro = DmDimShowPropertyEnum.getEnumBySign(menberentityid, appId);
        List<String> properties = new ArrayList<>(Arrays.asList(showpro.getShowlist()));
        if (SysDimensionEnum.DataType.getNumber().equalsIgnoreCase(showpro.name().toLowerCase(Locale.ENGLISH))) {
            properties.add("cycle");
        }
        properties.add("memberid");
        properties.add("longnumber");
        properties.add("nodetype");
        properties.add("creator");
        properties.add("createtime");
        return properties;
    }

    /**
     * Builds the query columns for a member entity. The base list maps ten property references to
     * dpname1–dpname10 and dppaname1–dppaname10. Entities beginning with "epm" use a shorter base
     * list, and each named entity appends its own columns. Example: bcm_accountmembertree gives
     * the base list plus ",accounttype,drcrdirect,datatype". epm_datatypemembertree replaces the
     * list entirely.
     */
    protected String getSelectMemberFields(String memberentityid) {
        String selectMemberFields = "id,id as memberid,name,number,dseq,parent,aggoprt,storageType,modifier.name as modifier,modifyTime"
                + ",isleaf,level,copyfrom,longnumber,createtime,creator.name as creator "
                + ",description,model,dimension "
                + ",dpropertyid1.name as dpname1,dpropertyid1.propertyid.name as dppaname1,dpropertyid2.name as dpname2,"
                + "dpropertyid2.propertyid.name as dppaname2,dpropertyid3.name as dpname3,dpropertyid3.propertyid.name as dppaname3,"
                + "dpropertyid4.name as dpname4,dpropertyid4.propertyid.name as dppaname4,dpropertyid5.name as dpname5,"
                + "dpropertyid5.propertyid.name as dppaname5,dpropertyid6.name as dpname6,dpropertyid6.propertyid.name as dppaname6,"
                + "dpropertyid7.name as dpname7,dpropertyid7.propertyid.name as dppaname7,dpropertyid8.name as dpname8,"
                + "dpropertyid8.propertyid.name as dppaname8," + "dpropertyid9.name as dpname9,dpropertyid9.propertyid.name as dppaname9,"
                + "dpropertyid10.name as dpname10,dpropertyid10.propertyid.name as dppaname10";
        //平台维度成员模型跟协同不一样 所以单独处理
        if (memberentityid.startsWith("epm")) {
            selectMemberFields = "id,id as memberid,name,number,dseq,parent,aggoprt,storageType,modifier.name as modifier,modifyTime"
                    + ",isleaf,level,copyfrom,longnumber,createtime,creator.name as creator"
                    + ",description,model,dimension";
        }
        if ("bcm_entitymembertree".equals(memberentityid)) {
            selectMemberFields += ',' + "currency.name as currency,ctrlorg.name as ctrlorg,isinnerorg, bizchangerds.changetype as bizchangetype, bizchangerds.bizeffdate as bizeffdate";
        }
        if ("epm_entitymembertree".equals(memberentityid)) {
            selectMemberFields += ',' + "currency.name as currency,isinnerorg, bizchangerds.changetype as bizchangetype, bizchangerds.bizeffdate as bizeffdate";
        }
        if ("bcm_accountmembertree".equals(memberentityid)) {
            selectMemberFields += "," + "accounttype,drcrdirect,datatype";
        }
        if ("epm_accountmembertree".equals(memberentityid)) {
            selectMemberFields += "," + "accounttype,drcrdirect as drcrdirect1,datatype";
        }
        if ("bcm_periodmembertree".equals(memberentityid) || "epm_periodmembertree".equals(memberentityid) || "epm_bperiodmembertree".equals(memberentityid)) {
            selectMemberFields += "," + "effdate,expdate";
        }
        if ("bcm_scenemembertree".equals(memberentityid) || "epm_scenemembertree".equals(memberentityid)) {
            selectMemberFields += "," + "enablehisrec,dchangetype";
        }

        if ("epm_versionmembertree".equals(memberentityid)) {
            selectMemberFields += "," + "vtype";
        }
        if ("epm_datatypemembertree".equals(memberentityid)) {
            selectMemberFields = "id,id as memberid,name,number,dseq,parent,aggoprt,storageType,modifier.name as modifier,modifyTime"
                    + ",isleaf,level,description,versiontype,dimensionrang,daterangefield_startdate1,daterangefield_enddate1";

        }

        return selectMemberFields;
    }


    /**
     * 展开树节点
     *
     * @param evt the target event object
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        // Loads the children of an expanded grid row. The query returns the node and its direct
        // children in the current dimension, with status other than "A". For entity members it
        // also requires no business expiry date and an enabled scheme, and share-member properties
        // are staged for the insert. The rows are inserted after the node, then collapsed and
        // added to the selection.
        String dimensionID = getPageCache().get(dimensionCacheKey);
        DynamicObject obj = this.getModel().getEntryRowEntity(treeentryentity, evt.getRowKey());
        long pMemberId = obj.getLong("memberid");
        String storagetype = obj.getString("storagetype");

        try {
            // Stops when the next row is already a loaded child of this node, that is, its pid
            // equals this row's id and its number is not blank.
            DynamicObject next = this.getModel().getEntryRowEntity(treeentryentity, evt.getRowKey() + 1);
            // 下一行已是当前节点的已加载子节点时，不再查询
            if (next != null && next.getLong("pid") == obj.getLong("id") && StringUtils.isNotEmpty(next.getString("number").trim())) {
                return;
            }
        } catch (Throwable t) {
            // Reading past the last row or a missing field only gets logged, and the children are
            // queried anyway.
            log.error(String.format("DimensionDisplayList - queryTreeNodeChildren:\n%s", ThrowableHelper.toString(t)));
        }

        QFilter modelFilter = new QFilter("model", QCP.equals, getSourceModelId());
        QFilter dimFilter = new QFilter("dimension", QCP.equals, Long.parseLong(dimensionID));
        // The id condition also brings back the expanded node itself, so members holds it plus its
        // children.
        QFilter memFilter = new QFilter("parent", QCP.equals, pMemberId).or(new QFilter("id", QCP.equals, pMemberId));
        List<QFilter> qFilters = new ArrayList<>(4);
        qFilters.add(modelFilter);
        qFilters.add(dimFilter);
        qFilters.add(memFilter);
        qFilters.add(new QFilter("status", "!=", "A"));

        String menberentityid = getPageCache().get(memberformCacheKey);

        if ("bcm_entitymembertree".equals(menberentityid)) {
            qFilters.add(QFilter.isNull("bizchangerds.bizexpdate"));
            //按启用的公式方案过滤
            setNotOpenSchemeFilter(qFilters, modelFilter);
            // Share-member change type, effective date and names are put in the thread cache for
            // insertTreeEntry and removed right after the insert, so they never outlive this
            // expansion.
            sharePropsSet(modelFilter, dimFilter, obj.getString("longnumber"));

        }

        String selectMemberFields = getSelectMemberFields(menberentityid);
        DynamicObjectCollection members = QueryServiceHelper.query(menberentityid, selectMemberFields, qFilters.toArray(new QFilter[0]), "dseq");
        if (members.size() < 1) {
            return;
        }

        // Loads members by id with the same columns, for use by the tree entry helpers.
        StoredMemberFetch fetch = ids -> {
            QFilter[] filters = {new QFilter("id", "in", ids)};
            return (DynamicObject[]) (QueryServiceHelper.query(menberentityid,
                    selectMemberFields, filters, null).toArray(new DynamicObject[0]));
        };

        String appId = this.getView().getFormShowParameter().getAppId();
        //获取维度下不同成员实体下需要查询的字段
        List<String> properties = getProperties(menberentityid, appId);
        //更新成员排序值
        updateMember(menberentityid, qFilters.toArray(new QFilter[0]), selectMemberFields);
        TreeEntryNewUtil.insertTreeEntry(this.getModel(), members, properties, evt.getRowKey(), obj.getLong("id"), storagetype, fetch, menberentityid);


        ThreadCache.remove(CacheKey.PrefixString + "sharePop_cache_01");
        ThreadCache.remove(CacheKey.PrefixString + "sharePop_cache_02");
        ThreadCache.remove(CacheKey.PrefixString + "sharePop_cache_03");

        //设置子节点收起
        TreeEntryGrid treeEntry = getControl(treeentryentity);
        getView().updateView("treeentryentity", evt.getRowKey());
        // Example: expanding row 4 whose query returns the node plus three children collapses rows
        // 5, 6 and 7, that is, members.size() − 1 rows starting after the node.
        collapseExpNode(evt.getRowKey() + 1, members.size() - 1, treeEntry);

        // Appends the expanded row to the current selection and makes it the focused row.
        int[] selectRows = treeEntry.getSelectRows();
        int[] newSelectRows = new int[selectRows.length + 1];
        System.arraycopy(selectRows, 0, newSelectRows, 0, selectRows.length);
        newSelectRows[newSelectRows.length - 1] = evt.getRowKey();
        treeEntry.selectRows(newSelectRows, evt.getRowKey());

        //保存展开节点标记
        VirtualLoadingUtil.cacheExpendIds(getView(), Long.parseLong(evt.getNodeId().toString()));
    }

    /**
     * Caches properties of share-storage entity members in the subtree of longnumber. Example:
     * "E01!E02" becomes "Entity!E01!E02" and matches itself and long numbers starting
     * "Entity!E01!E02!". The last business change record gives each member's change type and
     * effective date, keyed by number; names are keyed by long number. Each thread cache is
     * written only when its map is non-empty.
     */
    private void sharePropsSet(QFilter modelFilter, QFilter dimFilter, String longnumber) {
        QFilter storageTypeQf = new QFilter("storagetype", QCP.equals, StorageTypeEnum.SHARE.index);
        longnumber = longnumber.startsWith("Entity") ? longnumber : "Entity!" + longnumber;
        QFilter longNumberQf = new QFilter("longnumber", QCP.like, longnumber + "!%").or("longnumber", QCP.equals, longnumber);
        DynamicObject[] shareDys = BusinessDataServiceHelper.load("bcm_entitymembertree",
                "bizchangerds,bizchangerds.changetype,bizchangerds.bizeffdate,name,longnumber", new QFilter[]{modelFilter, dimFilter, storageTypeQf, longNumberQf});
        Map<String, String> mapChangeType = new HashMap<>(16);
        Map<String, String> mapEffDate = new HashMap<>(16);
        Map<String, String> mapName = new HashMap<>(16);
        for (DynamicObject shareDy : shareDys) {
            DynamicObjectCollection collections = shareDy.getDynamicObjectCollection("bizchangerds");
            mapChangeType.put(shareDy.getString("number"), collections.get(collections.size() - 1).getString("changetype"));
            mapEffDate.put(shareDy.getString("number"), collections.get(collections.size() - 1).getString("bizeffdate"));
            mapName.put(shareDy.getString("longnumber"), shareDy.getString("name"));
        }
        if (mapChangeType.size() > 0) {
            ThreadCache.put(CacheKey.PrefixString + "sharePop_cache_01", mapChangeType);
            ThreadCache.put(CacheKey.PrefixString + "sharePop_cache_02", mapEffDate);
        }
        if (mapName.size() > 0) {
            ThreadCache.put(CacheKey.PrefixString + "sharePop_cache_03", mapName);
        }
    }

    /**
     * Collapses rowCount consecutive rows starting at beginRow; the caller passes members.size() −
     * 1 with members non-empty, so the count is never below zero.
     */
    private void collapseExpNode(int beginRow, int rowCount, TreeEntryGrid entryGrid) {
        if (rowCount == 0) {
            return;
        }
        int[] allRowIndexs = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            allRowIndexs[i] = beginRow + i;
        }
        entryGrid.collapseOne(allRowIndexs);
    }

    /**
     * 只查询启用的公式方案下的成员
     *
     * @param qFilters
     * @param modelFilter
     */
    private void setNotOpenSchemeFilter(List<QFilter> qFilters, QFilter modelFilter) {
        QFilter openCls = new QFilter("isenable", QCP.equals, "1");
        DynamicObject[] clsSchemes = BusinessDataServiceHelper.load("fidm_cslscheme", "id,number", new QFilter[]{modelFilter, openCls});
        Set<Long> validIds = Arrays.stream(clsSchemes).map(f -> f.getLong("id")).collect(Collectors.toSet());
        if (validIds.size() > 0) {
            qFilters.add(new QFilter("cslscheme", "in", validIds));
        }
    }


    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Binds the bdcurrency field to this plugin's beforeF7Select when the control is created.
        if (e.getKey().equals("bdcurrency")) {
            BasedataEdit edit = this.getView().getControl("bdcurrency");
            edit.setKey("bdcurrency");
            edit.addBeforeF7SelectListener(this);
            e.setControl(edit);
        }
    }


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    /**
     * Outside the BGMD application, flexpanelap2 is hidden; the left side of splitcontainerap is
     * collapsed in every case.
     */
    private void setVisable() {

        //非编制体系 不需要显示 数据落参数维的树；
        if (!ApplicationTypeEnum.BGMD.getAppnum().equalsIgnoreCase(ModelUtil.queryApp(this.getView()).toString())) {
            this.getView().setVisible(false, "flexpanelap2");
        }
        SplitContainer splitcontainerap = this.getControl("splitcontainerap");
        splitcontainerap.changeFlexStatus(SplitDirection.left, true);
    }

    /**
     * BGMD and BGBD hide the same toolbar items, and BGBD also hides baritemsysimp.
     */
    private void setVisableitem() {
        if (ApplicationTypeEnum.BGMD.getAppnum().equalsIgnoreCase(ModelUtil.queryApp(this.getView()).toString())) {
            this.getView().setVisible(false, "baritemcut", "datapermission",
                    "definedproperty", "barorgview", "baritemmore", "baritemaddlevel", "baritemaddshare");
        }
        if (ApplicationTypeEnum.BGBD.getAppnum().equalsIgnoreCase(ModelUtil.queryApp(this.getView()).toString())) {
            this.getView().setVisible(false, "baritemcut", "baritemsysimp", "datapermission",
                    "definedproperty", "barorgview", "baritemmore", "baritemaddlevel", "baritemaddshare");
        }

    }

    /**
     * Fills the scheme tree and clicks one node, which loads entity members through
     * cslTreeNodeClick. The node id comes from the cached click, then the cslschemeId form
     * parameter. Failing both, it is the first enabled scheme with nodetype 1 in tree order, or
     * the root, and that choice is cached. A given id that matches no node also falls back to the
     * root. Business exceptions are shown as error notifications.
     */
    protected void buildCslTree() {
        //        1. 构建树
        TreeView treeView = this.getControl(cslschemetree);
        long modelId = this.getSourceModelId();
        if (modelId == 0) {
            return;
        }
//        2. 加载数据
        try {
            TreeNode root = CslSchemeServiceHelper.addTreeNode2TreeView(modelId, true, treeView);
            IPageCache pageCache = getPageCache();
            String schemeId = pageCache.get(CSLTREENODECLICK);
            pageCache.put(cache_root, root.getId());
            if (StringUtils.isEmpty(schemeId)) {
                schemeId = (String) getFormCustomParam("cslschemeId");
            }
            TreeNode node = root;
//            3. 打开启用的公式方案
            List<TreeNode> nodeList  = TreeSearchUtil.getNodeList(root);
            if (schemeId == null) {
//                查找第一个启用的基础方案
                for (TreeNode tn : nodeList) {
                    DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(tn.getId()), "fidm_cslscheme");
                    if (scheme != null && scheme.getBoolean("isenable")
                            && scheme.getInt("nodetype") == 1) {
                        node = tn;
                        break;
                    }
                }
                pageCache.put(CSLTREENODECLICK, node.getId());
            } else {
                for (TreeNode tn : nodeList) {
                    if (tn.getId().equals(schemeId)) {
                        node = tn;
                        break;
                    }
                }
            }

            treeView.expand(root.getId());
            treeView.focusNode(node);
            treeView.treeNodeClick(node.getParentid(), node.getId());

        } catch (KDBizException ex) {
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

    /**
     * Loads entity members for the focused scheme node. A root node (parentid empty or "0") gives
     * levels 1 and 2 under enabled schemes the user may access, plus scheme 0. Any other node
     * gives levels 2 and 3 under that scheme. The grid is cleared first, so an empty result leaves
     * it empty.
     */
    private void cslTreeNodeClick(TreeView cslTree) {
//先清空
        this.getModel().deleteEntryData(treeentryentity);
        TreeView.TreeState state = cslTree.getTreeState();
        if (state.getFocusNode() != null) {
            TreeView dimTree = this.getView().getControl(treeviewap);
            String dimensionID = getSelectDimensionId(dimTree);
            String menberentity = "bcm_entitymembertree";
            QFBuilder memberFilters = new QFBuilder();
            memberFilters.add("model", QCP.equals, getSourceModelId());
            memberFilters.add("status", "!=", "A");
            QFilter qcd = new QFilter("dimension", QCP.equals, LongUtil.toLong(dimensionID));
            memberFilters.add(qcd);
            memberFilters.add(QFilter.isNull("bizchangerds.bizexpdate"));

            //选中节点不同，过滤数据不同
            if (StringUtils.isEmpty(state.getFocusNode().get("parentid").toString())
                    || "0".equals(state.getFocusNode().get("parentid").toString())) {
                memberFilters.add("level", QCP.in, Arrays.asList(1,2));

                //按启用的公式方案过滤
                QFilter qFilter = new QFilter("model", QCP.equals, getSourceModelId());
                qFilter.and("isenable", QCP.equals, "1");
                DynamicObjectCollection dyc = QueryServiceHelper.query("fidm_cslscheme", "id", qFilter.toArray());
                //过滤无权限公式方案
                CslSchemeServiceHelper.filterByPerm(dyc, getSourceModelId());
                List<Long> cslschemeIds = dyc.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
                // Scheme id 0 is added so members with no scheme also match, and the in-list is
                // never empty.
                cslschemeIds.add(0L);
                memberFilters.add("cslscheme", QCP.in, cslschemeIds);

            } else {
                memberFilters.add("level", QCP.in, Arrays.asList(2,3));
                memberFilters.add("cslscheme", QCP.equals, LongUtil.toLong(state.getFocusNodeId()));
            }

            // Cached for buildCslTree and for the member search, which filter by this scheme.
            getPageCache().put(CSLTREENODECLICK, state.getFocusNodeId());
            String selectMemberFields = getSelectMemberFields(menberentity);
//            查询加载维度下的成员。
            DynamicObjectCollection members = QueryServiceHelper.query(menberentity,
                    selectMemberFields, memberFilters.toArray(), "dseq");

            //将 RateEntity 成员排到最后
            setRateEntityLast(members);

            StoredMemberFetch fetch = ids -> {
                QFilter[] filters = {new QFilter("id", "in", ids)};
                return (DynamicObject[]) (QueryServiceHelper.query(menberentity,
                        selectMemberFields, filters, null).toArray(new DynamicObject[0]));
            };

            if (members.size() == 0) {
                return;
            }
            String appId = this.getView().getFormShowParameter().getAppId();
            //获取维度下不同成员实体下需要查询的字段
            List<String> properties = getProperties(menberentity, appId);
            TreeEntryGrid treeEntry = getControl(treeentryentity);
            String keepTree = getPageCache().get("keepTree");
            Long parentId = 0L;
            // Under a non-root scheme node, a level-2 member with a nonzero parent must exist;
            // otherwise the data error tip is shown and nothing is inserted.
            String id = state.getFocusNode().get("parentid").toString();
            if (!StringUtils.isEmpty(id)) {
                if (!"0".equals(id)) {
                    Optional<Long> first = members.stream().filter(x -> x.getInt("level") == 2).map(x -> x.getLong("parent")).findFirst();
                    parentId = first.orElse(0L);
                    if (0 == parentId) {
                        log.error(members.toString());
                        this.getView().showTipNotification(ResManager.loadKDString("数据错误：找不到根节点。", "DimensionDisplayList_169", "epm-far-formplugin", new Object[0]));
                        return;
                    }
                }
            }

            //更新成员排序值
            updateMember(menberentity, memberFilters.toArray(), selectMemberFields);
            TreeEntryNewUtil.newTreeEntry(this.getModel(), members, properties, fetch);

            // Collapses the new grid and expands only row 0.
            treeEntry.setCollapse(true);
            treeEntry.expandOne(0);

            DmDimShowPropertyEnum showpro = DmDimShowPropertyEnum.getEnumBySign(menberentity, appId);
            DmDimShowPropertyEnum allp = DmDimShowPropertyEnum.getEnumBySign("all", appId);
            // Hides every optional column first, then shows those listed for the entity member
            // entity.
            this.getView().setVisible(false, allp.getShowlist());
            this.getView().setVisible(true, showpro.getShowlist());

            if (!"true".equals(keepTree)) {
                //清空展开的节点标记
                getPageCache().put("expendIds", null);
            }

            List<String> list = new ArrayList<>();
            list.add("cycle");
            Map<String, Object> visableMap = new HashMap<>();
            visableMap.put("visible", false);
            visableMap.put("keys", list.toArray());

            // The cycle column is hidden on the client through a setVisible action.
            getClientViewProxy().addAction("setVisible", visableMap);

            //手动触发一次行选事件
            treeEntry.selectRows(0);
        }
        this.getView().updateView(treeentryentity);
    }

    /**
     * Cascades grid selection. Newly selected rows also select all their descendants. Deselected
     * rows also deselect their descendants and every ancestor. Example: A (row 0) has child B (row
     * 1), which has child C (row 2). Selecting B selects rows 1 and 2. Deselecting C while all
     * three are selected leaves nothing selected.
     */
    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        Set<Integer> appear = new HashSet<>();
        Set<Integer> disappear = new HashSet<>();
        HashSet<Integer> newRows = new HashSet<>(evt.getNewRows());
        HashSet<Integer> oldRows = new HashSet<>(evt.getOldRows());
        HashSet<Integer> appearRows = new HashSet<>();
        HashSet<Integer> disappearRows = new HashSet<>();

        appearRows.addAll(newRows);
        appearRows.removeAll(oldRows);
        disappearRows.addAll(oldRows);
        disappearRows.removeAll(newRows);
        TreeEntryGrid treeEntryGrid = getControl(treeentryentity);
        DynamicObjectCollection treeentryentity = getModel().getEntryEntity(this.treeentryentity);
        ArrayListMultimap<Long, Long> parentChildMap = ArrayListMultimap.create();
        Map<Long, Long> idParentMap = new HashMap<>(16);
        Map<Long, Integer> idRowMap = new HashMap<>(16);
        Map<Integer, Long> rowIdMap = new HashMap<>(16);

        int index = 0;
        // Indexes the grid rows by id and parent id, so the cascade can find rows without
        // searching the collection.
        for (DynamicObject dyn : treeentryentity) {
            idRowMap.put(dyn.getLong("id"), index);
            rowIdMap.put(index, dyn.getLong("id"));
            parentChildMap.put(dyn.getLong("pid"), dyn.getLong("id"));
            idParentMap.put(dyn.getLong("id"), dyn.getLong("pid"));
            index++;
        }
        appearRows.forEach(rowIndex -> addRow(appear, rowIdMap.get(rowIndex),parentChildMap, idRowMap));
        disappearRows.forEach(rowIndex -> {addRow(disappear, rowIdMap.get(rowIndex),parentChildMap, idRowMap);
                    disappearAllParent(disappear, rowIdMap.get(rowIndex), idParentMap, idRowMap);
        });
        // The added rows are merged into the new selection, which is stored under SELET_ROWS and
        // applied with the first row in set order as focus.
        if (appear.size() != 0){
            newRows.addAll(appear);
            int[] rows = new int[newRows.size()];
            int mo = 0;
            for (Integer row : newRows) {
                rows[mo] = row;
                mo++;
            }
            getPageCache().put(SELET_ROWS, SerializationUtils.toJsonString(rows));
            treeEntryGrid.selectRows(rows, rows[0]);
        }
        // Starts again from the event's new rows, minus every row in the deselection cascade; an
        // empty result clears the selection.
        if (disappear.size() != 0){
            List<Integer> newRows1 = evt.getNewRows();
            newRows1.removeAll(disappear);
            if (newRows1.size() == 0) {
                treeEntryGrid.selectRows(new int []{},0);
            } else {
                int[] rows = new int[newRows1.size()];
                int mo = 0;
                for (Integer row : newRows1) {
                    rows[mo] = row;
                    mo++;
                }
                getPageCache().put(SELET_ROWS, SerializationUtils.toJsonString(rows));
                treeEntryGrid.selectRows(rows, rows[0]);
            }
        }
    }

    /**
     * Walks up through pid links, adding each ancestor's row, and stops at the first parent with
     * no row in the grid.
     */
    private void disappearAllParent(Set<Integer> disappear, Long id, Map<Long, Long> idParentMap, Map<Long, Integer> idRowMap) {
        Long parent = idParentMap.get(id);
        if (parent != null){
            Integer row = idRowMap.get(parent);
            if (row != null){
                disappear.add(row);
                disappearAllParent(disappear, parent, idParentMap, idRowMap);
            }
        }
    }

    /**
     * Adds the row of id and recurses into its children; ArrayListMultimap.get returns an empty
     * list for a leaf, which ends the recursion.
     */
    public void addRow(Set<Integer> appear, Long id, ArrayListMultimap<Long, Long> parentChildMap, Map<Long, Integer> idRowMap) {
        appear.add(idRowMap.get(id));
        if (parentChildMap.get(id) != null){
            List<Long> ids = parentChildMap.get(id);
            ids.stream().forEach(val -> addRow(appear,val, parentChildMap, idRowMap));
        }
    }

    /**
     * Moves the member numbered RateEntity, in any letter case, to the end of the list, so it is
     * inserted after all other members.
     */
    private void setRateEntityLast(DynamicObjectCollection members) {
        DynamicObject rateEntity = null;
        for (int i = 0; i < members.size(); i++) {
            if ("RateEntity".equalsIgnoreCase(members.get(i).getString("number"))) {
                rateEntity = members.get(i);
                members.remove(rateEntity);
            }
        }
        if (rateEntity != null) {
            members.add(rateEntity);
        }
    }

    /**
     * Loads the model's enabled change types that are default or have a change value other than
     * "0", ordered by number, and drops numbers for which TreeEntryEntityUtil.isContainsNumber is
     * true. An unsaved "disabled" item numbered BD000 is always appended, so the combo always gets
     * at least that item.
     */
    private void initBizChangeType() {
        QFilter filter = new QFilter("model", QCP.equals, getSourceModelId());

        filter.and(new QFilter("enable", QCP.equals, "1"));
        filter.and(new QFilter("isdefault", QCP.equals, "1").or(new QFilter("change", QCP.not_equals, "0")));

        String selectFields = "id,name,number,isdefault";
        DynamicObject[] dyc = BusinessDataServiceHelper.load("bcm_invchangetype", selectFields, filter.toArray(), "number");
        List<DynamicObject> dcs = Arrays.stream(dyc).filter(x -> !TreeEntryEntityUtil.isContainsNumber(x.getString("number"))).collect(Collectors.toList());
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_invchangetype");
        dy.set("name", ResManager.loadKDString("禁用", "DiscDimensionManagerPlugin_2", "epm-far-formplugin", new Object[0]));
        dy.set("number", "BD000");
        dcs.add(dy);
        if (dcs != null && dcs.size() > 0) {
            ComboEdit comboEdit = (ComboEdit) this.getControl("bizchangetype");
            List<ComboItem> items = new ArrayList<>(16);
            for (DynamicObject dynamicObject : dcs) {
                String name = dynamicObject.getString("name");
                String number = dynamicObject.getString("number");
                items.add(new ComboItem(new LocaleString(name), number));
            }
            comboEdit.setComboItems(items);
        }
    }

    /**
     * Loads a dimension's members into the grid. Extension dimensions only cache bcm_dimension_ext
     * and load no rows. Otherwise the member entity comes from membermodel and the filters cover
     * model, status other than "A", the dimension, and exchange-rate plan handling. Entities that
     * expand to the second level load only levels 1 and 2. Entity members also need no business
     * expiry date.
     */
    private void buildMemberTrees(DynamicObject dimension, String dimensionID) {
        String membEntityId = null;
        String menberentityid;
        String dimensionNum = dimension.getString("number");
        getPageCache().put("dimensionNum", dimensionNum);
        if ("true".equals(getPageCache().get(ISEXTDIM))) {
            getPageCache().put(memberformCacheKey, "bcm_dimension_ext");
            return;
        } else {
            membEntityId = DmDimMemberEntityEnum.getNewEntityNum(dimension.getString("membermodel"));
            menberentityid = membEntityId;
            getPageCache().put(memberformCacheKey, menberentityid);
        }
        //清除搜索缓存和列表状态
        handleOnClickCommonEvent(dimensionNum);

        QFBuilder memberFilters = new QFBuilder();
        memberFilters.add("model", QCP.equals, getSourceModelId());
        memberFilters.add("status", "!=", "A");
        QFilter qcd = new QFilter("dimension", QCP.equals, LongUtil.toLong(dimensionID));

        //汇率方案过滤
        ExchageRateServiceHelper.delExchangeRatePlanFilter(qcd, menberentityid);
        memberFilters.add(qcd);
        // Entities with this property load only levels 1 and 2 now; deeper rows come later through
        // queryTreeNodeChildren.
        boolean isVirtual = DimensionUtil.isExpand2SecondLevel(menberentityid);
        //只加载前两级
        if (isVirtual) {
            memberFilters.add("level", QCP.in, Arrays.asList(1,2));
        }

        if ("bcm_entitymembertree".equals(menberentityid)) {
            memberFilters.add(QFilter.isNull("bizchangerds.bizexpdate"));
        }

        //	查询加载维度下的成员。
        String selectMemberFields = getSelectMemberFields(menberentityid);
        DynamicObjectCollection members = QueryServiceHelper.query(this.getClass().getName(), menberentityid,
                selectMemberFields, memberFilters.toArray(), "dseq");

        StoredMemberFetch fetch = ids -> {
            QFilter[] filters = {new QFilter("id", "in", ids)};
            return (DynamicObject[]) (QueryServiceHelper.query(menberentityid,
                    selectMemberFields, filters, "dseq")
                    .toArray(new DynamicObject[0]));
        };

        if (members.size() == 0) {
            return;
        }
        // Period dates that begin with a digit are split at the month and day markers and
        // rewritten by PeriodLangENEnum. Example: 12, the month marker, 31 and the day marker give
        // month 12 and day 31.
        if ("bcm_periodmembertree".equals(menberentityid)) {
            members.stream().forEach(dynamicObject -> {
                String effdate = dynamicObject.getString("effdate");
                String expdate = dynamicObject.getString("expdate");
                String monthChinessStr = LanguageHelper.getChina(LanguageHelper.CNEnum.Month);
                String dayChinessStr = LanguageHelper.getChina(LanguageHelper.CNEnum.Day);
                if (StringUtils.isNotEmpty(effdate) && StringUtils.isNotEmpty(expdate) && effdate.substring(0, 1).matches("[0-9]+")) {
                    String effmouth = effdate.substring(0, effdate.indexOf(monthChinessStr));
                    String effday = effdate.substring(effdate.indexOf(monthChinessStr) + 1, effdate.indexOf(dayChinessStr));
                    String expmouth = expdate.substring(0, expdate.indexOf(monthChinessStr));
                    String expday = expdate.substring(expdate.indexOf(monthChinessStr) + 1, expdate.indexOf(dayChinessStr));
                    String neweffdate = PeriodLangENEnum.getMouthDayByIndex(Integer.parseInt(effmouth), Integer.parseInt(effday));
                    String newexpdate = PeriodLangENEnum.getMouthDayByIndex(Integer.parseInt(expmouth), Integer.parseInt(expday));
                    dynamicObject.set("effdate", neweffdate);
                    dynamicObject.set("expdate", newexpdate);
                }
            });
        }
        String appId = this.getView().getFormShowParameter().getAppId();
        //获取维度下不同成员实体下需要查询的字段
        List<String> properties = getProperties(menberentityid, appId);
        TreeEntryGrid treeEntry = getControl(treeentryentity);
        String keepTree = getPageCache().get("keepTree");
        //更新成员排序值
        updateMember(menberentityid, memberFilters.toArray(), selectMemberFields);
        TreeEntryNewUtil.newTreeEntry(this.getModel(), members, properties, fetch);
        // A two-level load is collapsed with only row 0 expanded; a full load is expanded unless
        // refreshMembers is replaying expansion (keepTree "true").
        if (isVirtual) {
            treeEntry.setCollapse(true);
            treeEntry.expandOne(0);
        } else {
            if (!"true".equals(keepTree)) {
                treeEntry.setCollapse(false);
            }
        }

        DmDimShowPropertyEnum showpro = DmDimShowPropertyEnum.getEnumBySign(menberentityid, appId);
        DmDimShowPropertyEnum allp = DmDimShowPropertyEnum.getEnumBySign("all", appId);
        this.getView().setVisible(false, allp.getShowlist());
        this.getView().setVisible(true, showpro.getShowlist());

        // Outside a refresh the cached expanded ids are cleared, because they belong to the
        // previous grid.
        if (!"true".equals(keepTree)) {
            //清空展开的节点标记
            getPageCache().put("expendIds", null);
        }

        // Only the data type dimension shows the cycle column.
        if (!SysDimensionEnum.DataType.getNumber().equals(dimension.getString("number"))) {

            List<String> list = new ArrayList<>();
            list.add("cycle");
            Map<String, Object> visableMap = new HashMap<>();
            visableMap.put("visible", false);
            visableMap.put("keys", list.toArray());

            getClientViewProxy().addAction("setVisible", visableMap);
        }
        treeEntry.selectRows(0);
    }

    /**
     * Lists the extension structure for a clicked node. A node with a parent gives that node and
     * its direct children. The top node gives levels 1 to 3 with the checkbox on and levels 1 and
     * 2 with it off. Results are ordered by level and dseq, and the selection is cleared.
     */
    private void extDimTreeRefresh(TreeNodeEvent evt) {
        BillList extDimBillListAp = getControl(EXTDIMBILLLISTAP);
        QFilter qf = new QFilter("model", QCP.equals, getSourceModelId());
        boolean includeextsubordinates = (boolean) getModel().getValue(INCLUDEEXTSUBORDINATES);
        if (evt.getParentNodeId() != null && !"".equals(evt.getParentNodeId())) {
            qf.and(new QFilter("parent", QCP.equals, Long.parseLong((String) evt.getNodeId()))
                    .or(new QFilter("id", QCP.equals, Long.parseLong((String) evt.getNodeId()))));
        } else {
            if (includeextsubordinates) {
                qf.and("level", "in", Arrays.asList(1, 2, 3));
            } else {
                qf.and("level", "in", Arrays.asList(1, 2));
            }
        }
        extDimBillListAp.setClearSelection(Boolean.TRUE);
        FilterParameter fp = new FilterParameter();
        fp.setFilter(qf);
        fp.setOrderBy("level,dseq");
        extDimBillListAp.setFilterParameter(fp);
        extDimBillListAp.refresh();
    }

    /**
     * Runs a member search step and focuses the hit in the grid. The dimension comes from the
     * focused tree node or the cache, and a missing dmmodelid stops with a tip. Entity members are
     * also limited to unexpired records and to the scheme scope of the focused scheme node, or to
     * the report default scheme in report models.
     */
    private void dimensionMemberSearchAndUpdateShowView(String searchText, int searchType) {

        TreeView tree = getView().getControl(treeviewap);
        TreeView.TreeState state = tree.getTreeState();
        String dimensionID = getPageCache().get(dimensionCacheKey);
        if (state.getFocusNode() != null) {
            dimensionID = state.getFocusNode().get("id").toString();
        }
        String modelId = getPageCache().get("dmmodelid");
        if (StringUtils.isEmpty(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有体系。", "DimensionDisplayList_129", "epm-far-formplugin", new Object[0]));
            return;
        }
        // 后边获取数据库中的dpname需要模型这个过滤条件
        String defaultModelId = String.valueOf(this.getSourceModelId());
        String entityName = getPageCache().get(memberformCacheKey);
        QFilter qcf = new QFilter("model", QCP.equals, LongUtil.toLong(defaultModelId));
        QFilter qcd = new QFilter("dimension", QCP.equals, LongUtil.toLong(dimensionID));


        if ("bcm_entitymembertree".equals(entityName)) {
            qcd.and(QFilter.isNull("bizchangerds.bizexpdate"));

            if (this.isCM() || this.isEPM()) {
                TreeView cslTree = this.getView().getControl(cslschemetree);
                if (cslTree.getTreeState().getFocusNode() != null && (StringUtils.isEmpty(
                        cslTree.getTreeState().getFocusNode().get("parentid").toString()) || "0".equals(
                                cslTree.getTreeState().getFocusNode().get("parentid").toString()))) {
                    //按启用的公式方案过滤
                    QFilter qFilter = new QFilter("model", QCP.equals, getSourceModelId());
                    qFilter.and("isenable", QCP.equals, "1");
                    DynamicObjectCollection dyc = QueryServiceHelper.query("fidm_cslscheme", "id", qFilter.toArray());
                    //过滤无权限公式方案
                    CslSchemeServiceHelper.filterByPerm(dyc, getSourceModelId());
                    List<Long> cslschemeIds = dyc.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
                    cslschemeIds.add(0L);
                    qcd.and("cslscheme", QCP.in, cslschemeIds);
                } else {
                    qcd.and("cslscheme", QCP.equals, LongUtil.toLong(getPageCache().get(CSLTREENODECLICK)));
                }
            } else if (this.isRPT()) {
                qcd.and("cslscheme", QCP.equals, CslSchemeServiceHelper.getRptDefaultSchemeId(Long.parseLong(defaultModelId)));
            }
        }

        QFilter statusFilter = new QFilter("status", "!=", "A");
        QFilter[] memberFilters = {qcf, qcd, statusFilter};

        String selectMemberFields = getSelectMemberFields(entityName);
        StoredMemberFetch fetch = ids -> {
            QFilter[] filters = {new QFilter("id", "in", ids)};
            return (DynamicObject[]) (QueryServiceHelper.query(entityName,
                    selectMemberFields, filters, "level,dseq").toArray(new DynamicObject[0]));
        };

        List<String> properties = getProperties(entityName, null);

        TreeView cslTree = getView().getControl(cslschemetree);
        String cslId = cslTree.getTreeState().getFocusNodeId();
        // The searcher is cached per model, dimension, focused scheme node and search text, so
        // repeated up/down steps reuse its hit list.
        String searchKey = getModelId() + dimensionID + cslId + searchText;
        SearchCacheManager searchCacheManager = new SearchCacheManager();
        Cache<String, DimensionMemberSearch> dimensionMemberSearchLoadingCache =
                searchCacheManager.getDimensionMemberSearch();
        DimensionMemberSearch dimensionMemberSearch;
        try {
            // The loader runs only when no searcher is cached under the key; any failure while
            // loading is rethrown as a generic search error.
            dimensionMemberSearch = dimensionMemberSearchLoadingCache.get(searchKey,
                    () -> createDimensionMemberSearch(entityName, fetch, properties, searchText, memberFilters,
                            getView().getFormShowParameter().getFormId()));
            if (dimensionMemberSearch == null) {
                return;
            }
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("search error, plase check. 搜索异常。","DimensionDisplayList_130", "epm-far-formplugin", new Object[0]));
        }

        // 切换维度时候，重置filter
        if ("true".equals(getPageCache().get("dimensionChange"))) {
            dimensionMemberSearch.reSetFindListIndex();
        }

        // A non-empty result is a message to show instead of searching.
        String setResult = dimensionMemberSearch.setSearchAtFindListIndex(searchType);
        if (StringUtils.isNotEmpty(setResult)) {
            this.getView().showTipNotification(setResult);
            return;
        }
        // doSearch returns the grid row to focus, or -1 when nothing matched.
        int focusRowIndex = dimensionMemberSearch.doSearch((AbstractFormDataModel) getModel(), properties, treeentryentity);
        if (focusRowIndex == -1) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "DimensionDisplayList_131", "epm-far-formplugin", new Object[0]));
            return;
        }
        dimensionMemberSearch.expandSearchedMemberRow(this, getModel(), treeentryentity, focusRowIndex);
        // Cleared only after a successful step, so a failed search after a dimension change still
        // resets next time.
        getPageCache().put("dimensionChange", "false");
    }

    /**
     * Queries every member matching the filters, with no ordering, and builds a searcher over them
     * with the fetch used to load ancestors.
     */
    private DimensionMemberSearch createDimensionMemberSearch(String entityName, StoredMemberFetch fetch,
                                                              List<String> entryFields, String searchText, QFilter[] memberFilters, String formId) {
        String selectMemberFields = getSelectMemberFields(entityName);
        DynamicObject[] members = (DynamicObject[]) (QueryServiceHelper.query(entityName,
                selectMemberFields, memberFilters).toArray(new DynamicObject[0]));
        return new DimensionMemberSearch(members, fetch, entryFields, searchText, formId);
    }

    /**
     * 成员聚焦的时候，同时需要把搜索板 删除掉，并且置空搜索面板中输入内容
     */
    protected void DeleteSearchCache() {
        getPageCache().remove(ALL_SHOW_ROW_ID);
        getPageCache().remove(ROW_LIST);
        getPageCache().remove(ROW_COUNT);
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod("searchap", "setSearchCondition", "");
        Search search = getView().getControl("searchap");
        search.setSearchKey("");

        getPageCache().remove("search");
        getPageCache().remove("lastsearch");
        getPageCache().remove("lastselect");

        SearchCacheManager searchCacheManager = new SearchCacheManager();
        Cache<String, DimensionMemberSearch> dimensionMemberSearchLoadingCache =
                searchCacheManager.getDimensionMemberSearch();
        dimensionMemberSearchLoadingCache.invalidateAll();
    }

    @Override
    public boolean isEPM() {
        Long dmModelId = this.getDMModelId();
        if (LongUtil.isvalidLong(dmModelId)) {
            ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
            ModelInfo dmmodel = modelStrategyEx.getModel().getModelInfo();
            if (dmmodel != null && DisModelTypeEnum.EB.getType().equalsIgnoreCase(dmmodel.getModelType())) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public boolean isCM() {
        Long dmModelId = this.getDMModelId();
        if (LongUtil.isvalidLong(dmModelId)) {
            ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
            ModelInfo dmmodel = modelStrategyEx.getModel().getModelInfo();
            if (dmmodel != null) {
                if (!DisModelTypeEnum.isCM(dmmodel.getModelType())) {
                    return false;
                }
            }
            return true;
        }
        return true; // C 类型作为默认值
    }

    @Override
    protected void propertyChangedModelUse(List<String> dimKeys) {
        super.propertyChangedModelUse(dimKeys);
        ResultInfo resultInfo = new ModelStrategyEx(this.getDMModelId()).getModel().checkModel();
        if(!resultInfo.isSuccess()) {
            this.getView().showErrorNotification(resultInfo.getMessage());
        }
        if (isCM()) {
            searchCMDimension(this.getTimer(), null);
        } else if (isEPM()) {
            searchEPMDimension(this.getTimer(), null);
        }
        baritemrefresh();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Toggling the subordinate checkbox rebuilds the extension tree and reclicks the cached
        // node, which refreshes its list with the new setting.
        if (INCLUDEEXTSUBORDINATES.equals(e.getProperty().getName())) {
            initExtDimTreeView(getPageCache().get(EXTDIMTREENODECLICK));
        }
    }

    @Override
    public String getModelSign() {
        // Field name the base plugin uses for the model.
        return "dmmodel";
    }

    /**
     * getTimer yields only A and B; searchCMDimension also distinguishes C, D and E when choosing
     * the focused dimension.
     */
    public enum EnumTime {
        A,
        B,
        C,
        D,
        E
    }

}
