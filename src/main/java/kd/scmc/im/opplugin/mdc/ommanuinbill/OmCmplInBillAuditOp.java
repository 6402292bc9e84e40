/*
 * After an audit or unaudit has run, groups the bills by their main organization and asks the bd
 * ProfitCenterService which of those organizations have a profit center enabled. For each enabled
 * organization, audit asks ProfitCenterGetPriceService to generate internal trade price tables for
 * that organization's bill ids, and unaudit asks it to delete them. onPreparePropertys loads the
 * main org field that this step reads, and onAddValidators registers OmCmplInBillValidator. A
 * failing service call is logged and reported as an Info-level message; the exception does not
 * propagate.
 */
package kd.scmc.im.opplugin.mdc.ommanuinbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scmc.im.opplugin.mdc.ommanuinbill.validate.OmCmplInBillValidator;

public class OmCmplInBillAuditOp extends AbstractOperationServicePlugIn {
	private static final Log logger = LogFactory.getLog(OmCmplInBillAuditOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("biztype");
		e.getFieldKeys().add("invscheme");
		e.getFieldKeys().add("billentry");
		e.getFieldKeys().add("modeltype");
		e.getFieldKeys().add("billentry.manuentryid");
		e.getFieldKeys().add("billentry.manubillid");
		// Needed because afterExecuteOperationTransaction reads the main org id through the
		// "<mainOrg>_id" key.
		e.getFieldKeys().add(billEntityType.getMainOrg());
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new OmCmplInBillValidator());
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		String operationKey = e.getOperationKey();

		if ("audit".equals(operationKey) || "unaudit".equals(operationKey)) {

			ArrayList<Long> orgids = new ArrayList<>(16);
			// 主组织字段
			String orgKey = billEntityType.getMainOrg() + "_id";
			// Adds one id per bill, so the list repeats an organization that has several bills.
			Arrays.stream(e.getDataEntities()).forEach(m -> orgids.add(m.getLong(orgKey)));
			// Returns a map from org id to enabled flag; an org absent from the map counts as not
			// enabled.
			Map<Long, Boolean> enableMap = (Map) DispatchServiceHelper.invokeBizService("bd","bd","ProfitCenterService",
					"batchEnableProfitCenter", new Object[]{orgids});
			// Grouping by org means each enabled organization gets one service call covering all
			// of its bills.
			Map<Long, List<DynamicObject>> orgByDynMap = Arrays.stream(e.getDataEntities())
					.collect(Collectors.groupingBy(d -> d.getLong(orgKey)));
			for (Map.Entry<Long, List<DynamicObject>> entry : orgByDynMap.entrySet()) {
				Long orgId = entry.getKey();
				List<DynamicObject> billList = entry.getValue();
				Set<Long> billIdSet = billList.stream().map(m -> m.getLong("id")).collect(Collectors.toSet());
				//启用
				if (null != enableMap.get(orgId) && enableMap.get(orgId)){
					switch (operationKey) {
						case "audit":
							try {
								logger.info("开始生成内部交易价格表。");
								// Sends the entity name along with this organization's bill ids.
								Object genPriceTable = DispatchServiceHelper.invokeBizService("scmc","ism","ProfitCenterGetPriceService", "genPriceTable", new Object[]{billEntityType.getName(), billIdSet});
								logger.info("已生成内部交易价格表的单据：" + genPriceTable);
							} catch (Exception exception) {
								logger.error("调用生成内部交易价格表服务失败。", exception);
								ValidationErrorInfo validationErrorInfo = new ValidationErrorInfo();
								// Info level: the failure is shown to the user, but the exception
								// is caught, so the audit itself still completes.
								validationErrorInfo.setLevel(ErrorLevel.Info);
								validationErrorInfo.setMessage(ResManager.loadKDString("调用生成内部交易价格表服务失败，详细信息请联系管理员查看日志。", "OmCmplInBillAuditOp_0", "scmc-mm-mdc"));
								operationResult.addErrorInfo(validationErrorInfo);
							}
							break;
						case "unaudit":
							try {
								logger.info("开始删除内部交易价格表。");
								// Deletion is keyed by bill ids alone, without the entity name.
								DispatchServiceHelper.invokeBizService("scmc","ism","ProfitCenterGetPriceService", "deletePriceTable", new Object[]{billIdSet});
								logger.info("已删除内部交易价格表。");
							} catch (Exception exception) {
								logger.error("调用删除内部交易价格表服务失败。", exception);
								ValidationErrorInfo validationErrorInfo = new ValidationErrorInfo();
								validationErrorInfo.setLevel(ErrorLevel.Info);
								validationErrorInfo.setMessage(ResManager.loadKDString("调用删除内部交易价格表服务失败，详细信息请联系管理员查看日志。", "OmCmplInBillAuditOp_1", "scmc-mm-mdc"));
								operationResult.addErrorInfo(validationErrorInfo);
							}
							break;
					}
				}
			}

		}

	}

}
