/*
 * Runs after a "chargeagainst" transaction on bills and performs two follow-ups. For each bill
 * whose entries all come from one supported source type and which is marked backflush, it resets
 * the backflush status on every entry of those source bills. It also gathers the order ids and
 * order entry ids from all bills and publishes them as one JSON "auditCalMaterial" event.
 * onPreparePropertys makes sure the fields these steps read are loaded.
 */
package kd.scmc.im.opplugin.mdc;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.scmc.im.common.mdc.utils.AutoBackFlushUtils;

public class MFTReqOutBillChargeAgainstOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(MFTReqOutBillChargeAgainstOp.class);

    private static final String KEY_BILLENTRY = "billentry";
    private static final String KEY_MANUENTRYID = "manuentryid";

    /**
     * Source bill types whose backflush status can be updated.
     */
    private static final Set<String> billTypes = Sets.newHashSet("im_mdc_mftmanuinbill","im_mdc_mftreturnbill","pom_mftorderreport","sfc_processreportbill","prop_mftorderreport","prop_processreportbill");

    /**
     * Requests these fields so they are loaded on the bills passed to
     * afterExecuteOperationTransaction. A field read later but left out here would not be
     * available there.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("invscheme");
        e.getFieldKeys().add("qty");
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("srcbillentity");
        e.getFieldKeys().add("srcbillid");
        e.getFieldKeys().add("srcbillentryid");
        e.getFieldKeys().add("srcbillnumber");
        e.getFieldKeys().add("srcbillentryseq");
        e.getFieldKeys().add("mainbillentity");
        e.getFieldKeys().add("mainbillid");
        e.getFieldKeys().add("mainbillentryid");
        e.getFieldKeys().add("mainbillnumber");
        e.getFieldKeys().add("mainbillentryseq");
        e.getFieldKeys().add("billentry");
        e.getFieldKeys().add("manubill");
        e.getFieldKeys().add("manubillid");
        e.getFieldKeys().add("manuentry");
        e.getFieldKeys().add("manuentryid");
        e.getFieldKeys().add("baseqty");
        e.getFieldKeys().add("ischargeoff");
        e.getFieldKeys().add("isbackflush");
        e.getFieldKeys().add("productiondomain");
        e.getFieldKeys().add("splitorrestruct");
    }

    /**
     * Does nothing for any other operation key. The event is published even when no bill qualified
     * for the backflush update.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        final String operationKey = e.getOperationKey();
        DynamicObject[] dObjects = e.getDataEntities();
        if ("chargeagainst".equals(operationKey)) {
            // Set if any one bill has production domain "E", and it then applies to the whole
            // event.
            boolean isPropOrder = false;
            Set<Long> orderEntryIds = new HashSet<>(16);
            Set<Long> orderIds = new HashSet<>(16);
            for (DynamicObject repOut : dObjects) {
                DynamicObjectCollection entryCol = repOut.getDynamicObjectCollection(KEY_BILLENTRY);
                // These sets are rebuilt for each bill, so the single-source-type test applies per
                // bill.
                Set<String> srcBillTypeSet = new HashSet<>(16);
                Set<Long> srcBillIdSet = new HashSet<>(16);
                for (DynamicObject billEntry : entryCol) {
                    long manuBillId = billEntry.getLong("manubillid");
                    orderIds.add(manuBillId);
                    long billEntityId = billEntry.getLong(KEY_MANUENTRYID);
                    orderEntryIds.add(billEntityId);
                    if ("E".equals(repOut.getString("productiondomain"))){
                        isPropOrder = true;
                    }
                    srcBillTypeSet.add(billEntry.getString("srcbillentity"));
                    srcBillIdSet.add(billEntry.getLong("srcbillid"));
                }
                // A bill with no entries has an empty set and is skipped. A bill mixing two source
                // types is also skipped, even if both types are supported.
                if (srcBillTypeSet.size() == 1 &&  repOut.getBoolean("isbackflush") && billTypes.containsAll(srcBillTypeSet)){
                    List<Object> orderReportBillEntryIds = new ArrayList<>(16);
                    String srcBillType = (String) srcBillTypeSet.toArray()[0];
                    String srcBillEntityName = KEY_BILLENTRY;
                    // These four report types keep their entries under "sumentry"; the other two
                    // supported types use "billentry".
                    Set<String> entitySet = Sets.newHashSet("pom_mftorderreport","sfc_processreportbill","prop_mftorderreport","prop_processreportbill");
                    if (entitySet.contains(srcBillType)){
                        srcBillEntityName = "sumentry";
                    }
                    // All entries of each source bill are updated, not only the ones linked to this
                    // bill.
                    for (Long srcBillId : srcBillIdSet) {
                        // Each source bill is loaded once, because srcBillIdSet removes duplicate
                        // ids.
                        DynamicObject srcBillObject = BusinessDataServiceHelper.loadSingle(srcBillId, srcBillType);
                        DynamicObjectCollection coll = srcBillObject.getDynamicObjectCollection(srcBillEntityName);
                        coll.forEach(entry -> orderReportBillEntryIds.add(entry.getLong("id")));
                    }
                    if (!orderReportBillEntryIds.isEmpty()){
                        AutoBackFlushUtils.updateBFStatusByEntryId(orderReportBillEntryIds,srcBillType);
                    }

                }
            }

            // Both id sets cover every entry of every bill, whether or not it qualified for the
            // backflush update.
            final Map<String, Object> calparam = new HashMap<>();
            calparam.put("orderentryids", orderEntryIds);
            calparam.put("orderids", orderIds);
            calparam.put("operate", operationKey);
            calparam.put("iscloseorder", "1");
            calparam.put("modetype", "1");
            // For example, one "E" bill among ten switches modetype from "1" to "9" for all of
            // them.
            if (isPropOrder){
                calparam.put("modetype", "9");
            }

            calparam.put("isautocal", "0");//手工
            calparam.put("isautoflag", "0");
            calparam.put("appId", "im");

            final String jsonString = JSON.toJSONString(calparam);
            // The parameters are serialized to JSON because the subscription receives them as a
            // string.
            EventServiceHelper.triggerEventSubscribe("auditCalMaterial", jsonString);
        }

    }
}
