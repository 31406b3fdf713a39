/*
 * A tree node that adds a number and a storage type to the base node and keeps a child count that
 * addChild and removeChild update.
 */
package kd.epm.far.formplugin.common.base.tree;

import kd.epm.far.business.common.control.tree.AbstractTreeNode;
import kd.epm.far.business.common.control.tree.ITreeNode;

public class ICEntityTreeNode extends AbstractTreeNode<Object>{
	
	private static final long serialVersionUID = 1L;
	private String number;
	private String storagetype;
	/**
	 * This count changes only through the two overrides below, so it tracks children added or
	 * removed through this class.
	 */
	private int childsize = 0;

	public ICEntityTreeNode(String id, String name,String number,String storagetype) {
		super(id, name);
		this.number = number;
		this.storagetype = storagetype;
	}
	
	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}
	
	public String getStoragetype() {
		return storagetype;
	}

	public void setStoragetype(String storagetype) {
		this.storagetype = storagetype;
	}
	
	public int getChildSize() {
		return childsize;
	}

	@Override
	public void addChild(ITreeNode<Object> param) {
		super.addChild(param);
		childsize++;
	}

	@Override
	public boolean removeChild(ITreeNode<Object> child) {
		boolean isremove = super.removeChild(child);
		// The count is lowered only when the base class reports that it removed the child.
		if (isremove) {
			childsize--;
		}
		return isremove;
	}
}
