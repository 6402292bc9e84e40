// Stand-in for the host platform: arguments of beforeExecuteOperationTransaction (the bills that passed validation). Written from this project's calls.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class BeforeOperationArgs extends OperationArgs {
    private final List<ExtendedDataEntity> selectedRows;

    public BeforeOperationArgs(String operationKey, DynamicObject[] dataEntities, List<ExtendedDataEntity> selectedRows) {
        super(operationKey, dataEntities);
        this.selectedRows = selectedRows;
    }

    public List<ExtendedDataEntity> getSelectedRows() { return selectedRows; }
}
