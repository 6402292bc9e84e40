/*
 * Links manufacturing inbound bills to outsourced purchase orders and rewrites the bills produced
 * by a push. getpurOrderData matches production order entries without a source type to audited
 * purchase order entries through their shared operation entry ID. It returns strings of the form
 * id@@entryid@@billno, which is the format getInbillData splits from historyMap. getInbillData and
 * getReqPushInbilData fill caller-owned maps: selected source entries for getTargetPushData, and
 * per-bill quantity rows for dealTargetData or dealTargetOpminbillData. Those last two copy the
 * quantities onto the pushed target rows, cloning rows or whole bills when one source entry is
 * shared by several inbound bills.
 */
package kd.scmc.im.common.mdc.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.util.StringUtils;

public class MftInBillAuditAutoPushPurOrderUtils {
	/**
	 * Holds only static helpers, so the private constructor stops instantiation.
	 */
	private MftInBillAuditAutoPushPurOrderUtils() {
	}

	private static final Log logger = LogFactory.getLog(MftInBillAuditAutoPushPurOrderUtils.class);

	/**
	 * 获取入库单信息-包含保存关联的生产工单相关字段--通过已经创建或关联的采购订单反查
	 * 
	 * @param dataEntities           入库单
	 * @param historyMap             已关联生产工单到采购订单的数据
	 * @param oprOrderIds            采购订单分录ID和采购订单ID关联数据
	 * @param purOrderidAndInbillMap 采购订单分录ID和入库单ID关联数据
	 * @param saveHistoryList        需要保存关联字段的入库单
	 * @return 入库单ID和分录信息
	 */
	public static Map<Long, List<Map<String, Object>>> getInbillData(DynamicObject[] dataEntities,
			Map<Long, String> historyMap, Map<Long, Long> oprOrderIds,
			Map<Long, Set<Long>> purOrderidAndInbillMap, List<DynamicObject> saveHistoryList) {
		// Keyed by inbound bill pk; a bill whose entries match neither branch below is left out
		// (see the isEmpty check after the entry loop).
		Map<Long, List<Map<String, Object>>> inbillMap = new HashMap<>(8);
		for (DynamicObject dataEntity : dataEntities) {
			// Set once any entry is filled from history, so the bill is added to saveHistoryList
			// once, however many of its entries changed.
			Boolean issave = Boolean.FALSE;
			DynamicObjectCollection billentry = dataEntity.getDynamicObjectCollection("billentry");
			List<Map<String, Object>> inbillList = new ArrayList<>(billentry.size());
			Long pkValue = (Long) dataEntity.getPkValue();
			String billno = dataEntity.getString("billno");
			for (DynamicObject entryRow : billentry) {
				String bizsourcebilltypee = entryRow.getString("bizsourcebilltypee_id");
				Long bizsourceentryid = 0L;
				Long bizsourcebillid = 0L;
				// mainbillentryid is the production order entry ID, the key that historyMap uses.
				Long orderEntryid = entryRow.getLong("mainbillentryid");
				Long entryid = (Long) entryRow.getPkValue();
				Map<String, Object> rowMap = new HashMap<>(16);
				BigDecimal baseqty = entryRow.getBigDecimal("baseqty");
				// Rows already sourced from the purchase order entity keep their existing link;
				// the continue skips the history branch, so that link is never overwritten.
				if (!StringUtils.isBlank(bizsourcebilltypee)
						&& "pm_om_purorderbill".equals(bizsourcebilltypee)) {
					// 已经关联采购订单--直接获取关联的采购订单
					bizsourceentryid = entryRow.getLong("bizsourceentryid");
					bizsourcebillid = entryRow.getLong("bizsourcebillid");
					// oprOrderIds maps purchase entry ID to purchase bill ID, the (entry key, bill
					// value) shape getTargetPushData turns into selected rows.
					oprOrderIds.put(bizsourceentryid, bizsourcebillid);
					rowMap.put("bizsourcebillid", bizsourcebillid);
					rowMap.put("bizsourceentryid", bizsourceentryid);
					rowMap.put("orderentryid", orderEntryid);
					rowMap.put("baseqty", baseqty);
					rowMap.put("entryid", entryid);
					rowMap.put("id", pkValue);
					rowMap.put("billno", billno);
					inbillList.add(rowMap);
					// Records this inbound bill under the purchase entry, so every inbound bill
					// sharing one purchase entry can be found later.
					setMultInbilldata(pkValue, bizsourceentryid, purOrderidAndInbillMap);
					continue;
				}
				// 通过已关联的历史数据获取采购订单
				if (historyMap.containsKey(orderEntryid)) {
					String str = historyMap.get(orderEntryid);
					// Example: "1001@@2002@@PO1" gives bill 1001, entry 2002 and number PO1; a
					// value without three parts or with non-numeric IDs throws here.
					String[] split = str.split("@@");
					bizsourcebillid = Long.parseLong(split[0]);
					bizsourceentryid = Long.parseLong(split[1]);
					oprOrderIds.put(bizsourceentryid, bizsourcebillid);
					rowMap.put("baseqty", baseqty);
					rowMap.put("entryid", entryid);
					rowMap.put("id", pkValue);
					rowMap.put("billno", billno);
					rowMap.put("orderentryid", orderEntryid);
					rowMap.put("bizsourcebillid", bizsourcebillid);
					rowMap.put("bizsourceentryid", bizsourceentryid);
					inbillList.add(rowMap);
					setMultInbilldata(pkValue, bizsourceentryid, purOrderidAndInbillMap);
					// 保存关联采购单号
					// 获取保存字段值--进行赋值
					entryRow.set("bizsourceentryid", bizsourceentryid);
					entryRow.set("bizsourcebillid", bizsourcebillid);
					entryRow.set("bizsourcenumber", split[2]);
					entryRow.set("bizsourcebilltypee_id", "pm_om_purorderbill");
					issave = Boolean.TRUE;
				}
			}
			if (!inbillList.isEmpty()) {
				inbillMap.put(pkValue, inbillList);
			}
			if(issave) {
				saveHistoryList.add(dataEntity);
			}
		}
		logger.info("入库单信息---inbillMap---" + inbillMap);
		return inbillMap;
	}

	/**
	 * 获取入库单信息-包含保存关联的生产工单相关字段--通过请求退料下推的入库单
	 * 
	 * @param dataEntities
	 * @param omcmplData       委外入库单的来源信息
	 * @param tkbillMap        委外入库单id-分录id-数量信息
	 * @param oprOrderIds      委外入库单分录ID和委外入库单ID关联数据
	 * @return 来源单据ID和入库单ID关联数据
	 */
	public static Map<Long, Set<Long>> getReqPushInbilData(DynamicObject[] dataEntities,
			Map<Long, Map<String, Object>> omcmplData, Map<Long, List<Map<String, Object>>> tkbillMap,
			Map<Long, Long> oprOrderIds) {
		// Keyed by each entry's srcbillid, mapping to the set of inbound bill pks whose entries
		// point at it; entries of one bill with different sources land under different keys.
		Map<Long, Set<Long>> inbillMap = new HashMap<>(8);
		// IDs are kept as strings because srcsysbillid and srcsysbillentryid are read back with
		// getString, so the filters compare text values.
		Set<String> inbillEntryIds = new HashSet<>(16);
		Set<String> inbillIds = new HashSet<>(16);
		for (DynamicObject dataEntity : dataEntities) {
			DynamicObjectCollection billentry = dataEntity.getDynamicObjectCollection("billentry");
			List<Map<String, Object>> tkbillList = new ArrayList<>(billentry.size());
			Long pkValue = (Long) dataEntity.getPkValue();
			String billno = dataEntity.getString("billno");
			for (DynamicObject entryRow : billentry) {
				Long srcbillid = entryRow.getLong("srcbillid");
				Set<Long> tkset = new HashSet<>(8);
				if (inbillMap.containsKey(srcbillid)) {
					tkset = inbillMap.get(srcbillid);
				}
				tkset.add(pkValue);
				inbillMap.put(srcbillid, tkset);
				inbillIds.add(String.valueOf(srcbillid));
				inbillEntryIds.add(String.valueOf(entryRow.getLong("srcbillentryid")));
				BigDecimal baseqty = entryRow.getBigDecimal("baseqty");
				Long entryid = (Long) entryRow.getPkValue();
				Map<String, Object> rowMap = new HashMap<>(16);
				rowMap.put("baseqty", baseqty);
				rowMap.put("entryid", entryid);
				rowMap.put("billno", billno);
				rowMap.put("id", pkValue);
				rowMap.put("srcbillentryid", entryRow.getLong("srcbillentryid"));
				tkbillList.add(rowMap);
			}
			// Unlike getInbillData, every bill gets a tkbillMap entry, even one with no entries.
			tkbillMap.put(pkValue, tkbillList);
		}
		// The two IN lists are matched independently, so a row qualifies when its bill ID is in
		// one set and its entry ID in the other.
		if(!inbillIds.isEmpty() && !inbillEntryIds.isEmpty()) {
			QFilter filter1 = new QFilter("billentry.srcsysbillid", "in", inbillIds);
			filter1.and(new QFilter("billentry.srcsysbillentryid", "in", inbillEntryIds));
			String selectcmp = "id,billstatus,billno,billentry.seq,billentry.id,billentry.srcsysbillid,billentry.srcsysbillentryid";
			try (DataSet rows = QueryServiceHelper.queryDataSet("im_mdc_omcmplinbill_query11", "im_mdc_omcmplinbill",
					selectcmp, filter1.toArray(), null)) {
				for (Row row : rows) {
					Map<String, Object> rowMap = new HashMap<>(16);
					String strbillid = row.getString("billentry.srcsysbillid");
					String strbillentryid = row.getString("billentry.srcsysbillentryid");
					// Rows with non-numeric source values are skipped, so the parseLong calls
					// below cannot fail.
					if (StringUtils.isNumeric(strbillid) && StringUtils.isNumeric(strbillentryid)) {
						Long omcmplEntryid = row.getLong("billentry.id");
						Long omcmplId = row.getLong("id");
						Long srcsysbillid = Long.parseLong(strbillid);
						Long srcsysbillentryid = Long.parseLong(strbillentryid);
						rowMap.put("omcmplEntryid", omcmplEntryid);
						rowMap.put("omcmplId", omcmplId);
						rowMap.put("srcsysbillid", srcsysbillid);
						rowMap.put("srcsysbillentryid", srcsysbillentryid);
						// Keyed by the omcmpl entry ID, which is what getTKSetinfo and
						// getINbillEntryId receive as a pushed row's srcbillentryid.
						omcmplData.put(omcmplEntryid, rowMap);
						// Here oprOrderIds maps omcmpl entry ID to omcmpl bill ID, the same shape
						// used as the push selection.
						oprOrderIds.put(omcmplEntryid, omcmplId);
					}
				}
			}
		}
		logger.info("入库单信息---inbillMap---" + inbillMap);
		return inbillMap;
	}

	/**
	 * 保存来源单据用
	 * 
	 * @param pkValue
	 * @param bizsourceentryid
	 */
	public static void setMultInbilldata(Long pkValue, Long bizsourceentryid,
			Map<Long, Set<Long>> purOrderidAndInbillMap) {
		// Get-or-create: a set keeps one copy of a bill that has several entries on the same
		// purchase entry. Example: bills 10 and 11 on entry 500 give {500: {10, 11}}.
		Set<Long> inbillidSet = new HashSet<>(16);
		if (purOrderidAndInbillMap.containsKey(bizsourceentryid)) {
			inbillidSet = purOrderidAndInbillMap.get(bizsourceentryid);
		}
		inbillidSet.add(pkValue);
		purOrderidAndInbillMap.put(bizsourceentryid, inbillidSet);
	}

	/**
	 * 获取受托工单+工序的委外采购
	 * 
	 * @param dataEntities
	 * @param noRelPurOrderData 处理查询受托工单未关联的工序
	 * @return 订单分录ID和采购订单信息（id@@分录id@@单号）
	 */
	public static Map<Long, String> getpurOrderData(DynamicObject[] dataEntities, Set<Long> noRelPurOrderData) {
		// Keyed by production order entry ID, with values of the form id@@entryid@@billno.
		Map<Long, String> orderEntryIdAndPurOrderIdMap = new HashMap<>(16);
		Set<Long> orderEntryidSet = new HashSet<>(16);
		// 订单分录ID
		for (DynamicObject dataEntity : dataEntities) {
			DynamicObjectCollection billentry = dataEntity.getDynamicObjectCollection("billentry");
			for (DynamicObject entryRow : billentry) {
				// 来源单据类型为空的分录--记录订单分录ID
				String bizsourcebilltypee = entryRow.getString("bizsourcebilltypee_id");
				// Only unlinked entries are looked up; rows that already have a source type are
				// handled directly by getInbillData.
				if (StringUtils.isBlank(bizsourcebilltypee)) {
					orderEntryidSet.add(entryRow.getLong("mainbillentryid"));
				}
			}
		}
		logger.info("查询受托工单id---orderEntryidSet---" + orderEntryidSet);
		if (!orderEntryidSet.isEmpty()) {
			QFilter filter = new QFilter("treeentryentity.id", "in", orderEntryidSet);
			// Order entries without an operation (oprentryid of 0 or less) are excluded, since the
			// purchase order match goes through the operation.
			filter.and(new QFilter("treeentryentity.oprentryid", ">", 0L));
			// 保存工序分录ID
			Map<Long, Long> orderAndOprEntryIdMap = new HashMap<>(16);
			try (DataSet orders = QueryServiceHelper.queryDataSet("pom_mftorder_aglo1", "pom_mftorder",
					"treeentryentity.id,treeentryentity.oprentryid", filter.toArray(), "")) {
				for (Row row : orders) {
					// 工序分录ID
					Long oprentryid = row.getLong("treeentryentity.oprentryid");
					// 订单分录ID
					Long entryid = row.getLong("treeentryentity.id");
					// Each order entry has one operation entry, but several order entries may
					// share one, so the map is searched by value below.
					orderAndOprEntryIdMap.put(entryid, oprentryid);
				}
			}
			logger.info("查询受托工单+工序---orderAndOprEntryIdMap---" + orderAndOprEntryIdMap);
			if (!orderAndOprEntryIdMap.isEmpty()) {
				// 查询委外采购订单--关联工序分录ID
				QFilter qf = new QFilter("billentry.oprentryid", "in", orderAndOprEntryIdMap.values());
				// Only purchase orders with billstatus C are matched.
				qf.and(new QFilter("billstatus", "=", "C"));
				try (DataSet purorders = QueryServiceHelper.queryDataSet("pm_om_purorderbill_aglo1",
						"pm_om_purorderbill", "id,billno,billentry.id,billentry.oprentryid", qf.toArray(), "")) {
					for (Row row : purorders) {
						Long oprentryid = row.getLong("billentry.oprentryid");
						Long entryid = row.getLong("billentry.id");
						// 采购订单单号和id
						String billno = row.getString("billno");
						Long id = row.getLong("id");
						String purOrderId = id + "@@" + entryid + "@@" + billno;
						// Each purchase row scans the whole map for order entries with its
						// operation; if two purchase entries share an operation, the one read last
						// wins, because put replaces the value.
						if (orderAndOprEntryIdMap.containsValue(oprentryid)) {
							List<Long> keys = orderAndOprEntryIdMap.entrySet().stream()
									.filter(entry -> oprentryid.equals(entry.getValue())).map(Map.Entry::getKey)
									.collect(Collectors.toList());
							// 工序分录id和订单分录ID关联
							keys.forEach(key -> {
								String s = orderEntryIdAndPurOrderIdMap.put(key, purOrderId);
							});
						}
					}
				}
				// Order entries whose operation found no purchase order are appended to the
				// caller's set, which is never cleared here.
				orderAndOprEntryIdMap.forEach((key, value) -> {
					if (!orderEntryIdAndPurOrderIdMap.containsKey(key)) {
						noRelPurOrderData.add(key);
					}
				});
				logger.info("查询受托工单未关联工序委外订单---noRelPurOrderData---" + noRelPurOrderData);
			}
		}
		logger.info("查询受托工单+工序委外订单---orderEntryIdAndPurOrderIdMap---" + orderEntryIdAndPurOrderIdMap);
		return orderEntryIdAndPurOrderIdMap;

	}

	/**
	 * Builds push arguments from pushParam (srcnum, targetnum, ruleid, entryentity, appid), pushes
	 * the selected source entries, and returns the loaded target bills, or null after writing the
	 * reason into errorMsg.
	 */
	public static List<DynamicObject> getTargetPushData(Map<Long, Long> oprEntryIds, Map<String, Object> pushParam,
			StringBuilder errorMsg) {
		PushArgs pushArgs = new PushArgs();
		String targetnum = (String) pushParam.get("targetnum");
		String srcnum = (String) pushParam.get("srcnum");
		String ruleid = (String) pushParam.get("ruleid");
		String entryentity = (String) pushParam.get("entryentity");
		String appid = (String) pushParam.get("appid");
		// 来源标识
		pushArgs.setSourceEntityNumber(srcnum);
		// 目标实体
		pushArgs.setTargetEntityNumber(targetnum);
		// 无权限校验标识
		pushArgs.setHasRight(false);
		// 转换规则ID
		pushArgs.setRuleId(ruleid);
		// 应用id
		pushArgs.setAppId(appid);
		// 生成转换报告
		pushArgs.setBuildConvReport(true);
		// Each map entry becomes one selected row: the value is the bill pk and the key the entry
		// pk, e.g. {2002 → 1001} selects entry 2002 of bill 1001.
		List<ListSelectedRow> selectedRows = new ArrayList<>(oprEntryIds.size());
		for (Map.Entry<Long, Long> idMap : oprEntryIds.entrySet()) {
			// 来源单据id
			ListSelectedRow row = new ListSelectedRow(idMap.getValue());
			// 分录标识
			row.setEntryEntityKey(entryentity);
			// 分录id
			row.setEntryPrimaryKeyValue(idMap.getKey());
			selectedRows.add(row);
		}
		pushArgs.setSelectedRows(selectedRows);
		// 进行下推
		ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
		// On failure, callers must check for the null return; errorMsg receives a prefix followed
		// by each failed bill's message.
		if (!pushResult.isSuccess()) {
			errorMsg.append(ResManager.loadKDString("下推失败:", "MftInBillAuditAutoPushPurOrderUtils_2", "scmc-mm-om"));
			StringBuilder errMessage = new StringBuilder();
			for (SourceBillReport billReport : pushResult.getBillReports()) {
				if (!billReport.isSuccess()) {
					errMessage.append(billReport.getFailMessage());
					// When the failure text equals the localized "no matching rule" text, a hint
					// that the original rule may be disabled is appended.
					if (ResManager.loadKDString("无匹配规则", "MftInBillAuditAutoPushPurOrderUtils_0", "scmc-mm-mdc")
							.equals(billReport.getFailMessage())) {
						errMessage.append(ResManager.loadKDString("或原始转换规则被禁用。",
								"MftInBillAuditAutoPushPurOrderUtils_1", "scmc-mm-mdc"));
					}
				}
			}
			errorMsg.append(errMessage);
			// Falls back to the overall result message when no per-bill failure text was
			// collected.
			if (errMessage.length() < 1) {
				errorMsg.append(pushResult.getMessage());
			}
			return null;
		}
		// 获取下推的结果
		MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetnum);
		// Target bills are loaded with their referenced data but not saved; saving is left to the
		// caller.
		List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence,
				targetMainType);
		return targetBillObjs;
	}

	/**
	 * 将下推的采购订单信息，更新到委外入库单上
	 * 
	 * @param purOrderBillInfo 下推数据
	 * @param dyns             委外入库单
	 * @param oprEntryPuridMap 工序分录ID和采购订单ID关联关系
	 */
	public static void dealTargetData(Map<Long, List<Map<String, Object>>> purOrderBillInfo,
			List<DynamicObject> dyns, Map<Long, Set<Long>> oprEntryPuridMap) {
		// Reassigned for every row from oprEntryPuridMap; the initial empty set is only a
		// placeholder.
		Set<Long> puridSet = new HashSet<>();
		// Clones keyed by inbound bill ID, so rows from different source entries that belong to
		// the same extra inbound bill collect in one new target bill.
		Map<Long, DynamicObject> puridMap = new HashMap<>();
		for (DynamicObject dyn : dyns) {
			// 对应单个入库单
			DynamicObjectCollection billentry = dyn.getDynamicObjectCollection("billentry");
			List<DynamicObject> addnewRowList = new ArrayList<>(16);
			for (DynamicObject row : billentry) {
				// The pushed row's source entry is the purchase entry ID, the key
				// setMultInbilldata used.
				Long purentryid = row.getLong("srcbillentryid");
				// 根据来源分录id获取关联的单据id
				puridSet = oprEntryPuridMap.get(purentryid);
				if (puridSet != null && !puridSet.isEmpty()) {
					int inbillindex = 0;
					// The first inbound bill fills the existing row; each later one goes to a
					// cloned bill. HashSet iteration order decides which bill comes first, and
					// each ID must be a key of purOrderBillInfo.
					for (Long purid : puridSet) {
						// 根据单据id获取分录数据
						List<Map<String, Object>> purEntyData = purOrderBillInfo.get(purid);
						// 筛选同一来源分录的数据
						List<Map<String, Object>> sameOprData = purEntyData.stream()
								.filter(purEnty -> purentryid.equals(purEnty.get("bizsourceentryid")))
								.collect(Collectors.toList());
						// 第二个及之后的单据克隆新的表单
						if (inbillindex > 0) {
							setAddDeliverData(dyn, purentryid, sameOprData, purid, puridMap);
						} else {
							setAddDeliverEntryData(sameOprData, row, purentryid, addnewRowList);
						}
						inbillindex++;
					}
				}
			}
			// New rows are added after the loop, since adding them inside the for-each would
			// change the collection being iterated.
			if (!addnewRowList.isEmpty()) {
				billentry.addAll(addnewRowList);
			}
		}
		// Cloned bills are appended, so the caller's list grows to include them.
		if (!puridMap.isEmpty()) {
			dyns.addAll(puridMap.values());
		}

	}

	/**
	 * 将下推的采购订单信息，更新到委外入库单上
	 * 
	 * @param omcmplData  委外完工入库单来源信息
	 * @param dyns
	 * @param inbilldataMap
	 * @param tkbillMap   可退料的入库单和其来源
	 */
	public static void dealTargetOpminbillData(Map<Long, Map<String, Object>> omcmplData, List<DynamicObject> dyns,
			Map<Long, Set<Long>> inbilldataMap, Map<Long, List<Map<String, Object>>> tkbillMap) {
		Map<Long, DynamicObject> puridMap = new HashMap<>();
		for (DynamicObject dyn : dyns) {
			// 对应单个入库单
			DynamicObjectCollection billentry = dyn.getDynamicObjectCollection("billentry");
			List<DynamicObject> addnewRowList = new ArrayList<>(16);
			for (DynamicObject row : billentry) {
				Long purentryid = row.getLong("srcbillentryid");
				// 根据来源分录id获取关联的单据id
				Set<Long> tkSetinfo = getTKSetinfo(purentryid,omcmplData, inbilldataMap);
				if (tkSetinfo != null && !tkSetinfo.isEmpty()) {
					int inbillindex = 0;
					for (Long purid : tkSetinfo) {
						// 根据单据id获取分录数据
						List<Map<String, Object>> purEntyData = tkbillMap.get(purid);
						// Returns 0 when the omcmpl entry is unknown, in which case the filter
						// below matches only rows stored with srcbillentryid 0.
						Long iNbillEntryId = getINbillEntryId(purentryid, omcmplData);
						// 筛选同一来源分录的数据
						if (purEntyData!=null) {
							List<Map<String, Object>> sameOprData = purEntyData.stream()
									.filter(purEnty -> iNbillEntryId.equals(purEnty.get("srcbillentryid")))
									.collect(Collectors.toList());
							// 第二个及之后的单据克隆新的表单
							if (inbillindex > 0) {
								setAddDeliverData(dyn, purentryid, sameOprData, purid, puridMap);
							} else {
								setAddDeliverEntryData(sameOprData, row, purentryid, addnewRowList);
							}
							inbillindex++;
						}
						
					}
				}
			}
			if (!addnewRowList.isEmpty()) {
				billentry.addAll(addnewRowList);
			}
		}
		if (!puridMap.isEmpty()) {
			dyns.addAll(puridMap.values());
		}

	}

	private static void setAddDeliverData(DynamicObject dyn, Long srcentryid, List<Map<String, Object>> value,
			Long inbillid, Map<Long, DynamicObject> puridMap) {
		// A clone already made for this inbound bill, if any; rows then go into it instead of a
		// new bill.
		DynamicObject olddyn = puridMap.get(inbillid);
		Boolean isAddnew = Boolean.FALSE;
		if (olddyn == null) {
			isAddnew = Boolean.TRUE;
		}
		// Deep clone with a fresh ID so the clone is a separate bill; it is made even when olddyn
		// exists, but then only its rows are used.
		DynamicObject clonedyn = (DynamicObject) OrmUtils.clone(dyn, true, true);
		clonedyn.set("id", ID.genLongId());
		DynamicObjectCollection targetEntrysNew = clonedyn.getDynamicObjectCollection("billentry");
		// 清除掉不相关的分录
		if (targetEntrysNew != null && !targetEntrysNew.isEmpty()) {
			// Keeps only rows from this source entry and gives them new IDs; only the first one is
			// kept as a template.
			List<DynamicObject> filteredEntries = targetEntrysNew.stream()
					.filter(k -> srcentryid.equals(k.getLong("srcbillentryid"))).collect(Collectors.toList());
			targetEntrysNew.clear();
			// 设置ID
			if (!filteredEntries.isEmpty()) {
				filteredEntries.forEach(k -> k.set("id", ID.genLongId()));
				targetEntrysNew.add(filteredEntries.get(0));
			}
			if (targetEntrysNew != null && !targetEntrysNew.isEmpty()) {
				DynamicObject row = targetEntrysNew.get(0);
				List<DynamicObject> addnewRowList = new ArrayList<>(16);
				// The template row takes the first data map and clones take the rest; the template
				// is then put first. Example: bill T row E, inbound bills {10, 11}: bill 10 filled
				// E in T, bill 11 gets clone T' with E's copy.
				setAddDeliverEntryData(value, row, srcentryid, addnewRowList);
				addnewRowList.add(0, row);
				// A new clone holds just these rows and is registered; otherwise the rows are
				// appended to the earlier clone of the same inbound bill.
				if (isAddnew) {
					targetEntrysNew.clear();// 只有当前分录
					targetEntrysNew.addAll(addnewRowList);
					puridMap.put(inbillid, clonedyn);
				} else {
					olddyn.getDynamicObjectCollection("billentry").addAll(addnewRowList);
					puridMap.put(inbillid, olddyn);
				}
			}
		}

	}

	/**
	 * 
	 * @param value
	 * @param row
	 * @param srcbillentryid 来源分录
	 * @param addnewRowList  新增的分录
	 */
	private static void setAddDeliverEntryData(List<Map<String, Object>> value, DynamicObject row,
			Long srcbillentryid, List<DynamicObject> addnewRowList) {
		// The first map overwrites the given row; each later map clones the already-filled row and
		// then overwrites the clone. An empty list leaves the row unchanged.
		int index = 0;
		for (Map<String, Object> map : value) {
			if (index > 0) {
				logger.info("index---" + index + "---addnew--" + map);
				DynamicObject rownew = (DynamicObject) OrmUtils.clone(row, true, true);
				setEntryData(rownew, map, srcbillentryid);
				addnewRowList.add(rownew);
			} else {
				setEntryData(row, map, srcbillentryid);
			}
			index++;
		}
	}

	private static void setEntryData(DynamicObject row, Map<String, Object> map, Long srcbillentryid) {
		BigDecimal baseqty = (BigDecimal) map.get("baseqty");
		Long id = (Long) map.get("id");
			Long entryid = (Long) map.get("entryid");
		// The map must hold a non-null billno, which is stored in srcsystem along with the inbound
		// bill and entry IDs.
		String billno = map.get("billno").toString();
		row.set("srcsysbillid", id);
		row.set("srcsysbillentryid", entryid);
		row.set("srcsystem", billno);
		row.set("baseqty", baseqty);
		// 库存基本单位--库存单位--辅助单位
		DynamicObject baseunit = row.getDynamicObject("baseunit");
		DynamicObject auxptyunit = row.getDynamicObject("unit2nd");
		DynamicObject unit = row.getDynamicObject("unit");
		DynamicObject material = row.getDynamicObject("material");
		if (material != null) {
			long masteridId = material.getLong("masterid_id");
			StringBuilder errMsg = new StringBuilder();
			Long baseunitid = baseunit.getLong("id");
			// 设置库存单位数量
			if (unit != null) {
				Long unitid = unit.getLong("id");
				BigDecimal qty = baseqty;
				// Converts only when the unit differs from the base unit; otherwise baseqty is
				// copied. Any conversion message aborts the update with KDBizException.
				if (!baseunitid.equals(unitid)) {
					qty = UnitConvertHelper.calculateNewQty(baseqty, unitid, baseunitid, masteridId, errMsg);
				}
				if (errMsg.length() > 0) {
					throw new KDBizException(errMsg.toString());
				}
				row.set("qty", qty);
			}
			// 设置辅助单位
			if (auxptyunit != null) {
				BigDecimal auxptyqty = baseqty;
				Long auxptyid = auxptyunit.getLong("id");
				// errMsg is shared with the stock-unit conversion, but any earlier message has
				// already thrown, so it is empty here.
				if (!baseunitid.equals(auxptyid)) {
					auxptyqty = UnitConvertHelper.calculateNewQty(baseqty, auxptyid, baseunitid, masteridId, errMsg);
				}
				if (errMsg.length() > 0) {
					throw new KDBizException(errMsg.toString());
				}
				row.set("qtyunit2nd", auxptyqty);
			}
		}

	}

	public static Set<Long> getTKSetinfo(Long purentryid, Map<Long, Map<String, Object>> omcmplData,
			Map<Long, Set<Long>> inbilldataMap) {
		// Returns an empty set when the omcmpl entry is unknown, and null when its source bill is
		// not in inbilldataMap; callers check both.
		Set<Long> tkSet = new HashSet<>();
		Map<String, Object> omEntryMap = omcmplData.get(purentryid);
		if(omEntryMap != null) {
			Long srcsysbillid = (Long) omEntryMap.get("srcsysbillid");
			tkSet = inbilldataMap.get(srcsysbillid);
		}
		return tkSet;
	}

	public static Long getINbillEntryId(Long purentryid, Map<Long, Map<String, Object>> omcmplData) {
		// Defaults to 0 when the omcmpl entry is unknown.
		Long srcsysbillentryid = 0L;
		Map<String, Object> omEntryMap = omcmplData.get(purentryid);
		if (omEntryMap != null) {
			srcsysbillentryid = (Long) omEntryMap.get("srcsysbillentryid");
		}
		return srcsysbillentryid;
	}

	/**
	 * 返回默认的操作参数
	 * 
	 * @return 操作参数
	 */
	public static OperateOption createOperateOption() {
		// Every flag is set to the string "true"; the option carries these variables to whatever
		// operation the caller runs with it.
		OperateOption operate = OperateOption.create();
		operate.setVariableValue("ignorewarn", String.valueOf(true));
		operate.setVariableValue("ignoreinteraction", String.valueOf(true));
		operate.setVariableValue("strictvalidation", String.valueOf(true));
		operate.setVariableValue("ishasright", String.valueOf(true));
		// 忽略校验
		operate.setVariableValue("ignoreValidation", String.valueOf(true));
		return operate;
	}
}
