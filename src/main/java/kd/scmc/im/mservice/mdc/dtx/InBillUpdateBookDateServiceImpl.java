/*
 * Rewrites the book date of orders from their inbound bills as one step of an eventual-consistency
 * transaction. The bills named by ids are loaded as entityName and given to OmOrderBookDateHelper,
 * together with the order entity, the entry collection "billentry" and the link fields
 * "manubillid" and "manuentryid". execute returns null.
 */
package kd.scmc.im.mservice.mdc.dtx;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.im.common.mdc.helper.OmOrderBookDateHelper;

public class InBillUpdateBookDateServiceImpl extends EventualConsistencyService {

    @Override
    public DtxResponse execute(Object param, Object lastReturn) throws Exception {
        if (param != null) {
            CommonParam commonParam = (CommonParam) param;
            List<Long> ids = (List<Long>) commonParam.get("ids");
            String entityName = (String) commonParam.get("entityName");
            String orderEntity = (String) commonParam.get("orderEntity");
            // Only ids and entityName are checked; orderEntity goes to the helper even when null.
            if (ids !=null && StringUtils.isNotEmpty(entityName)) {
                DynamicObject[] inbills = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(entityName));
                OmOrderBookDateHelper helper = new OmOrderBookDateHelper(inbills, orderEntity, "billentry", "manubillid", "manuentryid");
                helper.updateOrderBookDateByBizBill();
            }
        }
        return null;
    }

}
