/*
 * On unaudit, reverses the supplier collaboration tied to collaborative completed inbound bills.
 * It gathers the ids of bills with the collaborative bill type, finds their downstream purchase
 * inbound bills through the bill tracker, and hands those ids to a purchase service called
 * unAuditAndDeleteBill. When that call reports no success or throws, the unaudit gets an error.
 */
package kd.scmc.im.opplugin.mdc.ommanuinbill.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class OmCmplinBillOpmUnAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        String operateKey = getOperateKey();
        // Every operation except "unaudit" passes with no checks.
        if (!"unaudit".equals(operateKey)) {
            return;
        }

        ExtendedDataEntity[] dataEntities = this.dataEntities;
        List<Long> ids = new ArrayList<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String number = bill.getString("billtype.number");
            // Only bills of this bill type number are collaborative, so others add no ids for the
            // downstream lookup.
            if (!"im_mdc_omcmplinbill_OPM_S".equals(number)) {
                continue;
            }
            Long id = (Long) bill.getPkValue();  // OPM 协同
            ids.add(id);
        }

        // 继续反审核下游校验协同
        Map<String, HashSet<Long>> ordersMap = BFTrackerServiceHelper.findTargetBills("im_mdc_omcmplinbill",
                ids.toArray(new Long[0]));
        // With no downstream bills at all there is nothing to reverse, so the unaudit is allowed.
        if (ordersMap == null || ordersMap.size() == 0) {
            return;
        }
        // 获取下游协同的采购入库单
        Set<Long> orders = ordersMap.get("pur_instock");
        // Only downstream bills of the purchase inbound entity are handed to the service; other
        // target types are ignored.
        if (orders == null || orders.size() == 0) {
            return;
        }

        Map param = new HashMap(2);
        param.put("ids", new ArrayList<>(orders));
        param.put("entityName", "pur_instock");
        try {
            // The service is reached by app and service name and gets the ids and entity name
            // together in one map.
            Map<String, Object> result = (Map<String, Object>)DispatchServiceHelper.invokeBizService("scm", "pur",
                    "IBillGenericService", "unAuditAndDeleteBill", new Object[] { param });
            boolean success = (boolean)result.get("success");
            // The error is put on the first bill only, so one failure reports once for the whole
            // batch.
            if (!success) {
                this.addErrorMessage(dataEntities[0], String.format(ResManager.loadKDString(
                        "存在协同入库或者协同退货单据，反审核失败。",
                        "OmCmplinBillOpmUnAuditValidator_0", "scmc-mm-mdc", new Object[0])));
            }
        } catch (Exception e) {
            // Any exception from the remote call blocks the unaudit with a retry message instead
            // of passing it on.
            this.addErrorMessage(dataEntities[0], ResManager.loadKDString(
                    "调用供应商协同提供的确认是否反审核接口失败，请稍后重试。",
                    "OmCmplinBillOpmUnAuditValidator_1", "scmc-mm-mdc", new Object[0]));
        }
    }
}
