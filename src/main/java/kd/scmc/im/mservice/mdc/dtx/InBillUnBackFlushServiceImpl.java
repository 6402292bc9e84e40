/*
 * Reverses backflush for inbound bills as a step of an eventual-consistency distributed
 * transaction. execute reads each bill's id, number and entry ids. unbackFlush finds the
 * targetname pick documents whose entries are in proEntryIds, unaudits them, and deletes those
 * that unaudited. It collects error text per bill, then updates backflush status through the
 * utility chosen by entityName. Any collected error, or a KDBizException, is passed to
 * KDTXUtils.throwExceptionWithFlag.
 */
package kd.scmc.im.mservice.mdc.dtx;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scmc.im.common.mdc.utils.AutoBackFlushUtils;
import kd.scmc.im.common.mdc.utils.OMComponentBackFlushUtils;
import kd.scmc.im.common.mdc.utils.OMStockBackFlushUtils;
import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;
import kd.scmc.im.dtx.KDTXUtils;

/**
 * 入库单反倒冲：反审核并删除倒冲生成的领料单据
 */
public class InBillUnBackFlushServiceImpl extends EventualConsistencyService {

	@Override
	public DtxResponse execute(Object param, Object lastReturn) throws Exception {
		if (param != null) {
			CommonParam commonParam = (CommonParam) param;
			//当前单据的bills
			List<Long> ids = (List<Long>) commonParam.get("ids");
			List<Long> proEntryIds = (List<Long>) commonParam.get("proEntryIds");
			String entityName = (String) commonParam.get("entityName");
			String targetname = (String) commonParam.get("targetname");
			// Null ids or an empty entity name end the step with no work done.
			if (ids == null || !StringUtils.isNotEmpty(entityName)) {
				return null;
			}
			try (TXHandle txHandle = TX.notSupported()) {
				// Returns one row per bill entry, so a bill with three entries yields three rows
				// that share its id and billno.
				DynamicObjectCollection inbills = QueryServiceHelper.query(entityName,
						"id,billno,billentry.id",
						new QFilter[]{new QFilter("id","in",ids)});
				//1、查询并反审核、删除领料单
				String errorMsg = unbackFlush(inbills,proEntryIds,entityName,targetname);
				if (StringUtils.isNotEmpty(errorMsg)) {
					KDTXUtils.throwExceptionWithFlag(errorMsg);
				}
			}catch (KDBizException e) {
				// A business exception raised during the work also leaves through
				// throwExceptionWithFlag, the same exit used for collected error text.
				KDTXUtils.throwExceptionWithFlag(e);
			}
		}
		return null;
	}

	/**
	 * 查询并反审核、删除领料单，更新入库单反冲状态
	 * @return 各单据的失败信息，无失败时为空串
	 */
	private String unbackFlush(DynamicObjectCollection inBills, List<Long> proEntryIds,
							   String entityName, String targetname) {
		// One id per query row, that is, one per inbound entry. These ids feed the status update
		// at the end.
		List<Object> entryIdList = inBills.stream()
				.map(k -> k.getLong("billentry.id")).collect(Collectors.toList());
		// The merge function keeps the last billno for a repeated id. It is needed because entry
		// rows repeat their bill's id, and without it toMap would throw for any bill with two
		// entries.
		Map<Long, String> idBillnoMap = inBills.stream()
				.collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getString("billno"), (exist, replace) -> replace));
		// Pick documents are found through the entry ids in proEntryIds, not through the inbound
		// bill ids. Each found row's billentry.srcbillid leads back to its inbound bill.
		QFilter qfilter = new QFilter("billentry.id", "in", proEntryIds);
		DynamicObjectCollection query = QueryServiceHelper.query(targetname,
				"id,billentry.srcbillid", new QFilter[]{ qfilter });
		Set<Long> unBackFlushidSet = new HashSet<>(16);
		Map<Long,Long> proInMap = new HashMap<>(16);//领料单id->入库单的id
		Map<Long, String> proInErrorMap = new HashMap<>(16);//入库单的id->错误信息
		StringBuilder allErrorMsg = new StringBuilder();
		// A pick document with several entries appears once per entry. The set drops duplicate
		// ids, and the map keeps the last srcbillid seen.
		for(DynamicObject proorder:query){
			Long proId = proorder.getLong("id");
			Long inId = proorder.getLong("billentry.srcbillid");
			unBackFlushidSet.add(proId);
			proInMap.put(proId,inId);
		}
		if (!unBackFlushidSet.isEmpty()) {
			OperateOption option = StockBackFlushUtils.getOperateOption();
			//领料单反审核
			OperationResult unAuditResult = OperationServiceHelper.executeOperate("unaudit",
					targetname, unBackFlushidSet.toArray(), option);
			if (unAuditResult != null) {
				String errDetail = StockBackFlushUtils.getErrDetail(unAuditResult);
				List<IOperateInfo> errorInfos = unAuditResult.getAllErrorOrValidateInfo();
				List<Object> successPkIds = unAuditResult.getSuccessPkIds();
				// Errors are collected only when fewer documents unaudited than were sent. Each
				// failed document's bill first gets errDetail, then the per-document infos
				// overwrite it with "title,message", or with the fixed text for im_mdc_ominbill.
				// Example: of 3 sent with 2 succeeding, the third one's bill ends up with its own
				// message.
				if (successPkIds.size() < unBackFlushidSet.size()) {
					for (Long unBackFlushid : unBackFlushidSet) {
						if (!successPkIds.contains(unBackFlushid)) {
							proInErrorMap.put(proInMap.get(unBackFlushid), errDetail);
						}
					}
					for (IOperateInfo errorInfo : errorInfos) {
						Long pkValue = errorInfo.getPkValue() == null ? 0L
								: Long.parseLong(errorInfo.getPkValue().toString());
						String error = errorInfo.getTitle() + "," + errorInfo.getMessage();
						if ("im_mdc_ominbill".equals(entityName)) {
							error = ResManager.loadKDString("反倒冲失败，失败原因：对应的简单委外领料单反审核失败。", "UnBackFlushOpValidator_1", "scmc-mm-mdc");
						}
						proInErrorMap.put(proInMap.get(pkValue), error);
					}
				}
				//领料单删除
				if (!successPkIds.isEmpty()) {
					OperationResult delResult = OperationServiceHelper.executeOperate("delete",
							targetname, successPkIds.toArray(), option);
					List<IOperateInfo> delErrorInfos = delResult.getAllErrorOrValidateInfo();
					for (IOperateInfo errorInfo : delErrorInfos) {
						Long pkValue = errorInfo.getPkValue() == null ? 0L
								: Long.parseLong(errorInfo.getPkValue().toString());
						String error = errorInfo.getTitle() + "," + errorInfo.getMessage();
						proInErrorMap.put(proInMap.get(pkValue), error);
					}
				}

			}
			// Messages are appended with no separator, one for each bill that has an error, in the
			// map's iteration order.
			String tip = ResManager.loadKDString("单据%1$s反倒冲失败，失败原因：%2$s。",
					"InBillUnBackFlushServiceImpl_1", "scmc-mm-mdc");
			idBillnoMap.forEach((billId,billno) ->{
				if (proInErrorMap.get(billId) != null) {
					String errorMessage = proInErrorMap.get(billId);
					allErrorMsg.append(String.format(tip, billno, errorMessage));
				}
			});
		}
		// The status update runs even when errors were collected or no pick documents were found.
		// The entity name chooses the product, component or general utility.
		if (StringUtils.equals("im_mdc_omcmplinbill", entityName)) {
			// 更新委外产品入库单反冲状态
			OMStockBackFlushUtils.updateBFStatusByEntryId(entryIdList, entityName);
		} else if (StringUtils.equals("im_mdc_ominbill", entityName)) {
			// 更新委外零部件入库单反冲状态
			OMComponentBackFlushUtils.updateBFStatusByEntryId(entryIdList, entityName);
		} else {
			// 更新入库单反冲状态
			AutoBackFlushUtils.updateBFStatusByEntryId(entryIdList, entityName);
		}

		return allErrorMsg.toString();
	}

}
