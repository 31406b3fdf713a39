// Stand-in of the host platform: the delete operation: removes the view's data entity (or the selected list rows) from the store.
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class Delete extends FormOperate {
    public Delete(String operateKey) {
        super(operateKey);
    }

    @Override
    public OperationResult execute() {
        List<Object> pks = new ArrayList<>();
        BillList list = view.getControl("billlistap");
        if (list != null) {
            pks.addAll(list.getSelectedRows().stream().map(r -> r.getPrimaryKeyValue()).toList());
        } else {
            pks.add(view.getModel().getDataEntity().getPkValue());
        }
        String entity = view.getModel().getDataEntityType().getName();
        DeleteServiceHelper.delete(entity, pks.toArray());
        OperationResult result = super.execute();
        result.getSuccessPkIds().addAll(pks);
        return result;
    }
}
