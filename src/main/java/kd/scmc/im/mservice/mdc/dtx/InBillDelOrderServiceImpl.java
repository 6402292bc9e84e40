/*
 * Runs as one step of an eventual-consistency distributed transaction. It reads bill ids and an
 * entity name from the CommonParam, loads those bills, and hands them to
 * MftManuInBillAuditUtils.dealManuInbillData for the co-product and by-product handling. Start and
 * end are logged around the work, and the response is null on every path.
 */
package kd.scmc.im.mservice.mdc.dtx;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.im.opplugin.mdc.mftmanuinbill.MftManuInBillAuditUtils;

/**
 * 分布式事务：加载完工入库单并处理联副产品相关的工单数据
 */
public class InBillDelOrderServiceImpl extends EventualConsistencyService {

	private static final Log logger = LogFactory.getLog(InBillDelOrderServiceImpl.class);
	@Override
	public DtxResponse execute(Object param, Object lastReturn) throws Exception {

		if (param != null) {
			CommonParam commonParam = (CommonParam) param;
			List<Long> ids = (List<Long>) commonParam.get("ids");
			String entityName = (String) commonParam.get("entityName");
			// Missing ids or an empty entity name end the step quietly, with no work and no log
			// lines.
			if (ids == null || !StringUtils.isNotEmpty(entityName)) {
				return null;
			}
			logger.info("联副产品删除工单------start------");
			// TX.notSupported runs the load and the data handling outside any transaction the
			// caller has open.
			try (TXHandle txHandle = TX.notSupported()) {
				DynamicObject[] inbills = BusinessDataServiceHelper.load(ids.toArray(),
						MetadataServiceHelper.getDataEntityType(entityName));
				//处理联副产品的入库单数据
				MftManuInBillAuditUtils.dealManuInbillData(inbills);
			}
			logger.info("联副产品删除工单------end------");
		}
		return null;
	}
}
