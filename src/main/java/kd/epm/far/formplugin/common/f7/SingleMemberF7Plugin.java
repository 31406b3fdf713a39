/*
 * Implements a single-member picker: on creation it fills a dimension combo from the model's
 * dimensions and loads the members of the input dimension into a tree entry grid. Members are
 * filtered by model, dimension and a status other than "A", plus a dataset condition for the
 * Account dimension, and sorted by level then dseq. Pressing Enter in the search box reloads those
 * members, builds a DimensionTree and walks it for code or name matches, exact ones ahead of
 * partial ones. It then expands the grid to the first match and selects it. Double-clicking a row
 * or pressing OK returns the current grid row to the parent view and closes.
 */
package kd.epm.far.formplugin.common.f7;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.bcm.dimension.DimensionTree;
import kd.epm.far.business.bcm.dimension.StoredMemberFetch;
import kd.epm.far.business.common.f7.dto.FIDMF7SingleInput;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.common.common.util.QFBuilder;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;
import kd.epm.far.formplugin.common.util.FormUtils;
import kd.epm.far.formplugin.common.util.TreeEntryEntityUtil;
import kd.epm.far.formplugin.common.util.TreeEntryNewUtil;

import org.apache.commons.lang3.tuple.Pair;

public class SingleMemberF7Plugin  extends AbstractBaseDMFormPlugin implements RowClickEventListener {


    private static final String CTL_DIMENSIONCOMBO="dimensioncombo";
    private static final String CTL_SEARCHAP="searchap";
    private static final String CTL_TREEENTRYENTITY="treeentryentity";

    private static final String BTNOK = "btnok";
    /**
     * 科目维度编码
     */
    private static final String ACCOUNT = "Account";


    /**
     *  查询字段
     */
    private String selectFields = "id,id as memberid,name,number,dseq,parent,aggoprt,storageType,"
            + "modifier.name as modifier,modifyTime,isleaf,level,copyfrom,longnumber,createtime,"
            + "creator.name as creator ,description,model,dimension ";


    /**
     * 树分录-表格列-数值
     */
    private List<String> entryFields = Arrays.asList("number", "name");

    /**
     * Re-read from the view on every call instead of cached, so tree building and searching both
     * derive their filters from the same form parameter.
     */
    private FIDMF7SingleInput getFormInputParam(){
        FIDMF7SingleInput input = DisclosureFormHelper.getFormInputParam(this.getView(), FIDMF7SingleInput.class, true);
        return input;
    }

    /**
     * The same field list drives the initial load, the by-id fetch lambda and the search reload,
     * so it must keep at least id, name, number and parent for search matching to work.
     */
    public String getSelectFields() {
        return selectFields;
    }

    /**
     * 查询字段 根据不同f7需要进行更新.
     * @param selectFields 查询字段
     */
    public void setSelectFields(String selectFields) {
        // Only affects loads made after the call; rows already in the grid keep the fields they
        // were loaded with.
        this.selectFields = selectFields;
    }

    @Override
    public void initialize() {
        super.initialize();
        // Whitespace-only text is neither null nor empty, so it still runs a search.
        Search search = this.getControl(CTL_SEARCHAP);
        search.addEnterListener((SearchEnterEvent event) -> {
            if (event.getText() == null || "".equals(event.getText())) {
                getView().showTipNotification(
                        ResManager.loadKDString("请输入编码或名称后按回车键。", "MutipleMemberF7Plugin_3", "epm-far-formplugin"));
            } else {
                List<Map<String, Object>> searchFields = event.getSearchFields();
                searchOper(searchFields);
            }
        });
    }

    /**
     * 监听函数
     * @param e 事件对象
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // OK and row double-click are the two exits that hand a member back; both go through
        // exitAndReturn.
        this.addClickListeners(BTNOK);
        TreeEntryGrid treeentry = this.getControl(CTL_TREEENTRYENTITY);
        treeentry.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FIDMF7SingleInput  input  = this.getFormInputParam();
        // The combo is filled before the tree so the dimension selector shows the input dseq when
        // the member list appears.
        setDimensionCombo(input);
        buildDimEntryTree(input);


    }



    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowDoubleClick(evt);
        // Takes the grid's current row index as the chosen member; no separate selection state is
        // kept.
        exitAndReturn(this.getModel());
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if (BTNOK.equals(key)) {
            exitAndReturn(this.getModel());
        }
    }

    /**
     * Every member query in this form uses this filter. For the Account dimension with a non-blank
     * dataset number, the newest eb_dataset of the model with that number (createdate desc, first
     * row) adds "number = Account OR dataset = id". Example: dataset "DS1" with id 77 keeps the
     * root Account member plus members tied to dataset 77. If no dataset row is found, no extra
     * condition is added and every Account member of the model stays.
     */
    private QFilter getOwnerFilters(FIDMF7SingleInput input){
        QFilter dimFilter = new QFilter("model", "=", input.getDmModelId());
        dimFilter.and("dimension", "=", input.getDimId());
        dimFilter.and("status","!=","A");
        String number = input.getNumber();

        if(ACCOUNT.equals(number)){
            String dataset = input.getDataset();
            if(!StringUtils.isBlank(dataset)) {
                QFBuilder builder = new QFBuilder();
                builder.add("model","=", input.getDmModelId());
                builder.add("number", "=", dataset);
                DynamicObject[] dataSetObject = BusinessDataServiceHelper.load(
                        "eb_dataset",
                        "id,number",
                        builder.toArray(),
                        "createdate desc");
                if(dataSetObject != null && dataSetObject.length >0){
                    DynamicObject dynamicObject = dataSetObject[0];
                    Object datasetId = dynamicObject.get("id");
                    QFilter qdroot = new QFilter("number", "=", "Account");
                    // The id is parsed from its string form so the filter compares against a Long
                    // whatever type the loaded field holds.
                    QFilter qdataset = new QFilter("dataset", "=", Long.parseLong(datasetId.toString()));
                    dimFilter.and(qdroot.or(qdataset));
                }
            }

        }
       return  dimFilter;
    }


    private void setDimensionCombo(FIDMF7SingleInput input){

        ComboEdit dimensioncombo = (ComboEdit) getView().getControl(CTL_DIMENSIONCOMBO);
        // Each entry holds the dimension name at index 0, its dseq as text at index 1 and the
        // entity name at index 2; index 3 stays null.
        List<String[]> dimensionlist = this.getDimensionComData(input.getDmModelId());
        FormUtils.customDynamicEnum(dimensionlist, dimensioncombo);
        // Set after the enum items are installed so the value can refer to an existing item.
        this.getModel().setValue(CTL_DIMENSIONCOMBO, input.getDseq());
    }



    private List<String[]> getDimensionComData(Long modelId) {
        List<DimensionInfo> allDims = new ModelStrategyEx(modelId).getDim().getDimList();
        List<String[]> listDimension = new ArrayList<>();

        // A null or empty dimension list gives an empty combo rather than an error.
        if (allDims != null && allDims.size() > 0) {
            for (DimensionInfo task : allDims) {
                String[] dimensionMap = new String[4];
                dimensionMap[0] = task.getName();
                dimensionMap[1] = String.valueOf(task.getDseq());
                dimensionMap[2] = task.getEntityName();
                listDimension.add(dimensionMap);
            }
        }

        return listDimension;
    }




    /**
     * Rebuilds the grid from scratch: the filtered member load, then a fetch lambda that
     * TreeEntryNewUtil can call to load further members by id with the same fields from the
     * input's entity.
     */
    private void buildDimEntryTree(FIDMF7SingleInput input) {
        QFilter dimFilter = getOwnerFilters(input);

        DynamicObjectCollection members =
                getMember(input.getEntityName(), dimFilter.toArray(), selectFields);

        // Clearing first keeps a rebuild from appending a second copy of the members.
        this.getModel().deleteEntryData(CTL_TREEENTRYENTITY);

        StoredMemberFetch fetch = ids -> {
            QFilter[] filters = new QFilter[]{new QFilter("id", "in", ids)};
            return (DynamicObject[]) QueryServiceHelper
                    .query(input.getEntityName(), selectFields, filters, null).toArray(new DynamicObject[0]);
        };

        TreeEntryNewUtil.newTreeEntry(this.getModel(), members, entryFields, fetch);

        // The grid is refreshed once after filling and again after setCollapse(false), so the
        // client receives both the rows and the expanded state.
        this.getView().updateView(CTL_TREEENTRYENTITY);

        TreeEntryGrid treeEntry = getControl(CTL_TREEENTRYENTITY);
        treeEntry.setCollapse(false);
        this.getView().updateView(CTL_TREEENTRYENTITY);
    }


    /**
     * Loads with the given filters ordered by level then dseq, so parents come before deeper
     * members; an empty result gives an empty collection.
     */
    private DynamicObjectCollection getMember(String menberentityid, QFilter[] filters, String selectMemberFields) {
        DynamicObject[] rtn;

        rtn = BusinessDataServiceHelper.load(menberentityid, selectMemberFields, filters, "level,dseq");
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        dynamicObjects.addAll(Arrays.asList(rtn));
        return dynamicObjects;
    }


    /**
     * 成员搜索操作.
     * @param searchFields 字段
     */
    private void searchOper(List<Map<String, Object>> searchFields) {

        FIDMF7SingleInput input = getFormInputParam();

        QFilter dimFilter = getOwnerFilters(input);

        // The list is bracketed by -1 markers, so a size above 2 means at least one match mapped
        // to a grid row, and index 1 holds the first one.
        List<Integer> list = new ArrayList<>(10);
        //间隔
        list.add(-1);

        // Members are reloaded from the database rather than read from the grid, so a match whose
        // id is not among the grid rows is skipped below.
        DynamicObjectCollection members = getMember(input.getEntityName(), dimFilter.toArray(), selectFields);

        DimensionTree<String, DynamicObject> searchTree = DimensionTree.createTreeFromDyn(members.toArray(new DynamicObject[]{}));

        // dfs查询
        List<Pair<Long, Long>> findList = findIndexListDeep(searchTree, searchFields);

        DynamicObjectCollection collection = this.getModel().getEntryEntity(CTL_TREEENTRYENTITY);

        findList.forEach((find) -> {
            // Linear scan of the grid rows per match. The 1-based seq minus 1 gives the row index:
            // a match at seq 4 adds 3.
            DynamicObject dynamicObject = collection.stream().filter((c) -> (find.getLeft().longValue() == c.getLong("id"))).findFirst().orElse(null);
            if (dynamicObject != null && StringUtils.isNotEmpty(dynamicObject.getString("seq"))) {
                String seq = dynamicObject.getString("seq");
                list.add(Integer.parseInt(seq) - 1);
            }
        });
        //间隔
        list.add(-1);
        TreeEntryGrid treeEntry = this.getControl(CTL_TREEENTRYENTITY);
        if (list.size() > 2) {
            int focusRow = list.get(1).intValue();
            // TreeEntryEntityUtil.focus returns the row ids to expand; the tree is collapsed from
            // row 0 before only that path is expanded and the row selected.
            int[] ids = TreeEntryEntityUtil.focus(this.getModel(), focusRow);
            treeEntry.collapse(0);
            treeEntry.expandOne(ids);
            treeEntry.selectRows(focusRow);
        } else {
            // Shown both when nothing matched and when no match could be located in the grid.
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "SingleMemberF7Plugin_0", "epm-far-formplugin"));
        }
    }


    /**
     * 深度遍历树 编码含有、名称含有 按照 序号层级先后返回
     * @param dimensionTreeRoot 树根节点
     * @param searchFields 搜索字段条件
     * @return 匹配成员的id与父级id列表，完全相等的排在前面
     */

    private List<Pair<Long, Long>> findIndexListDeep(
            DimensionTree<String, DynamicObject> dimensionTreeRoot,
            List<Map<String, Object>> searchFields) {
        // Exact matches are gathered separately and put in front at the end, so an exact code or
        // name hit wins the focus over earlier partial hits.
        List<Pair<Long, Long>> findList = new ArrayList<>(16);
        // 完全完全相等提前掐掉 放在前面
        List<Pair<Long, Long>> fullMatch = new ArrayList<>(16);

        addThisOneOrNot(dimensionTreeRoot, searchFields, fullMatch, findList);

        preOrderTravel(dimensionTreeRoot,searchFields, fullMatch, findList);

        if(fullMatch.size()>0) {
            findList.addAll(0, fullMatch);
        }

        return findList;
    }


    /**
     * 先序 遍历
     *
     * @param tempTreeNode 树节点对象
     */
    private void preOrderTravel(DimensionTree<String, DynamicObject> tempTreeNode,
                                List<Map<String, Object>> searchFields,
                                // 完全完全相等提前掐掉
                                List<Pair<Long, Long>> fullMatch,
                                // 包含
                                List<Pair<Long, Long>> findList
    ) {
        // Only the root lacks a parent, so this check is applied to the start node alone, not on
        // each recursion level.
        if(tempTreeNode.getParent() == null){
            addThisOneOrNot(tempTreeNode, searchFields, fullMatch, findList);
        }
        // All children of a node are tested before any of them is descended into. Example: root R
        // with children A and B, where A has child A1, gives the order R, A, B, A1.
        for (DimensionTree<String, DynamicObject> child : tempTreeNode.getChildren()) {
            addThisOneOrNot(child, searchFields, fullMatch, findList);
        }
        for (DimensionTree<String, DynamicObject> child : tempTreeNode.getChildren()) {
            preOrderTravel(child, searchFields, fullMatch, findList);
        }
    }


    /**
     * 单个成员是否find
     *
     * @param tempTreeNode 树节点对象
     * @param searchFields 查询字段
     * @param findList     含有
     * @param fullMatch    完全相等提前掐掉
     */
    private void addThisOneOrNot(DimensionTree<String, DynamicObject> tempTreeNode,
                                 List<Map<String, Object>> searchFields,
                                 List<Pair<Long, Long>> fullMatch,
                                 List<Pair<Long, Long>> findList) {
        // Code and name are lowercased here and the search texts below, so matching ignores case.
        String name  = ((DynamicObject)tempTreeNode.getData()).getString("name").toLowerCase();
        String number =  ((DynamicObject)tempTreeNode.getData()).getString("number").toLowerCase();
        Long memberId = ((DynamicObject)tempTreeNode.getData()).getLong("id");
        // The parent id is stored alongside the member id in each result pair.
        Long parentId = ((DynamicObject)tempTreeNode.getData()).getLong("parent_id");

        // Each search field entry is tested on its own, so a member matching several entries is
        // added once per entry.
        for (Map<String, Object> searchField : searchFields) {
            Set<String> texts = ((List<String>) searchField.get("value")).stream().map(text -> text.toLowerCase())
                    .collect(Collectors.toSet());
            List<String> fieldNames = (List<String>) searchField.get("fieldName");
            // 单独搜索编码 或者 名称
            if (fieldNames.size() == 1) {
                // 搜索编码
                if ("number".equals(fieldNames.get(0))) {
                    if (strEqualsTexts(number, texts)) {
                        fullMatch.add(Pair.of(memberId, parentId));
                    } else if (strContainTexts(number, texts)) {
                        findList.add(Pair.of(memberId, parentId));
                    }
                }
                // 搜索名称
                else if ("name".equals(fieldNames.get(0))) {
                    if (strEqualsTexts(name, texts)) {
                        fullMatch.add(Pair.of(memberId, parentId));
                    } else if (strContainTexts(name, texts)) {
                        findList.add(Pair.of(memberId, parentId));
                    }
                }
            }
            // 统一搜索
            else if (fieldNames.size() == 2) {
                if (strEqualsTexts(number, texts) || strEqualsTexts(name, texts)) {
                    fullMatch.add(Pair.of(memberId, parentId));
                } else if (strContainTexts(number, texts) || strContainTexts(name, texts)) {
                    findList.add(Pair.of(memberId, parentId));
                }
            }
        }
    }


    /**
     * 字符串是否完全数组中一个相等
     *
     * @param str   字符串
     * @param texts 比较字符串数组集合
     * @return boolean
     */
    private boolean strEqualsTexts(String str, Set<String> texts) {
        // Stops at the first equal text; an empty set gives false.
        boolean flag = false;
        for (String text : texts) {
            if (str.toLowerCase(Locale.ENGLISH).equals(text)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * 字符串是否包含数组中一个字符串
     *
     * @param str   字符串
     * @param texts 比较字符串数组集合
     * @return boolean
     */
    private boolean strContainTexts(String str, Set<String> texts) {
        // Stops at the first contained text; an empty set gives false.
        boolean flag = false;
        for (String text : texts) {
            if (str.toLowerCase(Locale.ENGLISH).contains(text)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * 选中行退出.
     */
    protected void exitAndReturn(IDataModel iDataModel) {
        // The current row index decides what is returned, whether the user arrived by OK or by
        // double-click.
        int row =  iDataModel.getEntryCurrentRowIndex(CTL_TREEENTRYENTITY);
        DynamicObject  selectedRow = (DynamicObject) iDataModel.getEntryRowEntity(CTL_TREEENTRYENTITY,row);

        // With no row entity the form just closes and the parent receives no data.
        if (selectedRow == null) {
            this.getView().close();
        } else {
            // The whole grid row entity is set as return data and pushed to the parent before the
            // form closes.
            this.getView().setReturnData(selectedRow);
            this.getView().returnDataToParent(selectedRow);
            this.getView().close();
        }
    }




}
