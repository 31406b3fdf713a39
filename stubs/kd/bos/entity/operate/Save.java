// Stand-in of the host platform: the save operation: writes the view's data entity to the store.
package kd.bos.entity.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Save extends FormOperate {
    public Save(String operateKey) {
        super(operateKey);
    }

    @Override
    public OperationResult execute() {
        DynamicObject data = view.getModel().getDataEntity(true);
        SaveServiceHelper.save(new DynamicObject[] {data});
        view.getModel().setDataChanged(false);
        OperationResult result = super.execute();
        result.getSuccessPkIds().add(data.getPkValue());
        return result;
    }
}
