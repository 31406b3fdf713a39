// Stand-in of the host platform: the save operation: writes the view's data entity to the store, through the form's save operation plug-ins when its metadata lists some.
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.EntityOperation;

public class Save extends FormOperate {
    public Save(String operateKey) {
        super(operateKey);
    }

    @Override
    public OperationResult execute() {
        DynamicObject data = view.getModel().getDataEntity(true);
        treeLongNumber(data);
        List<AbstractOperationServicePlugIn> opPlugins = view instanceof FormView
                ? EntityOperation.plugins(((FormView) view).getMeta(), getOperateKey()) : new ArrayList<>();
        if (!opPlugins.isEmpty()) {
            OperationResult result = EntityOperation.run(getOperateKey(), new DynamicObject[] {data}, opPlugins);
            if (result.isSuccess()) {
                view.getModel().setDataChanged(false);
            } else if (result.getMessage() != null) {
                view.showErrorNotification(result.getMessage());
            }
            return result;
        }
        SaveServiceHelper.save(new DynamicObject[] {data});
        view.getModel().setDataChanged(false);
        OperationResult result = super.execute();
        result.getSuccessPkIds().add(data.getPkValue());
        return result;
    }

    /** Tree base data (with parent and longnumber): the long number is the parent's, "!" and the number. */
    private static void treeLongNumber(DynamicObject obj) {
        if (!obj.getDataEntityType().getProperties().containsKey("longnumber")
                || !obj.getDataEntityType().getProperties().containsKey("parent")) {
            return;
        }
        DynamicObject parent = obj.getDynamicObject("parent");
        String parentNumber = parent == null ? null : parent.getString("longnumber");
        String number = obj.getString("number");
        obj.set("longnumber", parentNumber == null || parentNumber.isEmpty() ? number : parentNumber + "!" + number);
    }
}
