// Stand-in for the host platform: what an operation gives back (success, ids done, messages). Written from this project's calls.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.entity.validate.ValidationErrorInfo;

public class OperationResult {
    private boolean success = true;
    private boolean showMessage = true;
    private String message = "";
    private final List<Object> successPkIds = new ArrayList<>();
    private final Map<Object, String> billNos = new LinkedHashMap<>();
    private final List<IOperateInfo> errorInfos = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() { return success; }

    public void setSuccess(boolean success) { this.success = success; }

    public String getMessage() { return message; }

    public void setMessage(String message) { this.message = message; }

    public void setShowMessage(boolean showMessage) { this.showMessage = showMessage; }

    public List<Object> getSuccessPkIds() { return successPkIds; }

    /** Bill number by pk of the bills the operation handled. */
    public Map<Object, String> getBillNos() { return billNos; }

    public void addErrorInfo(IOperateInfo info) { errorInfos.add(info); }

    public ValidateResultCollection getValidateResult() { return validateResult; }

    /** The plug-ins' messages followed by the validators' ones. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>(errorInfos);
        for (ValidationErrorInfo e : validateResult.getValidateErrors()) all.add(e);
        return all;
    }
}
