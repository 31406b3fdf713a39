// Stand-in of the host platform: what the operation events share: the operation key and its data entities.
package kd.bos.standin;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class OperationArgs {

    private final String operationKey;
    private final DynamicObject[] dataEntities;

    protected OperationArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
