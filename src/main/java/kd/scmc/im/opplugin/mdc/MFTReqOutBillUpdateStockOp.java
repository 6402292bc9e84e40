/*
 * After the transaction of an operation on feed or return bills, publishes a mftstock.outupdate
 * event asking for stock to be updated, or deleted on unaudit, for those bills. Bills are split by
 * domain: E bills go in one event with productionDomain E, and all others, including bills without
 * that property, go in one with an empty productionDomain. Each event carries the bill ids,
 * operation, entity type name and appId mpdm as JSON. Entities outside the four listed bill types
 * are only logged.
 */
package kd.scmc.im.opplugin.mdc;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.EventServiceHelper;

public class MFTReqOutBillUpdateStockOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(MFTReqOutBillUpdateStockOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // Loads productiondomain so endOperationTransaction can split bills by domain.
        fieldKeys.add("productiondomain");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Adds no validators of its own.
        super.onAddValidators(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        logger.info("MFTReqOutBillUpdateStockOp start->" + operationKey);
        String name = billEntityType.getName();
        kd.bos.dataentity.entity.DynamicObject[] bills = e.getDataEntities();

        Set<String> billEntitySet = new HashSet<>(16);
        billEntitySet.add("im_mdc_mftfeedorder");
        billEntitySet.add("im_mdc_omfeedbill");
        billEntitySet.add("im_mdc_mftreturnorder");
        billEntitySet.add("im_mdc_omreturnbill");
        // A null bill array or any other entity type skips publishing entirely.
        if (billEntitySet.contains(name) && bills != null) {
            logger.info("MFTReqOutBillUpdateStockOp inner start->");
            Set<Long> outBillIds = new HashSet<>(16);
            Set<Long> propOutBillIds = new HashSet<>(16);
            for (kd.bos.dataentity.entity.DynamicObject outBill : bills) {
                boolean isProductionDomain = outBill.containsProperty("productiondomain");
                // A bill lacking the property falls into the general group.
                if (isProductionDomain && "E".equals(outBill.getString("productiondomain"))) {
                    propOutBillIds.add(outBill.getLong("id"));
                } else {
                    outBillIds.add(outBill.getLong("id"));
                }
            }
            if (!outBillIds.isEmpty()) {
                Map<String, Object> calparam = new HashMap<>(20);
                calparam.put("outBillIds", outBillIds);
                // Every key other than unaudit, for example audit, requests updateStock.
                calparam.put("operation", "unaudit".equals(operationKey) ? "deleteStock" : "updateStock");
                calparam.put("outBillEntityType", billEntityType.getName());
                calparam.put("productionDomain", "");
                calparam.put("appId", "mpdm");
                String jsonString = JSON.toJSONString(calparam);
                // Sent only when its set is non-empty, so an all-E batch publishes only the second
                // event.
                EventServiceHelper.triggerEventSubscribe("mftstock.outupdate", jsonString);
            }
            if (!propOutBillIds.isEmpty()) {
                Map<String, Object> calparam = new HashMap<>(20);
                calparam.put("outBillIds", propOutBillIds);
                calparam.put("operation", "unaudit".equals(operationKey) ? "deleteStock" : "updateStock");
                calparam.put("outBillEntityType", billEntityType.getName());
                calparam.put("productionDomain", "E");
                calparam.put("appId", "mpdm");
                String jsonString = JSON.toJSONString(calparam);
                EventServiceHelper.triggerEventSubscribe("mftstock.outupdate", jsonString);
            }
            logger.info("MFTReqOutBillUpdateStockOp inner end." + operationKey);
        }
        logger.info("MFTReqOutBillUpdateStockOp end." + operationKey);
    }
}
