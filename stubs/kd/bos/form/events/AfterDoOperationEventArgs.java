// Stand-in of the host platform: sent after an operation ran, with its result.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;

public class AfterDoOperationEventArgs extends EventObject {
    private final OperationResult operationResult;
    private boolean cancel;

    public AfterDoOperationEventArgs(FormOperate source, OperationResult operationResult) {
        super(source);
        this.operationResult = operationResult;
    }

    public String getOperateKey() {
        return ((FormOperate) getSource()).getOperateKey();
    }

    public Map<String, Object> getVarMap() {
        return ((FormOperate) getSource()).getVariables();
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
