/*
 * Builds an ICEntityTreeNode tree from a flat collection of rows that carry id, parent, name,
 * number and storagetype. The public entry delegates to getICEntityTreeRoot, which groups rows by
 * parent id, picks the root from the rows whose parent is "0", and hangs rows whose parent is
 * absent from the collection under that root. createNode then walks the grouped map depth-first
 * from the root, linking each child to its parent.
 */
package kd.epm.far.formplugin.common.base.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ICEntityTreeBuilder {

	/**
	 * 获取结果树
	 * @param rootNodeList 自己的层级
	 */
	public static ICEntityTreeNode getICEntityTreeNode(
			DynamicObjectCollection rootNodeList) {
		return getICEntityTreeRoot(rootNodeList);
	}

	private static ICEntityTreeNode getICEntityTreeRoot(
			DynamicObjectCollection rootNodeList) {
		Map<String,List<DynamicObject>> nodeMap = new HashMap<>();
		Set<String> membIds = new HashSet<>();
		rootNodeList.forEach(node -> {
			membIds.add(node.getString("id"));
		});
		// "0" is added so that rows whose parent is "0" keep that key and are not treated as
		// orphans.
		membIds.add("0");
		for(DynamicObject node : rootNodeList){
			String parentId = node.getString("parent");
			// 父节点不在列表中的成员暂挂到"-1"下，随后并入根节点
			if(!membIds.contains(parentId))
				parentId = "-1";
			List<DynamicObject> list = nodeMap.get(parentId);
			if(list == null){
				list = new ArrayList<>();
				nodeMap.put(parentId, list);
			}
			list.add(node);
		}
		DynamicObject rootNode = null;
		// Only the first row with parent "0" becomes the root; any other rows grouped under "0"
		// are not attached by createNode.
		if(nodeMap.get("0") != null)
			rootNode = nodeMap.get("0").get(0);
		// For example, an empty collection, or one with no row whose parent is "0", yields null.
		if(rootNode == null)
			return null;
		// Orphans are appended after the root's own children, so they come last among its
		// children.
		if(nodeMap.containsKey("-1")){
			if(nodeMap.containsKey(rootNode.getString("id"))){
				nodeMap.get(rootNode.getString("id")).addAll(nodeMap.get("-1"));
			}
			else
				nodeMap.put(rootNode.getString("id"), nodeMap.get("-1"));
		}
		return createNode(rootNode,null,nodeMap);
	}

	/**
	 * Builds the node for one row, links it to parentNode, then recurses into the rows grouped
	 * under this row's id; the root call passes a null parent.
	 */
	private static ICEntityTreeNode createNode(DynamicObject map,ICEntityTreeNode parentNode, Map<String,List<DynamicObject>> nodeMap){		
		String id = map.getString("id");
		String name = map.getString("name");
		String number = map.getString("number");
		String storageType = map.getString("storagetype");
		ICEntityTreeNode curNode = new ICEntityTreeNode(id,name,number,storageType);
		List<DynamicObject> list = nodeMap.get(id);
		curNode.SetIsOpened(true);
		if(parentNode != null){
			curNode.setParent(parentNode);
			parentNode.addChild(curNode);
		}
		if(list != null){
			Iterator<DynamicObject> nodes = list.iterator();
			while(nodes.hasNext()){
				DynamicObject dnm = nodes.next();
				createNode(dnm,curNode,nodeMap);	
			}
		}
		// The suffix is added after the children are built, so a row named "A" with number "001"
		// ends as "A（001）".
		curNode.setName(curNode.getName()+"（"+curNode.getNumber()+"）");
		return curNode;
	}
}
