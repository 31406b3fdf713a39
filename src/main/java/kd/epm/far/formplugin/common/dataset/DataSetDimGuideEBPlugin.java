/*
 * Drives a dimension and member picker for a data set whose dimensions and members come from the
 * EB service rather than local tables. initTreeViewAp lists the data set's dimensions into the
 * left tree and caches lookup maps; clicking a dimension stores it as the current one, restores
 * that dimension's saved selections into the grid, and resets the member and variable trees. The
 * member tree loads children only when a node is expanded. setSelectedMember parses an incoming
 * expression into member maps kept in the page cache for every dimension. The methods share state
 * only through page-cache keys, so each writer must run before the readers that use its key.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.eb.EbServiceHelper;
import kd.epm.far.business.eb.dto.EbDim;
import kd.epm.far.business.eb.dto.EbMember;
import kd.epm.far.common.common.enums.DimTypesEnum;
import kd.epm.far.common.common.enums.RangeEnum;
import kd.epm.far.common.common.enums.dimension.SystemVarsEnum;
import kd.epm.far.common.common.util.BCMTreeUtils;
import kd.epm.far.common.common.util.LongUtil;

/**
 * Implements TreeNodeQueryListener so that expanding a node in the member tree calls
 * queryTreeNodeChildren on this plugin.
 */
public class DataSetDimGuideEBPlugin extends CommonDataSetDimGuidePlugin implements TreeNodeQueryListener {

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        TreeView tree = this.getView().getControl("treeviewap");
        // Clicks on the dimension tree go to treeOnClick, which switches the working dimension.
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent clickEvent) {
                treeOnClick(clickEvent);
            }
        });
        TreeView memberTree = this.getView().getControl("membertreeap");
        // Only the member tree is registered for lazy loading; the dimension and variable trees
        // are built in full up front.
        memberTree.addTreeNodeQueryListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    protected boolean isAccount() {
        return false;
    }

    /**
     * Creates all rows in one batch and fills them in list order, so rows[index] belongs to the
     * index-th member. Each member map is also changed in place: shortNumber is written into it,
     * and when rangeMap is non-empty its range and rangename replace the member's own, both in the
     * grid and in the map. With a null or empty rangeMap, as initEntryentity passes, the member's
     * own range values are used.
     */
    private void buildModelEntryRow(IDataModel model,
                                    Map<String, String> rangeMap,
                                    String shortNumber,
                                    List<Map<String, String>> newMemberList) {
        int[] rows = model.batchCreateNewEntryRow("entryentity", newMemberList.size());
        int index = 0;
        for (Map<String, String> member : newMemberList) {
            member.put("shortNumber", shortNumber);
            model.setValue("dimshortnumber", shortNumber, rows[index]);
            model.setValue("number", member.get("number"), rows[index]);
            model.setValue("name", member.get("name"), rows[index]);

            if (CollectionUtils.isEmpty(rangeMap)) {
                model.setValue("range", member.get("range"), rows[index]);
                model.setValue("rangename", member.get("rangename"), rows[index]);
            }
            else {
                model.setValue("range", rangeMap.get("range"), rows[index]);
                model.setValue("rangename", rangeMap.get("rangename"), rows[index]);

                member.put("range", rangeMap.get("range"));
                member.put("rangename", rangeMap.get("rangename"));
            }

            index++;
        }

    }

    /**
     * The dimTreeNode cache maps each dimension node id to a list whose first element is the
     * dimension number. Ids missing from it, such as the "root" node, end the method before any
     * tree or cache is cleared.
     */
    private void treeOnClick(TreeNodeEvent event) {
        // 初始化维度关联树

        TreeView mTree = (TreeView) this.getControl("membertreeap");

        Map<String, List<String>> dimMap = SerializationUtils.fromJsonString(this.getPageCache().get("dimTreeNode"), Map.class);
        String nodeId = (String) event.getNodeId();
        if (dimMap.get(nodeId) == null) {
            return;
        }
        mTree.deleteAllNodes();
        // The "number" key must be written before initMemberTreeViewAp and setVisible4variable
        // run, because loadChildNode and setVisible4variable read the current dimension from it.
        this.getPageCache().put("tree_node_id", nodeId);
        this.getPageCache().put("number", dimMap.get(nodeId).get(0));
        // getShortNumber is called twice here, and each call queries the model and the EB
        // dimension list again.
        this.getPageCache().put("dimshortnumber", getShortNumber(dimMap.get(nodeId).get(0)));
        initEntryentity(getShortNumber(dimMap.get(nodeId).get(0)));
        initMemberTreeViewAp(nodeId);
        this.initVariableViewAp();
        this.setVisible4variable();
    }

    /**
     * Rebuilds the grid for one dimension. It clears every row first, then keeps only cached
     * selections with a matching shortNumber. For example, with cached entries for E and P and
     * shortNumber "E", only the E entries become rows. With no cache or no match, the grid is left
     * empty.
     */
    private void initEntryentity(String shortNumber) {

        IDataModel model = this.getModel();
        model.deleteEntryData("entryentity");

        String allSelected = this.getPageCache().get("all_selected_member");
        if (StringUtils.isEmpty(allSelected)) {
            return;
        }

        List<Map<String, String>> members = JSON.parseObject(allSelected, new TypeReference<List<Map<String, String>>>() {}, new Feature[0]);

        List<Map<String, String>> newMemberList = members.stream()
                .filter(t -> shortNumber.equals(t.get("shortNumber"))).collect(Collectors.toList());

        if (CollectionUtils.isEmpty(newMemberList)) {
            return;
        }

        buildModelEntryRow(model, null, shortNumber, newMemberList);
    }

    /**
     * Looks up the model's shownumber by the modelId form parameter, lists the data set's
     * dimensions from the EB service, and returns the short number of the dimension whose number
     * matches exactly. Returns null when none matches.
     */
    private String getShortNumber(String number) {
        DynamicObject model = QueryServiceHelper.queryOne("epm_model",
                "id,number,name,shownumber",
                new QFilter[] { new QFilter("id", "=", LongUtil.toLong(getFormCustomParam("modelId"))) });

        List<EbDim> dim = EbServiceHelper.getDim(model.getString("shownumber"), getFormCustomParam("dataSetNumber").toString());
        for (EbDim ebDim : dim) {
            if (Objects.equals(number, ebDim.getNumber())) {
                return ebDim.getShortNumber();
            }
        }
        return null;
    }

    /**
     * The current short number starts as "E" whether or not an expression is passed.
     * Comma-separated items are parsed in order, and the parsed members replace the
     * all_selected_member cache.
     */
    @Override
    protected void setSelectedMember() {
        this.getPageCache().put("dimshortnumber", "E");
        String expression = (String) this.getFormCustomParam("expression");
        if (StringUtils.isEmpty(expression)) {
            return;
        }
        checkExpression(expression);
        this.getModel().setValue("dimexpresssion", expression);
        List<Map<String, String>> memberList = Lists.newArrayList();
        Map<String, String>       map        = null;

        // A.a
        // A.{a;b}
        Map<String, String> shortNumberMap = SerializationUtils.fromJsonString(this.getPageCache()
                .get("number_short_number_map"), Map.class);
        String[] split = expression.split(",");
        for (String item : split) {
            if (item.contains("{")) {
                // For the item "E.{a;b}", splitting on "{" gives "E." and "a;b}". The closing
                // brace is dropped from the second part and the dot from the first, which yields
                // short number E with the members a and b.
                String[] split1 = item.split("\\{");
                String members = split1[1];
                members = members.substring(0, members.length() - 1);
                String shortNumber = split1[0].substring(0, split1[0].length() - 1);
                String[] split2 = members.split(";");
                for (String member : split2) {
                    map = Maps.newHashMap();
                    // number_short_number_map is keyed by short number and holds the full
                    // dimension number, so dimNum is the number the EB member lookup expects. It
                    // is null for a short number not listed by initTreeViewAp.
                    buildMemberMap(shortNumber, member, map, shortNumberMap.get(shortNumber));
                    memberList.add(map);
                }

            }
            else {
                // Only the first dot separates the dimension, so "P.x.y" gives short number P and
                // member "x.y". An item with no dot at all throws.
                String[] split1 = item.split("\\.");
                if (split1.length < 2) {
                    throw new KDBizException(ResManager.loadKDString("包含无法解析的维度成员",
                            "DataSetDimGuidePlugin_6", "epm-far-formplugin", new Object[0]));
                }
                map = Maps.newHashMap();
                buildMemberMap(split1[0], item.substring(split1[0].length() + 1), map,
                        shortNumberMap.get(split1[0]));
                memberList.add(map);
            }
        }

        // The whole list is cached so that initEntryentity can later restore any dimension's rows.
        // Only E members are moved into the grid now, which matches the default short number set
        // above.
        this.getPageCache().put("all_selected_member", JSON.toJSONString(memberList));
        // 过滤出E相关的
        List<Map<String, String>> entityList = memberList.stream()
                .filter(t -> "E".equals(t.get("shortNumber"))).collect(Collectors.toList());
        this.move2right(entityList, Collections.emptyList(), this.getModel(), Collections.emptyMap());
    }

    /**
     * Fills one member map, with range and rangename starting empty. A member containing "$" must
     * be exactly "$cur" or "$all" in any letter case; any other variable, including one ending in
     * "$", throws.
     */
    private void buildMemberMap(String shortNumber, String member, Map<String, String> map, String dimNum) {
        map.put("shortNumber", shortNumber);
        map.put("range", "");
        map.put("rangename", "");

        if (member.contains("$")) {
            if (member.endsWith("$")) {
                throw new KDBizException(ResManager.loadKDString("包含其他变量成员无法解析",
                        "DataSetDimGuidePlugin_5", "epm-far-formplugin", new Object[0]));
            }

            if (member.equalsIgnoreCase("$cur")) {
                map.put("name", ResManager.loadKDString("当前成员",
                        "DataSetDimGuidePlugin_3", "epm-far-formplugin", new Object[0]));
            }
            else if (member.equalsIgnoreCase("$all")) {
                map.put("name", ResManager.loadKDString("全部成员",
                        "DataSetDimGuidePlugin_4", "epm-far-formplugin", new Object[0]));
            }
            else {
                throw new KDBizException(ResManager.loadKDString("包含其他变量成员无法解析",
                        "DataSetDimGuidePlugin_5", "epm-far-formplugin", new Object[0]));
            }
            if (member.length() > 4) {
                map.put("number", member.substring(0, 4));
                map.put("range", member.substring(4));
                map.put("rangename", member.substring(4));
            }
            else {
                map.put("number", member);
            }
        }
        else {
            // A plain member is looked up by exact value (RangeEnum.VALUE_10) to get its display
            // name. If the lookup throws, or returns an empty list so that get(0) throws, the
            // member number is used as the name. In both outcomes range stays empty while
            // rangename is set to the VALUE_10 name.
            map.put("number", member);
            try {
                String modelNumber = (String) getFormCustomParam("modelNumber");
                String dataSetNumber = (String) getFormCustomParam("dataSetNumber");

                List<EbMember> memberList = EbServiceHelper.getMember(modelNumber, dataSetNumber, dimNum, member, RangeEnum.VALUE_10);

                map.put("name", memberList.get(0).getName());
                map.put("rangename", RangeEnum.VALUE_10.getName());
            }
            catch (Exception ex) {
                map.put("name", member);
                map.put("rangename", RangeEnum.VALUE_10.getName());
            }
        }
    }

    /**
     * Does nothing unless isCurrentApp is true. The tree has a root with id "0" and a single
     * child, the current-member system variable, whose parentid "0" attaches it under that root.
     */
    @Override
    protected void initVariableViewAp() {
        if (!this.isCurrentApp()) {
            return;
        }
        TreeView mTree = (TreeView) this.getControl("variabletreeap");
        mTree.deleteAllNodes();
        TreeNode membertree = new TreeNode();
        membertree.setId("0");
        membertree.setText(ResManager.loadKDString("全部成员",
                "DataSetDimGuidePlugin_4", "epm-far-formplugin", new Object[0]));

        List<Map<String, String>> memberList = new ArrayList<>(8);
        Map<String, String>       cur        = new HashMap<>(8);
        cur.put("id", SystemVarsEnum.CURRENT.getId());
        cur.put("number", SystemVarsEnum.CURRENT.getNumber());
        cur.put("name", ResManager.loadKDString("当前成员",
                "DataSetDimGuidePlugin_3", "epm-far-formplugin", new Object[0]));
        cur.put("parentid", "0");
        memberList.add(cur);

        // The variable list is cached as "variablelist" for use elsewhere; this method does not
        // read it back.
        this.getPageCache().put("variablelist", SerializationUtils.toJsonString(memberList));

        this.setEntryNode(membertree, memberList, "0");
        mTree.addNode(membertree);
        // 默认展开所有节点
        BCMTreeUtils.spreadAllNode(membertree);
    }

    @Override
    protected void setVisible4variable() {
        String dimNumber = (String) this.getPageCache().get("number");
        // The radio buttons and value combo are shown only when the cached dimension number equals
        // the year or period dimension number, and are hidden for every other dimension.
        if (DimTypesEnum.YEAR.getNumber().equals(dimNumber) || DimTypesEnum.PERIOD.getNumber().equals(dimNumber)) {
            this.getView().setVisible(true, new String[] { "addradio", "deleteradio", "valuecombo" });
        }
        else {
            this.getView().setVisible(false, new String[] { "addradio", "deleteradio", "valuecombo" });
        }
    }

    /**
     * Resets the member tree to a single multi-select root whose id and text are the dimension
     * number. The root gets an empty children list, so its members arrive through
     * queryTreeNodeChildren.
     */
    @Override
    protected void initMemberTreeViewAp(String nodeId) {
        TreeView treeView = (TreeView) getView().getControl("membertreeap");
        treeView.setMulti(true);
        treeView.deleteAllNodes();
        TreeNode root = new TreeNode("", nodeId, nodeId);
        root.setChildren(new ArrayList<TreeNode>());
        treeView.addNode(root);
        // 设置根节点可见
        treeView.setRootVisible(true);

        List<Map<String, String>> memberList = Lists.newArrayList();
        Map<String, String> member = new HashMap<>();
        member.put("id", nodeId);
        member.put("number", nodeId);
        member.put("name", nodeId);
        memberList.add(member);
        // Replaces "memberlist" with just the root entry, so members loaded for an earlier
        // dimension are dropped.
        this.getPageCache().put("memberlist", SerializationUtils.toJsonString(memberList));
    }

    /**
     * Groups the entries by parentid, then builds the subtree under headId from those groups.
     */
    private void setEntryNode(TreeNode membertree, List<Map<String, String>> menberList, String headId) {

        Map<String, List<Map<String, String>>> nodeMap = new HashMap<>();
        for (Map<String, String> node : menberList) {
            String parentId = node.get("parentid");
            List<Map<String, String>> nodeList = nodeMap.computeIfAbsent(parentId, k->new ArrayList<>());
            nodeList.add(node);
        }
        createNode(membertree, nodeMap, headId);
    }

    /**
     * Builds the tree depth-first, recursing on each child's id. Parentid links must not form a
     * cycle, because nothing stops repeated recursion. When getMaxCount returns a positive cap,
     * each level keeps at most that many children. For example, with a cap of 2 and three
     * siblings, i reaches 3 on the third sibling and the loop breaks. Because of short-circuit
     * evaluation, i is not incremented when the cap is zero or negative.
     */
    private static void createNode(TreeNode root, Map<String, List<Map<String, String>>> nodeMap, String headId) {
        List<Map<String, String>> list = nodeMap.get(headId);
        if (list != null) {
            List<TreeNode> children = root.getChildren();
            if (children == null) {
                children = new ArrayList<>(list.size());
                root.setChildren(children);
            }
            int i = 0;
            int maxCount = BCMTreeUtils.getMaxCount(0L);
            for (Map<String, String> map : list) {
                if (maxCount > 0 && ++i > maxCount) {
                    break;
                }
                TreeNode entry = new TreeNode();
                entry.setParentid(headId);
                entry.setId(map.get("id"));
                entry.setText(map.get("number") + " " + map.get("name"));
                String entryHeadId = map.get("id");
                createNode(entry, nodeMap, entryHeadId);
                children.add(entry);
            }
        }
    }

    /**
     * Lists the data set's dimensions for the model given by modelId. When the currentnode
     * parameter is set, only the dimension whose number matches it, ignoring case, is shown.
     * Throws if no dimension remains. The first dimension is focused and cached as the current
     * number, and the node is returned.
     */
    @Override
    protected TreeNode initTreeViewAp() {
        TreeView tree = (TreeView) this.getView().getControl("treeviewap");

        TreeNode root = new TreeNode();
        root.setId("root");

        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id,number,name,shownumber",
                new QFilter[] { new QFilter("id", "=", LongUtil.toLong(getFormCustomParam("modelId"))) });

        List<EbDim> dim = EbServiceHelper.getDim(model.getString("shownumber"), getFormCustomParam("dataSetNumber").toString());
        // 存放维度
        Map<String, List<String>> map = Maps.newHashMapWithExpectedSize(dim.size());
        Map<String, String> numberShortNumberMap = Maps.newHashMapWithExpectedSize(dim.size());
        // 允许选择的维度
        String currentNode = (String) this.getView().getFormShowParameter().getCustomParam("currentnode");

        for (EbDim task : dim) {

            String taskNum = task.getNumber();
            if (Objects.isNull(currentNode) || currentNode.equalsIgnoreCase(taskNum)) {
                TreeNode dimensionNode = new TreeNode();
                String   id            = task.getNumber();
                dimensionNode.setId(id);
                dimensionNode.setText(String.format("%s(%s)", task.getNumber(), task.getName()));
                dimensionNode.setData(task);
                root.addChild(dimensionNode);
                // treeOnClick reads only the first element, the dimension number; the second
                // element is an empty string.
                map.put(id, Lists.newArrayList(task.getNumber(),""));
                // The key is the short number and the value the dimension number, which is the
                // lookup setSelectedMember needs to turn an expression's short number into a
                // dimension.
                numberShortNumberMap.put(task.getShortNumber(), task.getNumber());
            }
        }
        if (CollectionUtils.isEmpty(root.getChildren())) {
            throw new KDBizException(ResManager.loadKDString("获取维度信息失败,请检查源体系是否存在。",
                    "DataSetDimGuidePlugin_8", "epm-far-formplugin", new Object[0]));
        }

        TreeNode curNode = root.getChildren().get(0);
        tree.deleteAllNodes();
        tree.addNode(root);
        tree.focusNode(curNode);
        tree.expand("root");
        this.getPageCache().put("dimTreeNode", SerializationUtils.toJsonString(map));
        this.getPageCache().put("number", ((EbDim) curNode.getData()).getNumber());
        this.getPageCache().put("number_short_number_map", SerializationUtils.toJsonString(numberShortNumberMap));
        return curNode;
    }


    /**
     * Runs when a member-tree node is expanded; that node's children are fetched and added under
     * it.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
        String nodeId = (String) treeNodeEvent.getNodeId();
        List<TreeNode> childNodes = loadChildNode(nodeId);

        TreeView treeView = (TreeView) getView().getControl("membertreeap");
        treeView.addNodes(childNodes);
    }

    /**
     * Queries the children of parentId in the cached current dimension using RangeEnum.VALUE_20. A
     * non-leaf child gets an empty children list, and a leaf child gets none. Each child is also
     * appended to the "memberlist" cache, which is written back after the loop.
     */
    private List<TreeNode> loadChildNode(String parentId) {

        String dimNumber = getPageCache().get("number");
        String dataSetNumber = (String) getFormCustomParam("dataSetNumber");
        String modelNumber = (String)getFormCustomParam("modelNumber");

        List<EbMember> member = EbServiceHelper.getMember(modelNumber, dataSetNumber, dimNumber, parentId, RangeEnum.VALUE_20);
        List<TreeNode> childNodes = Lists.newArrayListWithExpectedSize(member.size());
        // 已加载的成员
        List<Map<String, String>> memberList = SerializationUtils.fromJsonString(this.getPageCache().get("memberlist"), List.class);

        for (EbMember ebMember : member) {
            TreeNode node = new TreeNode(parentId, ebMember.getNumber(), ebMember.getName());
            if (!ebMember.isLeaf()) {
                node.setChildren(new ArrayList<TreeNode>());
            }
            childNodes.add(node);

            Map<String, String> memberMap = Maps.newHashMap();
            memberMap.put("id", ebMember.getNumber());
            memberMap.put("number", ebMember.getNumber());
            memberMap.put("name", ebMember.getName());
            memberList.add(memberMap);
        }
        this.getPageCache().put("memberlist", SerializationUtils.toJsonString(memberList));
        return childNodes;
    }

}
