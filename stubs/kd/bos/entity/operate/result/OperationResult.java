/* Stand-in for the host platform's OperationResult: the ids an operation succeeded on and its validation errors. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
    private final List<Object> successPkIds = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return validateResult.getValidateErrors().isEmpty();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    /** Stand-in only: records a validation error of the operation. */
    public void addError(OperateErrorInfo error) {
        ValidateResult r = new ValidateResult();
        r.getAllErrorInfo().add(error);
        validateResult.getValidateErrors().add(r);
    }

    public void mergeOperateResult(OperationResult other) {
        successPkIds.addAll(other.successPkIds);
        validateResult.getValidateErrors().addAll(other.validateResult.getValidateErrors());
    }
}
