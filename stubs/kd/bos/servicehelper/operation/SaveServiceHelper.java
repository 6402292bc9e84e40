// Stand-in for the host platform: writes data entities to the in-memory store (ids given), or runs the save operation. Written from this project's calls.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Operations;
import kd.bos.host.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject d : objs) Store.put(d);
        return objs;
    }
    public static void update(DynamicObject[] objs) { save(objs); }
    public static void update(DynamicObject obj) { Store.put(obj); }

    public static OperationResult saveOperate(String entity, DynamicObject[] objs, OperateOption option) { return Operations.execute("save", entity, objs, option); }
}
