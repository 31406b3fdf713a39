/*
 * Finds dimension members whose name or number matches a JSON search text and lays out a tree
 * entry page so that one hit is shown and focused. The constructor loads the member tree from the
 * global cache, building it on a miss, and collects the long numbers of all hits into findList.
 * setSearchAtFindListIndex steps a cursor through that list. doSearch fills the entry rows with
 * the path to the current hit and returns its row, and expandSearchedMemberRow opens and selects
 * that row in the grid. The cursor must be moved off its start value of -1 before doSearch runs.
 */
package kd.epm.far.formplugin.common.search;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.far.business.bcm.dimension.DimensionNode;
import kd.epm.far.business.bcm.dimension.DimensionTree;
import kd.epm.far.business.bcm.dimension.StoredMemberFetch;
import kd.epm.far.common.common.cache.CacheKey;
import kd.epm.far.common.common.cache.GlobalCacheServiceHelper;
import kd.epm.far.formplugin.common.util.TreeEntryEntityUtil;
import kd.epm.far.formplugin.common.util.TreeEntryNewUtil;

public class DimensionMemberSearch {
    /**
     * This is the cursor into findList, and -1 means no hit has been chosen yet; calling doSearch
     * in that state makes findList.get(-1) throw.
     */
    private int searchAtFindListIndex = -1;
    /**
     * Holds the long numbers of hits, with full matches first and partial ones after, each group
     * in tree pre-order; one node can appear more than once.
     */
    private List<String> findList = new ArrayList<String>(10);
    private DimensionTree<String, DimensionNode> tree;

    public DimensionMemberSearch(DynamicObject[] dimensionMembers, StoredMemberFetch fetch, List<String> entryFields, String searchText, String formId) {
        // Only the first member is used for the key, so the array must not be empty and all
        // members should share one model and dimension.
        String key = getKeyOfTree(dimensionMembers[0], formId);
        // entryFields only matter when the tree is built on a cache miss, and a tree already in
        // the cache keeps the long numbers it was built with.
        this.tree = (DimensionTree<String, DimensionNode>) GlobalCacheServiceHelper
                .getCommonCache().getOrLoad(CacheKey.PrefixString + key, () ->
                        buildTree(dimensionMembers, entryFields, fetch));
        findIndexListDeep(tree, searchText);
    }

    private String getKeyOfTree(DynamicObject dimensionMember, String formId) {
        // The key has the form formId_model_dimension_scheme. For example, form f, model 10 and
        // dimension 20 give "f_10_20_" without a cslscheme property, and "f_10_20_5" with scheme
        // 5.
        long modelId = dimensionMember.getLong("model");
        long dimId = dimensionMember.getLong("dimension");
        long cslId = 0L;
        // The scheme is read only when the member's type has a cslscheme property, so types
        // without that property still produce a key.
        if (dimensionMember.getDynamicObjectType().getProperties().stream().anyMatch(x -> x.getName().equals("cslscheme"))) {
            cslId = dimensionMember.getLong("cslscheme");
        }
        return formId + "_" + modelId + "_" + dimId + "_" + (cslId == 0L ? "" : cslId);
    }

    public int doSearch(AbstractFormDataModel pageDataModel, List<String> entryFields, String entryName) {
        List<DimensionTree<String, DimensionNode>> showList = new LinkedList<DimensionTree<String, DimensionNode>>();
        Map<String, Integer> focusId = new HashMap<>(16);
        // Builds the visible rows for the current hit and records its row index under the focus
        // key; -1 is returned when the hit is never reached.
        searchByLongNumberAndExpandToList(tree, showList, findList.get(searchAtFindListIndex), focusId);
        fillPageEntries(pageDataModel, showList, entryFields, entryName);
        return focusId.get("focus") != null ? focusId.get("focus") : -1;
    }

    private DimensionTree<String, DimensionNode> buildTree(DynamicObject[] dimensionMembers,
            List<String> entryFields, StoredMemberFetch fetch) {
        DimensionTree<String, DimensionNode> tree = DimensionNode.createDimTreeWithShareRef(dimensionMembers, fetch);
        if (entryFields.contains("longnumber")) {
            DimensionNode.updateLongNumber(tree);
        }
        return tree;
    }

    /**
     * 从根开始寻找关键词，可以不唯一的
     * 返回找到的结果长编码集合
     *
     * @param dimensionTreeRoot
     * @param searchText
     */
    private List<String> findIndexListDeep(DimensionTree<String, DimensionNode> dimensionTreeRoot, String searchText) {
        // 找到的放在前面，模糊的放在后面
        List<String> fullMatch = new ArrayList<>(10);
        List<String> fuzzyMatch = new ArrayList<>(10);
        // The root is tested first and then its descendants in pre-order, so the hits in each
        // group follow the tree's display order.
        addThisOneOrNot(dimensionTreeRoot, searchText, fullMatch, fuzzyMatch);
        preOrderTravel(dimensionTreeRoot, searchText, fullMatch, fuzzyMatch);
        findList.addAll(fullMatch);
        findList.addAll(fuzzyMatch);
        return findList;
    }

    private void preOrderTravel(DimensionTree<String, DimensionNode> tempTreeNode, String searchText, List<String> fullMatch, List<String> fuzzyMatch) {
        List<DimensionTree<String, DimensionNode>> children = tempTreeNode.getChildren();
        for (DimensionTree<String, DimensionNode> child : children) {
            addThisOneOrNot(child, searchText, fullMatch, fuzzyMatch);
            preOrderTravel(child, searchText, fullMatch, fuzzyMatch);
        }
    }

    private void addThisOneOrNot(DimensionTree<String, DimensionNode> tempTreeNode, String searchText, List<String> fullMatch, List<String> fuzzyMatch) {
        DynamicObject dyn = tempTreeNode.getData().getDyn();
        String name = dyn.getString("name").toLowerCase(Locale.ENGLISH);
        String number = dyn.getString("number").toLowerCase(Locale.ENGLISH);

        // The search text is parsed again for every node. An example is
        // {"searchFields":[{"fieldName":["name"],"value":["Cash"]}]}, and both camel-case and
        // lower-case keys are accepted.
        JSONObject searchContentJson = JSONObject.parseObject(searchText);
        JSONArray fields = searchContentJson.getJSONArray("searchFields");
        if (fields == null) {
            fields = searchContentJson.getJSONArray("searchfields");
        }
        for (Object searchJson : fields) {
            JSONObject searchJsonObj = (JSONObject) searchJson;
            JSONArray fieldName = searchJsonObj.getJSONArray("fieldName");
            if (fieldName == null) {
                fieldName = searchJsonObj.getJSONArray("fieldname");
            }
            String longNumber = tempTreeNode.getData().getLongNumber();
            JSONArray values = searchJsonObj.getJSONArray("value");
            for (Object value : values) {
                // Values are lower-cased and trimmed. For example, " CA " becomes "ca", which
                // partly matches the name "Cash" but fully matches nothing.
                String valueStr = ((String) value).toLowerCase(Locale.ENGLISH).trim();
                // With two or more field names, both name and number are tested whatever the names
                // are. With one field name, only "number" or "name" is tested, and any other name
                // matches nothing.
                if (fieldName.size() > 1) {
                    if (name.equalsIgnoreCase(valueStr) || number.equalsIgnoreCase(valueStr)) {
                        fullMatch.add(longNumber);
                    } else if (name.contains(valueStr) || number.contains(valueStr)) {
                        fuzzyMatch.add(longNumber);
                    }
                } else {
                    if ("number".equals(fieldName.getString(0))) {
                        if (number.equalsIgnoreCase(valueStr)) {
                            fullMatch.add(longNumber);
                        } else if (number.contains(valueStr)) {
                            fuzzyMatch.add(longNumber);
                        }
                    } else if ("name".equals(fieldName.getString(0))) {
                        if (name.equalsIgnoreCase(valueStr)) {
                            fullMatch.add(longNumber);
                        } else if (name.contains(valueStr)) {
                            fuzzyMatch.add(longNumber);
                        }
                    }
                }

            }
        }

    }

    /**
     * 模仿原本的操作过程，从根开始找长编码为该的，一级一级往前
     * 因为无法预先知道提供的长编码是哪一级的
     */
    private void searchByLongNumberAndExpandToList(
            DimensionTree<String, DimensionNode> root, List<DimensionTree<String, DimensionNode>> showList, String longNumber, Map<String, Integer> focusId) {
        // The root is added before any test so that findAtCurrentLevel can use the last index as
        // its row.
        showList.add(root);
        if (findAtCurrentLevel(root, showList, longNumber, focusId)) {
            return;
        }
        // When a direct child is the hit, all children are shown but none of them is expanded
        // further.
        if (findAtNextLevel(root, showList, longNumber, focusId)) {
            showList.addAll(root.getChildren());
        } else {
            // Otherwise, each child whose long number is a string prefix of the target is expanded
            // recursively, and the others are added as single rows, which keeps pre-order. For
            // example, target A.A2 under root R with children A and B gives rows R, A, A1, A2, B,
            // with focus 3.
            List<DimensionTree<String, DimensionNode>> children = root.getChildren();
            for (DimensionTree<String, DimensionNode> child : children) {
                if (longNumber.startsWith(child.getData().getLongNumber())) {
                    searchByLongNumberAndExpandToList(child, showList, longNumber, focusId);
                } else {
                    showList.add(child);
                }
            }
        }

    }

    private boolean findAtCurrentLevel(
            DimensionTree<String, DimensionNode> root, List<DimensionTree<String, DimensionNode>> showList, String longNumber, Map<String, Integer> focusId) {
        if (longNumber.equalsIgnoreCase(root.getData().getLongNumber())) {
            focusId.put("focus", showList.size() - 1);
            return true;
        }
        return false;
    }

    private boolean findAtNextLevel(
            DimensionTree<String, DimensionNode> root, List<DimensionTree<String, DimensionNode>> showList, String longNumber, Map<String, Integer> focusId) {
        int offsetFocus = 0;
        List<DimensionTree<String, DimensionNode>> children = root.getChildren();
        for (DimensionTree<String, DimensionNode> child : children) {
            if (longNumber.equalsIgnoreCase(child.getData().getLongNumber())) {
                // This is the index the child will take once all the children are appended after
                // the current rows.
                focusId.put("focus", showList.size() + offsetFocus);
                return true;
            }
            offsetFocus++;
        }
        return false;
    }

    /**
     * 准备合适数量的行
     *
     * @param formPageModel
     * @param entryName
     * @param size
     */
    private void readyTreeEntriesRows(AbstractFormDataModel formPageModel, String entryName, int size) {
        // The existing rows are removed first so that the entry ends up with exactly size rows.
        formPageModel.getDataEntity(true);
        // 先清空原有分录行，再批量创建新行
        formPageModel.deleteEntryData(entryName);
        formPageModel.beginInit();
        formPageModel.batchCreateNewEntryRow(entryName, size);
        formPageModel.endInit();
    }

    /**
     * 找到的东西填充到树里
     *
     * @param treeList
     */
    private void fillPageEntries(AbstractFormDataModel dataModel, List<DimensionTree<String, DimensionNode>> treeList, List<String> entryFields, String entryName) {
        readyTreeEntriesRows(dataModel, entryName, treeList.size());
        // Properties come from the first node's type, so treeList must not be empty; doSearch
        // always adds at least the root.
        DynamicObjectType type = treeList.get(0).getData().getDyn().getDynamicObjectType();
        DataEntityPropertyCollection properties = type.getProperties();
        int rowInx = 0;
        // Row i receives the copied entryFields of node i, which matches the focus index from
        // doSearch.
        for (DimensionTree<String, DimensionNode> treeNode : treeList) {
            DynamicObject rowObj = dataModel.getEntryRowEntity(entryName, rowInx);
            TreeEntryNewUtil.copyDynValue(entryFields, properties, treeNode.getData(), rowObj);
            rowInx++;
        }
    }

    public void expandSearchedMemberRow(AbstractFormPlugin formPlugin, IDataModel dataModel, String entryName, int searchRowIdx) {
        // The grid is refreshed first so the filled rows exist before the code collapses it,
        // expands the path from TreeEntryEntityUtil.focus, and then selects and clicks the hit
        // row.
        formPlugin.getView().updateView(entryName);
        int[] needExpandIds = TreeEntryEntityUtil.focus(dataModel, searchRowIdx);
        TreeEntryGrid treeEntry = (TreeEntryGrid) formPlugin.getControl(entryName);
        treeEntry.collapse(0);
        treeEntry.expandOne(needExpandIds);
        treeEntry.selectRows(searchRowIdx);
        treeEntry.entryRowClick(searchRowIdx);
    }

    /**
     * type is the step, +1 for next and -1 for previous. The method returns a message when no step
     * is possible and null after moving. For example, with three hits, -1 plus 1 gives 0; at 2,
     * step 1 gives 3, which is rejected and the cursor stays put; at 0, step -1 is clamped to 0
     * with a message.
     */
    public String setSearchAtFindListIndex(int type) {
        if (this.findList.size() < 1) {
            return ResManager.loadKDString("未找到匹配项。", "DimensionMemberSearch_0", "epm-far-formplugin",
                    new Object[0]);
        }
        int result = this.searchAtFindListIndex + type;
        if (result >= this.findList.size()) {
            return ResManager.loadKDString("已无其他匹配项。", "DimensionMemberSearch_1", "epm-far-formplugin",
                    new Object[0]);
        }
        if (0 > result) {
            result = 0;
            this.searchAtFindListIndex = result;
            return ResManager.loadKDString("已无其他匹配项。", "DimensionMemberSearch_1", "epm-far-formplugin",
                    new Object[0]);
        }
        this.searchAtFindListIndex = result;
        return null;
    }

    public void reSetFindListIndex() {
        // Returns the cursor to its start, so the next step of 1 lands on the first hit again.
        this.searchAtFindListIndex = -1;
    }
}
