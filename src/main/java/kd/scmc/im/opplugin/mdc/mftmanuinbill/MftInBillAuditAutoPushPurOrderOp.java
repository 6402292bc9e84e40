/*
 * Registers a service on audit that updates the book dates of related order bills. After the
 * transaction, it pushes the audited bills that are not charge-offs into im_mdc_omcmplinbill
 * bills, then saves, submits and audits them. endOperationTransaction acts only for the "audit"
 * key. afterExecuteOperationTransaction stops when the operation result failed, and otherwise
 * picks the push route from the entity name. The two push routes call the
 * MftInBillAuditAutoPushPurOrderUtils helpers in a fixed order, passing shared maps as
 * out-parameters. Problems are reported as Info-level entries on operationResult.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.extplugin.PluginProxy;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;
import kd.scmc.im.common.mdc.helper.GetEntityNameHelper;
import kd.scmc.im.common.mdc.utils.MftInBillAuditAutoPushPurOrderUtils;
import kd.scmc.im.dtx.KDTXUtils;
import kd.scmc.im.opplugin.mdc.ext.MftInBillAuditAutoPushPurOrderExt;
import kd.scmc.im.opplugin.mdc.pojo.PropertiesPrepareBeforeArgs;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @Description : 完工入库单审核后更新账务日期并下推工序委外接收单
 */
public class MftInBillAuditAutoPushPurOrderOp extends AbstractOperationServicePlugIn {

	private static final Log logger = LogFactory.getLog(MftInBillAuditAutoPushPurOrderOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Entities only carry the fields named here. ischargeoff is read when filtering audited
		// bills and billentry.mainbillentryid is read by noRelationPurOrderTips; the rest travel
		// with the entities handed to the push helpers.
		e.getFieldKeys().add("bookdate");
		e.getFieldKeys().add("ischargeoff");
		e.getFieldKeys().add("billentry.baseqty");
		e.getFieldKeys().add("billentry.manubillid");
		e.getFieldKeys().add("billentry.manuentryid");
		e.getFieldKeys().add("billentry.producttype");
		e.getFieldKeys().add("billentry.baseunit");
		//转退货增加来源单据字段，查传递来源字段
		e.getFieldKeys().add("billentry.mainbillentryid");
		e.getFieldKeys().add("billentry.bizsourcebilltypee");
		e.getFieldKeys().add("billentry.bizsourcenumber");
		e.getFieldKeys().add("billentry.bizsourceseq");
		e.getFieldKeys().add("billentry.bizsourcebillid");
		e.getFieldKeys().add("billentry.bizsourceentryid");
		e.getFieldKeys().add("billentry.srcbillid");
		e.getFieldKeys().add("billentry.srcbillentryid");

	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		String operationKey = e.getOperationKey();
		String entityName = billEntityType.getName();
		// The operation key is checked before any collection work, so other keys register nothing.
		if (!"audit".equals(operationKey)) {
			return;
		}
		DynamicObject[] dataEntities = e.getDataEntities();
		// ids and billnos follow the order of dataEntities, so the n-th id and the n-th bill
		// number belong to the same bill.
		List<Long> ids = Arrays.stream(dataEntities).map(k -> k.getLong("id"))
				.collect(Collectors.toList());
		List<String> billnos = Arrays.stream(dataEntities).map(k -> k.getString("billno"))
				.collect(Collectors.toList());
		// The resolved order entity name travels to the registered service as the "orderEntity"
		// parameter.
		String orderEntityName = GetEntityNameHelper.getOrderEntityName(dataEntities);
		Map<String, String> propertiesMapping = new HashMap<>();
		PropertiesPrepareBeforeArgs prepareBeforeArgs = new PropertiesPrepareBeforeArgs(propertiesMapping);
		PluginProxy<MftInBillAuditAutoPushPurOrderExt> mftInBillAuditAutoPushPurOrderExtPluginProxy = PluginProxy
				.create(null, MftInBillAuditAutoPushPurOrderExt.class, "POM_MFTMANUINBILL_ADDPROPERTIES_EXT", null);
		List<Map<String, String>> maps = mftInBillAuditAutoPushPurOrderExtPluginProxy
				.callReplace(ext -> {
					if (ext != null) {
						return ext.addPropertiesMapping(prepareBeforeArgs);
					}
					return new HashMap<>();
				});
		if (maps.size() > 0) {
			propertiesMapping = maps.get(0);
		}

		// Registered at the end of the operation transaction through KDTXUtils, keyed by the bill
		// ids and numbers gathered above.
		registerUpdateBookDateService(entityName, ids, billnos, orderEntityName);
	}

	@Override
	/* 审核后下推生成工序委外接收单 */
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		// When the operation result is not successful, nothing is pushed.
		boolean isSuccess = getOperationResult().isSuccess();
		// 操作失败直接返回
		if (!isSuccess) {
			return;
		}
		DynamicObject[] dataEntities = e.getDataEntities();
		// Expects at least one entity; the first entity's type name decides the push route for the
		// whole batch.
		String name = e.getDataEntities()[0].getDataEntityType().getName();
		List<DynamicObject> auditList = new ArrayList<DynamicObject>(dataEntities.length);
		// 跳过冲销单据
		for (DynamicObject dataEntity : dataEntities) {
			// Charge-off bills are dropped, e.g. three audited bills with one charge-off leave two
			// in auditList.
			boolean ischargeoff = dataEntity.getBoolean("ischargeoff");
			if (ischargeoff) {
				continue;
			}
			auditList.add(dataEntity);
		}
		MftInBillAuditAutoPushPurOrderOp.this.inbillGenerateOrderPush(auditList, name);

	}

	/**
	 * <p>
	 * 工序委外接收单组包下推调用
	 * </p>
	 */
	public void inbillGenerateOrderPush(List<DynamicObject> auditList, String name) {
		// An empty list, such as a batch made only of charge-offs, pushes nothing.
		if (!auditList.isEmpty()) {
			// im_mdc_mftmanuinbill pushes from pm_om_purorderbill orders; any other entity name
			// takes the return-bill route.
			if ("im_mdc_mftmanuinbill".equals(name)) {
				this.orderPushReceiver(auditList.toArray(new DynamicObject[0]));
			} else {
				this.orderPushTKReceiver(auditList.toArray(new DynamicObject[0]));
			}
		}
	}

	/**
	 * <p>
	 * 生产入库单转退库单 - 创建委外完工入库单下推
	 * </p>
	 */
	private void orderPushTKReceiver(DynamicObject[] dataEntities) {

		// These three maps start empty and are filled by getReqPushInbilData; oprOrderIds then
		// drives which sources are pushed.
		Map<Long, Map<String, Object>> omcmplData = new HashMap<>(16);
		Map<Long, List<Map<String, Object>>> tkbillMap = new HashMap<>(16);
		//单据id-->来源单据id
		Map<Long,Long> oprOrderIds = new HashMap<>(8);
		Map<Long, Set<Long>> reqPushInbilData = MftInBillAuditAutoPushPurOrderUtils.getReqPushInbilData(dataEntities,omcmplData,tkbillMap,oprOrderIds);
		// No collected completion data means there is nothing to push.
		if (omcmplData.isEmpty()) {
			return;
		}
		Map<String, Object> pushParam = new HashMap<>(16);
		// Source and target are the same entity, converted with a fixed rule id under the im app.
		pushParam.put("targetnum", "im_mdc_omcmplinbill");
		pushParam.put("srcnum", "im_mdc_omcmplinbill");
		pushParam.put("appid", "im");
		pushParam.put("entryentity", "billentry");
		pushParam.put("ruleid","1431844111320658944");

		StringBuilder msg = new StringBuilder();
		// msg collects push messages; when no target comes back, its text becomes the Info entry.
		List<DynamicObject> targetPushData = MftInBillAuditAutoPushPurOrderUtils.getTargetPushData(oprOrderIds,pushParam,msg);
		if (targetPushData == null || targetPushData.isEmpty()) {
			// The entry is attached to the first bill's primary key, not to each bill.
			ValidationErrorInfo validationErrorInfo = new ValidationErrorInfo("", dataEntities[0].getPkValue(), 0, 0,
					"MftInBillAuditAutoPushPurOrderOp_pushReceiver_fail", "Receiver", msg.toString(), ErrorLevel.Info);
			operationResult.addErrorInfo(validationErrorInfo);
			return;
		}

		// The pushed targets are adjusted with the collected data before anything is saved.
		MftInBillAuditAutoPushPurOrderUtils.dealTargetOpminbillData(omcmplData,targetPushData,reqPushInbilData,tkbillMap);

		logger.info("pushomcmplinbill-----targetPushData---targetPushData.size():" + targetPushData.size());

		// The same msg receives the save, submit and audit failure texts, so they accumulate after
		// any push text.
		this.submitAndAuditData(targetPushData, msg);
		if(!StringUtils.isBlank(msg.toString())){
			String msgstr = msg.toString();
			// Long messages are cut to their first 1000 characters, e.g. a 1500-character text
			// keeps characters 0 to 999.
			if(msgstr.length()>1000){
				msgstr = msgstr.substring(0,1000);
			}
			logger.info("pushomcmplinbill-----end---msg:" + msgstr);

			ValidationErrorInfo validationErrorInfo = new ValidationErrorInfo("", dataEntities[0].getPkValue(), 0, 0,
					"MftInBillAuditAutoPushPurOrderOp_pushReceiver_fail", "Receiver", msgstr, ErrorLevel.Info);
			operationResult.addErrorInfo(validationErrorInfo);
		}

	}

	/**
	 * <p>
	 * 工序委外采购订单 -创建委外完工入库单 下推接口
	 * </p>
	 */
	private void orderPushReceiver(DynamicObject[] dataEntities) {

		Map<Long, Long> oprOrderIds = new HashMap<>(8);
		Map<Long, Set<Long>> purOrderidAndInbillMap = new HashMap<>(8);

		//存储剩余可委外数量查不到采购订单的采购委外订单id
		Set<Long> noRelpurOrderIds = new HashSet<>(8);
		// getpurOrderData fills noRelpurOrderIds as a side effect; the returned map feeds
		// getInbillData.
		Map<Long, String> historyMap = MftInBillAuditAutoPushPurOrderUtils.getpurOrderData(dataEntities,noRelpurOrderIds);
		//历史数据
		List<DynamicObject> saveHistoryList = new ArrayList<>(16);


		// getInbillData fills oprOrderIds, purOrderidAndInbillMap and saveHistoryList, which the
		// steps below rely on.
		Map<Long, List<Map<String, Object>>> inbillData = MftInBillAuditAutoPushPurOrderUtils.getInbillData(dataEntities, historyMap,oprOrderIds,purOrderidAndInbillMap,saveHistoryList);

		// With no order ids the push is skipped, but history saving and the tips still run.
		if (!oprOrderIds.isEmpty()) {
			Map<String, Object> pushParam = new HashMap<>(16);
			pushParam.put("targetnum", "im_mdc_omcmplinbill");
			pushParam.put("srcnum", "pm_om_purorderbill");
			pushParam.put("appid", "pm");
			pushParam.put("entryentity", "billentry");
			pushParam.put("ruleid", "1436845837278813184");
			StringBuilder msg = new StringBuilder();
			List<DynamicObject> targetPushData = MftInBillAuditAutoPushPurOrderUtils.getTargetPushData(oprOrderIds,pushParam,msg);
			if(targetPushData == null || targetPushData.isEmpty()){
				//未获取到下推数据,返回
				ValidationErrorInfo validationErrorInfo = new ValidationErrorInfo("", dataEntities[0].getPkValue(), 0,
						0, "MftInBillAuditAutoPushPurOrderOp_pushReceiver_fail", "Receiver", msg.toString(), ErrorLevel.Info);
				operationResult.addErrorInfo(validationErrorInfo);
				// This return also skips the history save and the no-order tips.
				return;
			}
			MftInBillAuditAutoPushPurOrderUtils.dealTargetData(inbillData,targetPushData,purOrderidAndInbillMap);

			logger.info("pushomcmplinbill-----targetPushData---targetPushData.size():" + targetPushData.size());

			this.submitAndAuditData(targetPushData, msg);
			if(!StringUtils.isBlank(msg.toString())){
				String msgstr = msg.toString();
				if(msgstr.length()>1000){
					msgstr = msgstr.substring(0,1000);
				}
				logger.info("pushomcmplinbill-----end---msg:" + msgstr);

				ValidationErrorInfo validationErrorInfo = new ValidationErrorInfo("", dataEntities[0].getPkValue(), 0,
						0, "MftInBillAuditAutoPushPurOrderOp_pushReceiver_fail", "Receiver", msgstr, ErrorLevel.Info);
				operationResult.addErrorInfo(validationErrorInfo);
				// Any save, submit or audit message returns here too. History records are
				// therefore saved only after a clean push or when nothing was pushed.
				return;
			}
		}

		if (!saveHistoryList.isEmpty()) {
			logger.info("pushomcmplinbill-----saveHistoryList---saveHistoryList.size():" + saveHistoryList.size());
			// The history records are saved only after the push branch has passed.
			SaveServiceHelper.save(saveHistoryList.toArray(new DynamicObject[0]));
		}
		// Adds an Info entry for each bill with an entry tied to an order that had no purchase
		// order.
		noRelationPurOrderTips(noRelpurOrderIds,dataEntities);

	}

	/**
	 * <p>
	 * 对下推数据进行保存提交审核操作
	 * </p>
	 */
	private void submitAndAuditData(List<DynamicObject> targetPushData, StringBuilder msg) {
		// One option object is shared by the save, submit and audit calls.
		OperateOption operate = MftInBillAuditAutoPushPurOrderUtils.createOperateOption();
		OperationResult saveResult = OperationServiceHelper.executeOperate("save", "im_mdc_omcmplinbill",
				targetPushData.toArray(new DynamicObject[targetPushData.size()]), operate);
		if (!saveResult.isSuccess()) {
			msg.append(ResManager.loadKDString("工序接收单保存失败：", "MftInBillAuditAutoPushPurOrderOp_3",
					"scmc-mm-mdc"))
					.append(getErrorMsg(saveResult));
		}
		// Only saved bills go on to submit, and only submitted ones to audit. For example, 5
		// pushed with 4 saved submits those 4, while the failure text for the fifth is appended to
		// msg.
		List<Object> saveSuccessPkIds = saveResult.getSuccessPkIds();
		if (saveSuccessPkIds != null && saveSuccessPkIds.size() > 0) {
			OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "im_mdc_omcmplinbill",
					saveSuccessPkIds.toArray(), operate);
			if (!submitResult.isSuccess()) {
				msg.append(ResManager.loadKDString("工序接收单提交失败：", "MftInBillAuditAutoPushPurOrderOp_4",
						"scmc-mm-mdc"))
						.append(getErrorMsg(submitResult));
			}
			List<Object> submitSuccessPkIds = submitResult.getSuccessPkIds();
			if (submitSuccessPkIds != null && submitSuccessPkIds.size() > 0) {
				OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "im_mdc_omcmplinbill",
						submitSuccessPkIds.toArray(), operate);
				if (!auditResult.isSuccess()) {
					msg.append(ResManager.loadKDString("工序接收单审核失败：", "MftInBillAuditAutoPushPurOrderOp_5",
							"scmc-mm-mdc"))
							.append(getErrorMsg(auditResult));
				}
				// Logs how many bills finished the audit step.
				logger.info("pushomcmplinbill-----end---result.getSuccessPkIds():"
						+ auditResult.getSuccessPkIds().size());
			}
		}
	}


	/**
	 * <p>
	 * 获取保存提交错误信息
	 * </p>
	 */
	private String getErrorMsg(OperationResult result) {
		// Joins the result's top message and every error or validation message with no separator.
		StringBuilder errDetail = new StringBuilder();
		if (result.getMessage() != null) {
			errDetail.append(result.getMessage());
		}
		for (IOperateInfo errInfo : result.getAllErrorOrValidateInfo()) {
			errDetail.append(errInfo.getMessage());
		}
		return errDetail.toString();
	}

	/**
	 * <p>
	 * 计算目标单可接收数量
	 * </p>
	 */
	private BigDecimal handlerQty(DynamicObject billRow, DynamicObject entryRow, Map<Long, Integer> precisionMap) {
		long targetUnit = entryRow.getLong("unit_id");
		long materialid = entryRow.getLong("material_id");
		long srcUnit = billRow.getLong("baseunit_id");
		BigDecimal baseqty = billRow.getBigDecimal("baseqty");
		Integer unitPrecision = precisionMap.getOrDefault(targetUnit, 10);
		BigDecimal unitRate = BillUnitAndQtytHelper.getUnitRateConv(materialid, targetUnit, srcUnit);
		if (unitRate.compareTo(BigDecimal.ZERO) == 0) {
			return BigDecimal.ZERO;
		} else {
			return baseqty.divide(unitRate, unitPrecision, RoundingMode.HALF_UP);
		}
	}

	/**
	 * 完工入库单自动创建工序委外采购订单
	 *
	 * @param entityName       完工入库单实体名
	 * @param ids              完工入库单id
	 * @param billnos          完工入库单编码
	 * @param propertiesMapping 额外扩展的属性
	 * @param orderEntityName  工序委外采购订单实体名
	 */
	private void registerCreateOmPurOrderBillService(String entityName, List<Long> ids, List<String> billnos,
			Map<String,String> propertiesMapping, String orderEntityName) {
		// 设计一个命令参数
		CommonParam commonParam = new CommonParam();
		commonParam.put("ids", ids);
		commonParam.put("propertiesMapping", propertiesMapping);
		commonParam.put("entityName", entityName);
		commonParam.put("orderEntity", orderEntityName);
		StringBuilder bizIdBuilder = new StringBuilder();
		for (Long id : ids) {
			if (bizIdBuilder.length() > 0) {
				bizIdBuilder.append(",");
			}
			bizIdBuilder.append(entityName).append("#").append(id);
		}
		KDTXUtils.executeEC("im_mdc_mftmanuinbill", "createOmPurOrderBill", "mmc", "sfc",
				"scm", "kd.mmc.sfc.mservice.dtx.CreateOmPurOrderBillServiceImpl", entityName,
				billnos, commonParam, bizIdBuilder.toString(), true);
	}

	/**
	 * 完工入库单修改关联源头单据账务日期
	 *
	 * @param entityName  完工入库单实体名
	 * @param ids         完工入库单id
	 * @param billnos     完工入库单编码
	 * @param orderEntityName 工序委外采购订单实体名
	 */
	private void registerUpdateBookDateService(String entityName, List<Long> ids, List<String> billnos,
											   String orderEntityName) {
		// 设计一个命令参数
		CommonParam commonParam = new CommonParam();
		commonParam.put("ids", ids);
		commonParam.put("entityName", entityName);
		commonParam.put("orderEntity", orderEntityName);
		StringBuilder bizIdBuilder = new StringBuilder();
		// The business id joins "entityName#id" pairs with commas, e.g. ids 1 and 2 on
		// im_mdc_mftmanuinbill give "im_mdc_mftmanuinbill#1,im_mdc_mftmanuinbill#2".
		for (Long id : ids) {
			if (bizIdBuilder.length() > 0) {
				bizIdBuilder.append(",");
			}
			bizIdBuilder.append(entityName).append("#").append(id);
		}
		// The app keys and the service implementation class name tell KDTXUtils what to run for
		// this operation.
		KDTXUtils.executeEC("im_mdc_mftmanuinbill", "updateOrderBookDateByBizBill", "scmc", "im",
				"scm",  "kd.scmc.im.mservice.mdc.dtx.InBillUpdateBookDateServiceImpl", entityName,
				billnos, commonParam, bizIdBuilder.toString(), true);
	}

	/**
	 * <p>
	 * 对无对应工序委外订单的单据添加提示信息
	 * </p>
	 */
	private void noRelationPurOrderTips(Set<Long> noRelpurOrderIds,DynamicObject[] dataEntities) {
		if (!noRelpurOrderIds.isEmpty()) {
			for (DynamicObject dataEntity : dataEntities) {
				DynamicObjectCollection billentry = dataEntity.getDynamicObjectCollection("billentry");
				Boolean isError = Boolean.FALSE;
				for (DynamicObject entryRow : billentry) {
					// A bill is flagged when any of its entries has a mainbillentryid in the
					// collected set.
					Long mainbillentryid = entryRow.getLong("mainbillentryid");
					if (noRelpurOrderIds.contains(mainbillentryid)) {
						isError = Boolean.TRUE;
					}
				}
				// 失败信息
				String errorMsg = String.format(ResManager.loadKDString(
						"单据“%1$s”无对应的工序委外订单，需手工生成订单后下推工序委外接收单。",
						"MftInBillAuditAutoPushPurOrderOp_6", "scmc-mm-mdc"), dataEntity.getString("billno"));
				// The message is formatted for every bill, but an entry is added only for flagged
				// bills, one per bill.
				if (isError) {
					ValidationErrorInfo validationErrorInfo = new ValidationErrorInfo("", dataEntity.getPkValue(), 0,
							0, "MftInBillAuditAutoPushPurOrderOp_pushReceiver_fail", "Receiver", errorMsg,
							ErrorLevel.Info);
					operationResult.addErrorInfo(validationErrorInfo);
				}
			}
		}
	}
}
