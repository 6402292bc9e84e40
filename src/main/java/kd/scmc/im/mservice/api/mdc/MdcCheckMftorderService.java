/*
 * Service contract for manufacturing-order checks, inventory scheme lookups, filling default
 * properties on DynamicObject bills, batch backflush, backflush close and warehouse info updates.
 * In the implementation shown, existence checks and property filling run locally. Backflush, close
 * and warehouse calls pass straight through to utility classes. No state is shared between calls.
 */
package kd.scmc.im.mservice.api.mdc;

import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;

public interface MdcCheckMftorderService {

    boolean isExistsNext(Object pkValue,String key,String billtype)throws KDException;

    boolean isExistsMaterialReq(Object pkValue)throws KDException;

    HashMap<String,Object> getInvSchemeInfo(DynamicObject invScheme,DynamicObject supplyowner)throws KDException;

    DynamicObject setProp(String tgtMainType,DynamicObject obj,DynamicObjectCollection entry)throws KDException;

    DynamicObject addprop(String tgtMainType, DynamicObject obj);

    /**
     * Returns a map from Long keys to String messages. The variant below runs the same backflush
     * and then updates status for the given entry ids of entityName.
     */
    Map<Long,String> batchAutoBackFlush(List<Map<String,Object>> bfParam,boolean isOpenTX);

    Map<Long,String> batchAutoBackFlushAndUpdateStatus(List<Map<String,Object>> bfParam,boolean isOpenTX,List<Object> entryIdList,String entityName);

    /**
     * 倒冲关闭同批
     * @param info 数据映射
     * @param bill 单据实体
     * @param stockBillEntity 库存单据实体标识
     */
    void batchBackFlushClose(Map<Object, Object> info, String bill, String stockBillEntity);

    /**
     * 倒冲关闭同批
     * @param info 数据映射
     * @param bill 单据实体
     */
    void batchBackFlushClose(Map<Object, Object> info, String bill);

    /**
     * 生产制造投入产出单、领料委外超领单、完工汇报&委外加工汇报上需要缓存工作中心和仓库
     */
    void updateReqWarehouseInfo(Set<Long> projectIdSet, Long orgId) throws ParseException;

}
