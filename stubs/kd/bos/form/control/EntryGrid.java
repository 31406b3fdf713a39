// Stand-in of the host platform: the grid of an entry entity: its rows from the model, selection, row / cell clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.FieldEdit;

public class EntryGrid extends AbstractGrid {
    protected final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    protected final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private final List<FieldEdit> fieldEdits = new ArrayList<>();
    private int pageIndex = 1;
    private int pageRow = 100;

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public List<FieldEdit> getFieldEdits() {
        return fieldEdits;
    }

    public EntryData getEntryData() {
        return new EntryData(getModel().getEntryEntity(key).toArray(new DynamicObject[0]));
    }

    public int[] getSelectRows() {
        return selectedRows;
    }

    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    public void selectRows(int[] rows) {
        selectRows(rows, rows.length > 0 ? rows[0] : -1);
    }

    public void selectRows(int[] rows, int focusRow) {
        selectedRows = rows.clone();
        if (focusRow >= 0) {
            getModel().setEntryCurrentRowIndex(key, focusRow);
        }
    }

    public void clearEntryState() {
        selectedRows = new int[0];
        getEntryState().clear();
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getPageRow() {
        return pageRow;
    }

    public void setPageRow(int pageRow) {
        this.pageRow = pageRow;
    }

    /** A user click on a row: it becomes the selected and current row, then row click listeners run. */
    public void entryRowClick(int row) {
        selectRows(row);
        RowClickEvent evt = new RowClickEvent(this, row);
        new ArrayList<>(rowClickListeners).forEach(l -> l.entryRowClick(evt));
    }

    public void entryRowDoubleClick(int row) {
        selectRows(row);
        RowClickEvent evt = new RowClickEvent(this, row);
        new ArrayList<>(rowClickListeners).forEach(l -> l.entryRowDoubleClick(evt));
    }

    public void cellClick(int row, String fieldKey) {
        selectRows(row);
        CellClickEvent evt = new CellClickEvent(this, row, fieldKey);
        new ArrayList<>(cellClickListeners).forEach(l -> l.cellClick(evt));
    }
}
