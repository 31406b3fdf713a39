// Stand-in of the host platform: the grid of a tree entry: rows with expand / collapse state.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;

public class TreeEntryGrid extends EntryGrid {
    /** Ids of the expanded rows: the client keeps them by row, so they follow rows that move. */
    private final Set<String> expanded = new LinkedHashSet<>();
    private boolean collapse = true;

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
        if (collapse) {
            expanded.clear();
        }
    }

    public boolean isCollapse() {
        return collapse;
    }

    public void expandOne(int row) {
        String id = rowId(row);
        if (id != null) {
            expanded.add(id);
        }
    }

    public void expandOne(int[] rows) {
        for (int row : rows) {
            expandOne(row);
        }
    }

    public void expandOne(List<Integer> rows) {
        rows.forEach(this::expandOne);
    }

    public void collapse(int row) {
        expanded.remove(rowId(row));
    }

    public void collapseOne(int[] rows) {
        for (int row : rows) {
            collapse(row);
        }
    }

    /** Ids of the expanded rows, as the client reports them. */
    public List<String> getExpandNodes() {
        return new ArrayList<>(expanded);
    }

    /** Asks for the children of a row, as the client does when it expands it: the row is expanded and queried. */
    public void loadChildrenData(Map<String, Object> parent) {
        Object row = parent.get("rowkey");
        if (row instanceof Integer) {
            queryTreeNodeChildren((Integer) row);
        }
    }

    /** The user expands a row whose children load on demand: plug-ins that query tree children get the row. */
    public void queryTreeNodeChildren(int row) {
        DynamicObject rowObj = getModel().getEntryRowEntity(key, row);
        expandOne(row);
        TreeNodeEvent evt = new TreeNodeEvent(this, rowObj.get("pid"), rowObj.get("id"), row);
        if (getView() instanceof FormView) {
            for (IFormPlugin p : ((FormView) getView()).plugIns()) {
                if (p instanceof TreeNodeQueryListener) {
                    ((TreeNodeQueryListener) p).queryTreeNodeChildren(evt);
                }
            }
        }
    }

    private String rowId(int row) {
        DynamicObjectCollection rows = getModel() == null ? null : getModel().getEntryEntity(key);
        return rows == null || row < 0 || row >= rows.size() ? null : rows.get(row).getString("id");
    }
}
