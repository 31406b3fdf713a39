// Stand-in of the host platform: a node of a tree control (id, parent id, text, children, data).
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String parentid;
    private String text;
    private List<TreeNode> children;
    private Object data;
    private boolean isOpened;
    private String icon;
    private String color;
    private String longNumber;
    private boolean disabled;
    private String type;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** The children, null for a leaf that never had any. */
    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        nodes.forEach(this::addChild);
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public boolean isOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** Calls the action on this node and its descendants down to depth levels below it. */
    public void iterate(int depth, java.util.function.Consumer<TreeNode> action) {
        action.accept(this);
        if (children != null && depth > 0) {
            for (TreeNode child : children) {
                child.iterate(depth - 1, action);
            }
        }
    }

    /** The level of the node with this id, counting this node as level startLevel; -1 when absent. */
    public int getNodeLevel(String nodeId, int startLevel) {
        if (nodeId != null && nodeId.equals(id)) {
            return startLevel;
        }
        if (children != null) {
            for (TreeNode child : children) {
                int level = child.getNodeLevel(nodeId, startLevel + 1);
                if (level >= 0) {
                    return level;
                }
            }
        }
        return -1;
    }

    /** The node with this id in the subtree (this node included) within the given depth, or null. */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId == null) {
            return null;
        }
        if (nodeId.equals(id)) {
            return this;
        }
        if (children == null || depth <= 0) {
            return null;
        }
        for (TreeNode child : children) {
            TreeNode found = child.getTreeNode(nodeId, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public TreeNode getTreeNode(String nodeId) {
        return getTreeNode(nodeId, Integer.MAX_VALUE);
    }

    /** Removes the child with this id from the subtree. */
    public void deleteChildNode(String nodeId) {
        if (children == null) {
            return;
        }
        children.removeIf(c -> nodeId.equals(c.getId()));
        children.forEach(c -> c.deleteChildNode(nodeId));
    }

    @Override
    public String toString() {
        return id + ":" + text;
    }
}
