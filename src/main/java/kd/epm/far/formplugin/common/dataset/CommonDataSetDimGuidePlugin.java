/*
 * Lets a user pick dimension members or variables from two tree tabs and copy them into an entry
 * grid, from which a dimension expression is built. A JSON list in the page cache under
 * ALL_SELECTED_MEMBER holds the picked members. The add and remove buttons change the grid rows
 * and that list together, then rebuild the expression field from the list. Subclasses fill the
 * trees and the cached lists through the protected hooks that afterCreateNewData and tabSelected
 * call. CUR_TAB in the cache decides which tree, list and range rules the buttons use.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.orm.util.CollectionUtils;
import kd.epm.far.business.common.dataset.util.DatasetSpecialVarHelper;
import kd.epm.far.common.common.enums.DimTypesEnum;
import kd.epm.far.common.common.enums.RangeEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;

/**
 * Base form plugin for the dimension guide; subclasses override initTreeViewAp and the empty init
 * hooks to supply tree content.
 */
public class CommonDataSetDimGuidePlugin extends AbstractBaseDMFormPlugin
        implements TabSelectListener, TreeNodeClickListener {

    protected static final String treeviewap = "treeviewap";
    protected static final String MEMBERLIST = "memberlist";
    protected static final String VARIABLELIST = "variablelist";
    protected static final String MEMBER_TREEAP = "membertreeap";
    protected static final String VARIABLE_TREEAP = "variabletreeap";
    protected static final String DIM_NUMBER = "number";
    protected static final String TREE_NODE_ID = "tree_node_id";
    protected static final String DIM_NUMBER_MAP = "number_short_number_map";
    protected static final String DIM_TREE_NODE = "dimTreeNode";
    protected static final String entryentity = "entryentity";
    /**
     * Joins short number, member number and range into one key, used to spot duplicates and to
     * match grid rows against cached members.
     */
    protected static final String SPLIT_CODE = "#";
    protected static final String DIM_SHORT_NUMBER = "dimshortnumber"; // 维度短编码
    protected static final String TAB = "tabap"; // 成员结构TAB界面
    protected static final String CUR_TAB = "curtab"; // 当前选中的TAB
    protected static final String VALUE_COMBO = "valuecombo"; // 值下拉框
    protected static final String RANGE_COMBO = "viewcombo"; // 维度范围下拉框
    protected static final String DIM_EXPRESSSION = "dimexpresssion"; // 维度表达式
    protected static final String EMPTY_STRING = ""; //空字符串
    /**
     * Cache key for the JSON list of member maps (number, name, shortNumber, range, rangename and
     * any other fields the source list had); buildExpression reads only this list.
     */
    protected static final String ALL_SELECTED_MEMBER = "all_selected_member"; // 所有选中的成员

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getControl(TAB);
        tab.addTabSelectListener(this);
        // The four move buttons plus OK all go through click below.
        this.addClickListeners("addoneb", "addallb", "deloneb", "delallb", "btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        IDataModel model = getModel();
        // Taken before any deletion, so deletePageCache still sees the rows about to be removed.
        DynamicObjectCollection doc = model.getEntryEntity(entryentity);
        switch (key) {
            case "addoneb":
                // Ids come from whichever tree belongs to the current tab.
                List<String> ids = getSelectedIds();
                if (CollectionUtils.isEmpty(ids)) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请选择要操作的数据行。", "DataSetDimGuidePlugin_1",
                                    "epm-far-formplugin", new Object[0]));
                    return;
                }
                moveMember(model, doc, ids);
                // The expression is rebuilt from the cache, not from the grid, after every add or
                // remove.
                getModel().setValue(DIM_EXPRESSSION, buildExpression());
                break;
            case "addallb":
                // Null ids make moveMember take the whole list of the current tab.
                moveMember(model, doc, null);
                getModel().setValue(DIM_EXPRESSSION, buildExpression());
                break;
            case "deloneb":
                EntryGrid eg = this.getControl(entryentity);
                int[] selectedRows = eg.getEntryState().getSelectedRows();
                if (selectedRows.length == 0) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请选择要操作的数据行。", "DataSetDimGuidePlugin_1",
                                    "epm-far-formplugin", new Object[0]));
                    return;
                }
                // Must run before deleteEntryRows, because deletePageCache looks rows up by these
                // indices in doc.
                deletePageCache(doc, selectedRows);
                model.deleteEntryRows(entryentity, selectedRows);
                getModel().setValue(DIM_EXPRESSSION, buildExpression());
                break;
            case "delallb":
                // With null rows, only cache entries whose shortNumber equals the cached
                // DIM_SHORT_NUMBER are dropped, while deleteEntryData clears every grid row.
                deletePageCache(doc, null);
                model.deleteEntryData(entryentity);
                getModel().setValue(DIM_EXPRESSSION, buildExpression());
                break;
            case "btnok": // 确定
                String currentNode = (String) this.getView().getFormShowParameter().getCustomParam("currentnode");
                // When a currentnode parameter was passed, the parent gets the raw JSON member
                // list instead of the expression string.
                if (Objects.nonNull(currentNode)) {
                    // Flushes pending model values before reading the cache.
                    getModel().updateCache();
                    String memberCache = getPageCache().get(ALL_SELECTED_MEMBER);
                    getView().returnDataToParent(memberCache);
                } else {
                    getView().returnDataToParent(buildExpression());
                }
                getView().close();
                break;
            default:
        }
    }

    /**
     * True only when a non-empty range is being applied and some new member's number is the all
     * variable according to DatasetSpecialVarHelper; an empty range never blocks it.
     */
    private boolean checkHasAll(List<Map<String, String>> newMemberList, Map<String, String> rangeMap) {
        if (StringUtils.isEmpty(rangeMap.get("range"))) {
            return false;
        }
        return newMemberList.stream()
                .anyMatch(t -> DatasetSpecialVarHelper.isEqualsAllVar(t.get(DIM_NUMBER)));
    }

    protected boolean isAccount() {
        String dimNumber = getPageCache().get(DIM_NUMBER);
        return DimTypesEnum.ACCOUNT.getNumber().equals(dimNumber);
    }

    /**
     * Creates all rows in one batch, so rows[i] pairs with the i-th member. Each member map is
     * updated with the same values written to the grid, so the cached copy matches its row.
     */
    private void buildModelEntryRow(IDataModel model, Map<String, String> rangeMap,
        String shortNumber, List<Map<String, String>> newMemberList) {
        int[] rows = model.batchCreateNewEntryRow(entryentity, newMemberList.size());
        int index = 0;
        boolean account = isAccount();
        for (Map<String, String> member : newMemberList) {
            // shortNumber in the map is what buildExpression groups by and what deletePageCache
            // keys on.
            member.put("shortNumber", shortNumber);
            model.setValue(DIM_SHORT_NUMBER, shortNumber, rows[index]);
            model.setValue("number", member.get("number"), rows[index]);
            //是科目维度需要截取
            if (account) {
                // Account names keep only the text after the last space, e.g. "1001 Cash" becomes
                // "Cash".
                String[] split = member.get("name").split(" ");
                model.setValue("name", split[split.length - 1], rows[index]);
                member.put("name", split[split.length - 1]);
            } else {
                model.setValue("name", member.get("name"), rows[index]);
            }
            // An empty rangeMap keeps each member's own range and rangename; otherwise the chosen
            // range overwrites both in the grid and in the map.
            if (CollectionUtils.isEmpty(rangeMap)) {
                model.setValue("range", member.get("range"), rows[index]);
                model.setValue("rangename", member.get("rangename"), rows[index]);
            } else {
                model.setValue("range", rangeMap.get("range"), rows[index]);
                model.setValue("rangename", rangeMap.get("rangename"), rows[index]);
                member.put("range", rangeMap.get("range"));
                member.put("rangename", rangeMap.get("rangename"));
            }
            index++;
        }
    }

    /**
     * Adds members not yet in the grid, then merges them into the cached list. A member counts as
     * present when short number, number and range all match, e.g. key "Ent#A01#r". The same number
     * with another range is added as a new row.
     */
    protected void move2right(List<Map<String, String>> memberList, List<DynamicObject> doc,
        IDataModel model, Map<String, String> rangeMap) {
        Set<String> keys = doc.stream().map(
            t -> t.getString(DIM_SHORT_NUMBER) + SPLIT_CODE + t.getString(DIM_NUMBER) + SPLIT_CODE
                + t.getString("range")).collect(Collectors.toSet());

        // With an empty rangeMap the member's own range forms its key, otherwise the chosen range
        // does.
        boolean rangeFromEditPage = CollectionUtils.isEmpty(rangeMap);
        String shortNumber = getPageCache().get(DIM_SHORT_NUMBER);
        List<Map<String, String>> newMemberList = memberList.stream().filter(
            t -> !keys.contains(
                shortNumber + SPLIT_CODE + t.get(DIM_NUMBER) + SPLIT_CODE + (rangeFromEditPage ?
                    t.get("range") :
                    rangeMap.get("range")))).collect(Collectors.toList());
        // Every candidate is already in the grid, so nothing changes.
        if (CollectionUtils.isEmpty(newMemberList)) { //已存在
            return;
        }
        // The whole batch is rejected with a tip and no rows are added.
        if (checkHasAll(newMemberList, rangeMap)) {
            getView().showTipNotification(
                ResManager.loadKDString("$All不符合公式规范,请检查。", "DataSetDimGuidePlugin_2", "epm-far-formplugin",
                    new Object[0]));
            return;
        }
        buildModelEntryRow(model, rangeMap, shortNumber, newMemberList);
        // With no cached list yet, the new members become the list. Otherwise they are appended,
        // and distinct removes maps whose entries are all equal.
        String s = getPageCache().get(ALL_SELECTED_MEMBER);
        if (StringUtils.isEmpty(s)) {
            getPageCache().put(ALL_SELECTED_MEMBER, JSON.toJSONString(newMemberList));
        } else {
            List<Map<String, String>> members = JSON.parseObject(s,
                new TypeReference<List<Map<String, String>>>() {
                }, new Feature[0]);
            members.addAll(newMemberList);
            getPageCache().put(ALL_SELECTED_MEMBER, JSON.toJSONString(
                members.stream().distinct().collect(Collectors.toList())));
        }
    }

    /**
     * Drops from the cached list the members that match the given grid rows, or with null rows
     * every member of the current short number. The grid rows are not touched here.
     */
    private void deletePageCache(DynamicObjectCollection doc, int[] selectedRows) {
        String s = getPageCache().get(ALL_SELECTED_MEMBER);
        // Nothing is done when there is no cached list or the grid is empty.
        if (StringUtils.isEmpty(s)||CollectionUtils.isEmpty(doc)) {
            return;
        }
        String shortNumber = getPageCache().get(DIM_SHORT_NUMBER);
        List<Map<String, String>> members = JSON.parseObject(s,
            new TypeReference<List<Map<String, String>>>() {
            }, new Feature[0]);
        List<Map<String, String>> newPageCache;
        if (selectedRows == null) {  //删除全部 仅删除当前短编码的数据
            newPageCache = members.stream()
                    .filter(t -> !shortNumber.equals(t.get("shortNumber")))
                    .collect(Collectors.toList());
        } else {
            //删除选中
            Set<String> deleteKey = Sets.newHashSetWithExpectedSize(selectedRows.length);
            for (int selectedRow : selectedRows) {
                // Indices are those of the grid before deletion, matching the doc read in click.
                DynamicObject dy = doc.get(selectedRow);
                deleteKey.add(dy.getString(DIM_SHORT_NUMBER) + SPLIT_CODE + dy.getString(DIM_NUMBER)
                    + SPLIT_CODE + dy.getString("range"));
            }
            newPageCache = members.stream().filter(t -> {
                StringBuilder sb = new StringBuilder();
                sb.append(t.get("shortNumber"))
                .append(SPLIT_CODE)
                .append(t.get(DIM_NUMBER))
                .append(SPLIT_CODE);
                // A missing range adds nothing, so the key ends with the separator, like
                // "Ent#A01#".
                if (t.get("range") != null) {
                    sb.append(t.get("range"));
                }
                return !deleteKey.contains(sb.toString());
            }).collect(Collectors.toList());
        }
        getPageCache().put(ALL_SELECTED_MEMBER, JSON.toJSONString(newPageCache));
    }



    /**
     * Takes the variable list when the variable tab is current and the member list for any other
     * tab. It keeps only maps whose "id" is in ids, unless ids is null or empty, then passes them
     * on with the current range.
     */
    private void moveMember(IDataModel model, DynamicObjectCollection doc, List<String> ids) {
        String curTab = getPageCache().get(CUR_TAB);
        List<Map<String, String>> memberList = SerializationUtils.fromJsonString(
            getPageCache().get(MEMBERLIST), List.class);
        if (Objects.equals(curTab, "variabletab")) {
            memberList = SerializationUtils.fromJsonString(getPageCache().get(VARIABLELIST),
                List.class);
        }
        if (!CollectionUtils.isEmpty(ids)) {
            memberList = memberList.stream().filter(t -> ids.contains(t.get("id")))
                .collect(Collectors.toList());
        }
        move2right(memberList, doc, model, getRange());
    }

    /**
     * Always returns a map with both "range" and "rangename" keys, at least empty, so move2right
     * always uses this range, not the members' own.
     */
    private Map<String, String> getRange() {
        String curTab = getPageCache().get(CUR_TAB);
        Map<String, String> returnMap = Maps.newHashMap();
        returnMap.put("range", "");
        returnMap.put("rangename", "");
        // Member tab: the range combo value maps to a RangeEnum. VALUE_10 sets only the name and
        // leaves the range empty.
        if (Objects.equals(curTab, "membertab")) { //是成员 则获取range
            String range = (String) getModel().getValue(RANGE_COMBO);
            RangeEnum rangeEnum = RangeEnum.getRangeByNumberOrName(range);
            returnMap.put("rangename", rangeEnum.getName());
            if (!Objects.equals(rangeEnum, RangeEnum.VALUE_10)) {
                returnMap.put("range", rangeEnum.getNumber());
            }
            return returnMap;
        } else { // 变量tab
            String range = EMPTY_STRING;
            String dimNumber = getPageCache().get(DIM_NUMBER);
            // Only year and period dimensions get an offset on the variable tab; the others get an
            // empty range.
            if (!(DimTypesEnum.YEAR.getNumber().equals(dimNumber)
                    || DimTypesEnum.PERIOD.getNumber().equals(dimNumber))) {
                return returnMap;
            }
            Object value = getModel().getValue(VALUE_COMBO);
            if (StringUtils.isEmpty((String) value)) {
                return returnMap;
            }
            // The combo holds a signed integer offset; zero means no range.
            int val = Integer.parseInt(value.toString());
            if (val == 0) {
                return returnMap;
            }
            // A positive value gets a "+" prefix: "2" gives range and name "+2", "-1" stays "-1".
            range = val > 0 ? range + "+" : range;
            returnMap.put("range", range + LongUtil.toLong(value));
            returnMap.put("rangename", range + LongUtil.toLong(value));
        }
        return returnMap;
    }

    /**
     * Builds the expression from the cached list, grouped by shortNumber and joined by commas;
     * group order follows the HashMap that groupingBy returns. A group of one member without range
     * gives "Ent.A01". Any other group gives braces with items joined by ";", e.g.
     * "Acc.{B1;B2.r}", so the whole may read "Ent.A01,Acc.{B1;B2.r}".
     */
    private String buildExpression() {
        getModel().updateCache();
        String s = getPageCache().get(ALL_SELECTED_MEMBER);
        if (StringUtils.isEmpty(s)) {
            return EMPTY_STRING;
        }
        List<Map<String, String>> members = JSON.parseObject(s,
                new TypeReference<List<Map<String, String>>>() {
                }, new Feature[0]);
        if (CollectionUtils.isEmpty(members)) {
            return EMPTY_STRING;
        }
        StringBuilder ex = new StringBuilder();
        Map<String, List<Map<String, String>>> map = members.stream().collect(
                Collectors.groupingBy(t -> t.get("shortNumber")));
        for (Map.Entry<String, List<Map<String, String>>> entry : map.entrySet()) {
            String key = entry.getKey();
            ex.append(key);
            List<Map<String, String>> value = entry.getValue();
            if (value.size() == 1 && StringUtils.isEmpty(value.get(0).get("range"))) {
                ex.append(".").append(value.get(0).get("number"));
            } else {
                ex.append(".").append("{");
                for (Map<String, String> dy : value) {
                    ex.append(dy.get("number"));
                    if (StringUtils.isNotEmpty(dy.get("range"))) {
                        // A number holding "$" takes its range straight after it, with no dot.
                        if (!dy.get("number").contains("$")) {
                            ex.append(".");
                        }
                        ex.append(dy.get("range"));
                    }
                    ex.append(";");
                }
                // Removes the last ";"; a group from groupingBy always has at least one member.
                ex.deleteCharAt(ex.length() - 1);
                ex.append("}");
            }
            ex.append(",");
        }
        // Removes the trailing ","; the list is known to be non-empty here.
        ex.deleteCharAt(ex.length() - 1);
        return ex.toString();
    }

    /**
     * Any tab other than the variable tab reads the member tree.
     */
    private List<String> getSelectedIds() {
        List<String> ids;
        String curTab = getPageCache().get(CUR_TAB);
        if (Objects.equals(curTab, "variabletab")) {
            TreeView tree = this.getControl(VARIABLE_TREEAP);
            ids = tree.getTreeState().getSelectedNodeId();
        } else {
            TreeView tree = this.getControl(MEMBER_TREEAP);
            ids = tree.getTreeState().getSelectedNodeId();
        }
        return ids;
    }

    /**
     * afterCreateNewData calls getId on this result, so a subclass must return a node instead of
     * this null.
     */
    protected TreeNode initTreeViewAp() {
        return null;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Hooks run in this order: root node, member tree from its id, variable tree, variable
        // visibility, preselected members.
        TreeNode treeNode = initTreeViewAp();
        initMemberTreeViewAp(treeNode.getId());
        initVariableViewAp();
        setVisible4variable();
        setSelectedMember();
        // Starts on the member tab, which getRange, moveMember and getSelectedIds read.
        getPageCache().put(CUR_TAB, "membertab"); // 初始化为成员TAB
        // Saved so tabSelected can rebuild the member tree from the same root.
        getPageCache().put(TREE_NODE_ID, treeNode.getId());
    }

    protected boolean isCurrentApp() {
        // Unboxes the isCurrentApp form parameter.
        return (Boolean) getFormCustomParam("isCurrentApp");
    }

    /**
     * Throws when the form is not for the current app and the expression holds a dimension
     * variable according to DatasetSpecialVarHelper; for the current app any expression passes.
     */
    protected void checkExpression(String expression) {
        if (isCurrentApp()) {
            return;
        }
        if (DatasetSpecialVarHelper.isContain(expression)) {
            throw new KDBizException(ResManager.loadKDString(
                    "非当前体系相同数据来源应用，不支持维度变量。", "DataSetDimGuidePlugin_7",
                    "epm-far-formplugin", new Object[0]));
        }
    }

    /**
     * 初始化成员树
     * @param id
     */
    protected void initMemberTreeViewAp(String id) {

    }

    /**
     * 初始化变量树
     */
    protected void initVariableViewAp() {

    }

    /**
     * 设置变量TAB可见
     */
    protected void setVisible4variable() {

    }

    /**
     * Hook that afterCreateNewData calls after the tree hooks; the base does nothing.
     */
    protected void setSelectedMember() {
    	
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // The member tab rebuilds its tree from the saved root id; any other tab key reloads the
        // variable tree.
        if (Objects.equals(tabKey, "membertab")) {
            String nodeId = getPageCache().get(TREE_NODE_ID);
            initMemberTreeViewAp(nodeId);
        } else {
            initVariableViewAp();
        }
        // Recorded after loading so later clicks use the tab just shown.
        getPageCache().put(CUR_TAB, tabKey);
    }

}
