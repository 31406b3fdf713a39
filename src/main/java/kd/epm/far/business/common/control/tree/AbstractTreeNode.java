/*
 * Mutable tree node holding id, name, payload, parent link, children and an opened flag. addChild
 * creates the child list on first use and sets the child's parent only when the child is also an
 * AbstractTreeNode; other ITreeNode implementations keep whatever parent they report.
 */
package kd.epm.far.business.common.control.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * 树节点的基本实现：id、名称、数据、父子关系与展开状态。没有子节点时 getChildren 为 null。
 */
public abstract class AbstractTreeNode<T> implements ITreeNode<T> {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private T data;
    private ITreeNode<T> parent;
    /**
     * Stays null until the first addChild, so a node that never had children returns null, but one
     * whose children were all removed returns an empty list.
     */
    private List<ITreeNode<T>> children;
    private boolean opened;

    protected AbstractTreeNode(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    @Override
    public ITreeNode<T> getParent() {
        return parent;
    }

    public void setParent(ITreeNode<T> parent) {
        this.parent = parent;
    }

    @Override
    public List<ITreeNode<T>> getChildren() {
        return children;
    }

    @Override
    public void addChild(ITreeNode<T> child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        if (child instanceof AbstractTreeNode) {
            ((AbstractTreeNode<T>) child).setParent(this);
        }
        // Duplicates are not checked, so adding the same child twice lists it twice.
        children.add(child);
    }

    @Override
    public boolean removeChild(ITreeNode<T> child) {
        // Returns false when no child list exists yet, removes only the first equal entry, and
        // leaves the removed child's parent link in place.
        return children != null && children.remove(child);
    }

    @Override
    public boolean isOpened() {
        return opened;
    }

    public void SetIsOpened(boolean opened) {
        this.opened = opened;
    }
}
