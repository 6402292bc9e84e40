/*
 * Checks production inbound and return bills against their linked production orders when they are
 * deleted, saved or submitted, audited or unaudited, and adds localized errors per bill and row.
 * validate first collects bill ids and each row's order id. It loads the order data once through
 * MftReqOutBillUtil and replaces the static switch map that inBillValExt reads with what the
 * extension plugin returns. It also gathers order entry ids whose business status an
 * audit-validate plugin exempts. It then branches on the operation key: save runs qtyValid and a
 * required-order check; audit derives a direction and a signed quantity and calls checkAuditData;
 * unaudit calls checkUnAuditData and, for return bills, checkUnAuditQty.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.common.mdc.enums.ManuInbillValEnum;
import kd.scmc.im.common.mdc.helper.GetEntityNameHelper;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;
import kd.scmc.im.mservice.api.mdc.MftManuinBillAuditValidateInterface;
import kd.scmc.im.opplugin.mdc.ext.impl.MftManuInBillValHelper;
import kd.sdk.scmc.im.mdc.extpoint.IMftManuInBillValExt;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * 生产入库单审核校验
 */
public class ManuFactureorderInwarehsBillValidator extends AbstractValidator {
	private static final Log logger = LogFactory.getLog(ManuFactureorderInwarehsBillValidator.class);
	/**
	 * Holds switches keyed by ManuInbillValEnum names. Each validate call replaces it with the
	 * plugin's map, and inBillValExt treats a missing key as enabled, so an empty map turns every
	 * quantity rule on. The field is static, so every instance shares it, and it holds whatever
	 * the latest validate call stored.
	 */
	private static Map<String,Boolean> manuInBillVal = new HashMap<>(16);

	@Override
	public void validate() {
		// The span is closed by try-with-resources when validation ends, including when an
		// exception leaves the block.
		try (TraceSpan span = Tracer.create("ManuFactureorderInwarehsBillValidator", "validate")) {
			String operate = this.getOperateKey();
			// ids feeds the existence lookup that tells a first save from an update; manuBillIds
			// gathers each row's manubillid.
			Set<Long> ids = new HashSet<Long>(dataEntities.length);
			Set<Long> manuBillIds = new HashSet<>(16);

			// A row without an order adds 0 to manuBillIds; the set drops duplicates, so bills
			// sharing an order ask for it once.
			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject obj = dataEntity.getDataEntity();
				ids.add(obj.getLong("id"));
				DynamicObjectCollection col = obj.getDynamicObjectCollection("billentry");
				for (DynamicObject dyObj : col) {
					manuBillIds.add(dyObj.getLong("manubillid"));
				}
			}

			// Orders are fetched once for the whole batch. Every later branch looks a row's order
			// up in this map by the row's manuentryid, and a missing key means the order was not
			// found.
			Map<Long, Map<String, Object>> orderById = MftReqOutBillUtil.getOrderById(manuBillIds,
					GetEntityNameHelper.getOrderEntityName(this.dataEntities));

			// These stay null for other operations; checkExists then reports false, and only the
			// save branch reads them.
			Map<Long, Map<String, Object>> mftmanuinbill = null;
			Map<Long, Map<String, Object>> mftreturnbill = null;
			// Existing-bill lookups are made only for these three keys, which are compared here
			// ignoring case.
			if ("save".equalsIgnoreCase(operate) || "submit".equalsIgnoreCase(operate)
					|| "submitandnew".equalsIgnoreCase(operate)) {
				mftmanuinbill = this.getDataEntityById(ids, "im_mdc_mftmanuinbill");
				mftreturnbill = this.getDataEntityById(ids, "im_mdc_mftreturnbill");
			}
			PluginProxy<IMftManuInBillValExt> newExtPlugin = MftManuInBillValHelper.genExtPluginxy();
			// Must run before the switch, since every rule guarded by inBillValExt reads the map
			// stored here.
			manuInBillVal = this.getManuInBillVal(newExtPlugin);
			HashSet<Long> notValOrderEntryIdSet = new HashSet<>(16);
			// With registered plugins, callReplace returns their results and only the first set is
			// taken. Its order entry ids skip the suspended-status error in checkAuditData and the
			// abnormal-status error in checkUnAuditData. With no plugins the set stays empty and
			// nothing is exempted.
			PluginProxy<MftManuinBillAuditValidateInterface> pluginProxy = getMftManuinPluginProxy(null);
			if (!CollectionUtils.isEmpty(pluginProxy.getPlugins())) {
				List<Set<Long>> notValOrderEntryIdList = pluginProxy
						.callReplace(p -> p.notValOrderBizStatus(dataEntities));
				notValOrderEntryIdSet.addAll(notValOrderEntryIdList.get(0));
			}
			logger.info("二开扩展点校验-------manuInBillVal---" + manuInBillVal);
			// The keys matched here are case-sensitive, and any other operation key runs no check.
			switch (operate) {
				case "delete":
					for (ExtendedDataEntity dataEntity : dataEntities) {
						DynamicObject obj = dataEntity.getDataEntity();
						DynamicObjectCollection col = obj.getDynamicObjectCollection("billentry");
						DynamicObject invObj = obj.getDynamicObject("invscheme");
						boolean ischargeoff = obj.getBoolean("ischargeoff");// 是否负单
						// Only return bills that are not charge-off run the delete quantity check;
						// qtyValid with "delete" keeps its comparison quantity at zero.
						if (!ischargeoff && "im_mdc_mftreturnbill".equals(obj.getDataEntityType().getName())) {
							qtyValid(col, "delete", dataEntity, orderById);
						}
					}
					break;

				case "save":
				case "submit":
				case "submitandnew":
					for (ExtendedDataEntity dataEntity : dataEntities) {
						DynamicObject obj = dataEntity.getDataEntity();
						DynamicObject invObj = obj.getDynamicObject("invscheme");
						// Without an inventory scheme the bill gets one error and none of its rows
						// is checked.
						if (null == invObj) {
							String msg = ResManager.loadKDString("请选择库存事务,以确保审核通过。",
									"ManuFactureorderInwarehsBillValidator_70", "scmc-mm-mdc", new Object[0]);
							addErrorMessage(dataEntity, msg);
							continue;
						}
						DynamicObjectCollection col = obj.getDynamicObjectCollection("billentry");
						DynamicObject invschemeobj = obj.getDynamicObject("invscheme");
						boolean ischargeoff = obj.getBoolean("ischargeoff");// 是否负单

						// A bill whose id is found among stored inbound or return bills is treated
						// as an update, so qtyValid tests the base quantity of its rows with id 0
						// against the limits; otherwise it is a first save.
						if (checkExists(obj.getPkValue(), mftmanuinbill) || checkExists(obj.getPkValue(), mftreturnbill)) {// 修改：单据已存在

							qtyValid(col, "update", dataEntity, orderById);

						} else {
							qtyValid(col, "save", dataEntity, orderById);

						}
						// Each row with a blank or missing order number gets its own error naming
						// the 1-based row, e.g. the third row reports 3.
						for (int j = 0; j < col.size(); j++) {
							DynamicObject row = col.get(j);
							String manbill = row.getString("manubill");
							if (isNull(manbill)) {
								this.addErrorMessage(dataEntity,
										String.format(ResManager.loadKDString("请填写第%s行分录生产工单。",
												"ManuFactureorderInwarehsBillValidator_71",
												"scmc-mm-mdc", new Object[0]),
												j + 1));
							}

						}

					}
					break;
				case "audit":
					// Caches transceiver types by id across the bills of this batch, so each type
					// that is found is loaded once. A type that is not found is not cached and is
					// queried again for the next bill that uses it.
					Map<Long, DynamicObject> transceivertypeMap = new HashMap<>(16);
					for (int i = 0; i < this.dataEntities.length; i++) {
						DynamicObject dataEntity = this.dataEntities[i].getDataEntity();
						// Virtual bills skip every audit check.
						boolean isvirtualbill = dataEntity.getBoolean("isvirtualbill");
						if (isvirtualbill) {
							continue;
						}
						if (null == dataEntity.getDynamicObject("invscheme")) {
							String msg = ResManager.loadKDString("请选择库存事务,以确保审核通过。",
									"ManuFactureorderInwarehsBillValidator_70", "scmc-mm-mdc", new Object[0]);
							this.addErrorMessage(this.dataEntities[i], msg);
							continue;
						}
						// 业务检验
						DynamicObject invscheme = dataEntity.getDynamicObject("invscheme");
						DynamicObject transceivertype = invscheme.getDynamicObject("transceivertype");// 收发类型
						Long transceivertypeId = transceivertype.getLong("id");
						if (transceivertypeMap.containsKey(transceivertypeId)) {
							transceivertype = transceivertypeMap.get(transceivertypeId);
						} else {
							QFilter qf = new QFilter("id", "=", transceivertypeId);

							// Loads only id, transceiver and bizdirection; a null result adds one
							// error and skips the rest of this bill.
							transceivertype = BusinessDataServiceHelper.loadSingleFromCache("bd_transceivertype",
									"id,transceiver,bizdirection", new QFilter[] { qf });
							if (null == transceivertype) {
								String msg = ResManager.loadKDString("库存事务对应的收发类型，请检查数据的正确性。",
										"ManuFactureorderInwarehsBillValidator_61", "scmc-mm-mdc", new Object[0]);
								this.addErrorMessage(this.dataEntities[i], msg);
								continue;
							}
							transceivertypeMap.put(transceivertypeId, transceivertype);
						}

						String transceiver = transceivertype.getString("transceiver");// 收发判断
						String bizdirection = transceivertype.getString("bizdirection");// 方向
						// transceiver "0" with bizdirection "1", or "1" with "0", makes flag false
						// (return). Every other pair, missing values included, keeps it true (new
						// inbound). flag picks which quantity rule checkAuditData applies.
						boolean flag = true; // true 新增，false 退回
						if (("0".equals(transceiver) && "1".equals(bizdirection))
								|| ("1".equals(transceiver) && "0".equals(bizdirection))) {
							flag = false;
						}

						boolean ischargeoff = dataEntity.getBoolean("ischargeoff");

						for (int j = 0; j < dataEntity.getDynamicObjectCollection("billentry").size(); j++) {
							// isExist records whether the row matched an order entry and was
							// checked; an unmatched row falls through to the production-info check
							// below.
							boolean isExist = false;
							DynamicObject entryObj = dataEntity.getDynamicObjectCollection("billentry")
									.get(j);
							String productType = entryObj.getString("producttype");
							// 末级业务校验
							if (entryObj.getLong("manubillid") == 0L) {
								this.addErrorMessage(this.dataEntities[i],
										String.format(ResManager.loadKDString("第%s行分录生产工单为空，审核失败。",
												"ManuFactureorderInwarehsBillValidator_72",
												"scmc-mm-mdc", new Object[0]),
												j + 1));
							} else {
								Map<String, Object> manuBill = orderById.get(entryObj.getLong("manuentryid"));
								// A found order must be audited (billstatus "C") before quantities
								// are checked; a missing or unaudited order gives one error for
								// the row.
								if (null == manuBill) {
									String msg = String.format(
											ResManager.loadKDString("第%s行分录生产工单不存在，审核失败。",
													"ManuFactureorderInwarehsBillValidator_73",
													"scmc-mm-mdc", new Object[0]),
											j + 1);
									this.addErrorMessage(this.dataEntities[i], msg);
								} else if (manuBill != null && !"C".equals(manuBill.get("billstatus"))) {
									String msg = String.format(
											ResManager.loadKDString("第%s行分录生产工单非审核状态，审核失败。",
													"ManuFactureorderInwarehsBillValidator_74",
													"scmc-mm-mdc", new Object[0]),
											j + 1);
									this.addErrorMessage(this.dataEntities[i], msg);
								} else {
									// getQty forces the sign of the row's base quantity from the
									// scheme number and the charge-off flag, so it can be added to
									// the order's running totals.
									BigDecimal baseqty = this.getQty(invscheme, entryObj, ischargeoff);
									// Rows of product type "C" are checked against the order
									// without matching product type or material.
									if ("C".equals(productType)) {
										checkAuditData(baseqty, flag, (Boolean) manuBill.get("treeentryentity.iscontrolqty"),
												(String) manuBill.get("billno"), entryObj, manuBill, i, j,
												notValOrderEntryIdSet);
										isExist = true;
									} else if (manuBill != null) {
										// A null order product type becomes an empty string, which
										// only an empty row product type can equal.
										String manuType = manuBill.get("treeentryentity.producttype") == null ? ""
												: manuBill.get("treeentryentity.producttype").toString();
										// Other rows are checked only when their product type
										// equals the order entry's and their material's master id
										// equals the order's materielmasterid.
										if (productType.equals(manuType) && entryObj.getDynamicObject("material")
												.getDynamicObject("masterid").getPkValue().equals(
														manuBill.get("treeentryentity.materielmasterid"))) {
											checkAuditData(baseqty, flag,
													(Boolean) manuBill.get("treeentryentity.iscontrolqty"),
													(String) manuBill.get("billno"), entryObj, manuBill, i, j,
													notValOrderEntryIdSet);
											isExist = true;
										} else if (entryObj.getBoolean("isadd")
												&& orderById.containsKey(entryObj.getLong("manuentryid"))) {
											checkAuditData(baseqty, false,
													(Boolean) manuBill.get("treeentryentity.iscontrolqty"),
													(String) manuBill.get("billno"), entryObj, manuBill, i, j,
													notValOrderEntryIdSet);
											isExist = true;
										}
									}
									// 未匹配到工单分录时，校验物料是否维护了生产信息
									if (!isExist) {
										// Looks for a bd_materialmftinfo record of the row's
										// master material that is visible to the bill's production
										// organization. If none is found, one error names the
										// material number.
										QFilter filter1 = new QFilter("masterid", "=",
												entryObj.getDynamicObject("material")
														.getDynamicObject("masterid").getPkValue());
										DynamicObject org1 = dataEntity.getDynamicObject("productionorg");
										QFilter filter2 = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo",
												Long.parseLong(org1.getPkValue().toString()));
										DynamicObject materialMftInfo = BusinessDataServiceHelper.loadSingleFromCache(
												"bd_materialmftinfo", "id", new QFilter[] { filter1, filter2 });
										if (materialMftInfo == null) {
											this.addErrorMessage(this.dataEntities[i],
													String.format(ResManager.loadKDString(
															"请维护物料“%1$s”的生产页签，以保障入库顺利审核。",
															"ManuFactureorderInwarehsBillValidator_103",
															"scmc-mm-mdc", new Object[0]),
															entryObj.getDynamicObject("material")
																	.getDynamicObject("masterid")
																	.getString("number")));
										}
									}
								}
							}
						}
					}
					break;
				case "unaudit":
					// The entity key decides below whether the return-only upper-limit check runs.
					String entityname = this.getEntityKey();
					for (int i = 0; i < this.dataEntities.length; i++) {
						DynamicObject obj = this.dataEntities[i].getDataEntity();
						int j = 0;
						// Every entry whose mainbillentryid equals the order's
						// treeentryentity.id is checked, except an added row whose order entry
						// the audit made and the unaudit removes. A missing order
						// ends the scan of that bill after one error.
						while (j < obj.getDynamicObjectCollection("billentry").size()) {
							DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
							Map<String, Object> manuObj = orderById.get(entryObj.getLong("manuentryid"));
							if (manuObj == null) {// 工单不存在
								String msg = String.format(
										ResManager.loadKDString("第%s行分录生产工单不存在，反审核失败。",
												"ManuFactureorderInwarehsBillValidator_76",
												"scmc-mm-mdc", new Object[0]),
										j + 1);
								this.addErrorMessage(this.dataEntities[i], msg);
								break;
							} else if (!"C".equals(manuObj.get("billstatus"))) {
								String msg = String.format(
										ResManager.loadKDString("第%s行分录生产工单非审核状态，反审核失败。",
												"ManuFactureorderInwarehsBillValidator_77",
												"scmc-mm-mdc", new Object[0]),
										j + 1);
								this.addErrorMessage(this.dataEntities[i], msg);
							}
							Long manuEntryId = entryObj.getLong("mainbillentryid");
							if (manuEntryId.equals(manuObj.get("treeentryentity.id"))
									&& (!entryObj.getBoolean("isadd") || "C".equals(entryObj.getString("producttype")))) {
								checkUnAuditData((String) manuObj.get("billno"), entryObj, manuObj, i, j,
										notValOrderEntryIdSet);
								// Only return bills re-check the accepted quantity against the
								// upper limit; inbound bills get just the status and below-zero
								// checks.
								if ("im_mdc_mftreturnbill".equals(entityname)) {
									checkUnAuditQty((String) manuObj.get("billno"), entryObj, manuObj, i, j);

								}
							}
							j++;
						}
					}
					break;
			}
		}

	}

	/**
	 * 数据是否存在
	 */
	private Boolean checkExists(Object id, Map<Long, Map<String, Object>> data) {
		// Returns true only when data is not null and holds a non-empty entry under id; a null
		// map, as passed for non-save operations, gives false.
		return MapUtils.isNotEmpty(data == null ? null : data.get(id));

	}

	/**
	 * Maps each id found to its id, billno and billstatus, so a bill that is not stored yet, or
	 * that belongs to the other form, is absent from the result.
	 */
	private Map<Long, Map<String, Object>> getDataEntityById(Set<Long> ids, String entityName) {

		String algoKey = "queryDataEntityById";

		QFilter qFilter = new QFilter("id", "in", ids);
		// Filtering on the bill type's form keeps the inbound query to inbound bill types and the
		// return query to return bill types.
		qFilter.and(new QFilter("billtype.billformid", "=", entityName));
		Map<Long, Map<String, Object>> map = new HashMap<Long, Map<String, Object>>(ids.size());
		// The DataSet is closed by try-with-resources after its rows are copied into plain maps.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entityName, "id,billno,billstatus",
				new QFilter[] { qFilter }, "")) {

			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Map<String, Object> map1 = new HashMap<>(8);
				map1.put("id", row.getLong("id"));
				map1.put("billno", row.getString("billno"));
				map1.put("billstatus", row.getString("billstatus"));
				map.put(row.getLong("id"), map1);

			}
		}

		return map;
	}

	/**
	 * 校验分录数量
	 * 
	 * @param entryCol     入库单分录集合
	 * @param operationKey 操作关键字 save 保存 update 修改 delete 删除
	 * @param dataEntity   单据
	 * @param orderData    生产工单分录数据
	 */
	private void qtyValid(DynamicObjectCollection entryCol, String operationKey, ExtendedDataEntity dataEntity,
			Map<Long, Map<String, Object>> orderData) {
		// A null or empty order map skips all checks.
		if (!MapUtils.isNotEmpty(orderData)) {
			return;
		}
		for (int i = 0; i < entryCol.size(); i++) {
			DynamicObject entryObj = (DynamicObject) entryCol.get(i);
			Boolean isadd = entryObj.getBoolean("isadd");
			// Only rows whose isadd is false and whose mainbillentity is this batch's order entity
			// are checked.
			if (!isadd && GetEntityNameHelper.getOrderEntityName(this.dataEntities)
					.equals(entryObj.getString("mainbillentity"))) {
				if (entryObj.getLong("manubillid") == 0L) {
					this.addErrorMessage(dataEntity,
							String.format(ResManager.loadKDString("第%s行分录生产工单为空，请检查数据的正确性。",
									"ManuFactureorderInwarehsBillValidator_78",
									"scmc-mm-mdc", new Object[0]),
									i + 1));
				} else {
					Map<String, Object> order = orderData.get(entryObj.getLong("manuentryid"));
					if (order != null) {
						// iscontrolqty is unboxed, so every order map reached here must carry it;
						// orders without quantity control skip both limits.
						Boolean iscontrolqty = (Boolean) order.get("treeentryentity.iscontrolqty");
						if (iscontrolqty) {
							BigDecimal inwarmax = (BigDecimal) order.get("treeentryentity.inwarmax");
							BigDecimal stockqty = BigDecimal.ZERO;
							// stockqty is the row's base quantity only for a row with id 0 during
							// an update. On save, on delete or for stored rows it stays zero, so
							// rule 51 cannot fire and rule 52 fires only if inwarmax is below
							// zero. For example, an update whose new row has baseqty 120 against
							// inwarmax 100 gives 120 > 100 and error 52.
							if ("update".equals(operationKey) && entryObj.getLong("id") == 0L) {
								stockqty = entryObj.getBigDecimal("baseqty");
							}
							// Rule 52 is tested only when rule 51 is disabled or not met, so a row
							// reports at most one of them.
							if (inBillValExt(ManuInbillValEnum.INBILLVAL51.getName())
									&& stockqty.compareTo(BigDecimal.ZERO) < 0) {
								this.addErrorMessage(dataEntity,
										String.format(ResManager.loadKDString("第%s分录对应的生产工单的下推入库基本数量小于0。",
												"ManuFactureorderInwarehsBillValidator_51",
												"scmc-mm-mdc", new Object[0]),
												i + 1));
							} else if (inBillValExt(ManuInbillValEnum.INBILLVAL52.getName())
									&& stockqty.compareTo(inwarmax) > 0) {
								this.addErrorMessage(dataEntity,
										String.format(ResManager.loadKDString(
												"第%s分录对应的生产工单：下推入库基本数量>入库上限基本数量。",
												"ManuFactureorderInwarehsBillValidator_52",
												"scmc-mm-mdc", new Object[0]),
												i + 1));

							}

						}
					}
				}
			}
		}
	}

	/**
	 * 按库存事务和是否负单取分录基本数量，并调整其正负
	 * 
	 * @param invObj      库存事务
	 * @param entryObj    分录
	 * @param ischargeoff 是否负单
	 * @return 基本数量
	 */
	private BigDecimal getQty(DynamicObject invObj, DynamicObject entryObj, boolean ischargeoff) {
		// Returns baseqty with a forced sign. The result is non-negative when flag differs from
		// ischargeoff and non-positive when they match, and zero stays zero. For example, an
		// ordinary bill with another scheme number and baseqty −5 returns 5; a charge-off bill
		// with that scheme and baseqty 5 returns −5.
		BigDecimal qty = entryObj.getBigDecimal("baseqty");
		// flag is false only when the scheme number is one of the two listed here.
		boolean flag = !("3311".equals(invObj.getString("number")) || "3321".equals(invObj.getString("number")));

		if (ischargeoff) {// 负单
			if (flag) { // 入库
				if (entryObj.getBigDecimal("baseqty").compareTo(BigDecimal.ZERO) > 0) {
					qty = BigDecimal.ZERO.subtract(entryObj.getBigDecimal("baseqty"));
				}
			} else {
				if (entryObj.getBigDecimal("baseqty").compareTo(BigDecimal.ZERO) < 0) {
					qty = BigDecimal.ZERO.subtract(entryObj.getBigDecimal("baseqty"));
				}
			}
		} else { // 入库单
			if (flag) { // 入库
				if (entryObj.getBigDecimal("baseqty").compareTo(BigDecimal.ZERO) < 0) {
					qty = BigDecimal.ZERO.subtract(entryObj.getBigDecimal("baseqty"));
				}
			} else {
				if (entryObj.getBigDecimal("baseqty").compareTo(BigDecimal.ZERO) > 0) {
					qty = BigDecimal.ZERO.subtract(entryObj.getBigDecimal("baseqty"));
				}
			}

		}
		return qty;
	}

	/**
	 * For a controlled order and a row of quality status "A", reports an error when the order's
	 * accepted quantity minus the row's base quantity still exceeds inwarmax. For example,
	 * quainwaqty 120, baseqty 10 and inwarmax 100 leave 10 > 0 and give an error. Uncontrolled
	 * orders and other statuses pass.
	 */
	private void checkUnAuditQty(String billno, DynamicObject entryObj, Map<String, Object> manuObj, int i, int j) {
		Boolean iscontrolqty = (Boolean) manuObj.get("treeentryentity.iscontrolqty");
		if (!iscontrolqty) {
			return;
		}
		BigDecimal inwarmax = (BigDecimal) manuObj.get("treeentryentity.inwarmax");

		switch (entryObj.getString("qualitystatus")) {
			case "A":
				if (inBillValExt(ManuInbillValEnum.INBILLVAL104.getName()) && BigDecimal.ZERO
						.compareTo(((BigDecimal) manuObj.get("treeentryentity.quainwaqty"))
								.subtract(entryObj.getBigDecimal("baseqty")).subtract(inwarmax)) < 0) {
					String msg = String.format(
							ResManager.loadKDString(
									"生产工单“%1$s”第%2$s行合格品入库基本数量加上第%3$s行分录入库数量超过入库上限，反审核失败。",
									"ManuFactureorderInwarehsBillValidator_104", "scmc-mm-mdc",
									new Object[0]),
							billno, manuObj.get("treeentryentity.seq"), j + 1);
					this.addErrorMessage(this.dataEntities[i], msg);
				}

				break;

			default:
				break;
		}

	}

	/**
	 * Reports any business status other than "A" unless the row's manuentryid is in the exempt
	 * set. Then, for quality status A, B, C or D, the order's matching running quantity minus the
	 * row's base quantity must not fall below zero. For example, unquainwaqty 10 with baseqty 15
	 * gives −5 and an error for status "B". Other statuses get no quantity check.
	 */
	private void checkUnAuditData(String billno, DynamicObject entryObj, Map<String, Object> manuObj, int i, int j,
			HashSet<Long> notValOrderEntryIdSet) {
		if (!"A".equals(manuObj.get("treeentryentity.bizstatus"))) {
			Long manuEntryId = entryObj.getLong("manuentryid");
			if (!notValOrderEntryIdSet.contains(manuEntryId)) {
				this.addErrorMessage(this.dataEntities[i],
						String.format(ResManager.loadKDString("生产工单“%1$s”第%2$s行的业务状态不正常，反审核失败。",
								"ManuFactureorderInwarehsBillValidator_105", "scmc-mm-mdc",
								new Object[0]),
								billno, manuObj.get("treeentryentity.seq")));
			}
		}

		switch (entryObj.getString("qualitystatus")) {
			case "A":
				if (inBillValExt(ManuInbillValEnum.INBILLVAL106.getName()) && BigDecimal.ZERO
						.compareTo(((BigDecimal) manuObj.get("treeentryentity.quainwaqty"))
								.subtract(entryObj.getBigDecimal("baseqty"))) > 0) {
					String msg = String.format(
							ResManager.loadKDString("生产工单“%1$s”第%2$s行合格品入库基本数量减去第%3$s行分录入库数量小于0，反审核失败。",
									"ManuFactureorderInwarehsBillValidator_106",
									"scmc-mm-mdc", new Object[0]),
							billno, manuObj.get("treeentryentity.seq"), j + 1);
					this.addErrorMessage(this.dataEntities[i], msg);
				}
				break;
			case "B":
				if (inBillValExt(ManuInbillValEnum.INBILLVAL107.getName()) && BigDecimal.ZERO
						.compareTo(((BigDecimal) manuObj.get("treeentryentity.unquainwaqty"))
								.subtract(entryObj.getBigDecimal("baseqty"))) > 0) {
					String msg = String.format(
							ResManager.loadKDString("生产工单“%1$s”第%2$s行不合格品入库基本数量减去第%3$s行分录入库数量小于0，反审核失败。",
									"ManuFactureorderInwarehsBillValidator_107",
									"scmc-mm-mdc", new Object[0]),
							billno, manuObj.get("treeentryentity.seq"), j + 1);
					this.addErrorMessage(this.dataEntities[i], msg);
				}
				break;
			case "C":
				if (inBillValExt(ManuInbillValEnum.INBILLVAL108.getName()) && BigDecimal.ZERO
						.compareTo(((BigDecimal) manuObj.get("treeentryentity.waitcheckqty"))
								.subtract(entryObj.getBigDecimal("baseqty"))) > 0) {
					String msg = String.format(
							ResManager.loadKDString("生产工单“%1$s”第%2$s行待检品入库数量减去第%3$s行分录入库数量小于0，反审核失败。",
									"ManuFactureorderInwarehsBillValidator_108",
									"scmc-mm-mdc", new Object[0]),
							billno, manuObj.get("treeentryentity.seq"), j + 1);
					this.addErrorMessage(this.dataEntities[i], msg);
				}
				break;
			case "D":
				if (inBillValExt(ManuInbillValEnum.INBILLVAL109.getName()) && BigDecimal.ZERO
						.compareTo(((BigDecimal) manuObj.get("treeentryentity.scrinwaqty"))
								.subtract(entryObj.getBigDecimal("baseqty"))) > 0) {
					String msg = String.format(
							ResManager.loadKDString("生产工单“%1$s”第%2$s行报废品入库基本数量减去第%3$s行分录入库数量小于0，反审核失败。",
									"ManuFactureorderInwarehsBillValidator_109",
									"scmc-mm-mdc", new Object[0]),
							billno, manuObj.get("treeentryentity.seq"), j + 1);
					this.addErrorMessage(this.dataEntities[i], msg);
				}
				break;
		}
	}

	/**
	 * 校验工单状态及数量是否足够
	 * 
	 * @param baseqty               即将新增的数量
	 * @param flag                  true 新增，false 退回
	 * @param isControl             工单 控制标识
	 * @param billno                工单 编码
	 * @param entryObj              行对象
	 * @param manuObj               工单
	 * @param i                     单据序号
	 * @param j                     分录序号
	 * @param notValOrderEntryIdSet 不校验业务状态的工单分录
	 */
	private void checkAuditData(BigDecimal baseqty, boolean flag, boolean isControl, String billno,
			DynamicObject entryObj, Map<String, Object> manuObj, int i, int j, HashSet<Long> notValOrderEntryIdSet) {
		// The order entry must be released (planstatus "C"). Business status "B" is an error
		// unless the entry is exempt, and "C" and "D" are always errors. Each status error is
		// added and checking goes on, so one row can report several.
		if (!"C".equals(manuObj.get("treeentryentity.planstatus"))) {
			this.addErrorMessage(this.dataEntities[i], String.format(
					ResManager.loadKDString("第%1$s行分录对应生产工单“%2$s”第%3$s行未下达，无法审核。",
							"ManuFactureorderInwarehsBillValidator_110", "scmc-mm-mdc",
							new Object[0]),
					j + 1, billno, manuObj.get("treeentryentity.seq")));
		}
		if ("B".equals(manuObj.get("treeentryentity.bizstatus"))) {
			Long manuEntryId = entryObj.getLong("manuentryid");
			if (!notValOrderEntryIdSet.contains(manuEntryId)) {
				this.addErrorMessage(this.dataEntities[i],
						String.format(ResManager.loadKDString("第%1$s行分录对应生产工单“%2$s”第%3$s行已挂起，审核失败。",
								"ManuFactureorderInwarehsBillValidator_111",
								"scmc-mm-mdc", new Object[0]),
								j + 1, billno, manuObj.get("treeentryentity.seq")));
			}
		}
		if ("C".equals(manuObj.get("treeentryentity.bizstatus"))) {
			this.addErrorMessage(this.dataEntities[i], String.format(
					ResManager.loadKDString("第%1$s行分录对应生产工单“%2$s”第%3$s行已关闭，审核失败。",
							"ManuFactureorderInwarehsBillValidator_112", "scmc-mm-mdc",
							new Object[0]),
					j + 1, billno, manuObj.get("treeentryentity.seq")));
		}
		if ("D".equals(manuObj.get("treeentryentity.bizstatus"))) {
			this.addErrorMessage(this.dataEntities[i], String.format(
					ResManager.loadKDString("第%1$s行分录对应生产工单“%2$s”第%3$s行已结案，审核失败。",
							"ManuFactureorderInwarehsBillValidator_113", "scmc-mm-mdc",
							new Object[0]),
					j + 1, billno, manuObj.get("treeentryentity.seq")));
		}

		/** 工单校验 */
		if (isControl) {
			// For a new inbound on a controlled order, inwarmax must not be below baseqty plus the
			// order's running total for the row's quality status. For example, inwarmax 100,
			// quainwaqty 80 and baseqty 30 give 110 > 100 and an error for status "A".
			if (flag) {// 新增
				BigDecimal maxInQty = (BigDecimal) manuObj.get("treeentryentity.inwarmax");
				switch (entryObj.getString("qualitystatus")) {
					case "A":
						if (inBillValExt(ManuInbillValEnum.INBILLVAL114.getName()) && maxInQty
								.compareTo(baseqty.add((BigDecimal) manuObj.get("treeentryentity.quainwaqty"))) < 0) {
							this.addErrorMessage(this.dataEntities[i], String.format(
									ResManager.loadKDString(
											"第%1$s行分录入库数量加上生产工单“%2$s”第%3$s行合格品入库基本数量超出入库上限，审核失败。",
											"ManuFactureorderInwarehsBillValidator_114",
											"scmc-mm-mdc", new Object[0]),
									j + 1, billno, manuObj.get("treeentryentity.seq")));
						}
						break;
					case "B":
						if (inBillValExt(ManuInbillValEnum.INBILLVAL115.getName()) && maxInQty
								.compareTo(baseqty.add((BigDecimal) manuObj.get("treeentryentity.unquainwaqty"))) < 0) {
							this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString(
									"第%1$s行分录入库数量加上生产工单“%2$s”第%3$s行不合格品入库基本数量，超出入库上限，审核失败。",
									"ManuFactureorderInwarehsBillValidator_115", "scmc-mm-mdc",
									new Object[0]), j + 1, billno, manuObj.get("treeentryentity.seq")));
						}
						break;
					case "C":
						if (inBillValExt(ManuInbillValEnum.INBILLVAL116.getName()) && maxInQty
								.compareTo(baseqty.add((BigDecimal) manuObj.get("treeentryentity.waitcheckqty"))) < 0) {
							this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString(
									"第%1$s行分录入库数量加上生产工单“%2$s”第%3$s行待检品入库数量超出入库上限，审核失败。",
									"ManuFactureorderInwarehsBillValidator_116", "scmc-mm-mdc",
									new Object[0]), j + 1, billno, manuObj.get("treeentryentity.seq")));
						}
						break;
					case "D":
						if (inBillValExt(ManuInbillValEnum.INBILLVAL117.getName()) && maxInQty
								.compareTo(baseqty.add((BigDecimal) manuObj.get("treeentryentity.scrinwaqty"))) < 0) {
							this.addErrorMessage(this.dataEntities[i],
									String.format(ResManager.loadKDString(
											"第%1$s行分录入库数量加上生产工单“%2$s”第%3$s行报废品“入库基本数量”超出入库上限,审核失败。",
											"ManuFactureorderInwarehsBillValidator_117",
											"scmc-mm-mdc", new Object[0]), j + 1, billno,
											manuObj.get("treeentryentity.seq")));
						}
						break;
				}
			} else {
				// For a return on a controlled order only the lower bound applies: baseqty, as
				// signed by getQty, plus the running total must not drop below zero. For example,
				// baseqty −30 with quainwaqty 20 gives −10 and an error.
				switch (entryObj.getString("qualitystatus")) {
					case "A":
						if (inBillValExt(ManuInbillValEnum.INBILLVAL118.getName()) && BigDecimal.ZERO
								.compareTo(baseqty.add((BigDecimal) manuObj.get("treeentryentity.quainwaqty"))) > 0) {
							this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString(
									"第%1$s行分录入库退回数量加上生产工单“%2$s”第%3$s行合格品入库基本数量小于0，审核失败。",
									"ManuFactureorderInwarehsBillValidator_118", "scmc-mm-mdc",
									new Object[0]), j + 1, billno, manuObj.get("treeentryentity.seq")));
						}
						break;
					case "B":
						if (inBillValExt(ManuInbillValEnum.INBILLVAL119.getName()) && BigDecimal.ZERO
								.compareTo(baseqty.add((BigDecimal) manuObj.get("treeentryentity.unquainwaqty"))) > 0) {
							this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString(
									"第%1$s行分录入库退回数量加上生产工单“%2$s”第%3$s行不合格品入库基本数量小于0，审核失败。",
									"ManuFactureorderInwarehsBillValidator_119", "scmc-mm-mdc",
									new Object[0]), j + 1, billno, manuObj.get("treeentryentity.seq")));
						}
						break;
					case "C":
						if (inBillValExt(ManuInbillValEnum.INBILLVAL120.getName()) && BigDecimal.ZERO
								.compareTo(baseqty.add((BigDecimal) manuObj.get("treeentryentity.waitcheckqty"))) > 0) {
							this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString(
									"第%1$s行分录入库退回数量加上生产工单“%2$s”第%3$s行待检品入库数量小于0，审核失败。",
									"ManuFactureorderInwarehsBillValidator_120", "scmc-mm-mdc",
									new Object[0]), j + 1, billno, manuObj.get("treeentryentity.seq")));
						}
						break;
					case "D":
						if (inBillValExt(ManuInbillValEnum.INBILLVAL121.getName()) && BigDecimal.ZERO
								.compareTo(baseqty.add((BigDecimal) manuObj.get("treeentryentity.scrinwaqty"))) > 0) {
							this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString(
									"第%1$s行分录入库退回数量加上生产工单“%2$s”第%3$s行报废品入库基本数量小于0，审核失败。",
									"ManuFactureorderInwarehsBillValidator_121", "scmc-mm-mdc",
									new Object[0]), j + 1, billno, manuObj.get("treeentryentity.seq")));
						}
						break;
				}
			}
		} else {
			// Uncontrolled orders get the same lower-bound rules and switches 118 to 121 whatever
			// the direction, so no upper limit is enforced for them.
			switch (entryObj.getString("qualitystatus")) {
				case "A":

					if (inBillValExt(ManuInbillValEnum.INBILLVAL118.getName()) && BigDecimal.ZERO
							.compareTo(baseqty.add((BigDecimal) manuObj.get("treeentryentity.quainwaqty"))) > 0) {
						this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString(
								"第%1$s行分录入库退回数量加上生产工单“%2$s”第%3$s行合格品入库基本数量小于0，审核失败。",
								"ManuFactureorderInwarehsBillValidator_118", "scmc-mm-mdc",
								new Object[0]), j + 1, billno, manuObj.get("treeentryentity.seq")));
					}
					break;
				case "B":
					if (inBillValExt(ManuInbillValEnum.INBILLVAL119.getName()) && BigDecimal.ZERO
							.compareTo(baseqty.add((BigDecimal) manuObj.get("treeentryentity.unquainwaqty"))) > 0) {
						this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString(
								"第%1$s行分录入库退回数量加上生产工单“%2$s”第%3$s行不合格品入库基本数量小于0，审核失败。",
								"ManuFactureorderInwarehsBillValidator_119", "scmc-mm-mdc",
								new Object[0]), j + 1, billno, manuObj.get("treeentryentity.seq")));
					}
					break;
				case "C":
					if (inBillValExt(ManuInbillValEnum.INBILLVAL120.getName()) && BigDecimal.ZERO
							.compareTo(baseqty.add((BigDecimal) manuObj.get("treeentryentity.waitcheckqty"))) > 0) {
						this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString(
								"第%1$s行分录入库退回数量加上生产工单“%2$s”第%3$s行待检品入库数量小于0，审核失败。",
								"ManuFactureorderInwarehsBillValidator_120", "scmc-mm-mdc",
								new Object[0]), j + 1, billno, manuObj.get("treeentryentity.seq")));
					}
					break;
				case "D":
					if (inBillValExt(ManuInbillValEnum.INBILLVAL121.getName()) && BigDecimal.ZERO
							.compareTo(baseqty.add((BigDecimal) manuObj.get("treeentryentity.scrinwaqty"))) > 0) {
						this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString(
								"第%1$s行分录入库退回数量加上生产工单“%2$s”第%3$s行报废品入库基本数量小于0，审核失败。",
								"ManuFactureorderInwarehsBillValidator_121", "scmc-mm-mdc",
								new Object[0]), j + 1, billno, manuObj.get("treeentryentity.seq")));
					}
					break;
			}

		}

	}

	/**
	 * 获取扩展插件提供的校验开关
	 * 
	 * @param newExtPlugin 扩展插件代理
	 * @return 校验项与是否启用的映射
	 */
	private Map<String,Boolean> getManuInBillVal(PluginProxy<IMftManuInBillValExt> newExtPlugin) {
		// Without a proxy, or when the plugin gives no result, an empty map comes back, which
		// inBillValExt reads as all rules enabled. Only the first result is used.
		if (newExtPlugin != null) {
			// 调用扩展插件的逻辑
			List<Object> callReplaceIfPresent = newExtPlugin.callReplaceIfPresent(p -> p.manuInBillVal());

			if (callReplaceIfPresent != null && !callReplaceIfPresent.isEmpty()) {

				// The result is cast without a check; inBillValExt later reads its values as
				// Boolean.
				return (Map<String,Boolean>)callReplaceIfPresent.get(0);
			} else {
				return new HashMap<>(16);
			}
		} else {
			return new HashMap<>(16);
		}

	}

	/**
	 * 校验项是否启用，未配置时默认启用
	 */
	private Boolean inBillValExt( String key) {
		// Returns false only when the key is present and mapped to false, so a missing key means
		// the rule is enabled. For example, a map holding only the INBILLVAL114 name mapped to
		// false disables rule 114 alone.
		Boolean flag = Boolean.TRUE;
		if (manuInBillVal.containsKey(key)&&!manuInBillVal.get(key).booleanValue()) {
			flag = Boolean.FALSE;
		}
		return flag;
	}

	/**
	 * 校验值是否为空
	 * 
	 * @param obj
	 * @return true 为空
	 */
	private boolean isNull(Object obj) {
		// A string counts as empty when it is blank after trimming, so "  " is empty. Any other
		// value is empty only when null; a null string reaches that branch because instanceof is
		// false for null.
		if (obj instanceof String) {
			return obj.toString().trim().length() == 0;
		} else {
			return obj == null;
		}
	}
	
	/**
	 * Builds the proxy for the IM_MFTMANUINBILLAUDITVALIDATE_EXT extension point. When customDeal
	 * is given, the proxy is rebuilt around it; validate passes null, so only registered plugins
	 * take part.
	 */
	public static PluginProxy<MftManuinBillAuditValidateInterface> getMftManuinPluginProxy(MftManuinBillAuditValidateInterface customDeal) {
        PluginProxy<MftManuinBillAuditValidateInterface> pluginProxy = PluginProxy.create(MftManuinBillAuditValidateInterface.class,
                "IM_MFTMANUINBILLAUDITVALIDATE_EXT");
        if (null != customDeal) {
            pluginProxy = PluginProxy.create(customDeal,
                    MftManuinBillAuditValidateInterface.class, "IM_MFTMANUINBILLAUDITVALIDATE_EXT", null);
        }
        return pluginProxy;
    }
	
	/**
	 * Returns true only when no im_mdc_mftproorder row has a billentry.srcbillnumber equal to this
	 * bill's number.
	 */
	private boolean allowUnAudit(DynamicObject bill) {
		String billno = bill.getString("billno");
		DynamicObjectCollection mftproorders = QueryServiceHelper.query("im_mdc_mftproorder","billno,billentry.srcbillnumber,billentry",
				new QFilter[] { new QFilter("billentry.srcbillnumber", "=", billno) });
		if (mftproorders.isEmpty()) {
			return true;
		}
		return false;
	}
	

}
