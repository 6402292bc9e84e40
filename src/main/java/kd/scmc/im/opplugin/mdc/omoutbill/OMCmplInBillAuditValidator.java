/*
 * Checks completion-in bills on audit and unaudit, choosing the path by operate key; other keys
 * pass unchecked. Both paths skip bills whose modeltype is B and work in two passes. The first
 * pass gathers ids from every entry of the batch, then one lookup runs, and the second pass
 * revisits each entry against the results. Audit requires an existing process plan in status C for
 * rows that are not product type A or B and are not marked non-process. Unaudit requires each
 * entry's order to exist and, for process-type orders, that no om_processreport row references the
 * entry.
 */
package kd.scmc.im.opplugin.mdc.omoutbill;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
* 委外完工入库单审核、反审核校验器
*/
public class OMCmplInBillAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
       String operateKey = this.getOperateKey();
       switch (operateKey) {
        case "audit": 
            auditValidate();
            break;
        case "unaudit": 
            unAuditValidate();
            break;
        default:
            break;
       }
    }
 
    /**
     * 校验完工入库，委外明细行的产品类型不为联副或主时，
     * 判断委外工单分录对应的工序计划是否存在且已审核
     */
    private void auditValidate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        Set<Long> manuEntryIdList = new HashSet<>(10);
        Set<Long> manuBillIds = new HashSet<>(10);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dataEntity = dataEntities[i].getDataEntity();
            String modeltype = dataEntity.getString("modeltype");
            if ("B".equals(modeltype)) {// 业务模式为模型单下的完工入库单不需要判断工序计划是否存在、是否审核完成
                continue;
            }
            DynamicObjectCollection billEntry = dataEntities[i].getDataEntity()
                .getDynamicObjectCollection("billentry");
            for (DynamicObject dynamicObjects : billEntry) {
                // Ids from all non-B bills are pooled so that the order lookup and the
                // process-plan query each run once for the batch.
                manuBillIds.add(dynamicObjects.getLong("manubillid"));
                manuEntryIdList.add(dynamicObjects.getLong("manuentryid"));
            }
        }
        // 构建委外工单Map<Long, Map<String, Object>>
        Map<Long, Map<String, Object>> orderById =
            MftReqOutBillUtil.getOrderById(manuBillIds, "om_mftorder");
        // Process plans are keyed by mftentryseq, which is matched against each entry's
        // manuentryid below.
        Map<Long, Map<String, Object>> omMfttechnicsMaps = getOmTechnicsMap(manuEntryIdList);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dataEntity = dataEntities[i].getDataEntity();
            String modeltype = dataEntity.getString("modeltype");
            if ("B".equals(modeltype)) {
                continue;
            }
            DynamicObjectCollection billEntry = dataEntities[i].getDataEntity()
                .getDynamicObjectCollection("billentry");
            for (DynamicObject dynamicObjects : billEntry) {
                // 产品类型为联副或主的，不进行此校验
                if ("AB".contains(dynamicObjects.getString("producttype"))) {
                    continue;
                }
                // 标志不为过程，则不处理
                Long manuentryid = dynamicObjects.getLong("manuentryid");
                // The order map is read with the entry's manuentryid. A row with no order data
                // under that key is skipped without any error.
                Map<String, Object> manuBillMap = orderById.get(manuentryid);
                if (null == manuBillMap || MapUtils.isEmpty(manuBillMap)) {
                    continue;
                }
                // The value is compared with the string false, so only that exact string skips the
                // row; any other value, or none, leads on to the plan check.
                if ("false".equals(manuBillMap.get("transactiontype.isprocedure"))) {
                    continue;
                }
                // 工序计划校验
                Map<String, Object> mfttechnicsMap = omMfttechnicsMaps.get(manuentryid);
                // The first failing row ends the check of its bill, so each bill reports at most
                // one process-plan error; later bills are still checked.
                if (null == mfttechnicsMap|| MapUtils.isEmpty(mfttechnicsMap)) {
                    this.addErrorMessage(dataEntities[i],
                            ResManager.loadKDString("该委外完工入库单没有工序计划。",
                                    "OMCmplInBillAuditValidator_1",
                                    "scmc-mm-mdc", new Object[0]));
                    break;
                }
                // Any plan status other than C adds the not-audited message.
                if (!"C".equals(mfttechnicsMap.get("billstatus"))) {
                    this.addErrorMessage(dataEntities[i],
                            ResManager.loadKDString("该委外完工入库单关联的工序计划未审核。",
                                    "OMCmplInBillAuditValidator_2",
                                    "scmc-mm-mdc", new Object[0]));
                    break;
                }
            }
        }
    }
    
    /**
     * 根据委外工单分录ID查询工序计划的单据状态
     * @param manuEntryIdList 委外工单单据体ID集合
     */
    private Map<Long, Map<String, Object>> getOmTechnicsMap(Set<Long> manuEntryIdList) {
        // 使用算子，查询工序计划的单据状态和委外工单分录ID
        String algoKey = "queryOmTechnicsById";
        Map<Long, Map<String, Object>> map = new HashMap<>(128);
        // An empty id set returns the empty map without running the query.
        if (CollectionUtils.isEmpty(manuEntryIdList)) {
            return map;
        }
        QFilter qFilter = new QFilter("mftentryseq", "in", manuEntryIdList);
        String selectFields = "billstatus,mftentryseq";
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey,
            "om_mfttechnics", selectFields, new QFilter[] {qFilter}, "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, Object> rowMap = new HashMap<>(64);
                rowMap.put("mftentryseq", row.getLong("mftentryseq"));
                rowMap.put("billstatus", row.getString("billstatus"));
                // If several plans carry the same mftentryseq, the row read last replaces the
                // earlier ones, so only one status is checked per order entry.
                map.put(row.getLong("mftentryseq"), rowMap);
            };
        }
        return map;

		}

    /**
     * 判断下游是否存在委外工序汇报单，
     * 存在则提示不允许反审核
     */

    private void unAuditValidate() {
		// 业务规则：存在下游委外工序汇报单不允许反审核
		ExtendedDataEntity[] dataEntities = this.dataEntities;
		// Null or zero ids are left out of this set; the second pass reports them per entry
		// instead.
		Set<Long> manuBillIds = new HashSet<>(16);
		// 收集本单据单据体中的委外工单ID集合
		for (ExtendedDataEntity dataEntity : dataEntities) {
			String modeltype = dataEntity.getDataEntity().getString("modeltype");
			if ("B".equals(modeltype)) {// 业务模式为模型单下的完工入库单不需要判断是否存在下游单据
				continue;
			}
			DynamicObjectCollection billEntry =
					dataEntity.getDataEntity().getDynamicObjectCollection("billentry");
			for (DynamicObject dynamicObjects : billEntry) {
				Long manuBillId = dynamicObjects.getLong("manubillid");
				if (manuBillId == null || manuBillId == 0) {
					continue;
				}
				manuBillIds.add(manuBillId);
			}
		}
		
		QFilter[] qFilters = {new QFilter("id", "in", manuBillIds)};
		// All referenced orders are loaded in one call, with only id and transactiontype.
		DynamicObject[] mftorders = BusinessDataServiceHelper.load(
				"om_mftorder",
				"id,transactiontype", qFilters);
		// Grouping by id yields a list per order, and only its first element is read later.
		Map<Long, List<DynamicObject>> idToMftorder = Arrays.stream(mftorders).collect(
				Collectors.groupingBy(e -> e.getLong("id")));
		for (int i = 0; i < dataEntities.length; i++) {
			// 校验分录关联的委外工单
			String modeltype = dataEntities[i].getDataEntity().getString("modeltype");
			if ("B".equals(modeltype)) {// 业务模式为模型单下的完工入库单不需要判断是否存在下游单据
				continue;
			}
			DynamicObjectCollection billEntry = dataEntities[i].getDataEntity()
					.getDynamicObjectCollection("billentry");
			for (DynamicObject dynamicObjects : billEntry) {
				Long manuBillId = dynamicObjects.getLong("manubillid");
				if (manuBillId == null || manuBillId == 0) {
					String msg = ResManager.loadKDString("委外工单id不存在。",
							"OMCmplInBillAuditValidator_3",
							"scmc-mm-mdc", new Object[0]);
					this.addErrorMessage(dataEntities[i], msg);
					// continue moves on to the next entry, so one bill can collect several of
					// these messages.
					continue;
				}
				List<DynamicObject> mftorder = idToMftorder.get(manuBillId);
				if (CollectionUtils.isEmpty(mftorder)) {
					String billNotMgs = ResManager.loadKDString("委外工单不存在。",
							"OMCmplInBillAuditValidator_4", "scmc-mm-mdc",
							new Object[0]);
					this.addErrorMessage(dataEntities[i], billNotMgs);
					continue;
				}

				// 工单的事务类型为工序委外时才校验下游工序汇报单
				DynamicObject transactionType = mftorder.get(0).getDynamicObject("transactiontype");
				if (transactionType.getBoolean("isprocedure")) {
					// 查询下游是否存在工序汇报单
					QFilter manuBillFilter = new QFilter("sumentry.manufactureid", "=",
							String.valueOf(manuBillId));
					QFilter manuEntryFilter = new QFilter("sumentry.manuinbillentryid", "=",
							String.valueOf(dynamicObjects.getPkValue()));
					// This existence query runs once for each qualifying entry, and both ids are
					// compared as strings. For example, order 2001 and entry 3001 match rows with
					// manufactureid "2001" and manuinbillentryid "3001".
					boolean exists = QueryServiceHelper.exists(
							"om_processreport",
							new QFilter[] {manuBillFilter, manuEntryFilter});
					if (exists) {
						String errMgs = ResManager.loadKDString("存在下游委外工序汇报单不允许反审核。",
								"OMCmplInBillAuditValidator_5",
								"scmc-mm-mdc", new Object[0]);

						// No break follows, so every entry with a report adds its own copy of the
						// message.
						this.addErrorMessage(dataEntities[i], errMgs);
					}
				}
			}
		}
	}
}
