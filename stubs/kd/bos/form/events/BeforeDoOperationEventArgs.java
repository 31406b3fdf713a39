// Stand-in of the host platform: sent before an operation runs; the source is the operation, cancelling stops it.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;

public class BeforeDoOperationEventArgs extends EventObject {
    private boolean cancel;
    private OperationResult operationResult;

    public BeforeDoOperationEventArgs(FormOperate source) {
        super(source);
    }

    public String getOperateKey() {
        return ((FormOperate) getSource()).getOperateKey();
    }

    public Map<String, Object> getVarMap() {
        return ((FormOperate) getSource()).getVariables();
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }
}
