/*
 * Checks the entry rows of each submitted bill and reports any problems with that bill. The set of
 * order ids is computed once for the whole batch. For each bill, a filter is built for
 * manufacturing info in the bill's org that has status "C" and is enabled. Every row in
 * "billentry" is then tested, and its 1-based row number is added to up to four lists: rework
 * rows, missing manufacturing info, missing configured code and missing version. Each list that is
 * not empty becomes one error on that bill.
 */
package kd.scmc.im.opplugin.mdc.applybill.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.im.common.mdc.utils.OrderQueryUtils;

import org.apache.commons.lang.StringUtils;

public class MdcApplyBillSubmitOnAddVal extends AbstractValidator {
	@Override
	public void validate() {
		// Computed once outside the loop so every bill's rework check tests against the same set
		// of ids instead of querying per bill.
		Set<Long> orderIds = OrderQueryUtils.getOrderIds(this.getDataEntities());

		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			DynamicObject reqBill = rowDataEntity.getDataEntity();

			// Requires the bill's "org" to be set, since a null org would throw a
			// NullPointerException here.
			QFilter qfilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo",
					reqBill.getDynamicObject("org").getLong("id"));
			// The same combined filter is reused for every row's existence query; only the
			// masterid filter changes per row.
			qfilter.and(new QFilter("status", "=", "C"));
			qfilter.and(new QFilter("enable", "=", "1"));

			DynamicObjectCollection entrys = reqBill.getDynamicObjectCollection("billentry");
			// All four lists hold 1-based row numbers in ascending order because rows are visited
			// in index order.
			List<Integer> configList = new ArrayList<>(16);
			List<Integer> versionList = new ArrayList<>(16);
			List<Integer> reworkList = new ArrayList<>(16);
			List<Integer> mftList = new ArrayList<>(16);
			// The context is closed when the loop ends, even if a query inside it throws.
			try (AlgoContext algoContext = Algo.newContext()) {
				for (int i = 0; i < entrys.size(); i++) {
					DynamicObject entry = entrys.get(i);

					// 返工分录检查
					if (entry.getBoolean("rework") && entry.getBoolean("isadd")
							&& orderIds.contains(entry.getLong("orderid"))) {
						// Adding 1 makes the number match the row shown to the user: the third
						// row, i = 2, records 3.
						reworkList.add(i + 1);
					}

					DynamicObject material = entry.getDynamicObject("material");
					if (material == null) {
						// This check runs after the rework check, so a row with no material can
						// still be flagged as rework but skips the other three checks.
						continue;
					}

					// 物料生产信息〖是否存在〗 维度检查
					QFilter qf = new QFilter("masterid", "=",
							material.getDynamicObject("masterid").getLong("id"));
					// One existence query runs per row that has a material, so a bill with 30 such
					// rows makes 30 queries.
					if (!QueryServiceHelper.exists("bd_materialmftinfo", new QFilter[] { qfilter, qf })) {
						mftList.add(i + 1);
					}

					// 如果，物料控制维度为配置件：配置号〖不允许为空〗
					if (material != null
							&& "2".equals(material.getDynamicObject("masterid").getString("configproperties"))) {
						DynamicObject configuredcode = entry.getDynamicObject("configuredcode");
						if (configuredcode == null) {
							configList.add(i + 1);
						}
					}
					// 如果，物料管理维度-版本管理，版本〖不允许为空〗
					if (material != null
							&& material.getDynamicObject("masterid").getBoolean("isenablematerialversion")) {
						DynamicObject mversion = entry.getDynamicObject("mversion");
						if (mversion == null) {
							versionList.add(i + 1);
						}
					}
				}
			}

			// Stripping "[]" from the list text turns [1, 4] into "1, 4" for %s. A bill can
			// therefore receive up to four separate messages.
			if (!mftList.isEmpty()) {
				this.addErrorMessage(rowDataEntity,
						String.format(
								ResManager.loadKDString("第%s行分录为物料不存在可用的物料生产信息。", "MdcApplyBillSubmitOnAddVal_0",
										"scmc-mm-mdc", new Object[0]),
								StringUtils.strip(mftList.toString(), "[]")));
			}

			if (!reworkList.isEmpty()) {
				this.addErrorMessage(rowDataEntity,
						String.format(ResManager.loadKDString("第%s行分录返工物料明细，工单的生产类型不能为标准生产或在产改制。",
								"MdcApplyBillSubmitOnAddVal_1", "scmc-mm-mdc", new Object[0]),
								StringUtils.strip(reworkList.toString(), "[]")));
			}

			if (!configList.isEmpty()) {
				this.addErrorMessage(rowDataEntity,
						String.format(ResManager.loadKDString("第%s行分录物料为配置件，配置号必填。",
								"MdcApplyBillSubmitOnAddVal_3", "scmc-mm-mdc", new Object[0]),
								StringUtils.strip(configList.toString(), "[]")));
			}

			if (!versionList.isEmpty()) {
				this.addErrorMessage(rowDataEntity,
						String.format(ResManager.loadKDString("第%s行分录物料启用版本管理，物料版本必填。",
								"MdcApplyBillSubmitOnAddVal_4", "scmc-mm-mdc", new Object[0]),
								StringUtils.strip(versionList.toString(), "[]")));
			}
		}
	}
}
