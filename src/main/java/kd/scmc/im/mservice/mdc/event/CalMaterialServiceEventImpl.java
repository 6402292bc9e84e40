/*
 * Handles the material-calculation business event. After the parent handler runs, it logs the
 * inherited inputs and recalculates pick attributes through CalMaterialServiceOp. For an audit
 * with iscloseorder "1", or for a shut or chargeagainst operation, it then splits the order entry
 * ids into batches. It fires one "closeMftOrder" event subscription per batch inside a new
 * transaction and returns the event id.
 */
package kd.scmc.im.mservice.mdc.event;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.scmc.im.mservice.api.mdc.event.CalMaterialServiceEvent;

public class CalMaterialServiceEventImpl extends CalMaterialServiceEvent {

    private static final Log logger = LogFactory.getLog(CalMaterialServiceEventImpl.class);

    @Override
    public Object handleEvent(KDBizEvent e) {
        super.handleEvent(e);
        
        logger.info("初始化参数：manuentryid:" + manuEntryidSet);
        logger.info("初始化参数：manuid:" + manuidSet);
        logger.info("初始化参数：modetype:" + modetype);
        logger.info("初始化参数：iscloseorder:" + iscloseorder);
        logger.info("初始化参数//手工关闭1  自动0：isautoflag:" + isautoflag);
        logger.info("初始化参数：isautocal:" + isautocal + "-----operate:" + operate);
        
        // isautocal is passed as the constructor's last argument, where only "0" turns automatic
        // mode off.
        CalMaterialServiceOp calmaterialserviceop = new CalMaterialServiceOp(manuidSet, manuEntryidSet, modetype, isautocal);
        calmaterialserviceop.invoke();

        // Operation names are matched ignoring case, while iscloseorder must be exactly "1" and
        // only matters for audit.
        if ((("audit").equalsIgnoreCase(operate) && "1".equals(iscloseorder)) || ("shut").equalsIgnoreCase(operate)
                || ("chargeagainst").equalsIgnoreCase(operate)) {
            // 分批
            List<List<String>> batches = new ArrayList<>(8);
            List<String> manuEntryidList = new ArrayList<>(manuEntryidSet);
            // Batch size comes from the mmc.closeMftOrder.batch.size system property, with a
            // default of 1000; with 2500 ids the loop makes the sublists [0,1000), [1000,2000) and
            // [2000,2500).
            int batchSize = Integer.parseInt(System.getProperty("mmc.closeMftOrder.batch.size", "1000"));
            for (int i = 0; i < manuEntryidList.size(); i += batchSize) {
                int end = Math.min(i + batchSize, manuEntryidList.size());
                batches.add(manuEntryidList.subList(i, end));
            }

            try (TXHandle txhandler = TX.requiresNew()) {
                try {
                    for (List<String> batch : batches) {
                        // Each batch is sent as its own JSON payload that repeats the mode, page
                        // and close flags, with appId fixed to "im".
                        Map<String, Object> calparam = new HashMap<>(20);
                        
                        calparam.put("orderentryids", batch);
                        calparam.put("modetype", modetype);
                        calparam.put("pageId", pageId);
                        calparam.put("iscloseorder", iscloseorder);
                        calparam.put("isautoflag", isautoflag);
                        calparam.put("appId", "im");

                        final String jsonString = JSON.toJSONString(calparam);

                        EventServiceHelper.triggerEventSubscribe("closeMftOrder", jsonString);
                        
                    }
                } catch (Exception e0) {
                    // Any failure while triggering marks the new transaction for rollback and is
                    // rethrown to the caller.
                    txhandler.markRollback();
                    throw e0;
                }
            }
        } 

        return e.getEventId();
    }
}
