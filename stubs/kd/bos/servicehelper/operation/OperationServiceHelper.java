// Stand-in for the host platform: runs an operation on bills (given, or loaded from the store by pk) through kd.bos.host.Operations. Written from this project's calls.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Operations;
import kd.bos.host.Store;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        return Operations.execute(operationKey, entityNumber, dataEntities, option);
    }

    /** Elements may be pks (the stored bills are loaded; unknown ones are skipped) or bills. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject bill = pk instanceof DynamicObject d ? d : Store.get(entityNumber, pk);
            if (bill != null) bills.add(bill);
        }
        return Operations.execute(operationKey, entityNumber, bills.toArray(new DynamicObject[0]), option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks) {
        return executeOperate(operationKey, entityNumber, pks, OperateOption.create());
    }
}
