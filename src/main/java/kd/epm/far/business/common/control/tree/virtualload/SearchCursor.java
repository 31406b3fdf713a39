/*
 * Holds an ordered list of search hits as node ids. next and prev step through them with
 * wrap-around, and each move records the id that was current before it.
 */
package kd.epm.far.business.common.control.tree.virtualload;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 树搜索结果的游标：next / prev 循环移动，记住上一次定位的节点
 */
public class SearchCursor implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<String> items = new ArrayList<>();
    private int position = -1;
    private String prevNodeId;

    public void addSearchItem(String nodeId) {
        items.add(nodeId);
    }

    public String next() {
        return move(1);
    }

    public String prev() {
        return move(-1);
    }

    private String move(int step) {
        if (items.isEmpty()) {
            return null;
        }
        // This is the item at the position before the move, or null on the first move.
        prevNodeId = position < 0 ? null : items.get(position);
        // The first move always lands on index 0, whichever direction is asked for. After that
        // floorMod wraps both ways: with 3 items at position 0, prev moves to 2.
        position = position < 0 ? 0 : Math.floorMod(position + step, items.size());
        return items.get(position);
    }

    public String getPrevNodeId() {
        return prevNodeId;
    }
}
