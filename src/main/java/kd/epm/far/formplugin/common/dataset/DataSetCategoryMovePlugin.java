/*
 * Shows the current model's dataset categories as a tree, lets the user find categories by name
 * and step through the matches, and on confirm returns the focused category id to the parent view
 * and closes. State lives in the page cache: the root built in afterCreateNewData is stored as
 * JSON, and the search reads that JSON instead of querying again. A search stores the matches and
 * the current match index, and the previous/next buttons move through them. The previous/next
 * buttons depend on a search having stored matches, and the search depends on the tree having been
 * built first.
 */
package kd.epm.far.formplugin.common.dataset;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.perm.PermissionHelper;
import kd.epm.far.common.common.MessageConstant;
import kd.epm.far.common.common.util.BCMTreeUtils;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;

public class DataSetCategoryMovePlugin extends AbstractBaseDMFormPlugin {
	protected static final String TREEROOT = "treeroot";//树结构一级节点信息
	protected static final String ROWLIST = "rowlist";//查询匹配的结果数组
	protected static final String FOCUS = "focus";//结果数组当前位置
	protected static final String TREEVIEWAP = "treeviewap";//树控件标识

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("confirm", "searchbefore", "searchnext");
		Search se = this.getControl("searchap");
		se.addEnterListener(new SearchEnterListener() {

			@Override
			public void search(SearchEnterEvent event) {
				// A blank or whitespace-only entry clears the stored matches, so the previous/next
				// buttons then ask the user to search first.
				if (event.getText() == null || "".equals(event.getText().trim())) {
					DataSetCategoryMovePlugin.this.getPageCache().put(DataSetCategoryMovePlugin.ROWLIST, null);
					DataSetCategoryMovePlugin.this.getView().showTipNotification(MessageConstant.getName_NOINPUT());
				} else {
					// The text is trimmed and lowercased here, and getTreeNodeListByText
					// lowercases both sides again, so matching ignores case.
					DataSetCategoryMovePlugin.this.searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim());
				}
			}

		});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Long modelId = this.getDMModelId();
		initTree(modelId);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		switch (key) {
		case "confirm":
			moveCategory();
			break;
		case "searchbefore":
		case "searchnext":
			searchOperate(key);
			break;
		}
	}
	
	private void searchOperate(String key) {
		String rowcache = getPageCache().get(ROWLIST);
		if (rowcache == null) {
			getView().showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。",
					"DiscTemplateCatalogSelectPlugin_0", "epm-far-formplugin", new Object[0]));
			return;
		}
		TreeNode[] rowList = SerializationUtils.fromJsonString(rowcache, TreeNode[].class);
		// FOCUS is written together with a non-null ROWLIST in searchMember, so it holds an index
		// whenever this point is reached.
		int rowCount = Integer.parseInt(getPageCache().get(FOCUS));

		if ("searchbefore".equals(key)) {
			if (0 == rowCount) {
				getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "DiscTemplateCatalogSelectPlugin_5",
						"epm-far-formplugin", new Object[0]));
				return;
			}
			rowCount--;
		} else {
			// With 3 matches the last index is 2, so pressing next at 2 only shows the tip and the
			// index stays at 2.
			if (rowList.length - 1 == rowCount) {
				getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "DiscTemplateCatalogSelectPlugin_2",
						"epm-far-formplugin", new Object[0]));
				return;
			}
			rowCount++;
		}
		// The new index is stored before the tree is updated, so the next click continues from
		// this match.
		getPageCache().put(FOCUS, String.valueOf(rowCount));
		TreeNode focusNode = rowList[rowCount];

		TreeView treeView = this.getControl(TREEVIEWAP);

		// The previously stepped-to node is kept as a Base64 string, separate from the JSON match
		// list; searchMember does not write it, so only nodes reached through these buttons are
		// tracked.
		String oldnode = getPageCache().get("oldnode");

		TreeNode old = oldnode == null ? null : (TreeNode) SerializationUtils.deSerializeFromBase64(oldnode);

		// Clearing the old node's color before focusing the new one leaves at most one node styled
		// through this path.
		if (old != null) {
			old.setColor("");
			treeView.updateNode(old);
		}
		treeView.updateNode(focusNode);
		treeView.focusNode(focusNode);
		getPageCache().put("oldnode", SerializationUtils.serializeToBase64(focusNode));
	}
	//移动目录
	private void moveCategory() {
		TreeView tree = this.getControl(TREEVIEWAP);
		// The result is whichever node the tree reports as focused; initTree focuses the root, so
		// confirming without a click returns the root's id.
		Map<String, Object> map = tree.getTreeState().getFocusNode();
		String newnodeId = (String) map.get("id");
		this.getView().returnDataToParent(newnodeId);
		this.getView().close();
	}

	private void initTree(Long modelId) {

		// The tree's top node is the category whose number is "root" in this model; its id becomes
		// the root node's id.
		QFilter numberFilter = new QFilter("number", "=", "root");
		QFilter modelFilter = new QFilter("model", "=", modelId);
		QFilter[] filters = new QFilter[] { numberFilter, modelFilter };

		DynamicObject dynamicObject = QueryServiceHelper.queryOne("far_datasetcategory", "id", filters);
		String rootNodeId = dynamicObject.getString("id");

		TreeNode root = new TreeNode();
		root.setId(rootNodeId);
		root.setParentid("");
		root.setIcon("kdfont kdfont-wenjianjia");
		root.setText(ResManager.loadKDString("数据集分类", "DatasetListPlugin_7", "epm-far-formplugin", new Object[0]));

		// The flat list is cached as "treelist" and is also handed to BCMTreeUtils, which attaches
		// the nodes under the root by their parent ids.
		List<Map<String, String>> treeList = buildTreeList(rootNodeId, modelId);
		this.getPageCache().put("treelist", SerializationUtils.toJsonString(treeList));

		BCMTreeUtils.setEntryNodeDm(root, treeList, rootNodeId);
		// Every node is expanded and the complete root is cached as JSON, so a search walks this
		// copy without querying again.
		BCMTreeUtils.spreadAllNode(root);

		TreeView tree = this.getControl(TREEVIEWAP);
		tree.addNode(root);
		tree.focusNode(root);
		this.getPageCache().put(TREEROOT, SerializationUtils.toJsonString(root));

	}
	//构建分类树节点列表
	private List<Map<String,String>> buildTreeList(String rootNodeId, Long modelId) {
		List<Map<String,String>> treeList = new ArrayList<Map<String,String>>(8);
		List<QFilter> qFilters = new ArrayList<>(6);
		QFilter modelFilter = new QFilter("model", "=", modelId);
		qFilters.add(modelFilter);
		// Besides the model filter, rows are limited by the read/write permission filter for the
		// category entity, and the rows come back ordered by sequence.
		QFilter permqFilter = PermissionHelper.getReadAndWritePermFilter(modelId, "far_datasetcategory");
		qFilters.add(permqFilter);
		DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("far_datasetcategory",
				"id,name,number,parent,parent.id", qFilters.toArray(new QFilter[0]), "sequence");
		for (DynamicObject dynamicObject : dynamicObjectCollection) {
			Long nodeId = dynamicObject.getLong("id");
			String nodeName = dynamicObject.getString("name");
			String nodeNumber = dynamicObject.getString("number");
			Long parentNodeId = dynamicObject.getLong("parent.id");
			Map<String, String> nodeMap = new HashMap<>(4);
			nodeMap.put("id", String.valueOf(nodeId));
			nodeMap.put("name", nodeName);
			nodeMap.put("number", nodeNumber);
			// The parent id is stored as a string so it can be compared with the string ids put
			// under "id".
			nodeMap.put("parentid", String.valueOf(parentNodeId));
			nodeMap.put("type", "catalog");
			treeList.add(nodeMap);
		}
		return treeList;
	}

	/**
	 * 过滤树
	 */
	private void searchMember(String text) {
		TreeNode root = (TreeNode) SerializationUtils.fromJsonString(getPageCache().get(TREEROOT), TreeNode.class);

		TreeView mTree = this.getControl(TREEVIEWAP);
		List<TreeNode> treeNodes = new ArrayList<TreeNode>();

		// The first walk collects only the matching nodes. The second walk uses an empty string,
		// which every name contains, so it collects all nodes and marks each one as opened.
		treeNodes = getTreeNodeListByText(root, treeNodes, text);

		List<TreeNode> alltreeNodes = new ArrayList<TreeNode>();
		alltreeNodes = getTreeNodeListByText(root, alltreeNodes, "");

		for (TreeNode tm : alltreeNodes) {
			tm.setIsOpened(true);
		}
		mTree.updateNodes(alltreeNodes);// 先全部更新
		// Earlier matches are cleared first, so a search that finds nothing also disables
		// previous/next.
		getPageCache().put(ROWLIST, null);
		if (!treeNodes.isEmpty()) {
			getPageCache().put(ROWLIST, SerializationUtils.toJsonString(treeNodes.toArray()));
			TreeNode asd = treeNodes.get(0);
			// The first match gets index 0 and focus; the root's own label is searched too, so it
			// can be a match.
			getPageCache().put(FOCUS, "0");
			mTree.updateNode(asd);
			mTree.focusNode(asd);
		}
		else 
			getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "DiscTemplateCatalogSelectPlugin_3",
					"epm-far-formplugin", new Object[0]));
	}

	/**
	 * Depth-first, parent before children: for a root with children A (whose child is A1) and B,
	 * the order is root, A, A1, B. That order is the one the previous/next buttons follow.
	 */
	private List<TreeNode> getTreeNodeListByText(TreeNode node, List<TreeNode> treeNodes, String text) {
		if (node.getText().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH))) {
			treeNodes.add(node);
		}
		if (node.getChildren() != null) {
			for (TreeNode child : node.getChildren()) {
				getTreeNodeListByText(child, treeNodes, text);
			}
		}
		return treeNodes;
	}
}
