/*
 * Gathers manufacturing-order entry ids from the entries of manufacture inbound bills, has the
 * material planning app recalculate used quantity for them, then raises an "auditCalMaterial"
 * event so those orders are recalculated for closing. calMftChargeAgainst reloads the selected
 * bills by primary key and calls the planning service directly. calMftChargeAgainstWithDtx uses
 * entities already in memory, restricted to the selected ids, and runs the recalculation as a
 * distributed transaction. Both filter entries through changeStockWipqty and end in
 * batchCloseOrderEvent.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.scmc.im.common.mdc.helper.GetEntityNameHelper;
import kd.scmc.im.common.mdc.utils.ProCalMaterialUtils;
import kd.scmc.im.dtx.KDTXUtils;

public class MftOrderChargeAgainstUtils {
    private static final  Log logger= LogFactory.getLog(MftOrderChargeAgainstUtils.class);
    private static final  String ENTITYID_MANUFACTUREBILL = "pom_mftorder";
    private static final  String ENTITYID_PROPMANUFACTUREBILL = "prop_mftorder";

    /**
     * Adds the entry's mainbillentryid only when its source entity is pom_mftorder or
     * prop_mftorder (case-insensitive) and the id is not 0. The caller's list is appended to, so
     * duplicate ids can appear.
     */
    public static void changeStockWipqty(DynamicObject entryObj, List<Long> orderEntryIdList) {
        if (ENTITYID_MANUFACTUREBILL.equalsIgnoreCase(entryObj.getString("mainbillentity")) ||
                ENTITYID_PROPMANUFACTUREBILL.equalsIgnoreCase(entryObj.getString("mainbillentity"))) {
            Long orderEntryId = entryObj.getLong("mainbillentryid");
            if (!("0".equals(orderEntryId.toString())))
                orderEntryIdList.add(orderEntryId);
        }
    }

    public static void calMftChargeAgainst(String operationKey,List<ExtendedDataEntity> selectedRows,String productiondomain) {
        List<Long> orderEntryIdList = new ArrayList<>();

        // Bills are looked up below by each row's bill pk id, so the map is keyed by pk value.
        Map<Object, DynamicObject> objMap = getMftManuMap(selectedRows);
        for (int i = 0; i < selectedRows.size(); i++) {
            ExtendedDataEntity objEntity = selectedRows.get(i);
            DynamicObject obj = objMap.get(objEntity.getBillPkId());
            // Because && binds tighter than ||, this reads (not charged off AND operation is audit
            // or unaudit) OR operation is chargeagainst. A charged-off bill is skipped on audit
            // but still included on chargeagainst.
            if (!obj.getBoolean("ischargeoff") && ("audit".equals(operationKey) || "unaudit".equals(operationKey)) || "chargeagainst".equals(operationKey) ) {
                DynamicObjectCollection billentry = obj.getDynamicObjectCollection("billentry");
                for (DynamicObject entryObj : billentry) {
                    changeStockWipqty(entryObj, orderEntryIdList);
                }
            }
        }
        if (!orderEntryIdList.isEmpty()) {
            try {
                DispatchServiceHelper.invokeBizService("bd", "mpdm", "IMPDMMftGenStocksUtils", "aculUseQtyByOrderEntryId", new Object[]{orderEntryIdList,productiondomain});
            } catch (Exception ex) {
                // Any failure of the remote call is rethrown as a KDException carrying the
                // exception's message, or its toString when the message is null, which aborts the
                // operation.
                throw new KDException(ex, new ErrorCode("MmcServiceOrderCloseOpAction", (ex.getMessage() != null) ? ex.getMessage() : ex.toString()), new Object[0]);
            }
        }
        Set<String> orderEntryidSet=new HashSet<>(20);
        Set<String> orderidSet=new HashSet<>(20);

        // Second pass with the same bill condition, but it takes every entry's order entry id and
        // order id as strings without the source-entity filter. The sets drop duplicates.
        for (int i = 0; i < selectedRows.size(); i++) {
            ExtendedDataEntity objEntity = selectedRows.get(i);
            DynamicObject obj = objMap.get(objEntity.getBillPkId());
            DynamicObjectCollection billentry = obj.getDynamicObjectCollection("billentry");
            if (!obj.getBoolean("ischargeoff") && ("audit".equals(operationKey) || "unaudit".equals(operationKey)) || "chargeagainst".equals(operationKey)) {
                for (int j = 0; j < billentry.size(); j++) {
                    orderEntryidSet.add(billentry.get(j).getString("mainbillentryid"));
                    orderidSet.add(billentry.get(j).getString("mainbillid"));
                }
            }
        }
        // Called even when nothing was collected; batchCloseOrderEvent does nothing for an empty
        // entry-id set.
        batchCloseOrderEvent(orderEntryidSet, orderidSet, operationKey,productiondomain);
    }
    /**
     * 计算物料使用情况(分布式事务)
     */
    public static void calMftChargeAgainstWithDtx(String entityName,DynamicObject[] dataEntities,String operationKey, List<Long> selectedRowIds,String productiondomain) {
        List<Long> orderEntryIdList = new ArrayList<>(dataEntities.length);
        Set<String> orderEntryidSet=new HashSet<>(20);
        Set<String> orderidSet=new HashSet<>(20);
        List<String> billnos = new ArrayList<>(dataEntities.length);
        List<Long> ids = new ArrayList<>(dataEntities.length);

        for (DynamicObject obj : dataEntities){
            Long id = obj.getLong("id");
            // Entities not among the selected row ids are skipped entirely, so they add neither
            // bill numbers nor order ids.
            if(!selectedRowIds.contains(id)){
                continue;
            }
            billnos.add(obj.getString("billno"));
            ids.add(id);

            DynamicObjectCollection billentry = obj.getDynamicObjectCollection("billentry");
            if (!obj.getBoolean("ischargeoff") && ("audit".equals(operationKey) || "unaudit".equals(operationKey)) || "chargeagainst".equals(operationKey)) {
                for (DynamicObject entryObj : billentry) {
                    changeStockWipqty(entryObj, orderEntryIdList);
                    orderEntryidSet.add(entryObj.getString("mainbillentryid"));
                    orderidSet.add(entryObj.getString("mainbillid"));
                }
            }
        }
        if (!orderEntryIdList.isEmpty()) {
            // Builds one "entity#id" pair per selected bill, joined by commas, for example
            // "im_mdc_mftmanuinbill#1001,im_mdc_mftmanuinbill#1002".
            StringBuilder bizIdBuilder = new StringBuilder();//组装bizIds
            for (Long id : ids){
                if(bizIdBuilder.length()>0){
                    bizIdBuilder.append(",");
                }
                bizIdBuilder.append(entityName).append("#").append(id);
            }

            CommonParam commonParam = new CommonParam();
            commonParam.put("orderEntryIdList", orderEntryIdList);
            commonParam.put("productiondomain", productiondomain);
            // Runs the used-quantity recalculation through the distributed-transaction helper,
            // passing the named mpdm service implementation, the bill numbers, the order entry ids
            // and the production domain. It is only reached when at least one order entry id was
            // collected.
            KDTXUtils.executeEC("im_mdc_mftmanuinbill", "aculUseQty", "bd", "mpdm", "scm",
                    "kd.bd.mpdm.mservice.dtx.AculUseQtyByOrderServiceImpl", entityName,
                    billnos, commonParam, bizIdBuilder.toString(), false);
        }
        batchCloseOrderEvent(orderEntryidSet, orderidSet, operationKey,productiondomain);
    }


    public static void batchCloseOrderEvent(Set<String> orderEntryidSet, Set<String> orderidSet, String operationKey,String productiondomain){
        if(!orderEntryidSet.isEmpty() && orderEntryidSet.size()>0) {
            //按生产领域取订单实体名
            String ordername=GetEntityNameHelper.getOrderEntityName(productiondomain);
            // The event receives the entry ids returned here for the domain's order entity name
            // rather than the raw collected set, while the order ids are passed on unchanged.
            Set<String> resultEntryidSet = ProCalMaterialUtils.getMftOrderEntryids(orderidSet, orderEntryidSet, ordername);
            Map<String, Object> calparam = new HashMap<>();
            calparam.put("orderentryids", resultEntryidSet);
            calparam.put("orderids", orderidSet);
            calparam.put("operate", operationKey);
            calparam.put("iscloseorder", "1");
            calparam.put("modetype", "1");
            //生产领域为E时使用模式9
            if ("E".equalsIgnoreCase(productiondomain)){
                // Mode defaults to "1" and is overwritten with "9" only for production domain "E",
                // compared case-insensitively.
                calparam.put("modetype", "9");
            }
            calparam.put("isautocal", "0");
            calparam.put("isautoflag", "0");
            calparam.put("appId", "im");
            String jsonString = JSON.toJSONString(calparam);

            // The JSON built above is the event payload; iscloseorder is always "1" and both auto
            // flags are always "0".
            EventServiceHelper.triggerEventSubscribe("auditCalMaterial", jsonString);
        }
    }
    public static Map<Object, DynamicObject> getMftManuMap(List<ExtendedDataEntity> selectedRows) {
        // Default used only when selectedRows is empty; otherwise each row overwrites it, so the
        // last row's entity type decides what is loaded.
        String entityName="im_mdc_mftmanuinbill";

        List<Object> idList = new ArrayList<>(selectedRows.size());
        for (int i = 0; i < selectedRows.size(); i++) {
            ExtendedDataEntity objEntity = selectedRows.get(i);
            idList.add(objEntity.getBillPkId());
            entityName = objEntity.getDataEntity().getDataEntityType().getName();
        }

        // Loads only the entry fields and the charge-off flag that the callers read, filtered to
        // the selected primary keys.
        DynamicObject[] load = BusinessDataServiceHelper.load(entityName, "billentry,billentry.mainbillentity,billentry.mainbillentryid,billentry.mainbillid,billentry.manuentryid,billentry.manubillid,ischargeoff", new QFilter[]{new QFilter("id", "in", idList)});
        Map<Object, DynamicObject> objMap = new HashMap<>(load.length);
        for (DynamicObject dym : load) {
            objMap.put(dym.getPkValue(), dym);
        }
        return objMap;
    }
}
