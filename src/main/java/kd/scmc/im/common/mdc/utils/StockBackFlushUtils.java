/*
 * Turns selected source-bill rows and component lists into generated pick or return bills, then
 * trims those bills against real-time stock, reservations, matching-rule outbound, and save,
 * submit and audit results. The filtering methods change targetBillObjs in place, removing failing
 * entry rows and any bill left empty. Each failure goes either into the shared res map, which maps
 * a component stock row to its message through setErr and stockBFMap, or, when res is null, into a
 * returned string. BackFlushArg carries state between these steps; its deletebillIdSet lets
 * backflush rule "0" drop every remaining row of a source bill that lost a row. Afterwards
 * delResLog updates source-bill backflush status and writes one log row per res key, and
 * delFaildResult rolls back bills that were saved but could not be completed.
 */
package kd.scmc.im.common.mdc.utils;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.business.core.BalManager;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.balance.BizDataType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.helper.CloseDateHelper;
import kd.scmc.im.business.helper.SupplyChainParameterHelper;
import kd.scmc.im.business.helper.api.InvRealAccQueryService;
import kd.scmc.im.business.helper.matchruleout.MatchingRuleOutHandler;
import kd.scmc.im.common.mdc.helper.AutoBackFlushHelper;
import kd.scmc.im.common.mdc.helper.BfQtyConvertHelper;
import kd.scmc.im.common.mdc.helper.InvMatchingRuleOutHelper;
import kd.scmc.im.common.mdc.helper.InvMatchingRuleOutHelperNew;
import kd.scmc.im.common.mdc.helper.NoUpdateInvFieldsHelper;
import kd.scmc.im.common.mdc.model.BackFlushArg;
import kd.scmc.im.opplugin.mdc.backflush.MyTaskBackFlushExec;
import kd.sdk.scmc.im.mdc.extpoint.IAutoBackFlushExt;

import org.apache.commons.lang.math.NumberUtils;

/**
 * Holds its helpers as static methods; the private constructor below stops other classes from
 * creating instances.
 */
public class StockBackFlushUtils {

	private static final Log logger = LogFactory.getLog(StockBackFlushUtils.class);

	private StockBackFlushUtils() {
	}

	/**
	 * Entity number of the return-order bill. setErrlog and setAuditErrlog compare the bill entity
	 * name with it to choose return-order wording instead of pick-order wording in their failure
	 * prefixes.
	 */
	private static final String IM_MDC_MFTRETURNORDER = "im_mdc_mftreturnorder";

	/**
	 * Builds a fresh option set for the unaudit, unsubmit and delete operations run in
	 * delFaildResultUnAudit, so that warnings, interactive confirmations and strict validation do
	 * not stop the cleanup of failed bills.
	 */
	public static OperateOption getOperateOption() {
		OperateOption saveOption = OperateOption.create();
		saveOption.setVariableValue("ignorewarn", String.valueOf(true));
		saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
		saveOption.setVariableValue("strictvalidation", String.valueOf(false));
		saveOption.setVariableValue("ignoreValidation", String.valueOf(true));
		saveOption.setVariableValue("WF", "false");// 不执行单据工作流
		return saveOption;
	}

	/**
	 * Sums, per composite id, the remaining return base quantity of order rows that are neither
	 * charge-off nor charged-off rows. Each id must have the form type,sourceEntryId,stockEntryId
	 * with numeric second and third parts, or parsing throws. Every input id is pre-filled with
	 * [0, null, null, null], so an id with no matching order rows still appears, with zero
	 * quantity.
	 */
	public static Map<String, List<Object>> getUnExistBFInfo(List<String> unExistEntryIds) {
		Map<String, List<Object>> res = Maps.newHashMapWithExpectedSize(unExistEntryIds.size());
		Set<Long> sourceBillEntryidSet = new HashSet<>(16);
		Set<Long> stockEntryIdSet = new HashSet<>(16);
		String entityName = "im_mdc_mftproorder";
		for (int i = 0; i < unExistEntryIds.size(); i++) {
			String unExistEntryId = unExistEntryIds.get(i);
			String[] split = unExistEntryId.split(",");
			sourceBillEntryidSet.add(Long.parseLong(split[1]));
			stockEntryIdSet.add(Long.parseLong(split[2]));

			List<Object> info = new ArrayList<>(2);
			info.add(BigDecimal.ZERO);
			info.add(null);
			info.add(null);
			info.add(null);
			res.put(unExistEntryId, info);
			// A single "G" id anywhere in the list switches the whole batch to the return-order
			// entity, so a list that mixes G with other types is queried against one entity only.
			if (StringUtils.equals("G", split[0])) {
				entityName = "im_mdc_mftreturnorder";
			}
		}
		// The source and stock entry ids are filtered as two independent IN sets. fillInfo then
		// keys each returned row by its own type,source,stock triple and overwrites the zero
		// pre-fill for every triple it finds.
		QFilter filter = new QFilter("billentry.srcbillentryid", "in", sourceBillEntryidSet);
		filter.and(new QFilter("billentry.mainbillentryid", "in", stockEntryIdSet));
		filter.and(new QFilter("ischargeoff", "=", false));
		filter.and(new QFilter("ischargeoffed", "=", false));

		DynamicObjectCollection bills = QueryServiceHelper.query(entityName,
				"billentry.srcbillentity,billentry.srcbillentryid,billentry.mainbillentryid,billentry.remainreturnbaseqty",
				new QFilter[] { filter });
		// fillInfo writes into res in place, so the returned map holds both the pre-filled entries
		// and the summed ones.
		fillInfo(bills, res);
		return res;
	}

	/**
	 * 根据入参获取生产订单入库单、组件退料数据
	 *
	 * @param unExistEntryIds
	 *            入参
	 * @param pickCache
	 *            桶
	 * @return 处理后的生产订单入库单、组件退料数据
	 */
	public static Map<String, List<Object>> getUnExistBFInfo(List<String> unExistEntryIds,
			Map<String, List<DynamicObject>> pickCache) {
		// Gives the same kind of result as the query-based overload, but takes its rows from
		// pickCache, keyed by the same composite ids, instead of querying the database. Ids that
		// fillInfo does not touch keep the two-element pre-fill [0, false]. Ids with cached rows
		// get a four-element list [sum, null, null, null].
		Map<String, List<Object>> res = Maps.newHashMapWithExpectedSize(unExistEntryIds.size());
		for (int i = 0; i < unExistEntryIds.size(); i++) {
			String unExistEntryId = unExistEntryIds.get(i);

			List<Object> info = new ArrayList<>(2);
			info.add(BigDecimal.ZERO);
			info.add(false);

			res.put(unExistEntryId, info);
		}
		DynamicObjectCollection bills = new DynamicObjectCollection();
		// A null pickCache, or ids absent from it, leave the pre-filled [0, false] entries
		// unchanged.
		if (pickCache != null) {
			for (String unExistEntryId : unExistEntryIds) {
				if (pickCache.containsKey(unExistEntryId)) {
					bills.addAll(pickCache.get(unExistEntryId));
				}
			}
		}
		fillInfo(bills, res);

		return res;
	}

	/**
	 * 生产倒冲平台，按即时库存可用数量剔除不满足的分录，全部分录不满足时整单删除<br/>
	 * 执行完后，需要将stockBFMap对应的子单放到res做为错误提示信息
	 *
	 * @param targetBillObjs
	 *            生产倒冲平台领料单
	 * @param res
	 *            保持日志出来，key为stockBF中的id，value为错误信息
	 * @param stockBFMap
	 *            id与组件清单BF的map
	 * @param backFlushArg
	 *            倒冲参数
	 */
	public static String dealInvRealbalance2(List<DynamicObject> targetBillObjs,
			Map<Object, List<DynamicObject>> stockBFMap, Map<DynamicObject, String> res, BackFlushArg backFlushArg) {
		// Works in three passes over the generated pick bills. First it drops bills in which every
		// row lacks stock, then it drops single failing rows, and under backflush rule "0" it
		// drops every row that shares a source bill with a failed row. Messages go to res through
		// setErr or, when res is null, into the returned string.
		StringBuilder sb = new StringBuilder();
		List<UpdateRule> rules = BalManager.loadUpdateRule("im_inv_realbalance");
		// The real-balance update rule for the pick-order entity tells which balance columns are
		// dimensions. If no such rule exists, get() throws NoSuchElementException.
		UpdateRule updateRule = rules.stream().filter(rule -> "im_mdc_mftproorder".equals(rule.getEntityNumber()))
				.findFirst().get();
		Set<String> dimFields = updateRule.getBalanceTB().getColsByDataType(BizDataType.DIM);
		Set<String> mainFields = updateRule.getBalanceTB().getColsByDataType(BizDataType.MAIN);
		dimFields.addAll(mainFields);
		Map<String, String> targetSrcColMap = updateRule.getTargetSrcColMap();
		// When the INV0009 parameter is enabled, the unit column is removed from the key, so rows
		// that differ only in unit share one pool of available quantity.
		boolean onlyBaseUnit = SupplyChainParameterHelper.getEnableScmParam("INV0009");
		// Copies the rule's column map before remove and retainAll, so this call leaves the loaded
		// rule's own map untouched.
		targetSrcColMap = new HashMap<>(targetSrcColMap);
		if (onlyBaseUnit) {
			targetSrcColMap.remove("unit");
		}
		// Keeps only the balance columns that are dimension or main fields. Each remaining key is
		// a balance column, and each value is the bill-entry field that feeds it.
		targetSrcColMap.keySet().retainAll(dimFields);
		// getInvRealAvbbaseqty and filterTarData both split this same comma-joined list. Both
		// therefore build their keys in the same column order, and the keys can be compared
		// directly as strings.
		String fieldstr = String.join(",", targetSrcColMap.keySet());
		Map<String, BigDecimal> invRealAvbbaseqtyMap = getInvRealAvbbaseqty(fieldstr, targetBillObjs);

		// failedMap maps a bill pk to one failure map per failing row. Each failure map holds
		// avbbaseqty, baseqty and the row's entry id, stored as both key and value.
		Map<Long, List<Map<String, Object>>> failedMap = filterTarData(invRealAvbbaseqtyMap, fieldstr, targetBillObjs,
				targetSrcColMap, backFlushArg);
		logger.info("dealInvRealbalance---failedMap--" + failedMap);
		if (failedMap == null || failedMap.isEmpty()) {
			return "";
		}
		List<DynamicObject> romoveList = new ArrayList<DynamicObject>(8);
		// ex：单据id-->取了5行数据，失败记录了3行
		for (DynamicObject targetBillObj : targetBillObjs) {
			Long id = (Long) targetBillObj.getPkValue();
			DynamicObjectCollection billEntry = targetBillObj.getDynamicObjectCollection("billentry");
			if (failedMap.containsKey(id)) {
				List<Map<String, Object>> eset = failedMap.get(id);
				// 全部分录的行都失败了，整单删除掉
				if (eset.size() == billEntry.size()) {
					romoveList.add(targetBillObj);
					// 所有行都记录错误信息
					for (DynamicObject entry : billEntry) {
						DynamicObject material = entry.getDynamicObject("material").getDynamicObject("masterid");
						String materialName = material.getString("name");
						String materialNumber = material.getString("number");
						Map<String, Object> proOrderInfo = getProOrderInfo(entry, eset);
						String entryid = entry.getPkValue().toString();
						BigDecimal baseqty = BigDecimal.ZERO;
						BigDecimal avbbaseqty = BigDecimal.ZERO;
						if (proOrderInfo.containsKey(entryid)) {
							// avbbaseqty starts at zero and takes the recorded value only when
							// that value is larger, so a negative availability such as -3 shows as
							// 0 in the message.
							BigDecimal tempAvbqty = (BigDecimal) proOrderInfo.get("avbbaseqty");
							if (avbbaseqty.compareTo(tempAvbqty) < 0) {
								avbbaseqty = tempAvbqty;
							}
							baseqty = (BigDecimal) proOrderInfo.get("baseqty");
						}
						String manubill = entry.getString("manubill");
						String format = String.format(ResManager.loadKDString(
								"库存查询结果中倒冲物料（编码：%1$s；名称：%2$s），基本数量“%3$s”，可用基本数量“%4$s”，库存不足。",
								"StockBackFlushUtils_24", "scmc-mm-mdc", new Object[0]), materialNumber, materialName,
								baseqty, avbbaseqty);
						logger.info("dealInvRealbalance---整单删除--manubill--" + manubill + format);
						// With res null the message goes into the returned text. Otherwise setErr
						// attaches it to the component stock rows that this entry matches.
						if (res == null) {
							sb.append(format);
						} else {
							setErr(entry, res, stockBFMap, format);
						}

						// Adds every source bill id of the dropped bill to deletebillIdSet; rule
						// "0" below uses the set to remove sibling rows of those source bills in
						// other bills. The set is rebuilt for each entry but holds the same ids
						// every time.
						Set<Long> srcsysbillidSet = billEntry.stream().map(p -> p.getLong("srcbillid"))
								.collect(Collectors.toSet());
						Set<Long> deletebillIdSet = backFlushArg.getDeletebillIdSet();
						if (deletebillIdSet == null) {
							deletebillIdSet = new HashSet<>(16);
						}
						deletebillIdSet.addAll(srcsysbillidSet);
						backFlushArg.setDeletebillIdSet(deletebillIdSet);
					}
				}
			}
		}
		// Dropped bills are removed only after the loop, so the list does not change while it is
		// being iterated.
		if (!romoveList.isEmpty()) {
			targetBillObjs.removeAll(romoveList);
		}

		if (targetBillObjs != null && !targetBillObjs.isEmpty()) {
			// 剔除一些行数据
			for (DynamicObject targetBillObj : targetBillObjs) {
				Long id = (Long) targetBillObj.getPkValue();
				DynamicObjectCollection billEntry = targetBillObj.getDynamicObjectCollection("billentry");
				if (failedMap.containsKey(id)) {
					List<Map<String, Object>> eset = failedMap.get(id);
					// Collects the entry ids of this bill's failing rows; those rows are removed
					// by id after the scan.
					Set<String> errorEntry = new HashSet<>(billEntry.size());
					for (DynamicObject entry : billEntry) {
						String entryid = entry.getPkValue().toString();
						Map<String, Object> proOrderInfo = getProOrderInfo(entry, eset);
						if (proOrderInfo.containsKey(entryid)) {
							DynamicObject material = entry.getDynamicObject("material").getDynamicObject("masterid");
							String materialName = material.getString("name");
							String materialNumber = material.getString("number");
							BigDecimal baseqty = BigDecimal.ZERO;
							BigDecimal avbbaseqty = BigDecimal.ZERO;
							if (proOrderInfo.containsKey(entryid)) {
								BigDecimal tempAvbqty = (BigDecimal) proOrderInfo.get("avbbaseqty");
								if (avbbaseqty.compareTo(tempAvbqty) < 0) {
									avbbaseqty = tempAvbqty;
								}
								baseqty = (BigDecimal) proOrderInfo.get("baseqty");
							}
							String manubill = entry.getString("manubill");
							String format = String.format(ResManager.loadKDString(
									"库存查询结果中倒冲物料（编码：%1$s；名称：%2$s），基本数量“%3$s”，可用基本数量“%4$s”，库存不足。",
									"StockBackFlushUtils_24", "scmc-mm-mdc", new Object[0]), materialNumber,
									materialName, baseqty, avbbaseqty);
							logger.info("dealInvRealbalance---分录删除---manubill--" + manubill + format);
							if (res == null) {
								sb.append(format);
							} else {
								setErr(entry, res, stockBFMap, format);
							}
							errorEntry.add(entryid);
						}
					}
					// Merges the source bill ids of only the failing rows into deletebillIdSet,
					// which rule "0" uses below to drop their sibling rows.
					Set<Long> deletebillIdSet = billEntry.stream()
							.filter(ee -> errorEntry.contains(ee.getPkValue().toString())).collect(Collectors.toList())
							.stream().map(p -> p.getLong("srcbillid")).collect(Collectors.toSet());
					Set<Long> deletebillIdSet2 = backFlushArg.getDeletebillIdSet();
					if (deletebillIdSet2 == null) {
						deletebillIdSet2 = new HashSet<>(16);
					}
					deletebillIdSet2.addAll(deletebillIdSet);
					backFlushArg.setDeletebillIdSet(deletebillIdSet2);
					// removeIf runs after the scan, so the entry collection does not change while
					// it is being iterated.
					billEntry.removeIf(x -> errorEntry.contains(x.getPkValue().toString()));
				}
			}

			String backFlushRule = backFlushArg.getBackFlushRule();
			// deletebillIdSet is non-null here. This branch runs only when failedMap holds a bill,
			// and both the whole-bill pass and the row pass set the set for every failed bill.
			Set<Long> deletebillIdSet = backFlushArg.getDeletebillIdSet();
			logger.info("库存查询---倒冲规则-----backFlushRule--" + backFlushRule + "------deletebillIdSet--"
					+ deletebillIdSet);
			List<DynamicObject> failed = new ArrayList<>(targetBillObjs.size());
			// Rule "0" requires a source bill to be deducted as a whole. Any row whose srcbillid
			// is in deletebillIdSet is removed from every remaining bill and given a message, and
			// bills left empty are dropped. Under any other rule value, the surviving rows of a
			// partly failed source bill stay.
			if ("0".equals(backFlushRule)) {
				// 倒冲规则为整单全部扣减，则配合整单删除
				String errorMsg = ResManager.loadKDString("库存查询，倒冲规则源单%s整单库存可用余额存在不满足的组件。",
						"StockBackFlushUtils_29", "scmc-mm-mdc", new Object[0]);

				for (DynamicObject targetBillObj : targetBillObjs) {
					Long id = (Long) targetBillObj.getPkValue();
					DynamicObjectCollection tbillEntrys = targetBillObj.getDynamicObjectCollection("billentry");
					for (DynamicObject row : tbillEntrys) {
						Long srcsysbillid = row.getLong("srcbillid");
						if (deletebillIdSet.contains(srcsysbillid)) {
							String srcbillnumber = row.getString("srcbillnumber");
							String format = String.format(errorMsg, srcbillnumber);
							if (res == null) {
								sb.append(format);
							} else {
								setErr(row, res, stockBFMap, format);
							}
						}
					}
					tbillEntrys.removeIf(x -> deletebillIdSet.contains(x.getLong("srcbillid")));
					// 分录全部剔除后整单删除
					if (tbillEntrys == null || tbillEntrys.size() <= 0) {
						failed.add(targetBillObj);
					}
				}
			}
			if (!failed.isEmpty()) {
				targetBillObjs.removeAll(failed);
			}
		}
		// Returns the collected messages. When res is non-null the string stays empty, because
		// every message went to res instead.
		return sb.toString();
	}

	/**
	 * Walks bills and rows in list order and subtracts each row's base quantity from the matching
	 * pool of available quantity, so earlier rows claim stock first and later rows see only what
	 * is left. Rows that cannot be covered are returned as failures, grouped by bill pk. The
	 * invRealAvbbaseqtyMap passed in is changed in place.
	 */
	public static Map<Long, List<Map<String, Object>>> filterTarData(Map<String, BigDecimal> invRealAvbbaseqtyMap,
			String fieldstr, List<DynamicObject> targetBillObjs, Map<String, String> targetSrcColMap,
			BackFlushArg backFlushArg) {
		Map<Long, List<Map<String, Object>>> failMap = new HashMap<>(targetBillObjs.size()); // 失败信息
		// The column order here must match the order used by getInvRealAvbbaseqty, because the two
		// keys are compared as plain strings.
		String[] split = fieldstr.split(",");
		// 仓库反控设置
		Map<String, List<Boolean>> warehouseMap = backFlushArg.getWarehouseMap();
		// 循环目标单据，再循环单据分录
		for (DynamicObject targetBillObj : targetBillObjs) {
			DynamicObject org = targetBillObj.getDynamicObject("org");
			// A bill with no org uses 0 as the org part of its key.
			Long orgid = 0L;
			if (org != null) {
				orgid = org.getLong("id");
			}
			Long pkValue = (Long) targetBillObj.getPkValue();
			DynamicObjectCollection billEntry = targetBillObj.getDynamicObjectCollection("billentry");
			List<Map<String, Object>> fialEntry = new ArrayList<>(billEntry.size());
			// The target entity's metadata supplies the default value used for fields that do not
			// update inventory.
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(targetBillObj.getDataEntityType().getName());// 目标实体元数据
			for (int i = 0; i < billEntry.size(); i++) {
				DynamicObject entry = billEntry.get(i);
				// For fields listed here, the key uses the entity's default value instead of the
				// row's own value.
				Set<String> noUpdateInvFieldSet = NoUpdateInvFieldsHelper.getNoUpdateInvFieldSet(entry);

				// 判断是否为负库存
				Boolean allowAllNegInv = isAllowAllNegInv(warehouseMap, entry, orgid);

				// Rows in a warehouse that allows negative stock are skipped completely: they
				// never fail and never draw down the shared availability.
				if (!allowAllNegInv) {
					// 查询条件，只要相同条件，就代表合并行
					StringBuilder key2 = new StringBuilder();
					for (String field : split) {
						if (targetSrcColMap.containsKey(field)) {
							String tarfield = targetSrcColMap.get(field);
							if (noUpdateInvFieldSet.contains(tarfield)) {
								Object defaultVal = NoUpdateInvFieldsHelper.getDefaultVal(entityType, field);
								key2.append(defaultVal);
								key2.append("@");
							} else {
								// The org column is taken from the bill header, not from the row.
								if ("org".equals(tarfield)) {
									key2.append(orgid);
									key2.append("@");
								} else {
									Object rdata = entry.get(tarfield);
									// Values are normalised the same way as in
									// getInvRealAvbbaseqty. Base data becomes its id, a date
									// becomes its epoch milliseconds, a string is trimmed, null
									// becomes "0", and each part is followed by "@".
									if (rdata instanceof DynamicObject) {
										DynamicObject dyData = (DynamicObject) rdata;
										Long dataid = 0L;
										if (dyData != null) {
											dataid = dyData.getLong("id");
										}
										key2.append(dataid);
									} else if (rdata instanceof Date) {
										key2.append(((Date) rdata).getTime());
									} else if (rdata instanceof String) {
										String str = (String) rdata;
										key2.append(str.trim());
									} else if (rdata == null) {
										key2.append("0");
									} else {
										key2.append(rdata);
									}
									key2.append("@");
								}
							}
						}
					}
					// For example, with the key columns org, warehouse and location in that order,
					// org 1001, warehouse 88 and an empty location give "1001@88@0@".
					String pickKey = key2.toString();
					BigDecimal baseqty = entry.getBigDecimal("baseqty");
					// 是否匹配到库存
					if (invRealAvbbaseqtyMap.containsKey(pickKey)) {
						BigDecimal avbbaseqty = invRealAvbbaseqtyMap.get(pickKey);
						logger.info("dealInvRealbalance---pickKey--" + pickKey + "--baseqty--" + baseqty);
						// Example: 10 available, and two rows needing 4 and then 7. The first row
						// leaves 6 stored. The second gives -1, so it fails with avbbaseqty 6, and
						// the pool stays at 6 for later, smaller rows.
						BigDecimal subtract = avbbaseqty.subtract(baseqty);
						logger.info("dealInvRealbalance--pickKey--" + pickKey + "--avbbaseqty--" + avbbaseqty
								+ "--subtract--" + subtract);
						// A row that needs exactly what is left passes and leaves zero in the
						// pool.
						if (subtract.compareTo(BigDecimal.ZERO) >= 0) {
							invRealAvbbaseqtyMap.put(pickKey, subtract);
						} else {
							String entryid = entry.getPkValue().toString();
							Map<String, Object> fialMap = new HashMap<>(8);
							fialMap.put("avbbaseqty", avbbaseqty);
							fialMap.put("baseqty", baseqty);
							fialMap.put(entryid, entryid);
							fialEntry.add(fialMap);
						}
					} else {
						// No inventory row with this key means zero availability, so the row fails
						// with avbbaseqty 0.
						logger.info("dealInvRealbalance---未匹配到库存--pickKey--" + pickKey);
						String entryid = entry.getPkValue().toString();
						Map<String, Object> fialMap = new HashMap<>(8);
						fialMap.put("avbbaseqty", BigDecimal.ZERO);
						fialMap.put("baseqty", baseqty);
						fialMap.put(entryid, entryid);
						fialEntry.add(fialMap);

					}
				}
			}
			// Only bills with at least one failing row get an entry, so an empty map means every
			// checked row was covered.
			if (!fialEntry.isEmpty()) {
				failMap.put(pkValue, fialEntry);
			}
		}
		return failMap;
	}

	/**
	 * 默认获取的是可用数量.
	 *
	 * @param fieldstr
	 * @param targetBillObjs
	 * @return
	 */
	public static Map<String, BigDecimal> getInvRealAvbbaseqty(String fieldstr, List<DynamicObject> targetBillObjs) {
		// Queries real-time inventory filtered only by the bills' org and material sets, then adds
		// up the available base quantity per key built from the columns in fieldstr. Inventory
		// rows that differ only in columns outside the key are combined; for example, two lots
		// with 5 and 3 available give one key with 8.
		logger.info("dealInvRealbalance--fieldstr---" + fieldstr);
		String[] split = fieldstr.split(",");
		boolean debugEnabled = logger.isDebugEnabled();
		Map<String, Object> invRealAccFilter = getInvRealAccFilter(targetBillObjs);
		InvRealAccQueryService invReal = new InvRealAccQueryService();
		List<Map<String, Object>> invQtys = invReal.invAccQueryExtForInner(invRealAccFilter);
		Map<String, BigDecimal> invQtyMap = new HashMap<>(invQtys.size());
		if (invQtys != null && !invQtys.isEmpty()) {
			for (Map<String, Object> map : invQtys) {
				BigDecimal avbbaseqty = BigDecimal.ZERO;
				// A missing avbbaseqty counts as zero; a present value is parsed from its string
				// form.
				if (map.get("avbbaseqty") != null) {
					avbbaseqty = new BigDecimal(map.get("avbbaseqty").toString());
				}
				StringBuilder key = new StringBuilder();
				for (String field : split) {
					Object fieldValue = map.get(field);
					// The normalisation mirrors filterTarData: null becomes "0", strings are
					// trimmed and dates become epoch milliseconds, so keys from both sides line
					// up.
					if (fieldValue == null) {
						key.append("0");
					} else if (fieldValue instanceof String) {
						String str = (String) fieldValue;
						key.append(str.trim());
					} else if (fieldValue instanceof Date) {
						key.append(((Date) fieldValue).getTime());
					} else {
						key.append(map.get(field));
					}
					key.append("@");
				}
				String invkey = key.toString();
				// Adds the running total when a key has been seen before, so repeated keys
				// accumulate instead of replacing each other.
				if (invQtyMap.containsKey(invkey)) {
					BigDecimal avbbaseqty2 = invQtyMap.get(invkey);
					if (debugEnabled) {
						logger.debug(
								"dealInvRealbalance---invkey--" + invkey + "--前avbbaseqty--" + avbbaseqty2 + "---后avbbaseqty--" + avbbaseqty);
					}
					avbbaseqty = avbbaseqty.add(avbbaseqty2);
				}
				invQtyMap.put(invkey, avbbaseqty);
			}

		}
		logger.info("dealInvRealbalance--invQtyMap---" + invQtyMap);
		return invQtyMap;
	}

	/**
	 * Sums, per type,sourceEntryId,stockEntryId triple, the absolute remaining return base
	 * quantity of the given rows, then writes [sum, null, null, null] into res under that triple,
	 * replacing any pre-filled entry. Example: two rows for "A,101,202" with -2 and 3 give 5.
	 */
	private static void fillInfo(DynamicObjectCollection bills, Map<String, List<Object>> res) {
		Map<String, List<BigDecimal>> qtyRes = new HashMap<>();
		boolean debugEnabled = logger.isDebugEnabled();
		for (DynamicObject bill : bills) {
			// The type letter comes from the row's srcbillentity through getSourceBillType, so it
			// must agree with the letters the caller used in its composite ids.
			String sourcebillentry = getSourceBillType(bill);
			String sourcebillentryid = bill.getString("billentry.srcbillentryid");
			String stockentryid = bill.getString("billentry.mainbillentryid");
			BigDecimal baseqty = bill.getBigDecimal("billentry.remainreturnbaseqty").abs();

			String idStr = sourcebillentry + "," + sourcebillentryid + "," + stockentryid;
			if (debugEnabled) {
				logger.debug("fillInfo--idStr--" + idStr + "---baseqty--" + baseqty);
			}
			List<BigDecimal> info;
			if (qtyRes.get(idStr) == null) {
				info = new ArrayList<>();
			} else {
				info = qtyRes.get(idStr);
			}
			info.add(baseqty);
			qtyRes.put(idStr, info);
		}

		for (Map.Entry<String, List<BigDecimal>> result : qtyRes.entrySet()) {
			String key = result.getKey();
			List<BigDecimal> value = result.getValue();
			BigDecimal qty = BigDecimal.ZERO;
			for (int i = 0; i < value.size(); i++) {
				qty = qty.add(value.get(i));
			}
			List<Object> info = new ArrayList<>(2);
			info.add(qty);
			info.add(null);
			info.add(null);
			info.add(null);
			if (debugEnabled) {
				logger.debug("fillInfo--key--" + key + "---qty--" + qty);
			}
			res.put(key, info);
		}

	}

	/**
	 * Maps a source entity name to the one-letter type used in composite ids and log rows. An
	 * unknown entity and the manufacture in-bill both give "A". getEntity does the reverse
	 * mapping.
	 */
	public static String getSourceBillType(DynamicObject stockEntry) {
		String sourcebillentry = "A";
		if ("im_mdc_mftmanuinbill".equals(stockEntry.getString("billentry.srcbillentity"))) {
			sourcebillentry = "A";
		} else if ("pom_mftorderreport".equals(stockEntry.getString("billentry.srcbillentity"))) {
			sourcebillentry = "B";
		} else if ("sfc_processreportbill".equals(stockEntry.getString("billentry.srcbillentity"))) {
			sourcebillentry = "C";
		} else if ("sfc_protransferbill".equals(stockEntry.getString("billentry.srcbillentity"))) {
			sourcebillentry = "D";
		} else if ("sfc_manftech".equals(stockEntry.getString("billentry.srcbillentity"))) {
			sourcebillentry = "F";
		} else if ("im_mdc_mftreturnbill".equals(stockEntry.getString("billentry.srcbillentity"))) {
			sourcebillentry = "G";
		} else if ("prop_mftorderreport".equals(stockEntry.getString("billentry.srcbillentity"))) {
			sourcebillentry = "H";
		} else if ("prop_processreportbill".equals(stockEntry.getString("billentry.srcbillentity"))) {
			sourcebillentry = "I";
		}
		return sourcebillentry;
	}

	/**
	 * Returns true when any comma-separated element equals index. A non-numeric element makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	public static boolean getSelectEntry(int index, String[] split) {
		for (int i = 0; i < split.length; i++) {
			if (Integer.parseInt(split[i]) == index) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Fifteen columns in the same order as the parameter array built by the batch form of
	 * setLogBillEntry; changing one side means changing the other.
	 */
	private static final String insertSql = "insert into t_im_mdc_bflogentry (fid, fentryid,fsourcebillentry, fsourcebillno, fbillseq, fbiztime,fproductid,fmaterialid,fmaterielmasterid,fbfstatus,fbfres,fsourcebillentryid,fstockid,fsourcebillid,fstockentryid) values (?, ?, ?, ?, ?,?, ?, ?, ?, ?,?, ?, ?, ?, ?)";

	/**
	 * 更新源单倒冲状态并写倒冲日志分录
	 *
	 * @param res
	 * @param string
	 * @param backFlushLogid
	 */
	public static void delResLog(Map<DynamicObject, String> res, String string, Long backFlushLogid) {
		// Batch form: updates source-bill backflush status, then inserts one log entry row per res
		// entry directly with SQL under an existing log header id, then runs the after-log
		// extension point.
		long start = System.currentTimeMillis();
		updateBFStatus(res);
		logger.info("生产倒冲平台更新倒冲状态结束，耗时：" + (System.currentTimeMillis() - start));
		List<Object[]> params = new ArrayList<>(res.size());
		DBRoute route = new DBRoute("scm");
		// Generates exactly res.size() entry ids in advance. The index moves forward with the map
		// iteration, so each entry gets its own id.
		long[] genLongIds = DB.genLongIds("t_im_mdc_bflogentry", res.size());

		List<String> unExistEntryIds = new ArrayList<>();
		int index = 0;
		for (Map.Entry<DynamicObject, String> result : res.entrySet()) {
			setLogBillEntry(result, backFlushLogid, unExistEntryIds, string, params, genLongIds[index]);
			index++;
		}
		if (!params.isEmpty()) {
			// Writes everything in one batch insert on the scm route; nothing is written when res
			// is empty.
			DB.executeBatch(route, insertSql, params);
		}
		afterBackFlushWriteLog(res, backFlushLogid);
	}

	/**
	 * 更新源单倒冲状态并新建倒冲日志
	 *
	 * @param res
	 * @param string
	 */
	public static String delResLog(Map<DynamicObject, String> res, String string) {
		// Updates status on the source bills first, then creates a new log header, adds one entry
		// per res key, saves it once and returns the new log id as a string.
		long start = System.currentTimeMillis();
		logger.info("生产倒冲平台---updateBFStatus--" + res);
		updateBFStatus(res);
		logger.info("生产倒冲平台更新倒冲状态结束，耗时：" + (System.currentTimeMillis() - start));

		ORM orm = ORM.create();
		DynamicObject backFlushLog = orm.newDynamicObject("im_mdc_backflushlog");
		// 把主键指定为自定义生成方式
		IDataEntityType type = backFlushLog.getDataEntityType();
		DBRoute rt = new DBRoute(type.getDBRouteKey());
		SequenceReader seqReader = new SequenceReader(rt);
		// 主键的赋值依赖数据状态
		seqReader.autoSetPrimaryKey(new DynamicObject[] { backFlushLog }, type);

		backFlushLog.set("billstatus", "C");
		// billno is built from the primary key, so it must be set after autoSetPrimaryKey; for
		// example, pk 123 gives billno "mo123".
		backFlushLog.set("billno", "mo" + backFlushLog.getPkValue());
		backFlushLog.set("createtime", TimeServiceHelper.now());
		backFlushLog.set("modifytime", TimeServiceHelper.now());
		backFlushLog.set("creator", UserServiceHelper.getCurrentUser("id"));
		backFlushLog.set("modifier", UserServiceHelper.getCurrentUser("id"));
		List<String> unExistEntryIds = new ArrayList<>();
		for (Map.Entry<DynamicObject, String> result : res.entrySet()) {
			setLogBillEntry(result, backFlushLog, unExistEntryIds, string);
		}
		// Saves the header and all its entries together in one call.
		SaveServiceHelper.save(new DynamicObject[] { backFlushLog });
		Long logpkid = (Long) backFlushLog.getPkValue();
		afterBackFlushWriteLog(res, logpkid);
		return logpkid.toString();
	}

	/**
	 * Groups the res keys by their sourcebillentry letter and updates backflush status with one
	 * call per source entity. Entry ids are parsed with NumberUtils.toLong, so a non-numeric value
	 * becomes 0. Keys of type D or F, or of any letter not listed, are not updated here.
	 */
	private static void updateBFStatus(Map<DynamicObject, String> res) {
		List<Object> entryIdList_a = new ArrayList<>(10);
		List<Object> entryIdList_b = new ArrayList<>(10);
		List<Object> entryIdList_c = new ArrayList<>(10);
		List<Object> entryIdList_g = new ArrayList<>(10);
		List<Object> entryIdList_h = new ArrayList<>(10);
		List<Object> entryIdList_i = new ArrayList<>(10);
		for (Map.Entry<DynamicObject, String> result : res.entrySet()) {
			DynamicObject key = result.getKey();
			String sourcebillentry = key.getString("sourcebillentry");
			String sourcebillentryid = key.getString("sourcebillentryid");
			if ("A".equals(sourcebillentry)) {
				entryIdList_a.add(NumberUtils.toLong(sourcebillentryid));
				continue;
			}
			if ("B".equals(sourcebillentry)) {
				entryIdList_b.add(NumberUtils.toLong(sourcebillentryid));
				continue;
			}
			if ("C".equals(sourcebillentry)) {
				entryIdList_c.add(NumberUtils.toLong(sourcebillentryid));
				continue;
			}
			if ("G".equals(sourcebillentry)) {
				entryIdList_g.add(NumberUtils.toLong(sourcebillentryid));
				continue;
			}
			if ("H".equals(sourcebillentry)) {
				entryIdList_h.add(NumberUtils.toLong(sourcebillentryid));
				continue;
			}
			if ("I".equals(sourcebillentry)) {
				entryIdList_i.add(NumberUtils.toLong(sourcebillentryid));
				continue;
			}
		}
		if (!entryIdList_a.isEmpty()) {
			AutoBackFlushUtils.updateBFStatusByEntryId(entryIdList_a, "im_mdc_mftmanuinbill");
		}
		if (!entryIdList_b.isEmpty()) {
			AutoBackFlushUtils.updateBFStatusByEntryId(entryIdList_b, "pom_mftorderreport");
		}
		if (!entryIdList_c.isEmpty()) {
			AutoBackFlushUtils.updateBFStatusByEntryId(entryIdList_c, "sfc_processreportbill");
		}
		if (!entryIdList_g.isEmpty()) {
			AutoBackFlushUtils.updateBFStatusByEntryId(entryIdList_g, "im_mdc_mftreturnbill");
		}
		if (!entryIdList_h.isEmpty()) {
			AutoBackFlushUtils.updateBFStatusByEntryId(entryIdList_h, "prop_mftorderreport");
		}
		if (!entryIdList_i.isEmpty()) {
			AutoBackFlushUtils.updateBFStatusByEntryId(entryIdList_i, "prop_processreportbill");
		}
	}

	/**
	 * 更新倒冲状态
	 *
	 * @param unExistEntryIds
	 * @param bfclose
	 *            A 倒冲关闭；B 取消倒冲关闭
	 * @return
	 */
	public static Map<String, List<Object>> updateStockBFInfo(List<String> unExistEntryIds, String bfclose) {
		// Loads the middle-table stock records that match the given composite ids and sets bfclose
		// to true for "A" or to false for "B". Any other value leaves bfclose as it is, but the
		// records are still saved.
		Map<String, List<Object>> unExistRes = new HashMap<>(16);
		Set<String> sourceBillEntrySet = new HashSet<>(16);
		Set<Long> sourceBillEntryidSet = new HashSet<>(16);
		Set<Long> stockEntryIdSet = new HashSet<>(16);
		for (int i = 0; i < unExistEntryIds.size(); i++) {
			String[] split = unExistEntryIds.get(i).split(",");
			sourceBillEntrySet.add(split[0]);
			sourceBillEntryidSet.add(Long.parseLong(split[1]));
			stockEntryIdSet.add(Long.parseLong(split[2]));
		}
		// The three id parts are filtered as independent IN sets, so a record whose parts come
		// from different ids is also loaded.
		QFilter filter = new QFilter("sourcebillentry", "in", sourceBillEntrySet);
		filter.and(new QFilter("sourcebillentryid", "in", sourceBillEntryidSet));
		filter.and(new QFilter("stockentryid", "in", stockEntryIdSet));
		DynamicObject[] bills = BusinessDataServiceHelper.load("im_mdc_backflushstock",
				"sourcebillentry,sourcebillentryid,stockentryid,actissuebfqty,bfclose", new QFilter[] { filter });
		for (DynamicObject bill : bills) {
			String sourcebillentry = bill.getString("sourcebillentry");
			String sourcebillentryid = bill.getString("sourcebillentryid");
			String stockentryid = bill.getString("stockentryid");
			String idStr = sourcebillentry + "," + sourcebillentryid + "," + stockentryid;
			List<Object> list = unExistRes.get(idStr);
			if (list != null) {
				bill.set("actissuebfqty", list.get(0));
			}
			if ("A".equals(bfclose)) {
				bill.set("bfclose", true);
			} else if ("B".equals(bfclose)) {
				bill.set("bfclose", false);
			}
		}
		SaveServiceHelper.update(bills);
		return unExistRes;
	}

	/**
	 * info maps a source entry id (the key) to its production order entry id (the value). For each
	 * key whose order has a component list, one composite id is built per component row and passed
	 * with "B", which sets bfclose to false on the matching middle-table records.
	 */
	public static void batchBackFlushClose(Map<Object, Object> info, String bill, String entityName) {
		List<String> existEntryIds = new ArrayList<>(8);
		// 收集生产订单分录id
		Set<Object> orderEntryId = Sets.newHashSetWithExpectedSize(info.size());
		for (Map.Entry<Object, Object> entry : info.entrySet()) {
			orderEntryId.add(entry.getValue());
		}
		// 查询对应的组件清单
		Map<Object, DynamicObject> stocks = getStockDym(orderEntryId, entityName);

		for (Map.Entry<Object, Object> entry : info.entrySet()) {
			// 生产订单分录id，需要去倒冲平台中找对应的组件清单行
			DynamicObject stockDym = stocks.get(entry.getValue());
			if (stockDym != null) {
				DynamicObjectCollection stockEntry = stockDym.getDynamicObjectCollection("stockentry");
				for (int j = 0; j < stockEntry.size(); j++) {
					// The composite id has the form bill,sourceEntryId,componentRowPk, which is
					// the layout updateStockBFInfo splits.
					existEntryIds.add(bill + "," + entry.getKey() + ","
							+ stockEntry.get(j).getPkValue().toString());
				}
			}
		}
		// 更新中间表的倒冲关闭标识
		updateStockBFInfo(existEntryIds, "B");
	}

	/**
	 * Turns one res entry into a log entry row on the in-memory header. In "unbackflush" mode,
	 * "success" becomes status C with a blank message and anything else becomes D. In "backflush"
	 * mode, "success" gives A, "E" gives E and any other value gives B; an empty value becomes the
	 * manual-stop text and "E" becomes the partial text. Any other mode keeps the status
	 * "success".
	 */
	private static void setLogBillEntry(Map.Entry<DynamicObject, String> result, DynamicObject backFlushLog,
			List<String> unExistEntryIds, String string) {
		DynamicObject key = result.getKey();
		String value = result.getValue();

		String bfstatus = "success";

		if ("unbackflush".equals(string)) {
			// 处理倒冲取消时日志用
			if ("success".equals(value)) {
				bfstatus = "C";
			} else {
				bfstatus = "D";
			}
			if ("success".equals(value)) {
				value = ResManager.loadKDString(" ", "StockBackFlushUtils_1", "scmc-mm-mdc", new Object[0]);
			}
		} else if ("backflush".equals(string)) {
			// 处理倒冲时日志用
			if ("success".equals(value)) {
				bfstatus = "A";
			} else {
				bfstatus = "B";
			}
			if ("E".equals(value)) {
				bfstatus = "E";
			}
			if ("".equals(value)) {
				value = ResManager.loadKDString("手工终止任务。", "StockBackFlushUtils_0", "scmc-mm-mdc", new Object[0]);
			} else if ("success".equals(value)) {
				value = ResManager.loadKDString(" ", "StockBackFlushUtils_1", "scmc-mm-mdc", new Object[0]);
			} else if ("E".equals(value)) {
				value = ResManager.loadKDString("库存不足，部分倒冲。", "StockBackFlushUtils_2", "scmc-mm-mdc",
						new Object[0]);
			}
		}

		String sourcebillentry = key.getString("sourcebillentry");
		String sourcebillentryid = key.getString("sourcebillentryid");
		String stockentryid = key.getString("stockentryid");
		unExistEntryIds.add(sourcebillentry + "," + sourcebillentryid + "," + stockentryid);

		DynamicObjectCollection billEntrys = backFlushLog.getDynamicObjectCollection("billentry");
		DynamicObject billEntry = ORM.create().newDynamicObject("im_mdc_backflushlog.billentry");
		billEntry.set("bfstatus", bfstatus);
		billEntry.set("sourcebillentry", key.get("sourcebillentry"));
		billEntry.set("sourcebillno", key.get("sourcebillno"));
		billEntry.set("billseq", key.get("billseq"));
		billEntry.set("biztime", key.get("biztime"));
		billEntry.set("materialid", key.get("materialid"));
		billEntry.set("productid", key.get("productid"));
		billEntry.set("materielmasterid", key.get("materielmasterid"));
		// Messages longer than 1000 characters are cut to their first 990 characters plus "...",
		// so a 1500-character message is stored as 993 characters.
		if (value.length() > 1000) {
			logger.info("倒冲信息超长记录：" + value);
			billEntry.set("bfres", value.substring(0, 990) + "...");
		} else {
			billEntry.set("bfres", value);
		}
		billEntry.set("sourcebillentryid", key.get("sourcebillentryid"));
		billEntry.set("stockid", key.get("stockid"));
		billEntry.set("sourcebillid", key.get("sourcebillid"));
		billEntry.set("stockentryid", key.get("stockentryid"));
		billEntrys.add(billEntry);
	}

	/**
	 * Builds the SQL parameters for one log row in insertSql column order. Unlike the object form,
	 * "unbackflush" treats an empty value, not "success", as status C. The default status is
	 * empty, and the backflush "E" text is different.
	 */
	private static void setLogBillEntry(Map.Entry<DynamicObject, String> result, Long backFlushLogid,
			List<String> unExistEntryIds, String string, List<Object[]> params, long entryid) {
		DynamicObject key = result.getKey();
		String value = result.getValue();

		String bfstatus = "";

		if ("unbackflush".equals(string)) {
			// 处理倒冲取消时日志用
			if ("".equals(value)) {
				bfstatus = "C";
			} else {
				bfstatus = "D";
			}
		} else if ("backflush".equals(string)) {
			// 处理倒冲时日志用
			if ("success".equals(value)) {
				bfstatus = "A";
			} else {
				bfstatus = "B";
			}
			if ("E".equals(value)) {
				bfstatus = "E";
			}
			if ("".equals(value)) {
				value = ResManager.loadKDString("手工终止任务。", "StockBackFlushUtils_0", "scmc-mm-mdc", new Object[0]);
			} else if ("success".equals(value)) {
				value = ResManager.loadKDString(" ", "StockBackFlushUtils_1", "scmc-mm-mdc", new Object[0]);
			} else if ("E".equals(value)) {
				value = ResManager.loadKDString("本次倒冲数量大于库存数量，部分倒冲成功。",
						"MyTaskBackFlushExec_19", "scmc-mm-mdc", new Object[0]);
			}
		}

		String sourcebillentry = key.getString("sourcebillentry");
		// Base-data keys are reduced to their id, or 0 when the key holds nothing, because the SQL
		// columns take plain ids.
		Long productid = key.get("productid") == null ? 0L : key.getDynamicObject("productid").getLong("id");
		Long materialid = key.get("materialid") == null ? 0L : key.getDynamicObject("materialid").getLong("id");
		Long materielmasterid = key.get("materielmasterid") == null ? 0L
				: key.getDynamicObject("materielmasterid").getLong("id");

		if (value.length() > 1000) {
			logger.info("倒冲信息超长记录：" + value);
			value = value.substring(0, 990) + "...";
		}
		// The element order must stay aligned with the columns of insertSql.
		Object[] param = { backFlushLogid, entryid, sourcebillentry, key.get("sourcebillno"), key.get("billseq"),
				key.get("biztime"), productid, materialid, materielmasterid, bfstatus, value,
				key.get("sourcebillentryid"), key.get("stockid"), key.get("sourcebillid"), key.get("stockentryid") };
		params.add(param);
	}

	/**
	 * 等待即时库存更新完成
	 *
	 * @param billIds
	 *            待查询的单据id
	 * @param backFlushArg
	 *            参数
	 */
	public static void waitRealInvBalUpdate(final List<Object> billIds, BackFlushArg backFlushArg) {

		// Polls the asynchronous balance queue until no im_inv_realbalance update is pending for
		// these bills or waitLimit seconds have passed, sleeping waitInterval milliseconds between
		// polls (500 when that value is zero or negative). Example: a limit of 3 and an interval
		// of 500 give checks at about 0, 500, and so on up to 3000 ms, so at most seven polls.
		Integer waitLimitParam = backFlushArg.getWaitLimit();
		// An empty bill list, or a limit of zero or less, means no waiting at all.
		if (billIds.isEmpty() || waitLimitParam <= 0) {
			return;
		}

		QFilter billF = new QFilter("billid", "in", billIds);
		billF.and("bal", "=", "im_inv_realbalance");

		long startTime = TimeServiceHelper.getTimeStamp();

		int waitTimeLimit = waitLimitParam * 1000;// 毫秒

		int interval = backFlushArg.getWaitInterval();
		interval = interval <= 0 ? 500 : interval;

		boolean updating;
		long waitTime;
		boolean isTimeOut;
		while (true) {

			updating = QueryServiceHelper.exists("bal_part_async_bills", billF.toArray());

			long nowTime = TimeServiceHelper.getTimeStamp();
			waitTime = nowTime - startTime;

			isTimeOut = waitTime >= waitTimeLimit;

			if (updating && !isTimeOut) {

				try {
					Thread.sleep(interval);
				} catch (InterruptedException e) {
					// Ignore
				}
			} else {
				break;
			}
		}

		// If updating is still true at this point, the loop ended by timeout with updates still
		// pending.
		logger.info("等待即时库存更新完成，耗时：waitTime==>{}ms, updating==>{}, isTimeOut==>{}", waitTime, updating,
				isTimeOut);
	}

	/**
	 * Returns real-balance base quantity keyed by "material,warehouse,location,org" ids. An input
	 * string is read only when it splits into exactly four parts.
	 */
	public Map<String, BigDecimal> getWareHouseQty() {
		Set<String> wareHouseMater = new HashSet<>();
		Set<Long> materialSet = new HashSet<>();
		Set<Long> warehouseSet = new HashSet<>();
		Set<Long> locationSet = new HashSet<>();
		Set<Long> orgSet = new HashSet<>();
		for (String wareHouse : wareHouseMater) {
			String[] split = wareHouse.split(",");
			if (split.length == 4) {
				materialSet.add(Long.parseLong(split[0]));
				warehouseSet.add(Long.parseLong(split[1]));
				locationSet.add(Long.parseLong(split[2]));
				orgSet.add(Long.parseLong(split[3]));
			}
		}
		QFilter filter = new QFilter("material", "in", materialSet);
		filter.and(new QFilter("warehouse", "in", warehouseSet));
		filter.and(new QFilter("location", "in", locationSet));
		filter.and(new QFilter("org", "in", orgSet));
		DynamicObjectCollection bills = QueryServiceHelper.query("im_inv_realbalance",
				"org,material,warehouse,location,baseqty", new QFilter[] { filter });
		Map<String, BigDecimal> wareHouseMap = Maps.newHashMapWithExpectedSize(bills.size());
		for (DynamicObject bill : bills) {
			wareHouseMap.put(bill.getString("material") + "," + bill.getString("warehouse") + ","
					+ bill.getString("location") + "," + bill.getString("org"), bill.getBigDecimal("baseqty"));
		}
		return wareHouseMap;
	}

	/**
	 * Loads component lists for the given order entry ids, filtered on component rows with
	 * isbackflush "B" or "C", and maps each order entry pk to its component list. Lists with no
	 * order entry are dropped, and a later list with the same order entry replaces an earlier one.
	 */
	public static Map<Object, DynamicObject> getStockDym(Set<Object> orderEntryId, String stockEntityName) {
		long start = System.currentTimeMillis();
		logger.info("getStockDym---stockEntityName---" + stockEntityName);
		DynamicObject[] stockArray = BusinessDataServiceHelper.load(stockEntityName, getStockSelects(),
				new QFilter[] { new QFilter("orderentryid", "in", orderEntryId),
								new QFilter("stockentry.isbackflush", "in", new String[] { "B", "C" }) });
		logger.info("生产倒冲平台load组件清单，耗时：" + (System.currentTimeMillis() - start));
		Map<Object, DynamicObject> stockMap = new HashMap<>(stockArray.length);
		for (int i = 0; i < stockArray.length; i++) {
			DynamicObject orderEntry = stockArray[i].getDynamicObject("orderentryid");
			if (orderEntry != null) {
				stockMap.put(orderEntry.getPkValue(), stockArray[i]);
			}
		}
		return stockMap;
	}

	/**
	 * Loads production orders with the given filters and keys each one by the pk of the value at
	 * treeentryentity.seq; a later order with the same key replaces an earlier one.
	 */
	public static Map<Object, DynamicObject> getMftOrderDym(List<QFilter> mOrderQf) {

		DynamicObject[] stockArray = BusinessDataServiceHelper.load("pom_mftorder", getMftOrderSelects(),
				mOrderQf.toArray(new QFilter[mOrderQf.size()]));
		Map<Object, DynamicObject> stockMap = new HashMap<>(stockArray.length);
		for (int i = 0; i < stockArray.length; i++) {
			stockMap.put(stockArray[i].getDynamicObject("treeentryentity.seq").getPkValue(), stockArray[i]);
		}
		return stockMap;
	}

	/**
	 * Field list for component lists. getBFBillInfo, its filters, sfcFilter and getCanBFQty read
	 * fields from it, such as beginworkbf, processseq, oprno, qtytype, demandqty and
	 * entrytracknumber.
	 */
	public static String getStockSelects() {
		return "orderno,baseunitid,mftdeptorgid,orderentryid,orderentryid.bizstatus,baseqty,"
			   + "transactiontypeid,transactiontypeid.returnbackflush,"
			   + "productid,productmasterid,stockentry,stockentry.backflushtime,stockentry.isbackflush,"
			   + "stockentry.issuemode,stockentry.materialunitid,stockentry.supplyorgid,"
			   + "stockentry.warehouseid,stockentry.demandqty,stockentry.qtytype,stockentry.supplymode,"
			   + "stockentry.supplierid,stockentry.location,stockentry.childauxpropertyid,"
			   + "stockentry.unissueqty,stockentry.cansendqty,stockentry.materielmasterid,"
			   + "stockentry.actissueqty,stockentry.entryconfiguredcode,stockentry.overissuecontrl,"
			   + "stockentry.processseq,stockentry.oprno,stockentry.beginworkbf,bdproject,"
			   + "stockentry.batchno,org,stockentry.entrybdproject,stockentry.entrywbs,"
			   + "stockentry.entrytracknumber,stockentry.entryrequiretype";
	}

	private static String getMftOrderSelects() {
		return "billno,id,org,treeentryentity.seq,treeentryentity.producttype,treeentryentity.material,treeentryentity.unit,treeentryentity.producedept,treeentryentity.qty,treeentryentity.baseunit,treeentryentity.baseqty";
	}

	/**
	 * Splits the bills by org id, runs the matching-rule outbound once per org group, and joins
	 * the returned messages. The group order follows HashMap iteration and is not fixed.
	 */
	public static String handleMatchingRule(List<DynamicObject> targetBillObjs, String pagecachebfinvqty,
			Map<Object, List<DynamicObject>> stockBFMap, Map<DynamicObject, String> res, BackFlushArg backFlushArg) {
		// 根据组织id分区处理
		Map<Long, List<DynamicObject>> orgIdOutBillDycsMap = new HashMap<>(16);
		for (DynamicObject targetBillObj : targetBillObjs) {
			List<DynamicObject> tmpBillDycs = orgIdOutBillDycsMap.computeIfAbsent(MDCDyObjUtil.getBaseId(targetBillObj, "org"),
					k -> new ArrayList<>(16));
			tmpBillDycs.add(targetBillObj);
		}
		StringBuilder msgSb = new StringBuilder();
		for (List<DynamicObject> billDycs : orgIdOutBillDycsMap.values()) {
			String errSb = doHandleMatchingRule(billDycs, pagecachebfinvqty, stockBFMap, res, backFlushArg);
			msgSb.append(errSb);
		}
		return msgSb.toString();

	}

	/**
	 * Handles one org group. It assigns primary keys and drops zero-quantity rows. If the entity
	 * has an inventory query config, it merges all rows into one cloned bill for the new
	 * matching-rule helper; otherwise it runs the older per-bill helper. The list must be
	 * non-empty, which handleMatchingRule guarantees because every group holds at least one bill.
	 */
	private static String doHandleMatchingRule(List<DynamicObject> targetBillObjs, String pagecachebfinvqty,
			Map<Object, List<DynamicObject>> stockBFMap, Map<DynamicObject, String> res, BackFlushArg backFlushArg) {
		List<DynamicObject> failed = new ArrayList<>(targetBillObjs.size());
		StringBuilder sb = new StringBuilder();
		// 给主键赋值
		IDataEntityType type = targetBillObjs.get(0).getDataEntityType();
		DBRoute rt = new DBRoute(type.getDBRouteKey());
		SequenceReader seqReader = new SequenceReader(rt);
		// Primary keys must exist before filterZeroQty and the maps below run, because rows are
		// tracked by pk and bills by header id.
		seqReader.autoSetPrimaryKey(targetBillObjs, type);
		logger.info("倒冲平台匹配规则出库逻辑开始---targetBillObjs.size()----" + targetBillObjs.size());
		// 领料数量为0，剔除，记录错误
		filterZeroQty(targetBillObjs, stockBFMap, res, sb, backFlushArg);

		if (targetBillObjs != null && !targetBillObjs.isEmpty()) {
			logger.info(
					"倒冲平台匹配规则出库filterZeroQty过滤后--targetBillObjs.size()----" + targetBillObjs.size());
			String billname = targetBillObjs.get(0).getDataEntityType().getName();
			logger.info("倒冲平台匹配规则出库逻辑查询库存配置---" + billname);
			// A non-empty config selects the new path; a null or empty result falls back to the
			// older per-bill logic.
			Map<Object, DynamicObject> cfgs = MatchingRuleOutHandler.getInvQueryCfgs(billname, "billentry",
					"matchingruleout");
			// 合并单据
			DynamicObject materialReqOutBill = targetBillObjs.get(0);
			// The clone of the first bill becomes one carrier that holds the rows of every bill in
			// the group, so the new helper sees all rows at once. entryAndPkidMap lets it find
			// each row's own bill again.
			CloneUtils cloneUtils = new CloneUtils(false, false);
			DynamicObject dynamicObjectNew = (DynamicObject) cloneUtils.clone(materialReqOutBill);
			DynamicObjectCollection tbillEntrys2 = (DynamicObjectCollection) dynamicObjectNew.get("billentry");
			// 隔离：entryid和表头id的映射
			Map<Long, Long> entryAndPkidMap = new HashMap<>(targetBillObjs.size());
			Map<Long, DynamicObject> tarDyMap = new HashMap<>(targetBillObjs.size());
			for (int j = 0; j < targetBillObjs.size(); j++) {
				DynamicObject targetBillObj = targetBillObjs.get(j);
				Long pkid = (Long) targetBillObj.getPkValue();
				tarDyMap.put(pkid, targetBillObj);
				DynamicObjectCollection tbillEntry = targetBillObj.getDynamicObjectCollection("billentry");
				for (DynamicObject row : tbillEntry) {
					Long rowid = (Long) row.getPkValue();
					entryAndPkidMap.put(rowid, pkid);
				}
				// The clone already holds the first bill's rows, so only the bills from index 1
				// onward are appended.
				if (j > 0) {
					tbillEntrys2.addAll(tbillEntry);
				}
			}
			if (cfgs != null && !cfgs.isEmpty()) {
				logger.info("倒冲：新匹配规则出库逻辑");
				String invAccQueryForMatchingRuleNew = InvMatchingRuleOutHelperNew
						.invAccQueryForMatchingRuleNew(dynamicObjectNew, pagecachebfinvqty, stockBFMap, res, entryAndPkidMap, tarDyMap, backFlushArg);

				// The group list is rebuilt from tarDyMap, so afterwards it holds whatever bills
				// the helper left there, in HashMap order.
				targetBillObjs.clear();
				for (Map.Entry<Long, DynamicObject> tMap : tarDyMap.entrySet()) {
					targetBillObjs.add(tMap.getValue());
				}

				// The zero-quantity messages collected by filterZeroQty are appended after the
				// helper's own messages.
				String filterZero = sb.toString();
				if (StringUtils.isNotBlank(filterZero)) {
					invAccQueryForMatchingRuleNew += filterZero;
				}
				return invAccQueryForMatchingRuleNew;
			} else {
				logger.info("倒冲：旧匹配规则出库逻辑，先不处理。");
				for (int j = 0; j < targetBillObjs.size(); j++) {
					DynamicObject targetBillObj = targetBillObjs.get(j);
					DynamicObject org = targetBillObj.getDynamicObject("org");
					if (org == null) {
						continue;
					}
					DynamicObjectCollection tbillEntrys = targetBillObj.getDynamicObjectCollection("billentry");
					Map<String, Object> matchingRule = InvMatchingRuleOutHelper.invAccQueryForMatchingRule(tbillEntrys,
							org.getPkValue(), pagecachebfinvqty, stockBFMap, res);
					// A successful match that returns rows replaces the bill's entries. A success
					// with no rows, or a failure, drops the bill.
					if ((Boolean) matchingRule.get("success")) {
						DynamicObjectCollection entry = (DynamicObjectCollection) matchingRule.get("result");
						if (entry != null && entry.size() > 0) {
							targetBillObj.set("billentry", entry);
						} else {
							failed.add(targetBillObj);
						}
					} else {
						failed.add(targetBillObj);
						String mes = String.format(ResManager.loadKDString("匹配规则出库失败：%s", "StockBackFlushUtils_3",
								"scmc-mm-mdc", new Object[0]), matchingRule.get("message").toString());
						// With res null, the first failure message is returned at once and the
						// later bills in the group are not processed.
						if (res == null) {
							return mes;
						} else {
							for (DynamicObject entry : tbillEntrys) {
								setErr(entry, res, stockBFMap, mes);
							}
						}
					}
				}
				targetBillObjs.removeAll(failed);
				return "";
			}
		} else {
			return sb.toString();
		}
	}

	/**
	 * Marks each stock BF row listed under the row's mainbillentryid whose sourcebillentryid
	 * equals the row's srcbillentryid. A message gets a trailing "。" unless it already ends with
	 * one, is "success" in any case, or is the partial marker "E". stockBFMap must hold the row's
	 * mainbillentryid, or iterating the missing list throws NullPointerException.
	 */
	public static void setErr(DynamicObject entry, Map<DynamicObject, String> res,
			Map<Object, List<DynamicObject>> stockBFMap, String string) {
		Object stockEntryId = entry.get("mainbillentryid");
		// 来源单据分录id
		Object srcEntryId = entry.get("srcbillentryid");
		// Example: "库存不足" becomes "库存不足。". An empty string stays empty, because lastIndexOf
		// returns -1, which equals its length minus one.
		if (!"success".equalsIgnoreCase(string) && !"E".equals(string)
				&& string.lastIndexOf("。") != (string.length() - 1)) {
			string = string + "。";
		}
		List<DynamicObject> list = stockBFMap.get(stockEntryId);
		for (DynamicObject stockBFDym : list) {
			// The match uses Object.equals on the raw values, so the component's sourcebillentryid
			// and the row's srcbillentryid must be the same Java type; a Long 5 does not equal the
			// String "5".
			if (stockBFDym.get("sourcebillentryid").equals(srcEntryId)) {
				// A later message for the same component replaces an earlier one.
				res.put(stockBFDym, string);
			}
		}
	}

	/**
	 * Runs only when pagecachebfinvqty is "true". Each row that passes invQtyValidateAlertMsg is
	 * checked against real-time stock: a row with some stock but not enough is cut down to that
	 * stock, and a row with none adds a message. Any message drops the whole bill and tags all its
	 * rows with the joined text. Bills without an org, and rows that fail validation, are passed
	 * over without a message.
	 */
	public static void handleInvQty(List<DynamicObject> targetBillObjs, String pagecachebfinvqty,
			Map<Object, List<DynamicObject>> stockBFMap, Map<DynamicObject, String> res) {
		if ("true".equals(pagecachebfinvqty)) {
			List<DynamicObject> failed = new ArrayList<>(targetBillObjs.size());
			for (DynamicObject targetBillObj : targetBillObjs) {
				StringBuilder alertMsg = new StringBuilder();
				DynamicObject org = targetBillObj.getDynamicObject("org");
				if (org == null) {
					continue;
				}
				DynamicObjectCollection billEntry = targetBillObj.getDynamicObjectCollection("billentry");
				for (int i = 0; i < billEntry.size(); i++) {
					DynamicObject entry = billEntry.get(i);
					String confirmMsg = invQtyValidateAlertMsg(entry);
					if (confirmMsg.isEmpty()) {
						Map<String, Object> params = getInvQtyParams(entry, org);
						alertMsg.append(setInvQty(params, entry, i + 1, stockBFMap, res));
					}
				}
				if (!"".equals(alertMsg.toString())) {
					failed.add(targetBillObj);
					for (DynamicObject entry : billEntry) {
						// Repeating this for each row gives the same result every time. The first
						// pass turns the trailing "；" into "。" and later passes replace "。" with
						// "。", so every row gets the same text.
						setErr(entry, res, stockBFMap, alertMsg.length() > 0
								? alertMsg.deleteCharAt(alertMsg.length() - 1).append("。").toString()
								: alertMsg.toString());
					}
				}
			}
			targetBillObjs.removeAll(failed);
		}
	}

	private static String setInvQty(Map<String, Object> params, DynamicObject entry, int seq,
			Map<Object, List<DynamicObject>> stockBFMap, Map<DynamicObject, String> res) {
		// Queries stock for one row and reads only the first result. If stock is above zero but
		// below baseqty, the row's base, unit and second-unit quantities are set to the available
		// values and its components are marked "E". If stock is zero or less, or nothing is found,
		// a message with the row's seq is returned. If stock covers the row, nothing changes and
		// "" is returned. Example: baseqty 10 with 6 available gives baseqty 6.
		InvRealAccQueryService invReal = new InvRealAccQueryService();
		List<Map<String, Object>> invQtys = invReal.invAccQueryExtForInner(params);
		String resStr = "";
		DynamicObject material = entry.getDynamicObject("material").getDynamicObject("masterid");
		String materialName = material.getString("name");
		String materialNumber = material.getString("number");
		logger.info("查询即时库存" + materialName + materialNumber + params.toString() + "结果：" + invQtys.toString());
		if (invQtys != null && !invQtys.isEmpty()) {
			Map<String, Object> map = invQtys.get(0);
			BigDecimal avbbaseqty = BigDecimal.ZERO;
			if (map.get("avbbaseqty") != null) {
				avbbaseqty = new BigDecimal(map.get("avbbaseqty").toString());
			}
			BigDecimal baseqty = entry.getBigDecimal("baseqty");
			if (baseqty.compareTo(avbbaseqty) > 0 && avbbaseqty.compareTo(BigDecimal.ZERO) > 0) {
				entry.set("baseqty", map.get("avbbaseqty"));
				entry.set("qtyunit2nd", map.get("avbbtndqty"));
				entry.set("qty", map.get("avbbqty"));
				if (res != null) {
					setErr(entry, res, stockBFMap, "E");
				}
			} else if (avbbaseqty.compareTo(BigDecimal.ZERO) <= 0) {
				resStr = String.format(ResManager.loadKDString("分录第%1$s行倒冲物料%2$s（%3$s），库存数量≤0；",
						"StockBackFlushUtils_4", "scmc-mm-mdc", new Object[0]), seq, materialName, materialNumber);
			}
		} else {
			resStr = String.format(
					ResManager.loadKDString("分录第%1$s行倒冲物料%2$s（%3$s），库存数量≤0；", "StockBackFlushUtils_4", "scmc-mm-mdc", new Object[0]),
					seq, materialName, materialNumber);
		}
		return resStr;

	}

	/**
	 * Returns an empty string when the row has a material, a unit, a non-zero qty and all six
	 * outbound inventory fields. Otherwise it returns the "不能为空" text followed by the missing
	 * field names joined by "、". A missing material returns its own message before anything else
	 * is checked. Example: no unit and no outowner give "不能为空计量单位、出库货主".
	 */
	private static String invQtyValidateAlertMsg(DynamicObject entry) {
		DynamicObject material = entry.getDynamicObject("material");
		if (Objects.isNull(material)) {
			return ResManager.loadKDString("物料为空", "StockBackFlushUtils_5", "scmc-mm-mdc", new Object[0]);
		}

		Object unit = entry.get("unit");
		BigDecimal qty = entry.getBigDecimal("qty");
		Object outInvType = entry.get("outinvtype");
		Object outInvStatus = entry.get("outinvstatus");
		Object outOwnerType = entry.get("outownertype");
		Object outOwner = entry.get("outowner");
		Object outKeeperType = entry.get("outkeepertype");
		Object outKeeper = entry.get("outkeeper");

		StringBuilder alertMsg = new StringBuilder();
		if (null == unit || BigDecimal.ZERO.compareTo(qty) == 0 || null == outInvType || null == outInvStatus
				|| null == outOwnerType || null == outOwner || null == outKeeperType || null == outKeeper) {
			if (null == unit) {
				if (alertMsg.length() > 0) {
					alertMsg.append('、');
				}
				alertMsg.append(ResManager.loadKDString("计量单位", "StockBackFlushUtils_6", "scmc-mm-mdc", new Object[0]));
			}
			if (BigDecimal.ZERO.compareTo(qty) == 0) {
				if (alertMsg.length() > 0) {
					alertMsg.append('、');
				}
				alertMsg.append(ResManager.loadKDString("数量", "StockBackFlushUtils_7", "scmc-mm-mdc", new Object[0]));
			}
			if (null == outInvType) {
				if (alertMsg.length() > 0) {
					alertMsg.append('、');
				}
				alertMsg.append(ResManager.loadKDString("出库库存类型", "StockBackFlushUtils_8", "scmc-mm-mdc", new Object[0]));
			}
			if (null == outInvStatus) {
				if (alertMsg.length() > 0) {
					alertMsg.append('、');
				}
				alertMsg.append(ResManager.loadKDString("出库库存状态", "StockBackFlushUtils_9", "scmc-mm-mdc", new Object[0]));
			}
			if (null == outOwnerType) {
				if (alertMsg.length() > 0) {
					alertMsg.append('、');
				}
				alertMsg.append(
						ResManager.loadKDString("出库货主类型", "StockBackFlushUtils_10", "scmc-mm-mdc", new Object[0]));
			}
			if (null == outOwner) {
				if (alertMsg.length() > 0) {
					alertMsg.append('、');
				}
				alertMsg.append(ResManager.loadKDString("出库货主", "StockBackFlushUtils_11", "scmc-mm-mdc", new Object[0]));
			}
			if (null == outKeeperType) {
				if (alertMsg.length() > 0) {
					alertMsg.append('、');
				}
				alertMsg.append(
						ResManager.loadKDString("出库保管者类型", "StockBackFlushUtils_12", "scmc-mm-mdc", new Object[0]));
			}
			if (null == outKeeper) {
				if (alertMsg.length() > 0) {
					alertMsg.append('、');
				}
				alertMsg.append(ResManager.loadKDString("出库保管者", "StockBackFlushUtils_13", "scmc-mm-mdc", new Object[0]));
			}

			String msg = ResManager.loadKDString("不能为空", "StockBackFlushUtils_14", "scmc-mm-mdc", new Object[0]);
			alertMsg.insert(0, msg);
		}

		if (alertMsg.length() > 0) {
			return alertMsg.toString();
		}
		return alertMsg.toString();
	}

	/**
	 * Builds the {"data": {...}} request for one row for the inventory query service. Org,
	 * material master, unit, inventory type and status, and owner and keeper with their types are
	 * always present. Warehouse, location, auxiliary property, lot, base unit, second unit and
	 * project are added only when set. Reference fields are passed as {"id": value}; the two types
	 * and the lot are passed as plain strings.
	 */
	public static Map<String, Object> getInvQtyParams(DynamicObject entry, DynamicObject org) {
		LinkedHashMap<String, Object> params = new LinkedHashMap<>(16);
		LinkedHashMap<String, Object> orgParams = new LinkedHashMap<>(1);
		orgParams.put("id", org.getPkValue());
		params.put("org", orgParams);
		// Inventory is keyed by the material master, so the row's material is resolved to its
		// masterid first.
		DynamicObject material = entry.getDynamicObject("material").getDynamicObject("masterid");
		LinkedHashMap<String, Object> materialParams = new LinkedHashMap<>(1);
		materialParams.put("id", material.getPkValue());
		params.put("material", materialParams);
		DynamicObject unit = entry.getDynamicObject("unit");
		Object outInvType = entry.get("outinvtype");
		Object outInvStatus = entry.get("outinvstatus");
		String outOwnerType = entry.getString("outownertype");
		Object outOwner = entry.get("outowner");
		String outKeeperType = entry.getString("outkeepertype");
		Object outKeeper = entry.get("outkeeper");

		LinkedHashMap<String, Object> unitParams = new LinkedHashMap<>(1);
		unitParams.put("id", unit.getPkValue());
		params.put("unit", unitParams);
		LinkedHashMap<String, Object> invtypeParams = new LinkedHashMap<>(1);
		invtypeParams.put("id", getId(outInvType));
		params.put("invtype", invtypeParams);
		LinkedHashMap<String, Object> invstatusParams = new LinkedHashMap<>(1);
		invstatusParams.put("id", getId(outInvStatus));
		params.put("invstatus", invstatusParams);
		params.put("ownertype", outOwnerType);
		LinkedHashMap<String, Object> outOwnerParams = new LinkedHashMap<>(1);
		outOwnerParams.put("id", getId(outOwner));
		params.put("owner", outOwnerParams);
		params.put("keepertype", outKeeperType);
		LinkedHashMap<String, Object> outKeeperParams = new LinkedHashMap<>(1);
		outKeeperParams.put("id", getId(outKeeper));
		params.put("keeper", outKeeperParams);

		DynamicObject warehouse = entry.getDynamicObject("warehouse");
		if (warehouse != null) {
			LinkedHashMap<String, Object> warehouseParams = new LinkedHashMap<>(1);
			warehouseParams.put("id", warehouse.getPkValue());
			params.put("warehouse", warehouseParams);
		}

		DynamicObject location = entry.getDynamicObject("location");
		if (location != null) {
			LinkedHashMap<String, Object> locationParams = new LinkedHashMap<>(1);
			locationParams.put("id", location.getPkValue());
			params.put("location", locationParams);
		}

		Object auxpty = entry.get("auxpty");
		// The auxiliary property may come as base data or as a raw Long id; either form is skipped
		// when its string form is "0".
		if (auxpty instanceof DynamicObject && !"0".equals(auxpty.toString())) {
			LinkedHashMap<String, Object> auxptyParams = new LinkedHashMap<>(1);
			auxptyParams.put("id", ((DynamicObject) auxpty).getPkValue());
			params.put("auxpty", auxptyParams);
		} else if (auxpty instanceof Long && !"0".equals(auxpty.toString())) {
			LinkedHashMap<String, Object> auxptyParams = new LinkedHashMap<>(1);
			auxptyParams.put("id", (Long) auxpty);
			params.put("auxpty", auxptyParams);
		}

		String lotnumber = entry.getString("lotnumber");
		if (!lotnumber.isEmpty()) {
			params.put("lotnum", lotnumber);
		}

		DynamicObject baseunit = entry.getDynamicObject("baseunit");
		if (baseunit != null) {
			LinkedHashMap<String, Object> baseunitParams = new LinkedHashMap<>(1);
			baseunitParams.put("id", baseunit.getPkValue());
			params.put("baseunit", baseunitParams);
		}
		Object unit2nd = entry.get("unit2nd");
		if (unit2nd != null) {
			LinkedHashMap<String, Object> unit2ndParams = new LinkedHashMap<>(1);
			unit2ndParams.put("id", getId(unit2nd));
			params.put("unit2nd", unit2ndParams);
		}

		Object project = entry.get("project");
		if (project instanceof DynamicObject && !"0".equals(project.toString())) {
			LinkedHashMap<String, Object> projectParams = new LinkedHashMap<>(1);
			projectParams.put("id", ((DynamicObject) project).getPkValue());
			params.put("project", projectParams);
		} else if (project instanceof Long && !"0".equals(project.toString())) {
			LinkedHashMap<String, Object> projectParams = new LinkedHashMap<>(1);
			projectParams.put("id", (Long) project);
			params.put("project", projectParams);
		}
		Map<String, Object> newParams = new HashMap<>(16);
		newParams.put("data", params);
		return newParams;
	}

	/**
	 * Reduces a reference to a Long id. Base data gives its "id", a Long is kept as it is, and
	 * null or any other type, such as a String, gives 0.
	 */
	private static Object getId(Object outKeeper) {
		if (outKeeper == null) {
			return 0L;
		} else if (outKeeper instanceof DynamicObject) {
			return ((DynamicObject) outKeeper).getLong("id");
		} else if (outKeeper instanceof Long) {
			return outKeeper;
		} else {
			return 0L;
		}
	}

	/**
	 * Finds, for each production or outsourcing order referenced by the bills' entries, the
	 * transaction type record used for return-backflush decisions. The first object's entity name
	 * picks the order entity, the entry field holding the order id and the transaction entity, so
	 * all objs are expected to share that entity. Orders whose transaction type cannot be loaded
	 * are left out of the result.
	 */
	public static Map<Long, DynamicObject> getTransMap(DynamicObject[] objs,String selectProperties) {
		Set<Long> orderIdSet = new HashSet<>(16);
		Set<Long> transIdSet = new HashSet<>(16);
		String orderEntity = "";
		String orderFiled = "";
		String tranEntity = "";
		Map<Long, DynamicObject> orderTransMap = new HashMap<>(16);

		if(objs == null || objs.length == 0){
			return orderTransMap;
		}
		String name = objs[0].getDataEntityType().getName();
		if ("im_mdc_omcmplinbill".equals(name)) {
			orderEntity = "om_mftorder";
			tranEntity = "mpdm_transactproduct";
			orderFiled = "manubillid";
			selectProperties += ",returnbackflush";
		} else if ("im_mdc_mftmanuinbill".equals(name) || "im_mdc_mftreturnbill".equals(name)) {

			orderEntity = "pom_mftorder";
			// Production domain "E" on the first object switches every order lookup to the prop
			// order entity.
			if("E".equals(objs[0].getString("productiondomain"))){
				orderEntity = "prop_mftorder";
			}
			tranEntity = "mpdm_transactproduct";
			orderFiled = "mainbillid";
		} else if ("im_mdc_ominbill".equals(name)) {
			orderEntity = "pm_om_purorderbill";
			tranEntity = "mpdm_transactout";
			orderFiled = "mainbillid";
		}

		for (DynamicObject obj : objs) {
			DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("billentry");
			for (DynamicObject entry : entryCol) {
				Long mainbillid = entry.getLong(orderFiled);
				orderIdSet.add(mainbillid);
			}
		}

		Map<Long, DynamicObject> transMap = new HashMap<>(16);
		if (orderIdSet.isEmpty()){
			return orderTransMap;
		}

		Map<Long, Long> map = new HashMap<>(16);
		DataSet orderDataSet = QueryServiceHelper.queryDataSet("queryTransactionType", orderEntity, "id,transactiontype",
																new QFilter[]{new QFilter("id", "in", orderIdSet)}, "id");
		// The DataSet is closed in finally, so the query cursor is released even if reading
		// throws.
		try {
			while (orderDataSet.hasNext()) {
				Row row = orderDataSet.next();
				map.put(row.getLong("id"), row.getLong("transactiontype"));
			}
		} finally {
			if (orderDataSet != null) {
				orderDataSet.close();
			}
		}
		transIdSet.addAll(map.values());
		// 查询事务类型的反冲倒冲标识
		if (!transIdSet.isEmpty()) {
			// Transaction types are loaded from cache by id and then re-keyed by their Long pk.
			Map<Object, DynamicObject> tranLoads = BusinessDataServiceHelper.loadFromCache(tranEntity,
					selectProperties + ",returnbackflush",
					new QFilter[]{new QFilter("id", "in", transIdSet)});

			for(Map.Entry<Object, DynamicObject> tranLoadDy : tranLoads.entrySet()){
				DynamicObject tranLoad = tranLoadDy.getValue();
				transMap.put((Long)tranLoad.getPkValue(),tranLoad);
			}

			// Joins order id to transaction type id to transaction record; orders whose type id
			// has no loaded record are skipped.
			map.forEach((k, v) -> {
				if (transMap.containsKey(v)) {
					orderTransMap.put(k, transMap.get(v));
				}
			});
		}
		return orderTransMap;
	}

	/**
	 * Reverse of getSourceBillType: maps a type letter to its source entity. "E" and any unknown
	 * letter give an empty string.
	 */
	public static String getEntity(String sourcebillentry) {
		if ("A".equals(sourcebillentry)) {
			return "im_mdc_mftmanuinbill";
		} else if ("B".equals(sourcebillentry)) {
			return "pom_mftorderreport";
		} else if ("C".equals(sourcebillentry)) {
			return "sfc_processreportbill";
		} else if ("D".equals(sourcebillentry)) {
			return "sfc_protransferbill";
		} else if ("F".equals(sourcebillentry)) {
			return "sfc_manftech";
		} else if ("G".equals(sourcebillentry)) {
			return "im_mdc_mftreturnbill";
		} else if ("H".equals(sourcebillentry)) {
			return "prop_mftorderreport";
		} else if ("I".equals(sourcebillentry)) {
			return "prop_processreportbill";
		}
		return "";

	}

	/**
	 * 组装源单和组件清单数据
	 *
	 * @param bills
	 *            源单
	 * @param sourcebill
	 *            源单类型
	 * @param model
	 *            过滤界面
	 * @param entityName
	 *            源单实体名
	 * @return 数据
	 */
	public static List<List<Object>> getBFBillInfo(DynamicObjectCollection bills, String sourcebill, IDataModel model,
			String entityName) {
		List<List<Object>> gridList = new ArrayList<List<Object>>(16);
		String orderEntryIdName = "billentry.mainbillentryid";
		String stockEntityName = "pom_mftstock";
		String backFlushTimeName = "A";// 业务活动
		if ("A".equals(sourcebill) || "G".equals(sourcebill)) {
			orderEntryIdName = "billentry.mainbillentryid";
			backFlushTimeName = "A";
		} else if ("B".equals(sourcebill) || "C".equals(sourcebill) || "H".equals(sourcebill) || "I".equals(sourcebill)) {
			if("prop_mftorderreport".equals(entityName) || "prop_processreportbill".equals(entityName)){
				stockEntityName = "prop_mftstock";
			}
			orderEntryIdName = "sumentry.mftentryid";
			backFlushTimeName = "B";
		} else if ("D".equals(sourcebill)) {
			orderEntryIdName = "outentryentity.manufactureentryid.id";
			backFlushTimeName = "B";
		} else if ("F".equals(sourcebill)) {
			orderEntryIdName = "mftentryseq";
			backFlushTimeName = "A,B";
		}
		logger.info("getBFBillInfo---stockEntityName---"+stockEntityName+"---entityName--"+entityName);
		// 收集生产订单分录id
		Set<Object> orderEntryId = new HashSet<>(bills.size());
		for (int i = 0; i < bills.size(); i++) {
			orderEntryId.add(bills.get(i).getLong(orderEntryIdName));
			// For A and G only the first bill's production domain is checked; a value of "E"
			// switches all component lookups to the prop stock entity.
			if ("A".equals(sourcebill) || "G".equals(sourcebill)) {
				if (i == 0) {
					String productiondomain = bills.get(i).getString("productiondomain");
					if ("E".equals(productiondomain)) {
						stockEntityName = "prop_mftstock";
					}
				}
			}
		}
		// 进行扩展点处理
		beforeQueryStockExt(bills, entityName, orderEntryId, stockEntityName);

		// 查询个数超过上限，认为查询数据量过大，直接报错，不再处理。
		Object querymax = getMftproorderSystemObj("im_mdc_mftproorder", "querymax");
		// The row limit comes from the querymax system attribute. A missing or non-numeric value,
		// including the empty string returned when the attribute is absent, keeps 200000.
		int batchMax = 200000;
		if (!Objects.isNull(querymax) && NumberUtils.isNumber(querymax.toString())) {
			batchMax = Integer.parseInt(querymax.toString());
		}
		// Component lists are keyed by order entry pk, which is looked up below using each bill's
		// order entry id as a long.
		Map<Object, DynamicObject> stocks = getStockDym(orderEntryId, stockEntityName);

		for (int i = 0; i < bills.size(); i++) {
			DynamicObject reportDym = bills.get(i);
			long orderEntryid = reportDym.getLong(orderEntryIdName);
			// 判断组件清单是否存在
			DynamicObject stockDym = stocks.get(orderEntryid);
			if (stockDym != null) {
				if (getStockDymFilterRes(stockDym, model)) {
					DynamicObjectCollection stockEntry = stockDym.getDynamicObjectCollection("stockentry");
					boolean transactiontype = stockDym.getBoolean("transactiontypeid.returnbackflush");
					for (int j = 0; j < stockEntry.size(); j++) {
						// 需求数量限制
						BigDecimal demandqty = stockEntry.get(j).getBigDecimal("demandqty");
						// Component rows with zero demand are never backflushed.
						if (demandqty.compareTo(BigDecimal.ZERO) == 0) {
							continue;
						}
						String backflushtime = stockEntry.get(j).getString("backflushtime");
						String isbackflush = stockEntry.get(j).getString("isbackflush");
						// 发料方式
						String issuemode = stockEntry.get(j).getString("issuemode");
						String qtytype = stockEntry.get(j).getString("qtytype");
						// A component row qualifies only if all of these hold: its backflush time
						// is allowed for this source type, isbackflush is "B", the issue mode is
						// not "C", it passes the material and operation filters, and its
						// beginworkbf flag is true for F and false for every other type. For
						// return bills (G), rows with qtytype "B" are left out, and so is every
						// row when the order's transaction type does not allow return backflush.
						if (Arrays.asList(backFlushTimeName.split(",")).contains(backflushtime)
								&& "B".equals(isbackflush)
								&& !"C".equals(issuemode) && getFilterRes(stockEntry.get(j), model)
								&& sfcFilter(reportDym, sourcebill, stockEntry.get(j))
								&& (("A,B".equals(backFlushTimeName)
										&& stockEntry.get(j).getBoolean("beginworkbf"))
										|| (!"A,B".equals(backFlushTimeName)
										&& !stockEntry.get(j).getBoolean("beginworkbf")))
								&& !("G".equals(sourcebill) && ("B".equals(qtytype) || !transactiontype))) {
							// The form's track number, project and WBS filters are checked last.
							if (getstockEntryFilterRes(stockEntry.get(j), model)) {
								// Each grid row holds the source bill row, the component row and
								// the component list, in that order.
								List<Object> obj = new ArrayList<>(3);
								obj.add(bills.get(i));
								obj.add(stockEntry.get(j));
								obj.add(stockDym);
								gridList.add(obj);
								// The limit is passed at batchMax + 1 rows, for example at row
								// 200001 with the default. The grid is then cleared and a business
								// exception stops the query.
								if (gridList.size() > batchMax) {
									gridList.clear();
									throw new KDBizException(ResManager.loadKDString("查询数据过多，请缩小查询范围。",
											"StockBackFlushUtils_21", "scmc-mm-mdc", new Object[0]));
								}
							}
						}
					}
				}
			}
		}
		return gridList;
	}

	/**
	 * With a model and a non-empty material selection, the component's material master must equal
	 * one of the selected values. No model, or no selection, lets every row through.
	 */
	private static boolean getFilterRes(DynamicObject stockEntryDym, IDataModel model) {
		if (model != null) {
			DynamicObjectCollection materials = (DynamicObjectCollection) model.getValue("materialidmain");
			if (materials != null && materials.size() > 0) {
				DynamicObject materialId = stockEntryDym.getDynamicObject("materielmasterid");
				for (DynamicObject material : materials) {
					if (materialId != null && materialId.getPkValue()
							.equals(material.getDynamicObject("fbasedataid").getPkValue())) {
						return true;
					}
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Applies the form's production department filter. Unless closeorder is ticked, it also
	 * excludes component lists whose order entry has bizstatus "C". A null model passes
	 * everything.
	 */
	private static boolean getStockDymFilterRes(DynamicObject stockDym, IDataModel model) {
		if (model != null) {
			DynamicObject producedept = (DynamicObject) model.getValue("producedept");
			boolean closeOrder = (boolean) model.getValue("closeorder");
			if (producedept != null) {
				DynamicObject mftdeptorgid = stockDym.getDynamicObject("mftdeptorgid");
				if (mftdeptorgid == null
						|| !mftdeptorgid.getPkValue().equals(producedept.getPkValue())) {
					return false;
				}
			}
			return closeOrder || !"C".equals(stockDym.getString("orderentryid.bizstatus"));
		}
		return true;
	}

	/**
	 * Each filter set on the form (track number, project, WBS) must match the component row's own
	 * value. A row with no value fails any filter that is set, and filters left empty are ignored.
	 */
	private static boolean getstockEntryFilterRes(DynamicObject entryRow, IDataModel model) {
		if (model != null) {
			if (model.getValue("tracknumber") != null) {
				DynamicObject tracknumber = (DynamicObject) model.getValue("tracknumber");
				if (entryRow.get("entrytracknumber") == null) {
					return false;
				}
				DynamicObject entryTrackNumber = entryRow.getDynamicObject("entrytracknumber");
				if (!entryTrackNumber.getPkValue().equals(tracknumber.getPkValue())) {
					return false;
				}
			}

			// 项目
			if (model.getValue("projectmain") != null) {
				DynamicObject projectmain = (DynamicObject) model.getValue("projectmain");
				if (entryRow.get("entrybdproject") == null) {
					return false;
				}
				DynamicObject entryProject = entryRow.getDynamicObject("entrybdproject");
				if (!entryProject.getPkValue().equals(projectmain.getPkValue())) {
					return false;
				}
			}

			// 项目任务 wbs
			if (model.getValue("wbs") != null) {
				DynamicObject wbs = (DynamicObject) model.getValue("wbs");
				if (entryRow.get("entrywbs") == null) {
					return false;
				}
				DynamicObject entrywbs = entryRow.getDynamicObject("entrywbs");
				return entrywbs.getPkValue().equals(wbs.getPkValue());
			}
		}
		return true;
	}

	public static String getMftInBillSelects() {
		return "id,billno,productiondomain,billentry.id,billentry.mainbillnumber,"
			   + "billentry.mainbillid,billentry.mainbillentity,billentry.mainbillentryseq,"
			   + "billentry.mainbillentryid,billentry.baseqty,billentry.remainreturnbaseqty,"
			   + "billentry.returnbaseqty,billentry.materialmasterid,"
			   + "billentry.backflushstatus,billentry.seq,biztime,billentry.baseunit";
	}

	public static String getMftOrderReportSelects() {
		return "id,billno,sumentry.id,sumentry.manufacturenun,sumentry.manufacturerow,"
			   + "sumentry.mftentryid,sumentry.completbsqty,sumentry.seq,reportdate,sumentry.baseunit";
	}

	public static String getSfcReportSelects() {
		// The space in "sumentry.manufactureentryid sumentry.mftentryid" reads manufactureentryid
		// under the name sumentry.mftentryid, the field getBFBillInfo reads for C reports.
		return "id,billno,sumentry.id,sumentry.manufacturenun,sumentry.manufacturerow,"
			   + "sumentry.manufactureentryid sumentry.mftentryid,sumentry.completqty,sumentry.completbaseqty,"
			   + "sumentry.seq,reportdate,sumentry.oprunit,sumentry.baseunit,"
			   + "sumentry.processseq,sumentry.oprno,sumentry.oprentry";
	}

	public static String getSfcProtransSelects() {
		return "id,billno,outentryentity.id,outentryentity.seq,"
			   + "outentryentity.manufactureentryid.id,outentryentity.transferbaseqty,"
			   + "outentryentity.outprocessid,bizdate,outentryentity.outprocessid.oprparent,"
			   + "outentryentity.outprocessid.oprno";
	}

	public static String getSfcManftechSelects() {
		return "id,billno,mftentryseq,baseqty,createtime,oprentryentity.id,oprentryentity.seq,oprentryentity.oprparent,oprentryentity.oprno";
	}

	/**
	 * Maps the unit's precision account to a BigDecimal rounding mode: "1" is half-up, "2" is
	 * down, "3" is up, and any other value is also up. getCanBFQty uses this to round the
	 * component quantity.
	 */
	private static int getRoundType(DynamicObject unit) {
		String precisionAccount = unit.getString("precisionaccount");
		int roundType = BigDecimal.ROUND_UP;
		switch (precisionAccount) {
		case "1": // 四舍五入
			roundType = BigDecimal.ROUND_HALF_UP;
			break;
		case "2": // 舍位
			roundType = BigDecimal.ROUND_DOWN;
			break;
		case "3": // 进位
			roundType = BigDecimal.ROUND_UP;
			break;
		default:
			break;
		}
		return roundType;
	}

	/**
	 * List分组 target 源list num list长度
	 */
	public static <T> List<List<T>> subList(List<T> target, int num) {
		// Splits target into consecutive views of num elements each, with the last view holding
		// the remainder; a list no longer than num comes back as the only element. Example: 10
		// items with num 4 give [0,4), [4,8) and [8,10); 8 items with num 4 give [0,4), [4,8) and
		// an empty [8,8).
		List<List<T>> listArr = new ArrayList<List<T>>(10);

		List<T> subList;
		if (target.size() > num) {
			int number = target.size() / num;
			for (int i = 1; i <= number; i++) {
				// List.subList returns views backed by target, so changes to target show up in the
				// chunks.
				subList = target.subList(num * (i - 1), num * (i));
				listArr.add(subList);
			}
			subList = target.subList(num * number, target.size());
			listArr.add(subList);
		} else {
			listArr.add(target);
		}

		return listArr;
	}

	/**
	 * Groups rows by sourcebillid and packs whole groups into batches, so a source bill is never
	 * split across batches. A new batch starts when adding a group would exceed eventbatchnum.
	 * Example with limit 5 and groups of 3, 2 and 4: [3 + 2], then [4]. A group larger than the
	 * limit still goes into a single batch. The group order follows the groupingBy map and is not
	 * fixed.
	 */
	public static List<List<DynamicObject>> subListBySrc(List<DynamicObject> selectEntryList, int eventbatchnum) {
		Map<Long, List<DynamicObject>> collect = selectEntryList.stream()
				.collect(Collectors.groupingBy(x -> x.getLong("sourcebillid")));

		List<List<DynamicObject>> pushList = new ArrayList<>(eventbatchnum);
		int index = 0;
		for (Map.Entry<Long, List<DynamicObject>> tempmap : collect.entrySet()) {
			List<DynamicObject> rowSrcLst = new ArrayList<>(eventbatchnum);
			List<DynamicObject> sourceBillList = tempmap.getValue();
			// 同一源单的行放在同一批，批内数量超过限定值时新开一批
			if (pushList.isEmpty()) {
				rowSrcLst = new ArrayList<>(eventbatchnum);
				pushList.add(rowSrcLst);
			}
			rowSrcLst = pushList.get(index);

			if (rowSrcLst.size() > eventbatchnum || rowSrcLst.size() + sourceBillList.size() > eventbatchnum) {
				rowSrcLst = new ArrayList<>(eventbatchnum);
				pushList.add(rowSrcLst);
				index++;
				rowSrcLst = pushList.get(index);
			}
			rowSrcLst.addAll(sourceBillList);
		}
		logger.info("pushList-----" + pushList.size() + "------selectEntryList.size()---" + selectEntryList.size());
		return pushList;
	}

	/**
	 * 处理保存、提交的错误记录
	 *
	 * @param saveResult
	 *            操作返回结果
	 * @param targetBillObjs
	 *            目标单据
	 * @param stockBFMap
	 *            source组件清单行map
	 * @param res
	 *            日志暂存
	 * @param opStr
	 *            操作名称
	 */
	public static void setErrlog(OperationResult saveResult, List<DynamicObject> targetBillObjs,
			Map<Object, List<DynamicObject>> stockBFMap, Map<DynamicObject, String> res, String opStr) {
		// If fewer bills succeeded than were sent, each bill missing from the success pks is
		// removed. All its rows are tagged with the operation prefix plus that bill's message from
		// getMesMap, or the overall message when none is keyed to it. The list must be non-empty,
		// because the entity name is read from its first bill.
		String name = targetBillObjs.get(0).getDataEntityType().getName();
		String info = "";
		if ("save".equals(opStr)) {
			info = ResManager.loadKDString("保存领料单失败：", "StockBackFlushUtils_15", "scmc-mm-mdc", new Object[0]);
			if (IM_MDC_MFTRETURNORDER.equals(name)) {
				info = ResManager.loadKDString("保存退料单失败：", "StockBackFlushUtils_31", "scmc-mm-mdc", new Object[0]);
			}
		} else if ("submit".equals(opStr)) {
			info = ResManager.loadKDString("提交领料单失败：", "StockBackFlushUtils_16", "scmc-mm-mdc", new Object[0]);
			if (IM_MDC_MFTRETURNORDER.equals(name)) {
				info = ResManager.loadKDString("提交退料单失败：", "StockBackFlushUtils_32", "scmc-mm-mdc", new Object[0]);
			}
		} else if ("audit".equals(opStr)) {
			info = ResManager.loadKDString("审核领料单失败：", "StockBackFlushUtils_17", "scmc-mm-mdc", new Object[0]);
			if (IM_MDC_MFTRETURNORDER.equals(name)) {
				info = ResManager.loadKDString("审核退料单失败：", "StockBackFlushUtils_33", "scmc-mm-mdc", new Object[0]);
			}
		}

		List<Object> successPkIds = saveResult.getSuccessPkIds();
		List<DynamicObject> failed = new ArrayList<>(targetBillObjs.size());
		if (successPkIds.size() < targetBillObjs.size()) {
			// 获取错误消息
			Map<Object, String> mesMap = getMesMap(saveResult);
			// 处理错误信息
			for (DynamicObject targetBillObj : targetBillObjs) {
				if (!successPkIds.contains(targetBillObj.getPkValue())) {
					failed.add(targetBillObj);
					DynamicObjectCollection tbillEntrys = targetBillObj.getDynamicObjectCollection("billentry");
					String mes = mesMap.get(targetBillObj.getPkValue());
					if (null == mes) {
						mes = saveResult.getMessage();
					}
					for (DynamicObject entry : tbillEntrys) {
						setErr(entry, res, stockBFMap, info + mes);
					}
				}
			}
		}
		targetBillObjs.removeAll(failed);
	}

	/**
	 * 处理审核的错误记录
	 *
	 * @param targername
	 *            目标单据实体名
	 * @param errorMap
	 *            单据id与错误信息
	 * @param targetBillObjs
	 *            目标单据
	 * @param stockBFMap
	 *            source组件清单行map
	 * @param res
	 *            日志暂存
	 * @param opStr
	 *            操作名称
	 */
	public static void setAuditErrlog(String targername, Map<Object, String> errorMap,
			List<DynamicObject> targetBillObjs, Map<Object, List<DynamicObject>> stockBFMap,
			Map<DynamicObject, String> res, String opStr) {
		// errorMap keys are compared with the bill pk converted to a string, so they must be
		// strings; a bill found there is removed and its rows are tagged. The prefix stays empty
		// unless opStr is "audit".
		String info = "";
		if ("audit".equals(opStr)) {
			info = ResManager.loadKDString("审核领料单失败：", "StockBackFlushUtils_17", "scmc-mm-mdc", new Object[0]);
			if (IM_MDC_MFTRETURNORDER.equals(targername)) {
				info = ResManager.loadKDString("审核退料单失败：", "StockBackFlushUtils_33", "scmc-mm-mdc", new Object[0]);
			}
		}
		List<DynamicObject> failed = new ArrayList<>(targetBillObjs.size());
		logger.info("setAuditErrlog---errormap:" + errorMap);
		if (!errorMap.isEmpty()) {
			// 处理错误信息
			for (DynamicObject targetBillObj : targetBillObjs) {
				String pkid = targetBillObj.getPkValue().toString();
				logger.info("setAuditErrlog---pkid:" + pkid);
				if (errorMap.containsKey(pkid)) {
					failed.add(targetBillObj);
					String mes = errorMap.get(pkid);
					DynamicObjectCollection rows = targetBillObj.getDynamicObjectCollection("billentry");
					for (DynamicObject entry : rows) {
						setErr(entry, res, stockBFMap, info + mes);
					}
				}
			}
		}
		targetBillObjs.removeAll(failed);
	}

	/**
	 * @deprecated 参照
	 *             {@link #setReserveErrlog(Map, Map, List, Map, Map, BackFlushArg, DynamicObject)}
	 */
	@Deprecated
	public static String setReserveErrlog(Map<Long, BigDecimal> partErrorMap, Map<Long, String> reserveErrorMap,
			List<DynamicObject> targetBillObjs, Map<Object, List<DynamicObject>> stockBFMap,
			Map<DynamicObject, String> resr, BackFlushArg backFlushArg) {
		// Passes a null reserve bill, so changeQtyByReserve never adjusts quantities on this path.
		return setReserveErrlog(partErrorMap, reserveErrorMap, targetBillObjs, stockBFMap, resr, backFlushArg, null);
	}

	/**
	 * Removes generated rows whose reservation failed. The exception is a row whose warehouse
	 * allows negative stock, or whose quantity changeQtyByReserve managed to reset; that row's
	 * errors are cleared instead. Source bills that lost rows are then handled by backflush rule
	 * "0", and emptied bills are dropped. Messages go to resr through setErr or, when resr is
	 * null, into the returned string.
	 */
	public static String setReserveErrlog(Map<Long, BigDecimal> partErrorMap, Map<Long, String> reserveErrorMap,
			List<DynamicObject> targetBillObjs, Map<Object, List<DynamicObject>> stockBFMap,
			Map<DynamicObject, String> resr, BackFlushArg backFlushArg, DynamicObject reserveBillDyc) {
		String info = ResManager.loadKDString("预留失败", "StockBackFlushUtils_25", "scmc-mm-mdc", new Object[0]);
		StringBuilder str = new StringBuilder();

		Map<String, List<Boolean>> warehouseMap = backFlushArg.getWarehouseMap();
		List<DynamicObject> failed = new ArrayList<>(targetBillObjs.size());
		if (!reserveErrorMap.isEmpty() || !partErrorMap.isEmpty()) {
			// 取出预留数量
			Map<Long, BigDecimal> reqOutEntIdQtyMap = ReserveBackFlushUtils.getReqOutEntIdQtyMap(reserveBillDyc);
			// 处理错误信息
			for (DynamicObject targetBillObj : targetBillObjs) {
				DynamicObject org = targetBillObj.getDynamicObject("org");
				Long orgid = 0L;
				if (org != null) {
					orgid = org.getLong("id");
				}
				DynamicObjectCollection tbillEntrys = targetBillObj.getDynamicObjectCollection("billentry");
				for (DynamicObject entry : tbillEntrys) {
					Long pkValue = (Long) entry.getPkValue();
					// 判断是否为负库存+仓库反控
					Boolean allowAllNegInv = isAllowAllNegInv(warehouseMap, entry, orgid);
					// 重新计算预留的数量
					boolean needBf = changeQtyByReserve(partErrorMap, reserveBillDyc, entry, backFlushArg, reqOutEntIdQtyMap);
					if (allowAllNegInv || needBf) {
						reserveErrorMap.remove(pkValue);
						partErrorMap.remove(pkValue);
					} else {
						if (reserveErrorMap.containsKey(pkValue) || partErrorMap.containsKey(pkValue)) {
							String errorstr = info + reserveErrorMap.get(pkValue);
							// A partial-reservation error takes precedence. Its message replaces
							// the plain one and is written into reserveErrorMap, so the row is
							// removed below even if it had no plain error.
							if (partErrorMap.containsKey(pkValue)) {
								String loadKDString = ResManager.loadKDString("预留短缺",
										"StockBackFlushUtils_26", "scmc-mm-mdc", new Object[0]);
								errorstr = info + loadKDString + partErrorMap.get(pkValue);
								reserveErrorMap.put(pkValue, errorstr);
							}
							if (resr == null) {
								str.append(errorstr);
								str.append("。");
							} else {
								setErr(entry, resr, stockBFMap, errorstr);
							}
						}
					}

				}

				// Rows are matched by pk against the Long-keyed reserveErrorMap, and their
				// srcbillid values join deletebillIdSet. That set must already be non-null here,
				// because it is used without a check.
				Set<Long> deletebillIdSet = tbillEntrys.stream().filter(ee -> reserveErrorMap.containsKey(ee.getPkValue()))
						.collect(Collectors.toList()).stream().map(p -> p.getLong("srcbillid"))
						.collect(Collectors.toSet());
				tbillEntrys.removeIf(x -> reserveErrorMap.containsKey(x.getPkValue()));
				Set<Long> deletebillIdSet2 = backFlushArg.getDeletebillIdSet();
				deletebillIdSet2.addAll(deletebillIdSet);
				backFlushArg.setDeletebillIdSet(deletebillIdSet2);
				if (tbillEntrys == null || tbillEntrys.size() <= 0) {
					failed.add(targetBillObj);
				}
			}
			String backFlushRule = backFlushArg.getBackFlushRule();
			Set<Long> deletebillIdSet = backFlushArg.getDeletebillIdSet();
			logger.info("预留---倒冲规则-----backFlushRule--" + backFlushRule + "------deletebillIdSet--"
					+ deletebillIdSet);
			// Under rule "0", every row of a listed source bill is removed as well; when resr is
			// non-null, its base quantity is recorded in partErrorMap against the row id.
			if ("0".equals(backFlushRule)) {
				// 倒冲规则为整单全部扣减，则配合整单删除
				String errorMsg = ResManager.loadKDString("预留失败，倒冲规则源单%s整单库存可用余额存在不满足的组件。",
						"StockBackFlushUtils_28", "scmc-mm-mdc", new Object[0]);

				for (DynamicObject targetBillObj : targetBillObjs) {
					DynamicObjectCollection tbillEntrys = targetBillObj.getDynamicObjectCollection("billentry");
					for (DynamicObject row : tbillEntrys) {
						Long srcsysbillid = row.getLong("srcbillid");
						if (deletebillIdSet.contains(srcsysbillid)) {
							String srcbillnumber = row.getString("srcbillnumber");
							Long pkid = row.getLong("id");
							BigDecimal baseqty = row.getBigDecimal("baseqty");
							String format = String.format(errorMsg, srcbillnumber);
							if (resr == null) {
								str.append(format);
							} else {
								partErrorMap.put(pkid, baseqty);
								setErr(row, resr, stockBFMap, format);
							}
						}
					}
					tbillEntrys.removeIf(x -> deletebillIdSet.contains(x.getLong("srcbillid")));
					// 分录全部剔除后整单删除
					if (tbillEntrys == null || tbillEntrys.size() <= 0) {
						failed.add(targetBillObj);
					}
				}
			}

		}
		logger.info("---释放预留-----");

		// Bills left without rows are removed only after every pass, so none of the loops above
		// changes targetBillObjs while iterating it.
		targetBillObjs.removeAll(failed);
		return str.toString();
	}

	/**
	 * 由于部分预留 或者 重新预留，可能会导致预留的数量减少，需要重新设置行
	 *
	 * @param partErrorMap
	 *            partErrorMap
	 * @param reserveBillDyc
	 *            reserveBillDyc
	 * @param entryDyc
	 *            entryDyc
	 * @param backFlushArg
	 *            backFlushArg
	 * @param reqOutEntIdQtyMap
	 *            reqOutEntIdQtyMap
	 * @return true 需要继续倒冲，false不需要继续倒冲
	 */
	private static boolean changeQtyByReserve(Map<Long, BigDecimal> partErrorMap,
			DynamicObject reserveBillDyc, DynamicObject entryDyc,
			BackFlushArg backFlushArg, Map<Long, BigDecimal> reqOutEntIdQtyMap) {
		// Runs only when enableBfInvQty is true (null counts as false), a reserve bill is given
		// and partErrorMap is non-empty. A non-zero reserved quantity from the reserve bill sets
		// qty and derives the base and auxiliary quantities. Otherwise, a non-zero partial base
		// quantity sets baseqty and derives the unit quantities. Example: a reserved quantity of 4
		// sets qty to 4 and returns true; if both are zero it returns false.
		Boolean enableBfInvQty = backFlushArg.getEnableBfInvQty();
		enableBfInvQty = enableBfInvQty == null ? Boolean.FALSE : enableBfInvQty;
		if (enableBfInvQty && (reserveBillDyc != null) && !partErrorMap.isEmpty()) {
			// 更新数据
			long reqOutEntId = entryDyc.getLong("id");
			// 部分预留
			BigDecimal reserveBaseQty = partErrorMap.get(reqOutEntId);
			reserveBaseQty = reserveBaseQty == null ? BigDecimal.ZERO : reserveBaseQty;

			BigDecimal reserveQty = reqOutEntIdQtyMap.get(reqOutEntId);
			reserveQty = reserveQty == null ? BigDecimal.ZERO : reserveQty;

			if (reserveBaseQty.compareTo(BigDecimal.ZERO) != 0 || reserveQty.compareTo(BigDecimal.ZERO) != 0) {
				if (reserveQty.compareTo(BigDecimal.ZERO) != 0) {
					entryDyc.set("qty", reserveQty);
					BfQtyConvertHelper.setBaseAuxQty(entryDyc, null);
				} else {
					entryDyc.set("baseqty", reserveBaseQty);
					BfQtyConvertHelper.setUnitAuxQty(entryDyc, null);
				}

			} else {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Replaces the row's base quantity with the partial value from partErrorMap, then recomputes
	 * qty and the second-unit quantity from it through MyTaskBackFlushExec.getQtyByUnit. A second
	 * unit given as a positive Long id is loaded from cache first; with no second unit, qtyunit2nd
	 * stays 0.
	 */
	public static void redealUnitqty(Map<Long, BigDecimal> partErrorMap, DynamicObject entry, Long pkValue) {
		BigDecimal baseqty = partErrorMap.get(pkValue);
		DynamicObject masterid = entry.getDynamicObject("material").getDynamicObject("masterid");
		DynamicObject unit = entry.getDynamicObject("unit");
		DynamicObject baseunit = entry.getDynamicObject("baseunit");
		BigDecimal oldbaseqty = entry.getBigDecimal("baseqty");
		BigDecimal qtyByUnit = MyTaskBackFlushExec.getQtyByUnit(masterid, baseunit, unit, baseqty);
		logger.info("处理部分预留的，重新计算数量 ---qtyByUnit---" + qtyByUnit);
		logger.info("处理部分预留的，重新计算数量 ---baseqty--new---" + baseqty + "----oldbaseqty--" + oldbaseqty);
		// 设置baseqty和qty
		entry.set("qty", qtyByUnit);
		entry.set("baseqty", baseqty);
		Object unit2nd = entry.get("unit2nd");
		BigDecimal qtyUnit2nd = BigDecimal.ZERO;
		if (unit2nd instanceof DynamicObject) {
			qtyUnit2nd = MyTaskBackFlushExec.getQtyByUnit(masterid, baseunit, (DynamicObject) unit2nd, baseqty);
		} else if (unit2nd instanceof Long) {
			Long unit2ndlong = (Long) unit2nd;
			if (unit2ndlong > 0) {
				DynamicObject u2nd = BusinessDataServiceHelper.loadSingleFromCache(unit2ndlong, "bd_measureunits");
				qtyUnit2nd = MyTaskBackFlushExec.getQtyByUnit(masterid, baseunit, u2nd, baseqty);
			}
		}
		entry.set("qtyunit2nd", qtyUnit2nd);
	}

	/**
	 * Bills that saved but failed to submit are the difference between the two success lists, and
	 * they are rolled back through delFaildResult.
	 */
	public static void deleteRes(OperationResult saveResult, OperationResult submitResult, String targetName) {
		// 处理保存成功但提交失败的数据
		List<Object> saveSuccessPkIds = saveResult.getSuccessPkIds();
		List<Object> submitSuccessPkIds = submitResult.getSuccessPkIds();
		saveSuccessPkIds.removeAll(submitSuccessPkIds);
		if (!saveSuccessPkIds.isEmpty()) {
			delFaildResult(saveSuccessPkIds, targetName);
		}

	}

	/**
	 * Maps each failed pk to the overall message followed by that pk's own detail. When one pk has
	 * several details, the last one wins.
	 */
	public static Map<Object, String> getMesMap(OperationResult optResult) {
		List<IOperateInfo> allErrorOrValidateInfo = optResult.getAllErrorOrValidateInfo();
		String message = optResult.getMessage();
		Map<Object, String> mesMap = new HashMap<>(allErrorOrValidateInfo.size());
		for (IOperateInfo errInfo : allErrorOrValidateInfo) {
			mesMap.put(errInfo.getPkValue(), message + errInfo.getMessage());
		}
		return mesMap;
	}

	/**
	 * Returns "success" and does nothing when every loaded bill is already audited (status C).
	 * Otherwise all loaded bills, audited ones included, go on to be unaudited, unsubmitted or
	 * deleted. Example: statuses C and C return "success"; statuses C and A process both bills.
	 */
	public static String delFaildResult(List<Object> successPkIds, String targetName) {
		List<Object> auditPkIds = new ArrayList<>(successPkIds.size());
		List<DynamicObject> purinBillDymList = new ArrayList<>(successPkIds.size());
		DynamicObject[] loads = BusinessDataServiceHelper.load(targetName, "billstatus",
				new QFilter[] { new QFilter("id", "in", successPkIds) });
		for (DynamicObject load : loads) {
			purinBillDymList.add(load);
			if (!"C".equals(load.getString("billstatus"))) {
				auditPkIds.add(load.getPkValue());
			}
		}
		if (auditPkIds.isEmpty()) {
			return "success";
		}
		String rtnStr = delFaildResultDym(purinBillDymList, targetName);
		return rtnStr;
	}

	/**
	 * 删除生产领料单，已审核、已提交的先反审核、撤销再删除
	 *
	 * @param purinBillDymList
	 *            待删除
	 * @return 是否成功
	 */
	private static String delFaildResultDym(List<DynamicObject> purinBillDymList, String targetName) {
		// Sorts the bills by status: C (audited) must be unaudited, B (submitted) must be
		// unsubmitted, and any other status goes straight to delete.
		Set<Object> auditPkIds = new HashSet<>(purinBillDymList.size());
		Set<Object> submitPkIds = new HashSet<>(purinBillDymList.size());
		Set<Object> delPkIds = new HashSet<>(purinBillDymList.size());
		// 按单据状态分组
		for (DynamicObject purinBillDym : purinBillDymList) {
			if ("C".equals(purinBillDym.getString("billstatus"))) {
				auditPkIds.add(purinBillDym.getPkValue());
			} else if ("B".equals(purinBillDym.getString("billstatus"))) {
				submitPkIds.add(purinBillDym.getPkValue());
			} else {
				delPkIds.add(purinBillDym.getPkValue());
			}
		}
		return delFaildResultUnAudit(submitPkIds, auditPkIds, delPkIds, targetName);
	}

	/**
	 * Runs unaudit, then unsubmit, then delete. The first step that fails returns its localized
	 * message, and the later steps are skipped. Unaudited bills go straight into the delete set
	 * without an unsubmit. Returns "" when the delete succeeds.
	 */
	private static String delFaildResultUnAudit(Set<Object> submitPkIds, Set<Object> auditPkIds,
			Set<Object> delPkIds, String targetName) {
		OperateOption option = getOperateOption();

		if (!auditPkIds.isEmpty()) {
			// 反审核
			OperationResult unAuditResult = OperationServiceHelper.executeOperate("unaudit", targetName,
					auditPkIds.toArray(), option);
			if (!unAuditResult.isSuccess()) {
				logger.error("unaudit倒冲领料单失败：" + auditPkIds + getErrDetail(unAuditResult));
				return ResManager.loadKDString("反审核倒冲领料单失败。", "StockBackFlushUtils_18", "scmc-mm-mdc",
						new Object[0]);
			}
			delPkIds.addAll(auditPkIds);
		}
		if (!submitPkIds.isEmpty()) {
			OperationResult unSubmitResult = OperationServiceHelper.executeOperate("unsubmit", targetName,
					submitPkIds.toArray(), option);
			if (!unSubmitResult.isSuccess()) {
				logger.error("unsubmit倒冲领料单失败：" + submitPkIds + getErrDetail(unSubmitResult));
				return ResManager.loadKDString("撤销倒冲领料单失败。", "StockBackFlushUtils_19", "scmc-mm-mdc",
						new Object[0]);
			}
			delPkIds.addAll(submitPkIds);
		}

		OperationResult delResult = OperationServiceHelper.executeOperate("delete", targetName, delPkIds.toArray(),
				option);
		if (!delResult.isSuccess()) {
			logger.error("delete倒冲领料单失败：" + delPkIds + getErrDetail(delResult));
			return ResManager.loadKDString("删除倒冲领料单失败。", "StockBackFlushUtils_20", "scmc-mm-mdc", new Object[0]);
		}
		return "";
	}

	/**
	 * Joins the overall message and each detail message, removing every literal "()" and "</br>"
	 * from them; a null overall message is skipped.
	 */
	public static String getErrDetail(OperationResult optResult) {
		StringBuilder errDetail = new StringBuilder();
		String message = optResult.getMessage();
		if (message != null) {
			errDetail.append(message.replaceAll("\\(\\)", "").replaceAll("</br>", ""));
		}
		for (IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
			errDetail.append(errInfo.getMessage().replaceAll("\\(\\)", "").replaceAll("</br>", ""));
		}
		return errDetail.toString();
	}

	/**
	 * 过账日期初始化为null后重新取bookDate
	 *
	 * @param targetBillObjs
	 *            领料单
	 */
	public static void initBookDate(List<DynamicObject> targetBillObjs) {
		// 过账日期初始化为null后重新取bookDate
		for (DynamicObject targetBillObj : targetBillObjs) {
			targetBillObj.set("bookdate", null);
			CloseDateHelper.initBookDate(targetBillObj.getDataEntityType().getName(), targetBillObj);
		}
	}

	/**
	 * Component quantity for one source row: |source quantity| × demandqty / order baseqty,
	 * rounded to the component unit's precision with getRoundType. Example: 7 × 10 / 3 at
	 * precision 2 gives 23.33 with half-up rounding or 23.34 with rounding up.
	 */
	public static BigDecimal getCanBFQty(DynamicObject stockEntry, DynamicObject stockDym, DynamicObject bill,
			String baseqtyName, String sourcebill) {
		BigDecimal qualityA = new BigDecimal(bill.getString(baseqtyName)).abs();
		DynamicObject mftstockEntryObj = stockEntry;
		boolean isReturnBackFlush = stockDym.getBoolean("transactiontypeid.returnbackflush");
		//组件清单的事务类型是否反冲
		if(!isReturnBackFlush && StringUtils.equals("A", sourcebill)){
			// For manufacture in-bills (A) whose transaction type does not allow return backflush,
			// the remaining return base quantity is used instead of the given quantity field.
			qualityA = new BigDecimal(bill.getString("billentry.remainreturnbaseqty")).abs();
		}
		BigDecimal baseQty = stockDym.getBigDecimal("baseqty");
		// A zero order base quantity returns 0 before the quantity-type and operation checks run,
		// which also avoids dividing by zero.
		if (baseQty.compareTo(BigDecimal.ZERO) == 0) {
			return BigDecimal.ZERO;
		}
		DynamicObject materialunitid = mftstockEntryObj.getDynamicObject("materialunitid");
		// 精度
		int precision = materialunitid.getInt("precision");
		String qtyType = mftstockEntryObj.getString("qtytype");
		if ("B".equals(qtyType)) {
			// 数量类型为B时直接返回需求数量
			return mftstockEntryObj.getBigDecimal("demandqty");
		}
		if ("C".equals(sourcebill)) {
			// 工序汇报时，基本数量取工序计划的剩余基本数量
			Object oprentryIdObj = bill.get("sumentry.oprentry");
			if (oprentryIdObj != null) {
				long oprentryId = Long.parseLong(oprentryIdObj.toString());
				ManTechRemainQtyHelper helper = new ManTechRemainQtyHelper();
				BigDecimal remainBaseQty = helper.getRemainBaseQtyByManFtEntId(oprentryId);
				// Only a non-null, non-zero remaining quantity replaces the order base quantity as
				// the divisor.
				if (remainBaseQty != null && remainBaseQty.compareTo(BigDecimal.ZERO) != 0) {
					baseQty = remainBaseQty;
				}
			}
		}
		return qualityA.multiply(mftstockEntryObj.getBigDecimal("demandqty"))
				.divide(baseQty, precision, getRoundType(materialunitid));
	}

	/**
	 * Follows the inventory scheme's receiver type and reads its bizdirection from the cached
	 * record.
	 */
	public static String getBizDirection(DynamicObject invscheme) {
		// 获取收方类型
		DynamicObject transceiver = invscheme.getDynamicObject("transceivertype");
		// 获取收方类型的业务方向
		DynamicObject transceivertype = BusinessDataServiceHelper.loadSingleFromCache(transceiver.getPkValue(),
				"bd_transceivertype", "id,bizdirection");
		return transceivertype.getString("bizdirection");
	}

	/**
	 * 获取即时库存查询条件（组织、物料）
	 *
	 * @param targetBillObjs
	 *            领料单据
	 * @return 即时库存过滤条件
	 */
	public static Map<String, Object> getInvRealAccFilter(List<DynamicObject> targetBillObjs) {
		// Collects the org ids and material master ids of all bills and rows into {"data": {"org":
		// {"id": set}, "material": {"id": set}}}. Only these two dimensions filter the query, so
		// getInvRealAvbbaseqty receives every stock row of those orgs and materials and groups
		// them itself.
		LinkedHashMap<String, Object> params = new LinkedHashMap<>(16);
		LinkedHashMap<String, Object> orgParams = new LinkedHashMap<>(1);
		Set<Long> orgidSet = new HashSet<>(16);
		Set<Long> materialSet = new HashSet<>(16);
		for (DynamicObject pickData : targetBillObjs) {
			DynamicObject org = pickData.getDynamicObject("org");
			if (org != null) {
				orgidSet.add(org.getLong("id"));
			}
			DynamicObjectCollection billentry = pickData.getDynamicObjectCollection("billentry");
			for (DynamicObject row : billentry) {
				DynamicObject material = row.getDynamicObject("material");
				if (material != null) {
					DynamicObject masterid = material.getDynamicObject("masterid");
					// Inventory is filtered by material master id, so the row's material is
					// resolved to its masterid.
					materialSet.add(masterid.getLong("id"));
				}
			}
		}
		orgParams.put("id", orgidSet);
		logger.info("getInvRealAccFilter--orgidSet---" + orgidSet);
		params.put("org", orgParams);
		LinkedHashMap<String, Object> materialParams = new LinkedHashMap<>(1);
		materialParams.put("id", materialSet);
		logger.info("getInvRealAccFilter--materialSet---" + materialSet);
		params.put("material", materialParams);

		Map<String, Object> newParams = new HashMap<>(16);
		newParams.put("data", params);
		return newParams;
	}

	/**
	 * 按工序判断源单行与组件清单行是否匹配
	 *
	 * @param reportDym
	 *            源单数据
	 * @param sourcebill
	 *            源单标识
	 * @param stockDym
	 *            组件清单行
	 * @return true 匹配；false 不匹配
	 */
	public static boolean sfcFilter(DynamicObject reportDym, String sourcebill, DynamicObject stockDym) {
		boolean isreport = true;
		if ("C".equals(sourcebill)) {
			// 源单的工序序列+工序号
			String processseq2 = reportDym.getString("sumentry.processseq");
			String oprno2 = reportDym.getString("sumentry.oprno");
			String reportKey = processseq2 + oprno2;
			// 组件清单的工序序列+工序号
			String processseq = stockDym.getString("processseq");
			String oprno = stockDym.getString("oprno");
			String key = processseq + oprno;
			if (!key.equals(reportKey)) {
				isreport = false;
			}
		} else if ("D".equals(sourcebill)) {
			// 源单的工序序列+工序号
			String processseq2 = reportDym.getString("outentryentity.outprocessid.oprparent");
			String oprno2 = reportDym.getString("outentryentity.outprocessid.oprno");
			String reportKey = processseq2 + oprno2;
			// 组件清单的工序序列+工序号
			String processseq = stockDym.getString("processseq");
			String oprno = stockDym.getString("oprno");
			String key = processseq + oprno;
			if (!key.equals(reportKey)) {
				isreport = false;
			}
		} else if ("I".equals(sourcebill)) {
			String oprno2 = reportDym.getString("sumentry.oprno");
			String oprno = stockDym.getString("oprno");
			if (!oprno2.equals(oprno)) {
				isreport = false;
			}
		} else if ("F".equals(sourcebill)) {
			// 源单的工序序列+工序号
			String processseq2 = reportDym.getString("oprentryentity.oprparent");
			String oprno2 = reportDym.getString("oprentryentity.oprno");
			String reportKey = processseq2 + oprno2;
			// 组件清单的工序序列+工序号
			String processseq = stockDym.getString("processseq");
			String oprno = stockDym.getString("oprno");
			String key = processseq + oprno;
			if (!key.equals(reportKey)) {
				isreport = false;
			}
		}
		return isreport;
	}

	/**
	 * 清除分布式缓存中的倒冲数据
	 *
	 * @param parampath
	 *            缓存区域
	 * @param selectData
	 *            报工单
	 */
	public static void clearRedisCache(String parampath, List<DynamicObject> selectData) {
		// Removes the cached entry "backflush_<sourcebillid>_<sourcebillentryid>_<stockentryid>"
		// for each row, for example "backflush_11_22_33". A null or empty region name does
		// nothing.
		if (parampath != null && !"".equals(parampath)) {
			DistributeSessionlessCache backflush = CacheFactory.getCommonCacheFactory()
					.getDistributeSessionlessCache(parampath);
			for (DynamicObject sdym : selectData) {
				Object sourcebillid = sdym.get("sourcebillid");
				Object sourcebillentryid = sdym.get("sourcebillentryid");
				Object stockentryid = sdym.get("stockentryid");
				String key = "backflush_" + sourcebillid + "_" + sourcebillentryid + "_" + stockentryid;
				if (backflush != null && backflush.contains(key)) {
					backflush.remove(key);
				}
			}
		}
	}

	private static String getInvrealbalanceSelects() {
		String sqlstr = "id,baseqty,qty,";
		return sqlstr;
	}

	private static Map<String, String> getInvrealFieldMap() {
		Map<String, String> invMap = new HashMap<>(16);
		invMap.put("", "");
		return invMap;
	}

	/**
	 * Matches balance rows where any of baseqty, qty or qty2nd is non-zero.
	 */
	private static QFilter addInvAccNotZeroFilter() {
		QFilter qtyFilter = new QFilter("baseqty", "<>", 0);
		qtyFilter.or(new QFilter("qty", "<>", 0));
		qtyFilter.or(new QFilter("qty2nd", "<>", 0));
		return qtyFilter;
	}

	/**
	 * Finds the failure map that carries this entry's id as a key (filterTarData stores the id as
	 * both key and value). Returns an empty map when the row did not fail.
	 */
	private static Map<String, Object> getProOrderInfo(DynamicObject entry, List<Map<String, Object>> eset) {
		Map<String, Object> errorMap = new HashMap<>(8);
		String entryid = entry.getPkValue().toString();
		for (Map<String, Object> tmMap : eset) {
			if (tmMap.containsKey(entryid)) {
				errorMap = tmMap;
				break;
			}
		}
		return errorMap;
	}

	/**
	 * Reads one enabled attribute of the manufacturing system record numbered entityNum. Returns
	 * true only if the value equals "true" ignoring case, and false when the attribute is missing
	 * or holds anything else.
	 */
	public static Boolean getMftproorderSystem(String entityNum, String attr) {
		Boolean flag = Boolean.FALSE;
		QFilter qf = new QFilter("number", "=", entityNum);
		qf.and(new QFilter("entryentity.attrkey", "=", attr));
		qf.and(new QFilter("entryentity.isenable", "=", "1"));
		DynamicObject queryOne = QueryServiceHelper.queryOne("mpdm_manusystem", "number,entryentity.attrkey,entryentity.attrvalue", qf.toArray());
		if (queryOne != null) {
			String attrvalue = queryOne.getString("entryentity.attrvalue");
			if ("true".equalsIgnoreCase(attrvalue)) {
				flag = Boolean.TRUE;
			}
		}
		logger.info("getMftproorderSystem---entityNum:" + entityNum + "----attr:" + attr + "------flag:" + flag);
		return flag;
	}

	/**
	 * Does the same lookup but returns the raw value, or "" when the attribute is absent or
	 * disabled.
	 */
	public static Object getMftproorderSystemObj(String entityNum, String attr) {
		Object returnstr = "";
		QFilter qf = new QFilter("number", "=", entityNum);
		qf.and(new QFilter("entryentity.attrkey", "=", attr));
		qf.and(new QFilter("entryentity.isenable", "=", "1"));
		DynamicObject queryOne = QueryServiceHelper.queryOne("mpdm_manusystem", "number,entryentity.attrkey,entryentity.attrvalue", qf.toArray());
		if (queryOne != null) {
			returnstr = queryOne.getString("entryentity.attrvalue");
		}
		logger.info("getMftproorderSystem---entityNum:" + entityNum + "----attr:" + attr + "------returnstr:" + returnstr);
		return returnstr;
	}

	/**
	 * Reads all enabled attributes of the record in one query and copies the recognised keys,
	 * matched ignoring case, into a new BackFlushArg as strings. Unknown keys are ignored, and a
	 * later row with the same key overwrites an earlier one. The DataSet is closed by
	 * try-with-resources.
	 */
	public static BackFlushArg getMftproorderSystemArg(String entityNum) {
		BackFlushArg backFlushArg = new BackFlushArg();
		QFilter qf = new QFilter("number", "=", entityNum);
		qf.and(new QFilter("entryentity.isenable", "=", "1"));
		try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(
				"mpdm_manusystem_query", "mpdm_manusystem",
				"number,entryentity.attrkey,entryentity.attrvalue", qf.toArray(), "")) {
			for (Row row : queryDataSet) {
				String attrvalue = row.getString("entryentity.attrvalue");
				String attrkey = row.getString("entryentity.attrkey");
				if ("querymax".equalsIgnoreCase(attrkey)) {
					backFlushArg.setQuerymax(attrvalue);
				} else if ("batchtask".equalsIgnoreCase(attrkey)) {
					backFlushArg.setBatchtask(attrvalue);
				} else if ("tasknum".equalsIgnoreCase(attrkey)) {
					backFlushArg.setTasknum(attrvalue);
				} else if ("xtasknum".equalsIgnoreCase(attrkey)) {
					backFlushArg.setXtasknum(attrvalue);
				} else if ("backflushmode".equalsIgnoreCase(attrkey)) {
					backFlushArg.setBackflushmode(attrvalue);
				} else if ("execreserve".equalsIgnoreCase(attrkey)) {
					backFlushArg.setExecreserve(attrvalue);
				} else if ("downgrade".equalsIgnoreCase(attrkey)) {
					backFlushArg.setDowngrade(attrvalue);
				} else if ("retrynum".equalsIgnoreCase(attrkey)) {
					backFlushArg.setRetrynum(attrvalue);
				} else if ("auditbatchnum".equalsIgnoreCase(attrkey)) {
					backFlushArg.setAuditbatchnum(attrvalue);
				} else if ("auditthreadnum".equalsIgnoreCase(attrkey)) {
					backFlushArg.setAuditthreadnum(attrvalue);
				} else if ("waittimelimit".equalsIgnoreCase(attrkey)) {
					backFlushArg.setWaitLimit(attrvalue);
				} else if ("waitinterval".equalsIgnoreCase(attrkey)) {
					backFlushArg.setWaitInterval(attrvalue);
				} else if ("matchingruleoutthreadnum".equalsIgnoreCase(attrkey)) {
					backFlushArg.setMatchingruleoutThreadNum(attrvalue);
				}

			}
		}
		return backFlushArg;
	}

	/**
	 * 获取应用在组织下的参数
	 *
	 * @param orgId
	 *            组织
	 * @param appName
	 *            应用
	 * @param paramName
	 *            参数名
	 * @return 值
	 */
	public static Object getBackFlushRule(Long orgId, String appName, String paramName) {
		// Maps an application name, or its component-list entity name, ignoring case, to an
		// application id, then reads paramName from that application's parameters for the org. An
		// unrecognised name uses an empty id.
		String appId = "";
		if (StringUtils.equalsIgnoreCase(appName, "om") || StringUtils.equalsIgnoreCase(appName, "om_mftstock")) {
			appId = "1/OY+A2+47UY";
		} else if (StringUtils.equalsIgnoreCase(appName, "pom") || StringUtils.equalsIgnoreCase(appName, "pom_mftstock")) {
			appId = "064+TL0DU6T9";
		} else if (StringUtils.equalsIgnoreCase(appName, "prop") || StringUtils.equalsIgnoreCase(appName, "prop_mftstock")) {
			appId = "4+6BUQ6OXI8F";
		}
		Map<String, Object> appParameterMap = AppParameterUtils.getAppParameterMap(
				appId, orgId);
		return appParameterMap.get(paramName);
	}

	/**
	 * 查询仓库反控设置
	 *
	 * @param targetBillObjs
	 *            数据包
	 * @return 值
	 */
	public static Map<String, List<Boolean>> queryWareHouseSetUp(List<DynamicObject> targetBillObjs) {
		// Collects the bills' org and warehouse ids and returns [allowAllNegInv,
		// allowPartialNegInv] for each setup where either flag is true, under the key
		// "orgId@@warehouseId" (for example "100@@7"). Orgs and warehouses are filtered as
		// independent sets. Every bill must have an org, because its id is read without a null
		// check.
		String warehousesetup = "im_warehousesetup";
		Map<String, List<Boolean>> resultMap = new HashMap<>(16);
		Set<Long> wareHouseSet = new HashSet<>(16);
		Set<Long> orgSet = new HashSet<>(16);
		for (DynamicObject targetBillObj : targetBillObjs) {
			DynamicObject org = targetBillObj.getDynamicObject("org");
			Long orgId = org.getLong("id");
			orgSet.add(orgId);
			DynamicObjectCollection tbillEntry = targetBillObj.getDynamicObjectCollection("billentry");
			for (DynamicObject row : tbillEntry) {
				DynamicObject warehouse = row.getDynamicObject("warehouse");
				if (warehouse != null) {
					wareHouseSet.add(warehouse.getLong("id"));
				}
			}
		}
		// If no row has a warehouse, no query runs and the map is empty.
		if (!wareHouseSet.isEmpty()) {
			QFilter qf = new QFilter("org", "in", orgSet);
			qf.and(new QFilter("warehouse", "in", wareHouseSet));
			String sqlstr = "org,warehouse,isallowallneginv,isallowpartialneginv";
			try (DataSet imWarehousesetupQuery = QueryServiceHelper
					.queryDataSet("im_warehousesetup_query", warehousesetup, sqlstr, qf.toArray(), null)) {
				for (Row row : imWarehousesetupQuery) {
					Long orgId = row.getLong("org");
					Long warehouseId = row.getLong("warehouse");
					Boolean isallowallneginv = row.getBoolean("isallowallneginv");
					Boolean isallowpartialneginv = row.getBoolean("isallowpartialneginv");
					if (isallowallneginv || isallowpartialneginv) {
						List<Boolean> list = new ArrayList<>(2);
						list.add(isallowallneginv);
						list.add(isallowpartialneginv);
						String strkey = orgId + "@@" + warehouseId;
						resultMap.put(strkey, list);
					}
				}
			}
		}
		return resultMap;
	}

	/**
	 * 组织+仓库 是否为负库存
	 *
	 * @param warehouseMap
	 *            设置
	 * @param entry
	 *            行
	 * @param orgid
	 *            组织
	 * @return true
	 */
	public static Boolean isAllowAllNegInv(Map<String, List<Boolean>> warehouseMap, DynamicObject entry, Long orgid) {
		// True when the org+warehouse setup allows all negative stock, or allows partial negative
		// stock and the row's material itself allows it. A row with no warehouse uses id 0 in the
		// key. A null entry or a missing setup gives false.
		Boolean isAllow = Boolean.FALSE;
		if (entry == null) {
			return isAllow;
		}
		DynamicObject warehouse = entry.getDynamicObject("warehouse");
		DynamicObject material = entry.getDynamicObject("material");
		Long warehouseid = warehouse == null ? 0L : warehouse.getLong("id");
		String orgAndWarehousekey = orgid + "@@" + warehouseid;
		if (warehouseMap.containsKey(orgAndWarehousekey)) {
			if (warehouseMap.get(orgAndWarehousekey).get(0)) {
				// 允许负库存出库
				isAllow = Boolean.TRUE;
			} else if (warehouseMap.get(orgAndWarehousekey).get(1)) {
				// 允许部分负库存
				Boolean isallowneginv = material.getBoolean("isallowneginv");
				if (isallowneginv) {
					isAllow = Boolean.TRUE;
				}
			}
		}
		if (isAllow) {
			logger.info("负库存，不处理----仓库--{}，{}---------物料---{}，{}----------", warehouseid,
					warehouse == null ? null : warehouse.getString("number"), material.getPkValue(),
					material.getDynamicObject("masterid").getString("number"));
		}
		return isAllow;
	}

	/**
	 * Removes rows whose qty is zero and tags them with a message, through setErr into res or into
	 * sb when res is null; bills left without rows are dropped. Under backflush rule "0", any bill
	 * that still holds a row from a source bill that lost a row is dropped as a whole. Bills are
	 * removed by header id, so primary keys must already be assigned.
	 */
	public static void filterZeroQty(List<DynamicObject> targetBillObjs, Map<Object, List<DynamicObject>> stockBFMap,
			Map<DynamicObject, String> res, StringBuilder sb, BackFlushArg backFlushArg) {
		// 领料数量为0的记录跳过
		Set<Long> deleteRow = new HashSet<>();
		for (DynamicObject dyn : targetBillObjs) {
			for (DynamicObject row : dyn.getDynamicObjectCollection("billentry")) {
				if (BigDecimal.ZERO.compareTo(row.getBigDecimal("qty")) == 0) {
					deleteRow.add((Long) row.getPkValue());
					// 生成对应报错数据：格式参考出库逻辑的检验信息(物料规格型号)
					DynamicObject masterid = row.getDynamicObject("material.masterid");
					Long mId = masterid.getLong("id");
					Map<String, Object> catchMaterialMap = InvMatchingRuleOutHelperNew.getMaterialDataMap(mId);
					String materialmodelnum = (String) catchMaterialMap.get("modelnum");
					String materialnumber = (String) catchMaterialMap.get("number");
					String materialname = (String) catchMaterialMap.get("name");
					String format = String.format(
							ResManager.loadKDString(
									"批次倒冲物料（编码：%1$s；名称：%2$s；规格型号：%3$s）存在多计量单位计算后，领料数量为0。",
									"StockBackFlushUtils_40", "scmc-mm-mdc", new Object[0]),
							materialnumber, materialname, materialmodelnum);
					if (res != null) {
						logger.info("匹配规则出库--去掉为0的数量---" + format);
						setErr(row, res, stockBFMap, format);
					} else {
						sb.append(format);
					}
				}
			}
		}
		Set<Long> deleteBill = new HashSet<>(targetBillObjs.size());
		Set<Long> deletebillIdSet2 = new HashSet<>(targetBillObjs.size());
		for (DynamicObject dyn : targetBillObjs) {
			DynamicObjectCollection billEntry = dyn.getDynamicObjectCollection("billentry");
			for (DynamicObject rowdata : billEntry) {
				if (deleteRow.contains(rowdata.getPkValue())) {
					// Rebuilt for each matching row, but always the same set for this bill: the
					// source bill ids of its zero-quantity rows.
					Set<Long> deletebillIdSet = billEntry.stream().filter(ee -> deleteRow.contains(ee.getPkValue()))
							.collect(Collectors.toList()).stream().map(p -> p.getLong("srcbillid"))
							.collect(Collectors.toSet());
					deletebillIdSet2.addAll(deletebillIdSet);
				}
			}
			billEntry.removeIf(row -> deleteRow.contains(row.getPkValue()));
			if (billEntry == null || billEntry.isEmpty()) {
				deleteBill.add(dyn.getLong("id"));
			}
		}
		String backFlushRule = backFlushArg.getBackFlushRule();
		logger.info("匹配规则出库---filterZeroQty-----backFlushRule--" + backFlushRule + "------deletebillIdSet2--"
				+ deletebillIdSet2);
		if ("0".equals(backFlushRule)) {
			// 倒冲规则为整单全部扣减，则配合整单删除
			String errorMsg = ResManager.loadKDString("匹配规则出库失败，倒冲规则源单%s整单领料数量多计量单位计算后存在为0的组件。",
					"StockBackFlushUtils_41", "scmc-mm-mdc", new Object[0]);
			for (DynamicObject dyn : targetBillObjs) {
				DynamicObjectCollection billEntry = dyn.getDynamicObjectCollection("billentry");
				if (billEntry != null) {
					for (DynamicObject rowdata : billEntry) {
						Long srcsysbillid = rowdata.getLong("srcbillid");
						if (deletebillIdSet2.contains(srcsysbillid)) {
							String srcbillnumber = rowdata.getString("srcbillnumber");
							String format = String.format(errorMsg, srcbillnumber);
							if (res != null) {
								logger.info("匹配规则出库--整单参数--去掉为0的数量---" + format);
								setErr(rowdata, res, stockBFMap, format);
							} else {
								sb.append(format);
							}
							// Unlike dealInvRealbalance2, rule "0" here drops the whole generated
							// bill, not just the rows of the listed source bill.
							deleteBill.add(dyn.getLong("id"));
						}
					}
				}
			}
		}
		logger.info("删除的deleteBill---result--" + deleteBill);
		// Removal happens once at the end, by header id, after every bill has been examined.
		targetBillObjs.removeIf(dyn -> deleteBill.contains(dyn.getLong("id")));

	}

	/**
	 * 扩展点
	 *
	 * @param bills
	 *            扩展点参数
	 * @param entityName
	 *            扩展点参数
	 * @param orderEntryIdSet
	 *            扩展点参数
	 * @param stockEntityName
	 *            扩展点参数
	 */
	private static void beforeQueryStockExt(DynamicObjectCollection bills, String entityName,
			Set<Object> orderEntryIdSet, String stockEntityName) {
		// Passes the source bills, entity name, order entry id set and stock entity name to
		// registered IAutoBackFlushExt plugins before getBFBillInfo loads component lists;
		// getStockDym then uses that same set. Nothing happens when no plugin proxy is returned.
		PluginProxy<IAutoBackFlushExt> newExtPlugin = AutoBackFlushHelper.genExtPluginxy();
		if (newExtPlugin != null) {
			newExtPlugin.callReplaceIfPresent(ext -> {
				ext.beforeQueryStockExt(bills, entityName, orderEntryIdSet, stockEntityName);
				return null;
			});
		}
	}

	/**
	 * 写倒冲日志后的扩展点
	 *
	 * @param result
	 *            倒冲结果
	 * @param logid
	 *            日志id
	 */
	private static void afterBackFlushWriteLog(Map<DynamicObject, String> result, Long logid) {
		// Hands the final res map and the log id to IAutoBackFlushExt plugins once the log rows
		// exist; this is skipped when no plugin proxy is returned.
		PluginProxy<IAutoBackFlushExt> newExtPlugin = AutoBackFlushHelper.genExtPluginxy();
		if (newExtPlugin != null) {
			newExtPlugin.callReplaceIfPresent(ext -> {
				ext.afterBackFlushWriteLog(result, logid);
				return null;
			});
		}
	}
}
