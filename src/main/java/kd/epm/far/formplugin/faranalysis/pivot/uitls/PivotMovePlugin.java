/*
 * Form plugin for a dialog that moves a pivot scheme into another catalog node. Before binding, it
 * builds the catalog tree from the caller's "treelist" parameter under a root with id "0" and
 * caches the tree as JSON. Pressing enter in the search box collects matching nodes into the page
 * cache together with a cursor index. The previous and next buttons move that cursor and highlight
 * the node it points to. The add button checks the focused node, then saves the scheme's new
 * catalog, writes an operation log, returns the node id to the parent and closes.
 */
package kd.epm.far.formplugin.faranalysis.pivot.uitls;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.common.common.MessageConstant;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogParam;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.BCMTreeUtils;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;

public class PivotMovePlugin extends AbstractBaseFormPlugin {
	
	
	/**
	 * Serves both as the custom parameter name for the incoming node list and as the page cache
	 * key under which that list is stored as JSON.
	 */
	protected static final String TREE_LIST = "treelist";

	/**
	 * Page cache key for the focused node id; initTree removes it and initRootNode sets it back to
	 * the root id.
	 */
	protected static final String FOCUS_NODEID = "focusnodeid";
	public static final String SCHEMEID = "schemeId";
	/**
	 * Page cache key for the JSON array of search matches; a null entry means there is no active
	 * search.
	 */
	protected static final String ROWLIST = "rowlist";
	/**
	 * Page cache key for the cursor into the match array, stored as a decimal string.
	 */
	protected static final String FOCUS = "focus";
	/**
	 * Page cache key for the whole tree as JSON; searchMember reads it back as its search source.
	 */
	protected static final String TREEROOT = "treeroot";
	
	
	protected static final String TEMPLATECATALOG = "templatecatalog";


	@Override
	public void initialize() {
		super.initialize();

	}

	@Override
	public void registerListener(EventObject e){
		super.registerListener(e);
		// These keys are routed to click, which handles the search navigation keys and bar_add.
		this.addClickListeners("bar_add","bar_cancel","searchbefore","searchnext");
		Search se = getControl("searchap");
		se.addEnterListener(new SearchEnterListener() {

			@Override
			public void search(SearchEnterEvent event) {
				// Blank or whitespace-only text clears the matches, so the navigation buttons then
				// prompt for input; other text is lowercased and trimmed before searching.
				if (event.getText() != null && !"".equals(event.getText().trim())) {
					searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim());

				} else {
					PivotMovePlugin.this.getPageCache().put("rowlist", null);
					PivotMovePlugin.this.getView().showTipNotification(MessageConstant.getName_NOINPUT());
				}
			}
		});
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		initTree();
	}
	
	
	/**
	 * 方案类型分类 (不带权限校验)
	 */
	private void initTree() {
		TreeNode catalog = new TreeNode();
		List<Map<String, String>> treeList = (List<Map<String, String>>) this.getView().getFormShowParameter()
				.getCustomParam(TREE_LIST);

		// The stale focus id is removed first, then initRootNode writes the root id again.
		this.getPageCache().remove(FOCUS_NODEID);
		String headid = initRootNode(catalog);
		this.getPageCache().put(TREE_LIST, SerializationUtils.toJsonString(treeList));
		// Runs after the root is initialised, because it receives the root node and its id.
		BCMTreeUtils.setEntryNodeDm(catalog, treeList, headid);
		BCMTreeUtils.spreadAllNode(catalog);

		// 基本方案树组装
		if (StringUtils.isEmpty(catalog.getId())) {
			return;
		}

		TreeView tree = (TreeView) this.getControl(TEMPLATECATALOG);
		tree.addNode(catalog);
		// Searching depends on this cached copy, so searchMember only works after this method has
		// run.
		this.getPageCache().put(TREEROOT, SerializationUtils.toJsonString(catalog));
	}


	/**
	 * 初始化树根节点
	 */
	public String initRootNode(TreeNode catalog) {
		// The root id "0" is the value that isValida refuses as a move target.
		String headid = "0";
		String headName = ResManager.loadKDString("数据分析方案", "AbsPivotPlugin_4", "epm-far-formplugin");
		catalog.setId(headid);
		catalog.setIcon("kdfont kdfont-wenjianjia");
		this.getPageCache().put(FOCUS_NODEID, headid);
		this.getPageCache().put("headnodeid", headid);
		catalog.setParentid("");
		catalog.setType("default");
		catalog.setText(headName);
		return headid;
	}


	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if ("searchbefore".equals(key) || "searchnext".equals(key)) {
			// 获取缓存中的查询结果
			String rowcache = this.getPageCache().get(ROWLIST);
			// Null means no search has been run yet, or the last search text was empty or found
			// nothing.
			if (rowcache == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。",
						"DiscTemplateCatalogSelectPlugin_0", "epm-far-formplugin", new Object[] {}));
				return;
			}
			// FOCUS is set to "0" whenever matches are cached, so it can be parsed here once
			// ROWLIST is non-null.
			TreeNode[] rowList = (TreeNode[]) SerializationUtils.fromJsonString(rowcache, TreeNode[].class);
			int rowCount = Integer.parseInt(this.getPageCache().get(FOCUS));
			// With three matches, for example, "next" at index 2 only shows the last-item tip and
			// leaves the index at 2.
			if ("searchbefore".equals(key)) {
				// 判断是否到了第一条
				if (0 == rowCount) {
					this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。",
							"DiscTemplateCatalogSelectPlugin_5", "epm-far-formplugin", new Object[] {}));
					return;
				}
				rowCount -= 1;

			} else {
				// 判断是否到了最后一条
				if (rowList.length - 1 == rowCount) {
					this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。",
							"DiscTemplateCatalogSelectPlugin_2", "epm-far-formplugin", new Object[] {}));
					return;
				}
				rowCount += 1;

			}
			// 把数据放入缓存
			this.getPageCache().put(FOCUS, String.valueOf(rowCount));
			TreeNode focusNode = rowList[rowCount];

			TreeView treeView = (TreeView) this.getControl(TEMPLATECATALOG);
			String oldnode = this.getPageCache().get("oldnode");
			// The previously highlighted node is stored Base64-serialized, so that its colour can
			// be cleared before the new focus is shown.
			TreeNode old = (oldnode == null ? null : (TreeNode) SerializationUtils.deSerializeFromBase64(oldnode));

			if (old != null) {
				old.setColor("");
				treeView.updateNode(old);
			}
			treeView.updateNode(focusNode);

			treeView.focusNode(focusNode);
			// Stored so that the next move can reset this node's colour.
			this.getPageCache().put("oldnode", SerializationUtils.serializeToBase64(focusNode));

		}
		else if ("bar_add".equals(key)){
			//判断数据是否合法
			if (isValida()){
				moveTemplate();
			}
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
	}

	private boolean isValida() {
		// 判断是否选中
		TreeView tree = (TreeView) this.getControl(TEMPLATECATALOG);
		// A null map means no node is focused.
		Map<String, Object> map = tree.getTreeState().getFocusNode();


		// 判断是否选中树结构
		if (Objects.isNull(map)){
			this.getView().showTipNotification(ResManager.loadKDString("请先选择分析分类。", "PivotViewPlugin_13",
					"epm-far-formplugin", new Object[]{}));
			return false;
		}

		//  判断选中的节点id是否中途被删除
		String newNodeId = (String) map.get("id");
		// A node removed since the dialog opened is rejected before any further check runs.
		if (!QueryServiceHelper.exists("far_pivotcatalog", LongUtil.toLong(newNodeId))) {
			getView().showErrorNotification(ResManager.loadKDString("该方案分类不存在，可能已被删除。", "PivotTableSchemePlugin_13",
					"epm-far-formplugin", new Object[]{}));
			return false;
		}

		// 判断是否为根节点
		if (StringUtils.equals(newNodeId, "0")) {
			this.getView().showTipNotification(ResManager.loadKDString("根节点直接下级暂不支持分析方案。", "AbsPivotPlugin_14",
					"epm-far-formplugin", new Object[]{}));
			return false;
		}

		// 判断 权限 - 当前所属体系是否有 分析方案分类的 权限
		Object modelId = this.getView().getFormShowParameter().getCustomParam("modelId");
		if (Objects.isNull(modelId)){
			this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "AbstractBaseFormPlugin_5",
					"epm-far-formplugin", new Object[]{}));
			return false;
		}
		// Ids under keys "1" and "2" are merged into one list; a target found in it is refused
		// with the read-write permission tip.
		List<Long> noIds = PermClassEntityHelper.getDiscPermissionMap("far_pivotcatalog",
				(Long)modelId, LongUtil.toLong(RequestContext.get().getUserId()), this.getView().getFormShowParameter().getAppId()).get("1");
		List<Long> onlysIds = PermClassEntityHelper.getDiscPermissionMap("far_pivotcatalog",
				(Long)modelId, LongUtil.toLong(RequestContext.get().getUserId()), this.getView().getFormShowParameter().getAppId()).get("2");

		noIds.addAll(onlysIds);

		if (noIds.contains(LongUtil.toLong(newNodeId))) {
			getView().showTipNotification(ResManager.loadKDString("您没有该分类的读写权限。", "AbsPivotPlugin_15",
					"epm-far-formplugin", new Object[]{}));
			return false;
		}

		return true;
	}


	/**
	 * 保存移动后的数据
	 */
	private void moveTemplate() {
		// 获取选中的树节点
		TreeView tree = (TreeView) this.getControl(TEMPLATECATALOG);

		//移动
		Map<String,Object> map = tree.getTreeState().getFocusNode();
		// A focused node is guaranteed here, because click calls isValida first.
		String newNodeId = (String) map.get("id");

		// 更新方案树
		Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
		DynamicObject dy = BusinessDataServiceHelper.loadSingle(schemeId,
				"far_pivot_scheme");
		// When the scheme cannot be loaded, nothing is saved or logged, but the dialog still
		// returns the node id and closes.
		if (Objects.nonNull(dy)) {
			dy.set("catalog", newNodeId);
			// 数据分析方案 移动 日志
			AnalysisOpLogParam param = getSingleLogParam(dy);
			param.buildOpName(OperationName.SCHEME_MOVE);

			// The result is marked as success or failure, the log is written in finally either
			// way, and a failed save is rethrown, which skips returning data and closing.
			try {
				SaveServiceHelper.save(new DynamicObject[]{dy});
				param.buildOpResult(OperationResult.SUCCESS);
			} catch (Exception e) {
				param.buildOpResult(OperationResult.FAILURE);
				throw e;
			} finally {
				// 记录数据分析方案移动日志
				AnalysisOpLogHelper.writeOperationLog(param);
			}
		}

		this.getView().returnDataToParent(newNodeId); // 返回选中目录到父界面
		this.getView().close();
	}

	/**
	 * 查询分类节点
	 */
	private void searchMember(String text) {
		// Both passes below walk this cached root, not the live control.
		TreeNode root = (TreeNode) SerializationUtils.fromJsonString(this.getPageCache().get(TREEROOT), TreeNode.class);
		// 获取分类树
		TreeView mTree = getControl(TEMPLATECATALOG);

		// 查询匹配的节点
		List<TreeNode> treeNodes = new ArrayList<>();
		treeNodes = getTreeNodeListByText(root, treeNodes, text);

		// 把所有节点都放到树上面
		List<TreeNode> alltreeNodes = new ArrayList<>();
		// An empty search text matches every node, because every string contains "", so this pass
		// collects the whole tree in order to open every node.
		alltreeNodes = getTreeNodeListByText(root, alltreeNodes, "");
		// 设置所有的节点都展示出来
		for (TreeNode treenode : alltreeNodes) {
			treenode.setIsOpened(true);
		}
		mTree.updateNodes(alltreeNodes);
		// Old matches are cleared first and are replaced only when the new search finds something.
		this.getPageCache().put(ROWLIST, null);

		if (!treeNodes.isEmpty()) {
			this.getPageCache().put(ROWLIST, SerializationUtils.toJsonString(treeNodes.toArray()));
			TreeNode asd = treeNodes.get(0);
			// Navigation starts at the first match in tree order.
			this.getPageCache().put(FOCUS, "0");
			mTree.updateNode(asd);
			mTree.focusNode(asd);

		} else {
			this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "DiscTemplateCatalogSelectPlugin_3",
					"epm-far-formplugin", new Object[] {}));
		}

	}
	
	
	/**
	 * Depth-first pre-order walk that appends matches to the given list and returns that same
	 * list; for example, text "sal" under a root with a child "Sales" yields [Sales].
	 */
	private List<TreeNode> getTreeNodeListByText(TreeNode node, List<TreeNode> treeNodes, String text) {
		// 判断是否包含搜索内容，将包含的节点放到数据集合中
		if (node.getText().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH))) {
			treeNodes.add(node);
		}
		// 判断是否有子节点，并循环子节点来加入集合
		if (node.getChildren() != null) {
			for (TreeNode t : node.getChildren()) {
				getTreeNodeListByText(t, treeNodes, text);
			}
		}
		return treeNodes;
	}


	/**
	 * 数据分析方案输出单条变更日志参数对象
	 */
	private AnalysisOpLogParam getSingleLogParam(DynamicObject scheme) {
		// Builds the log parameters with the model's number and the scheme's number as format
		// arguments.
		Object modelId = this.getView().getFormShowParameter().getCustomParam("modelId");
		// 构建数据分析方案输出变更日志参数对象
		String entity;
		String numberField;
		String selectedField;
		// The FAR application reads its model from fidm_model by "number"; any other application
		// reads bcm_model by "shownumber".
		if (ApplicationTypeEnum.FAR.getAppnum().equals(this.getView().getFormShowParameter().getAppId())) {
			entity = "fidm_model";
			numberField = "number";
			selectedField = "id,number,name";
		} else {
			entity = "bcm_model";
			numberField = "shownumber";
			selectedField = "id,shownumber,name";
		}
		DynamicObject model = QueryServiceHelper.queryOne(entity, selectedField, new QFilter[] {new QFilter("id", "=", modelId)});
		String schemeNumber = scheme.getString("number");
		return new AnalysisOpLogParam()
				.buildOpCategory(OperationCategory.PIVOT_TABLE)
				.buildFormNumber("far_pivotcatalog")
				.buildAppId(this.getView())
				.buildFormatParams(new Object[]{model.getString(numberField), schemeNumber});
	}


}
