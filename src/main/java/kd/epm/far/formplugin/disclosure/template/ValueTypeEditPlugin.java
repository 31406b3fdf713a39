/*
 * Shows a dialog tree of value types for a name rule. The "nametype" parameter "dim" offers number
 * and name, "dat" offers day, month+day and year+month+day, and any other value offers no choices.
 * The entries hang under a hidden root with id "0". Clicking a node caches its id under
 * FOCUSNODEID, and commit looks that id up in the cached list, returns the entry's label to the
 * parent and closes the dialog.
 */
package kd.epm.far.formplugin.disclosure.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.epm.far.common.common.util.BCMTreeUtils;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;

public class ValueTypeEditPlugin extends AbstractBaseFormPlugin implements TreeNodeClickListener {

	private static final String FOCUSNODEID = "focusNodeId";
	private static final String TREELIST = "treelist";

	@Override
	public void registerListener(EventObject e) {
		// The commit button and tree clicks both route to this plugin, through click and
		// treeNodeClick.
		TreeView TreeView = this.getView().getControl("treeviewap");
		Button commit = this.getView().getControl("btn_commit");
		commit.addClickListener(this);		
		TreeView.addTreeNodeClickListener(this);
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		initTreeDm();
	}

	private void initTreeDm() {
		String nametype = (String) this.getFormCustomParam("nametype");
		String headid = "";
		String headName = "";
		String focusNodeid = this.getPageCache().get("focusnodeid");
		TreeNode combolEdit = new TreeNode();

		List<Map<String, String>> treeList = new ArrayList<>(16);
		Map<String, String> headNode = new HashMap<>(16);
		// This entry becomes the root, with id "0" and an empty parentid. It is added to treeList
		// only after the list is cached.
		headNode.put("id", "0");
		headNode.put("number", "");
		headNode.put("name", "");
		headNode.put("parentid", "");

		// The ids 1 to 5 are fixed and unique across both branches, and commit matches on them.
		if ("dim".equals(nametype)) {
			Map<String, String> number = new HashMap<>(16);
			number.put("id", "1");
			number.put("number", "number");
			number.put("name", ResManager.loadKDString("编码", "ValueTypeEditPlugin_0", "epm-far-formplugin", new Object[0]));
			number.put("parentid", "0");

			Map<String, String> name = new HashMap<>(16);
			name.put("id", "2");
			name.put("number", "name");
			name.put("name", ResManager.loadKDString("名称", "ValueTypeEditPlugin_1", "epm-far-formplugin", new Object[0]));
			name.put("parentid", "0");

			treeList.add(number);
			treeList.add(name);
			
		} else if ("dat".equals(nametype)) {
			Map<String, String> day = new HashMap<>(16);
			day.put("id", "3");
			day.put("number", "day");
			day.put("name", ResManager.loadKDString("日", "ValueTypeEditPlugin_2", "epm-far-formplugin", new Object[0]));
			day.put("parentid", "0");

			Map<String, String> md = new HashMap<>(16);
			md.put("id", "4");
			md.put("number", "md");
			md.put("name", ResManager.loadKDString("月+日", "ValueTypeEditPlugin_3", "epm-far-formplugin", new Object[0]));
			md.put("parentid", "0");

			Map<String, String> ymd = new HashMap<>(16);
			ymd.put("id", "5");
			ymd.put("number", "ymd");
			ymd.put("name", ResManager.loadKDString("年+月+日", "ValueTypeEditPlugin_4", "epm-far-formplugin", new Object[0]));
			ymd.put("parentid", "0");

			treeList.add(day);
			treeList.add(md);
			treeList.add(ymd);
		}

		// The list is cached before headNode is appended, so it holds only the selectable entries.
		this.getPageCache().put("treelist", SerializationUtils.toJsonString(treeList));

		headid = "0";
		headName = ResManager.loadKDString("值类型", "ValueTypeEditPlugin_5", "epm-far-formplugin", new Object[0]);

		combolEdit.setId(headid);
		combolEdit.setText(headName);
		combolEdit.setParentid("");
		

		// 缓存起来
		this.getPageCache().put("focusnodeid", headid);
		this.getPageCache().put("headnodeid", headid);
		treeList.add(headNode);
		// BCMTreeUtils fills combolEdit from treeList, using headid as the root id.
		BCMTreeUtils.setEntryNode(combolEdit, treeList, headid);

		// 展开所有节点
		BCMTreeUtils.spreadAllNode(combolEdit);

		TreeView tree = (TreeView) this.getControl("treeviewap");
		tree.addNode(combolEdit);
		// The root is hidden, so only the value types appear as choices.
		tree.setRootVisible(false);

	}

	@Override
	public void click(EventObject evt) {
		String opkey = ((Control) evt.getSource()).getKey();
		if ("btn_commit".equals(opkey)) {
			String focusNodeId = (String) this.getPageCache().get(FOCUSNODEID);
			// A null id means no node has been clicked yet, and "0" is the hidden root; neither is
			// accepted as a choice.
			if (focusNodeId == null || "0".equals(focusNodeId)) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择一个值类型。", "ValueTypeEditPlugin_7", "epm-far-formplugin", new Object[0]));
				return;
			}
			
			List<Map<String, String>>  treeList = (List<Map<String, String>>) SerializationUtils.fromJsonString(this.getPageCache().get(TREELIST), List.class);
			for (Map<String, String> treeNode : treeList) {
				if (focusNodeId.equals(treeNode.get("id"))) {
					String name = treeNode.get("name");
					// The localized label is returned, not the "number" key. For example, choosing
					// id "1" returns the name text rather than "number". When no entry matches,
					// nothing is returned, but the dialog still closes.
					this.getView().returnDataToParent(name);
					break;
				}
			}
			this.getView().close();
		}
	}
	
	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		// Each click overwrites the stored id, so commit uses the last node clicked.
		this.getPageCache().put(FOCUSNODEID, evt.getNodeId().toString());
	}
}
