/*
 * Runs the unbackflush operation on inbound bills as a distributed transaction. Validators first
 * check each bill. beginOperationTransaction then groups the bills, finds the entries of the
 * picking bills they produced, and registers a call to a remote service that undoes the backflush,
 * storing a generated business id in the operation option. afterExecuteOperationTransaction reads
 * that id back and throws a business exception if the unbackflush branch failed, so registration
 * must precede the check within one operation.
 */
package kd.scmc.im.opplugin.mdc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;
import kd.scmc.im.dtx.KDTXUtils;
import kd.scmc.im.opplugin.mdc.backflush.validate.BackFlushCloseValidator;

public class UnBackFlushOp extends AbstractOperationServicePlugIn {
	
	private static final String KEY_BILLNO = "billno";
	
	private static final String KEY_BACKFLUSHSTATUS = "backflushstatus";
	
	/**
	 * Option variable carrying the business id from registration to the failure check.
	 */
	private static final String BUSINESSKEY = "im_mdc_mftmanuinbill_kdtx_bid";
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Field keys added here are loaded on the bills; invscheme and backflushstatus are read by
		// UnBackFlushOpValidator, and id and billno by the registration.
		e.getFieldKeys().add("billstatus");
		e.getFieldKeys().add(KEY_BILLNO);
		e.getFieldKeys().add("biztype");
		e.getFieldKeys().add("invscheme");
		// 子单据信息
		e.getFieldKeys().add("manubill");
		e.getFieldKeys().add("manubillid");
		e.getFieldKeys().add("manuentry");
		e.getFieldKeys().add("manuentryid");
		// 基本信息
		e.getFieldKeys().add("producttype");
		e.getFieldKeys().add("qualitystatus");
		e.getFieldKeys().add("material");
		e.getFieldKeys().add("qty");
		e.getFieldKeys().add("receivalqty");
		e.getFieldKeys().add("receivedqty");
		e.getFieldKeys().add("warehouse");
		e.getFieldKeys().add("location");
		// 主单据信息
		e.getFieldKeys().add("mainbillid");
		e.getFieldKeys().add("mainbillentryseq");
		e.getFieldKeys().add("mainbillentryid");
		e.getFieldKeys().add("productionorg");
		// 源单
		e.getFieldKeys().add("srcbillnumber");
		e.getFieldKeys().add("srcbillentity");
		e.getFieldKeys().add("srcbillid");
		e.getFieldKeys().add("srcbillentryseq");
		e.getFieldKeys().add("srcbillentryid");
		// 制造订单
		e.getFieldKeys().add("mainbillnumber");
		e.getFieldKeys().add("mainbillentity");
		
		// 回冲状态字段
		e.getFieldKeys().add("backflushstatus");

	}
	
	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		e.addValidator(new UnBackFlushOpValidator());
		e.addValidator(new BackFlushCloseValidator());
		
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		final DynamicObject[] inBills = e.getDataEntities();
		String entityName = billEntityType.getName();
		if (inBills.length > 0) {
			// A fresh id per run identifies this transaction's branches. Reverse-direction
			// outsourced completion bills undo their return bills; the others undo the option's
			// target.
			Long businessId = ID.genLongId();
			// Only im_mdc_omcmplinbill bills whose scheme direction is "1" land in the true group;
			// for any other entity every bill is false.
			Map<Boolean, List<DynamicObject>> reverseBills = Arrays.stream(inBills).collect(Collectors.partitioningBy(k -> "im_mdc_omcmplinbill".equals(entityName)
					&& "1".equals(StockBackFlushUtils.getBizDirection(k.getDynamicObject("invscheme")))));
			reverseBills.forEach((reverse, bills) -> {
				// partitioningBy always yields both keys, so empty groups are skipped; e.g. three
				// bills with one reverse register twice under the same business id.
				if (!bills.isEmpty()) {
					registerUnbackFlushDtxService(entityName, bills.toArray(new DynamicObject[0]), businessId,
							reverse ? "im_mdc_omreturnbill" : getOption().getVariableValue("targetname"));
				}
			});
		}
	}
	
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		// The variable exists only if at least one group was registered, so an empty batch skips
		// the check.
		if (getOption().containsVariable(BUSINESSKEY)) {
			String businessKey = getOption().getVariableValue(BUSINESSKEY);
			List<String> targetBranchCode = new ArrayList<>(8);
			targetBranchCode.add("unbackflush");
			// 检索失败的事务，如果失败抛业务异常
			String errorMsg = KDTXUtils.checkFailBranch(businessKey, targetBranchCode);
			if (StringUtils.isNotEmpty(errorMsg)) {
				throw new KDBizException(errorMsg);
			}
		}
	}
	
	/**
	 * targetname is the picking entity whose bills these inbound bills made.
	 */
	@SuppressWarnings("unchecked")
	private void registerUnbackFlushDtxService(String entityName, DynamicObject[] inBills, Long businessId, String targetname) {
		// 获取入库单据的待全局回删数据
		List<Long> ids = Arrays.stream(inBills).map(k -> k.getLong("id")).collect(Collectors.toList());
		List<String> billnos= Arrays.stream(inBills).map(k -> k.getString("billno")).collect(Collectors.toList());
		QFilter qfilter = new QFilter("billentry.srcbillid", "in", ids);
		// One row per target entry whose srcbillid points at one of these inbound bills; the entry
		// ids go to the service as proEntryIds.
		DynamicObjectCollection query = QueryServiceHelper.query(targetname, "id,billentry.id", new QFilter[]{qfilter});
		List<Long> proEntryIds = (List<Long>)query.stream().map(k -> k.getLong("billentry.id")).collect(Collectors.toList());
		// 调用执行反倒冲服务
		CommonParam commonParam = new CommonParam();
		commonParam.put("ids", ids);
		commonParam.put("entityName", entityName);
		commonParam.put("targetname", targetname);
		commonParam.put("proEntryIds", proEntryIds);
		StringBuilder bizIdBuilder = new StringBuilder(String.valueOf(businessId));
		for (Long id : ids) {
			// Example: business id 9001 and ids 11, 12 of im_mdc_ominbill build
			// "9001,im_mdc_ominbill#11,im_mdc_ominbill#12".
			bizIdBuilder.append(",").append(entityName).append("#").append(id);
		}
		KDTXUtils.executeEC("im_mdc_mftmanuinbill", "unbackflush", "scmc", "im", "scm",
				"kd.scmc.im.mservice.mdc.dtx.InBillUnBackFlushServiceImpl",
				entityName, billnos, commonParam, bizIdBuilder.toString(), false);
		// 将业务id存入上下文中
		getOption().setVariableValue(BUSINESSKEY, String.valueOf(businessId));
	}
}
