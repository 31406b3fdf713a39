// Stand-in of the host platform: an operation of a form (save, delete, close...): runs on the view's data and gives a result.
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

public class FormOperate {
    private final String operateKey;
    private final Map<String, Object> variables = new HashMap<>();
    protected IFormView view;

    public FormOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** The operation's own work; a plain form operation has nothing to change on the data. */
    public OperationResult execute() {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }
}
