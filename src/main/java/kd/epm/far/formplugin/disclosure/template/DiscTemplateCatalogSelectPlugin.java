/*
 * Shows a catalog tree in a selection dialog, lets the user search it by text and step through the
 * matches, and returns the focused node to the parent form on confirm. beforeBindData builds the
 * tree from the catalog list for the "modelId" custom parameter and the catalog type derived from
 * the business app id, then caches the root as JSON under TREEROOT. The search box's enter
 * listener walks that cached tree and stores the matches under ROWLIST and the current match index
 * under FOCUS. The previous/next buttons read both entries, move the index, reset the last
 * highlighted node's colour and paint the new one blue, so a search must run before stepping.
 */
package kd.epm.far.formplugin.disclosure.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.DiscTemplateCatalogTypeEnum;
import kd.epm.far.business.fidm.base.DisclosureTreeHelper;
import kd.epm.far.business.fidm.base.dto.DisclosureTreeDto;
import kd.epm.far.business.fidm.perm.PermClassTemplateHelper;
import kd.epm.far.common.common.MessageConstant;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;

public class DiscTemplateCatalogSelectPlugin extends AbstractBaseFormPlugin {
	protected static final String TREEVIEWWAP = "treeviewap";
	protected static final String TREEROOT = "treeroot";
	protected static final String ROWLIST = "rowlist";
	protected static final String FOCUS = "focus";

	@Override
	public void initialize() {
		super.initialize();
		Search se = (Search) this.getControl("searchap");
		// Text made only of spaces is rejected here, since it trims to "", which matches every node
		// in the tree.
		se.addEnterListener(event -> {
			if (event.getText() != null && !"".equals(event.getText().trim())) {
				// Matching is a case-insensitive substring test, because getTreeNodeListByText
				// lowercases both the node text and the search text.
				searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim());
			} else {
				// Clearing ROWLIST makes later previous/next clicks show the enter-search-text tip
				// instead of stepping through matches from an earlier search.
				this.getPageCache().put(ROWLIST, null);
				this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
			}
		});
	}

	@Override
	public void registerListener(final EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btn_confirm", "btn_cancel", "searchbefore", "searchnext");
	}

	@Override
	public void beforeBindData(final EventObject e) {
		super.beforeBindData(e);
		initTree(null);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		switch (key) {
			case "btn_confirm":
				doConfirm();
				break;
			case "btn_cancel":
				this.getView().close();
				break;
			default:
				break;
		}
		// The switch ignores these two keys through its default branch, so they are handled here.
		if ("searchbefore".equals(key) || "searchnext".equals(key)) {

			String rowcache = this.getPageCache().get(ROWLIST);
			if (rowcache == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。", "DiscTemplateCatalogSelectPlugin_0", "epm-far-formplugin", new Object[0]));
				return;
			}
			TreeNode[] rowList = SerializationUtils.fromJsonString(rowcache, TreeNode[].class);
			// FOCUS is written together with a non-null ROWLIST in searchMember, so it is set
			// whenever this point is reached.
			int rowCount = Integer.parseInt(this.getPageCache().get(FOCUS));
			if ("searchbefore".equals(key)) {
				if (0 == rowCount) {
					this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "DiscTemplateCatalogSelectPlugin_5", "epm-far-formplugin", new Object[0]));
					return;
				}
				rowCount--;
			} else {
				// With three matches the index runs 0 to 2, so at 2 "next" shows the last-item tip
				// and the index stays at 2.
				if ((rowList.length - 1) == rowCount) {
					this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "DiscTemplateCatalogSelectPlugin_2", "epm-far-formplugin", new Object[0]));
					return;
				}
				rowCount++;
			}
			this.getPageCache().put(FOCUS, String.valueOf(rowCount));
			TreeNode focusNode = rowList[rowCount];
			TreeView treeView = this.getControl(TREEVIEWWAP);
			// "oldnode" holds the previously highlighted node as Base64, so its colour can be
			// reset before the new node is painted. The first match that searchMember focuses is
			// not stored here.
			String oldnode = this.getPageCache().get("oldnode");
			TreeNode old = oldnode == null ? null : SerializationUtils.deSerializeFromBase64(oldnode);
			if (old != null) {
				old.setColor("");
				treeView.updateNode(old);
			}
			focusNode.setColor("blue");
			treeView.updateNode(focusNode);
			treeView.focusNode(focusNode);
			this.getPageCache().put("oldnode", SerializationUtils.serializeToBase64(focusNode));
		}
	}

	/**
	 * Returns the tree control's current focus-node state, whether it was reached by a user click
	 * or by search stepping, and then closes the dialog.
	 */
	public void doConfirm() {
		TreeView tree = getControl("treeviewap");
		Map<String, Object> map = tree.getTreeState().getFocusNode();
		this.getView().returnDataToParent(map);
		this.getView().close();
	}

	/**
	 * The opener must pass "modelId" as a Long, or this cast fails.
	 */
	private Long getDmModelId() {
		return (Long) this.getView().getFormShowParameter().getCustomParam("modelId");
	}

	protected String getFocusCataLog() {
		String nodeId = this.getPageCache().get("focusnodeid");
		return nodeId;
	}

	/**
	 * An empty id removes the cache key instead of storing an empty value. setRootNode does the
	 * same for "headnodeid".
	 */
	protected void setFocusCataLog(String nodeId) {
		if (StringUtils.isEmpty(nodeId)) {
			this.getPageCache().remove("focusnodeid");
		} else {
			this.getPageCache().put("focusnodeid", nodeId);

		}
	}

	protected String getRootNode() {
		String nodeId = this.getPageCache().get("headnodeid");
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
	 * With nothing cached this returns an empty list, and setTreeList removes the key for a null
	 * or empty list, so an empty list round-trips as empty.
	 */
	protected List<DisclosureTreeDto> getTreeList() {
		String data = this.getPageCache().get("treelist");
		if (StringUtils.isEmpty(data)) {
			return new ArrayList<>(1);
		}
		List<DisclosureTreeDto> map = JSONArray.parseArray(data, DisclosureTreeDto.class);
		return map;
	}

	protected void setTreeList(List<DisclosureTreeDto> templatecatalogs) {
		if (templatecatalogs == null || templatecatalogs.size() == 0) {
			this.getPageCache().remove("treelist");
		} else {
			this.getPageCache().put("treelist", JSON.toJSONString(templatecatalogs));
		}
	}


	/**
	 * When no root can be found among the catalogs, this returns without touching the tree control
	 * or any cache entry.
	 */
	private void initTree(String focusNodeId) {
		Long dmModelId = getDmModelId();
		List<DisclosureTreeDto> templatecatalogs = PermClassTemplateHelper.getTemplateCatalogList(dmModelId, getCatalogType());
		DisclosureTreeDto rootDto = DisclosureTreeHelper.getRoot(templatecatalogs);
		if (rootDto == null) {
			return;
		}
		// 获得树
		TreeNode root = new TreeNode();
		root.setId(rootDto.getId());
		root.setParentid("");
		// The root shows the catalog type's name for the current app, not the name held in the
		// root record.
		root.setText(DiscTemplateCatalogTypeEnum.getCatalogByAppId(getBizAppId()).getName());
		DisclosureTreeHelper.setEntryNode(root, templatecatalogs, rootDto.getId());
		DisclosureTreeHelper.spreadAllNode(root);
		setTreeList(templatecatalogs);
		
		//设置树
		TreeView tree = (TreeView) this.getControl(TREEVIEWWAP);
		// All existing nodes are removed first, so that a repeated build does not add a second
		// copy of the tree.
		tree.deleteAllNodes();
		tree.addNode(root);
		
		// beforeBindData passes null here, and the fallback below then puts focus on the root.
		TreeNode focusNode = DisclosureTreeHelper.findFocusNodeById(root, focusNodeId);
		if (focusNode == null) {
			// 未找到节点
			focusNode = root;
		}
		tree.focusNode(focusNode);
		
		setRootNode(rootDto.getId());
		setFocusCataLog(focusNode.getId());
		// The full tree is cached so that searchMember can walk it again without reloading the
		// catalogs.
		this.getPageCache().put(TREEROOT, SerializationUtils.toJsonString(root));
	}

	/**
	 * Collects the matches in tree order and expands every node, so the matched nodes are visible.
	 * It then focuses the first match, or shows a no-data tip when there is none.
	 */
	private void searchMember(String text) {

		TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(TREEROOT), TreeNode.class);
		TreeView mTree = (TreeView) this.getControl(TREEVIEWWAP);

		List<TreeNode> treeNodes = new ArrayList<>(10);
		getTreeNodeListByText(root, treeNodes, text);

		List<TreeNode> alltreeNodes = new ArrayList<>(10);
		// An empty search text is contained in every node's text, so this call collects the whole
		// tree.
		getTreeNodeListByText(root, alltreeNodes, "");

		// 展开所有节点
		for (TreeNode treeNode : alltreeNodes) {
			treeNode.setIsOpened(true);
		}
		mTree.updateNodes(alltreeNodes);
		// ROWLIST is cleared first, so a search with no matches leaves it null and stepping is
		// refused.
		this.getPageCache().put(ROWLIST, null);

		if (treeNodes.size() > 0) {
			this.getPageCache().put(ROWLIST, SerializationUtils.toJsonString(treeNodes.toArray()));

			TreeNode asd = treeNodes.get(0);
			// The index starts at 0, the first match, which is the one focused below.
			this.getPageCache().put(FOCUS, "0");
			mTree.updateNode(asd);
			mTree.focusNode(asd);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "DiscTemplateCatalogSelectPlugin_3", "epm-far-formplugin", new Object[0]));
		}
	}

	/**
	 * Visits each node before its children (pre-order). For example, a search for "no" under a
	 * root "Catalog" with a child "Notes" adds only "Notes", because "catalog" does not contain
	 * "no".
	 */
	private void getTreeNodeListByText(TreeNode node, List<TreeNode> treeNodes, String text) {
		if (node.getText().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH)))
			treeNodes.add(node);
		if (node.getChildren() != null)
			for (TreeNode child : node.getChildren())
				getTreeNodeListByText(child, treeNodes, text);
	}

	protected String getCatalogType() {
		return DiscTemplateCatalogTypeEnum.getCatalogByAppId(getBizAppId()).getType();
	}
}
