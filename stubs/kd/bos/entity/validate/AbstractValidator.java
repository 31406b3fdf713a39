// Stand-in of the host platform: base of operation validators; errors go to the operation's validate result.
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private ValidateResultCollection validateResult = new ValidateResultCollection();
    private String operateKey;

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public void setValidateResult(ValidateResultCollection validateResult) {
        this.validateResult = validateResult;
    }

    /**
     * The data entity is ignored here, unlike the platform, which ties each error to that entity's
     * bill and row.
     */
    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        validateResult.addError(message);
    }
}
