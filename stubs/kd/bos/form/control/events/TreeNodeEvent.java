// Stand-in of the host platform: a tree node click / expand (query) event.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeEvent extends EventObject {
    private final Object parentNodeId;
    private final Object nodeId;
    private int rowKey = -1;

    public TreeNodeEvent(Object source, Object parentNodeId, Object nodeId) {
        super(source);
        this.parentNodeId = parentNodeId;
        this.nodeId = nodeId;
    }

    /** An expand on a row of a tree entry grid. */
    public TreeNodeEvent(Object source, Object parentNodeId, Object nodeId, int rowKey) {
        this(source, parentNodeId, nodeId);
        this.rowKey = rowKey;
    }

    /** The expanded row of a tree entry grid; -1 for a tree view. */
    public int getRowKey() {
        return rowKey;
    }

    public Object getParentNodeId() {
        return parentNodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }
}
