/*
 * Updates the backflush status of inbound bill entries as one step of an eventual-consistency
 * transaction. execute reads the bill ids, the entity name and an omAction flag from the
 * CommonParam, loads the bills and passes them to updateBFStatus. updateBFStatus gathers every
 * billentry row id and sends the whole list to OMStockBackFlushUtils or AutoBackFlushUtils,
 * depending on the flag. execute returns null in every case.
 */
package kd.scmc.im.mservice.mdc.dtx;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.im.common.mdc.utils.AutoBackFlushUtils;
import kd.scmc.im.common.mdc.utils.OMStockBackFlushUtils;

/**
 * <h1>生产入库单
 */
public class InBillUpdateBFStatusServiceImpl extends EventualConsistencyService {


    @Override
    public DtxResponse execute(Object param, Object lastReturn) throws Exception {
        if (param != null) {
            CommonParam commonParam = (CommonParam) param;
            List<Long> ids = (List<Long>) commonParam.get("ids");
            String entityName = (String) commonParam.get("entityName");
            // The flag is kept as a string and parsed with Boolean.parseBoolean, so only "true" in
            // any letter case picks the OM path; null or any other value picks the automatic one.
            String omAction = (String) commonParam.get("omAction");
            // A null id list or an empty entity name makes the step do nothing.
            if (ids != null && StringUtils.isNotEmpty(entityName)) {
                DynamicObject[] inbills = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(entityName));
                updateBFStatus(inbills, entityName, Boolean.parseBoolean(omAction));
            }
        }


        return null;
    }


    private void updateBFStatus(DynamicObject[] dataEntities, String entityName, boolean omAction) {
        // Entry ids from all loaded bills go into one list, so each utility is called at most once
        // per step.
        List<Object> orderReportBillEntryIds = new ArrayList<>(16);
        for (DynamicObject manuInBill : dataEntities) {
            DynamicObjectCollection coll = manuInBill.getDynamicObjectCollection("billentry");
            coll.forEach(entry -> orderReportBillEntryIds.add(entry.getLong("id")));
        }
        // No utility is called when the loaded bills have no entries.
        if (!orderReportBillEntryIds.isEmpty()) {
            if (omAction) {
                OMStockBackFlushUtils.updateBFStatusByEntryId(orderReportBillEntryIds, entityName);
            } else {
                AutoBackFlushUtils.updateBFStatusByEntryId(orderReportBillEntryIds, entityName);
            }
        }
    }


}
