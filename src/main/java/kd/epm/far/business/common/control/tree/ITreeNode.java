/*
 * Generic, serializable node contract for a tree.
 */
package kd.epm.far.business.common.control.tree;

import java.io.Serializable;
import java.util.List;

/**
 * 树节点
 */
public interface ITreeNode<T> extends Serializable {

    String getId();

    String getName();

    T getData();

    ITreeNode<T> getParent();

    List<ITreeNode<T>> getChildren();

    void addChild(ITreeNode<T> child);

    boolean removeChild(ITreeNode<T> child);

    boolean isOpened();

    /**
     * Treats a null and an empty child list alike as a leaf, which matches AbstractTreeNode
     * keeping its list null until a child is added.
     */
    default boolean isLeaf() {
        return getChildren() == null || getChildren().isEmpty();
    }
}
