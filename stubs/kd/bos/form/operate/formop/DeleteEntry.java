// Stand-in of the host platform: the delete-entry-rows operation: removes the selected rows of an entry grid.
package kd.bos.form.operate.formop;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.operate.FormOperate;

public class DeleteEntry extends FormOperate {
    private final String entryKey;

    public DeleteEntry(String operateKey, String entryKey) {
        super(operateKey);
        this.entryKey = entryKey;
    }

    @Override
    public OperationResult execute() {
        EntryGrid grid = view.getControl(entryKey);
        int[] rows = grid == null ? new int[0] : grid.getSelectRows();
        view.getModel().deleteEntryRows(entryKey, rows);
        if (grid != null) {
            grid.clearEntryState();
        }
        return super.execute();
    }
}
