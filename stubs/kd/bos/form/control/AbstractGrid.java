// Stand-in of the host platform: base of grids (entry grids, bill lists): selected rows and the grid's client state.
package kd.bos.form.control;

import java.util.HashMap;

public abstract class AbstractGrid extends Control {
    protected int[] selectedRows = new int[0];
    private final GridState entryState = new GridState();

    public GridState getEntryState() {
        return entryState;
    }

    /** Client state of a grid: selection, sort and filter entries. */
    public class GridState extends HashMap<String, Object> {
        private static final long serialVersionUID = 1L;

        public int[] getSelectedRows() {
            return selectedRows;
        }

        public void setSortInfo(String sortInfo) {
            put("sortInfo", sortInfo);
        }
    }
}
