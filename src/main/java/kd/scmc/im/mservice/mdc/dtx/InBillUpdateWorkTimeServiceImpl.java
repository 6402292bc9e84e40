/*
 * Recalculates the end work time of orders as one step of an eventual-consistency transaction. It
 * passes the orderidSet and entity from the CommonParam to
 * MftOrderCalWriteUtils.updateMftEndworktime, with a log line before and after the call, and
 * returns null.
 */
package kd.scmc.im.mservice.mdc.dtx;

import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.im.opplugin.mdc.mftmanuinbill.MftOrderCalWriteUtils;

/**
 * <h1>计算并更新订单完工时间
 */
public class InBillUpdateWorkTimeServiceImpl extends EventualConsistencyService {
    private static final Log logger = LogFactory.getLog(InBillUpdateWorkTimeServiceImpl.class);

    @Override
    public DtxResponse execute(Object param, Object lastReturn) throws Exception {
        if (param != null) {
            CommonParam commonParam = (CommonParam) param;
            Set<Long> orderidSet = (Set<Long>) commonParam.get("orderidSet");
            String entity = (String) commonParam.get("entity");
            // Skipped when the id set is null or the entity name is empty; an empty but non-null
            // set is still passed on.
            if (orderidSet !=null && StringUtils.isNotEmpty(entity)) {
                logger.info("计算完工时间------start------");
                MftOrderCalWriteUtils.updateMftEndworktime(orderidSet, entity);
                logger.info("计算完工时间------end------");
            }
        }
        return null;
    }

}
