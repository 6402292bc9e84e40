// Stand-in for the host platform: base of operation plug-ins; the pipeline (kd.bos.host.Operations) calls its events in order. Written from this project's calls.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    protected MainEntityType billEntityType;
    protected OperateOption operateOption;
    protected OperationResult operationResult;
    private String operationKey;

    /** Called by the pipeline before the first event. */
    public void initialize(MainEntityType billEntityType, String operationKey, OperateOption option, OperationResult result) {
        this.billEntityType = billEntityType;
        this.operationKey = operationKey;
        this.operateOption = option;
        this.operationResult = result;
    }

    public MainEntityType getBillEntityType() { return billEntityType; }

    public String getOperationKey() { return operationKey; }

    public OperateOption getOption() { return operateOption; }

    public OperationResult getOperationResult() { return operationResult; }

    public void onPreparePropertys(PreparePropertysEventArgs e) {}

    public void onAddValidators(AddValidatorsEventArgs e) {}

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {}

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {}

    public void endOperationTransaction(EndOperationTransactionArgs e) {}

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {}
}
