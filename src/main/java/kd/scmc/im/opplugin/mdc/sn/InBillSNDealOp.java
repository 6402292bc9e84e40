/*
 * After save on the two manufacturing and outsourcing completion in-bill entities, reconciles the
 * serial number bindings stored in sbs_billsnrelation_mmc against those of each entry's source
 * bill. matchQualityStatusCount runs first. Where a source entry holds exactly as many serials in
 * a configured status as the entry's base quantity, it copies each matching serial's inspect type
 * onto this bill's binding and deletes the bindings the source lacks. filterAlreadyInstockSns then
 * deletes any remaining binding whose serial number is already in stock in the serial master file.
 * Both steps write straight to the binding entry table through SQL on the scm route.
 */
package kd.scmc.im.opplugin.mdc.sn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 单据序列号处理操作插件
 */
public class InBillSNDealOp extends AbstractOperationServicePlugIn {

	private static final List<String> PASSS_TATUS;
	private static final List<String> NOPASSS_TATUS;
	private static final List<String> DISCARD_STATUS;
	/**
	 * Quality status codes A, B and D are mapped to lists of inspection values; the literals are
	 * kept exactly as written.
	 */
	private static final Map<String, List<String>> inbillQualityStatusMapping;
	/**
	 * 序列号‘在库’
	 **/
	private static final String SN_STATUS_INSTOCK = "B";

	static {
		NOPASSS_TATUS = Arrays.asList("FAIL", "BLFL-008_S");
		PASSS_TATUS = Arrays.asList("PASS", "BLFL-002_S");
		DISCARD_STATUS = Arrays.asList("BLFL-005_S", "BLFL-006_S");
		inbillQualityStatusMapping = new HashMap<String, List<String>>();
		inbillQualityStatusMapping.put("A", PASSS_TATUS);
		inbillQualityStatusMapping.put("B", NOPASSS_TATUS);
		inbillQualityStatusMapping.put("D", DISCARD_STATUS);

	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// The operation loads only declared fields, so quality status, source links, material
		// master id and org are added here for the after-transaction steps to read.
		e.getFieldKeys().add("billentry.qualitystatus");
		// 来源分录
		e.getFieldKeys().add("billentry.billentry_lk");
		e.getFieldKeys().add("billentry.billentry_lk.billentry_lk_stableid");
		e.getFieldKeys().add("billentry.billentry_lk.billentry_lk_sbillid");
		e.getFieldKeys().add("billentry.billentry_lk.billentry_lk_sid");
		e.getFieldKeys().add("billentry.material");
		e.getFieldKeys().add("billentry.material.masterid");
		e.getFieldKeys().add("org");

	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		String opKey = e.getOperationKey();
		List<String> supportEntity = Arrays.asList("im_mdc_mftmanuinbill", "im_mdc_omcmplinbill");
		// Only save on the listed entities triggers reconciliation. The in-stock filter runs
		// second, so its queries see the bindings after the first step's deletes and updates.
		if ("save".equals(opKey) && supportEntity.contains(billEntityType.getName())) {
			matchQualityStatusCount(dataEntities);

			filterAlreadyInstockSns(dataEntities);
		}
	}

	/**
	 * 匹配所有合格的序列号，不合格的删除绑定数据，要求合格数量等于单据数量，多余的序列号做删除处理
	 */
	private void matchQualityStatusCount(DynamicObject[] dataEntities) {
		// Bill ids and entry ids are collected into separate lists and later used as two IN
		// filters, which can match unrelated bill and entry pairs; results are therefore grouped
		// by the exact billid_entryid key before use.
		Set<Long> allLinkBillIds = new HashSet<Long>(dataEntities.length);
		List<Long> allLinkEntryIds = new ArrayList<Long>(dataEntities.length);
		// 兼容委外工序报工
		Set<Long> processreportbillIds = new HashSet<Long>(dataEntities.length);
		List<Long> processreportSubEntry1Ids = new ArrayList<Long>(dataEntities.length);
		List<String> reportId_subEntryId = new ArrayList<String>(dataEntities.length);
		// 用于处理委外报工 1对多 分录
		Map<String, Object[]> billIdEntryId_srcBillId_EntryId = new HashMap<String, Object[]>(dataEntities.length);
		Map<String, Object[]> reportIdSubEntryId_reportIdSumEntryId = new HashMap<String, Object[]>(dataEntities.length);
		// 记录单据对应的来源实体
		Map<Long, String> billIdUpEntity = new HashMap<Long, String>(dataEntities.length);
		// The table ids identify which source table a link row points to, through
		// billentry_lk_stableid.
		TableDefine srcTableDefine1 = EntityMetadataCache.loadTableDefine("sfc_processreportbill", "subentryentity1");
		TableDefine srcTableDefine2 = EntityMetadataCache.loadTableDefine("pom_mftorderreport", "sumentry");
		for (DynamicObject dataEntity : dataEntities) {
			DynamicObjectCollection billEntrys = dataEntity.getDynamicObjectCollection("billentry");
			for (DynamicObject billEntry : billEntrys) {
				DynamicObjectCollection lks = billEntry.getDynamicObjectCollection("billentry_lk");
				if (CollectionUtils.isEmpty(lks)) {
					continue;
				}
				for (DynamicObject lk : lks) {
					Long stableId = lk.getLong("billentry_lk_stableid");
					Long billId = dataEntity.getLong("id");
					Long entryId = billEntry.getLong("id");
					Long srcBillId = lk.getLong("billentry_lk_sbillid");
					Long srcEntryId = lk.getLong("billentry_lk_sid");
					String key = billId + "_" + entryId;
					allLinkBillIds.add(billId);
					allLinkEntryIds.add(entryId);
					// Process report links point at a sub-entry, while serials are bound at
					// sumentry level, so these ids are resolved to sumentry ids by the later query
					// instead of being added directly.
					if (stableId.equals(srcTableDefine1.getTableId())) { // 委外工序报工
						processreportbillIds.add(srcBillId);
						processreportSubEntry1Ids.add(srcEntryId);
						reportId_subEntryId.add(srcBillId + "_" + srcEntryId);
						billIdUpEntity.put(billId, "sfc_processreportbill");
						billIdEntryId_srcBillId_EntryId.put(key, new Object[] { srcBillId, srcEntryId });
					} else if (stableId.equals(srcTableDefine2.getTableId())) {
						allLinkBillIds.add(srcBillId);
						allLinkEntryIds.add(srcEntryId);
						billIdUpEntity.put(billId, "pom_mftorderreport");
						billIdEntryId_srcBillId_EntryId.put(key, new Object[] { srcBillId, srcEntryId });
						// Stops at the first manufacturing order report link, so later links of
						// the same entry are not read. The process report branch does not stop,
						// and a later link overwrites the key.
						break;
					}
				}
			}
		}
		// Maps each wanted process report sub-entry to its parent sumentry, so the stored source
		// pair becomes report id and sumentry id.
		if (!processreportbillIds.isEmpty() && !processreportSubEntry1Ids.isEmpty()) {
			DynamicObjectCollection reportInfo = QueryServiceHelper.query("sfc_processreportbill",
                    "id,sumentry.id,sumentry.subentryentity1.id",
					new QFilter[] {
							new QFilter("id", "in", processreportbillIds)
									.and(new QFilter("sumentry.subentryentity1.id", "in", processreportSubEntry1Ids))
					});
			for (DynamicObject report : reportInfo) {
				String key = report.getString("id") + "_" + report.getString("sumentry.subentryentity1.id");
				// The two IN filters can return sub-entries of other reports, so only exact report
				// and sub-entry pairs recorded from links are kept.
				if (reportId_subEntryId.contains(key)) { // 再次过滤，只保留来源分录
					Long reportId = report.getLong("id");
					Long sumEntryId = report.getLong("sumentry.id");
					allLinkBillIds.add(reportId);
					allLinkEntryIds.add(sumEntryId);
					reportIdSubEntryId_reportIdSumEntryId.put(key, new Object[] { reportId, sumEntryId });
				}
			}
		}
		// A single query fetches serial rows for this bill's entries and for source entries
		// together; the rows are split afterwards by key.
		QFilter filter1 = new QFilter("billid", "in", allLinkBillIds);
		QFilter filter2 = new QFilter("entryid", "in", allLinkEntryIds);
		DynamicObjectCollection sns = QueryServiceHelper.query("sbs_billsnrelation_mmc",
				"billid,entryid,entryentity.id,entryentity.snnumber snnumber,entryentity.inspecttype inspecttype",
				new QFilter[] { filter1.and(filter2) });
		List<Object> needDelSNEntryIds = new ArrayList<>(sns.size());
		// 更新序列号绑定数据的质量状态
		List<Object[]> updateStatusParams = new ArrayList<>(sns.size());
		if (!sns.isEmpty()) {
			// 当前单据实体的序列号状态映射配置
			DynamicObject snstaMap = BusinessDataServiceHelper.loadSingleFromCache("mpdm_snsta_map",
					"bizentity,fieldkey,billtypeentry.fieldvalue,billtypeentry.snstavalue",
					new QFilter[] { new QFilter("bizentity.number", "=", billEntityType.getName()) });
			// Groups serial rows by billid_entryid, so this bill's rows and the source's rows can
			// both be found by their pair key.
			Map<String, List<DynamicObject>> snObjs = sns.stream().collect(Collectors.groupingBy(
					k -> k.getString("billid") + "_" + k.getString("entryid")));
			for (DynamicObject dataEntity : dataEntities) {
				String entityName = billIdUpEntity.get(dataEntity.getLong("id"));
				DynamicObjectCollection billEntrys = dataEntity.getDynamicObjectCollection("billentry");
				for (DynamicObject billEntry : billEntrys) {
					Long billId = dataEntity.getLong("id");
					Long entryId = billEntry.getLong("id");
					String key = billId + "_" + entryId;
					// 这里要获取来源单据数据,把来源信息进行下处理
					Object[] srcBillId_EntryId = billIdEntryId_srcBillId_EntryId.get(key);
					// For process report sources, the sub-entry pair is swapped for its sumentry
					// pair. If the sub-entry was filtered out earlier, the result is null and the
					// entry is skipped below.
					if ("sfc_processreportbill".equals(entityName) && !Objects.isNull(srcBillId_EntryId)) {
						// 变成汇总数据
						srcBillId_EntryId = reportIdSubEntryId_reportIdSumEntryId
								.get(srcBillId_EntryId[0] + "_" + srcBillId_EntryId[1]);
					}
					// The base quantity is truncated to a whole number, for example 2.7 becomes 2;
					// a null quantity counts as zero and is skipped.
					long baseQty = billEntry.getBigDecimal("baseqty") != null
							? billEntry.getBigDecimal("baseqty").longValue()
							: 0;
					// 没有映射配置、数量或来源信息时跳过
					if (snstaMap == null || baseQty <= 0 || Objects.isNull(srcBillId_EntryId)) {
						continue;
					}
					// Work is done only when both this entry and its source entry have serial
					// rows.
					if (!snObjs.containsKey(key) // 没有序列号
							// 来源单据无序列号数据
							|| !snObjs.containsKey(srcBillId_EntryId[0] + "_" + srcBillId_EntryId[1])) {
						continue;
					}
					List<DynamicObject> srcSns = snObjs.get(srcBillId_EntryId[0] + "_" + srcBillId_EntryId[1]);
					List<DynamicObject> inBillSns = snObjs.get(key);
					String fieldkey = snstaMap.getString("fieldkey");
					DynamicObjectCollection entrys = snstaMap.getDynamicObjectCollection("billtypeentry");
					// The entry field named by the mapping config decides which config rows apply;
					// each matching row's snstavalue is an allowed inspect type.
					String dealTypeV = getDealTypeValue(fieldkey, billEntry);
					// 必须至少要有一个配置的实体分录
					List<String> filterStatus = entrys.stream().filter(k -> dealTypeV.equals(k.getString("fieldvalue")))
							.map(k -> k.getString("snstavalue")).collect(Collectors.toList());
					if (filterStatus.isEmpty()) {
						continue;
					}
					// 源单绑定的序列号中符合配置状态的部分
					List<DynamicObject> srcPointStatusSns = srcSns.stream()
							.filter(k -> filterStatus.contains(k.getString("inspecttype"))).collect(Collectors.toList());
					// The count must match exactly. For example, with a base quantity of 3, a
					// source holding 5 serials of which 3 have an allowed status proceeds, but one
					// with only 2 is skipped untouched.
					if (baseQty != srcPointStatusSns.size()) {
						// 有序列号，但是数量不一致，不处理
						continue;
					}
					// If a serial number appears twice in the source, the first status is kept, so
					// toMap does not throw on the duplicate.
					Map<String, String> numberStatus = srcPointStatusSns.stream().collect(
							Collectors.toMap(k -> k.getString("snnumber"), k -> k.getString("inspecttype"), (v1, v2) -> v1));
					// Each binding of this bill either takes the source serial's inspect type or,
					// when the source lacks that number, is queued for deletion.
					for (DynamicObject inbillSn : inBillSns) {
						String snnumber = inbillSn.getString("snnumber");
						if (numberStatus.containsKey(snnumber)) {
							updateStatusParams.add(
									new Object[] { numberStatus.get(snnumber), inbillSn.getLong("entryentity.id") });
						} else {
							needDelSNEntryIds.add(inbillSn.getLong("entryentity.id"));
						}
					}
				}
			}
			// The deletes and updates are sent only after every bill has been processed, each as
			// one statement or batch, and only when there is something to send.
			if (!needDelSNEntryIds.isEmpty()) {
				SqlBuilder deleteSql = new SqlBuilder();
				deleteSql.appendIn("delete from t_sbs_billsqnrelation_e where fentryid ", needDelSNEntryIds);
				DB.execute(DBRoute.of("scm"), deleteSql);
			}
			if (!updateStatusParams.isEmpty()) {
				DB.executeBatch(DBRoute.of("scm"),
						"update t_sbs_billsqnrelation_e set finspecttype=? where fentryid=?", updateStatusParams);
			}
		}
	}

	/**
	 * Returns the field value as a string: a referenced object gives its id, a plain value gives
	 * toString. A missing property or a null value returns the fixed default, which is then
	 * matched against the configured fieldvalue entries.
	 */
	private String getDealTypeValue(String fieldkey, DynamicObject billEntry) {
		Object v;
		String strV = "xxxx";
		if (billEntry.containsProperty(fieldkey)
				// 字段没有值时保持默认值
				&& (v = billEntry.get(fieldkey)) != null) {
			if (v instanceof DynamicObject) {
				strV = ((DynamicObject) v).getString("id");
			} else {
				strV = v.toString();
			}
		}
		return strV;
	}

	/**
	 * 过滤已入库的序列号
	 */
	private void filterAlreadyInstockSns(DynamicObject[] dataEntities) {
		// An empty or null input returns at once; so do the later stages whenever a query or
		// collected set comes back empty.
		if (dataEntities == null || dataEntities.length == 0) {
			return;
		}

		// 收集所有单据ID
		Set<Long> allBillIds = new HashSet<>(dataEntities.length * 2);
		// 收集所有单据分录ID
		List<Long> allEntryIds = new ArrayList<>(dataEntities.length * 4);
		// 收集所有来源单据ID
		Set<Long> srcBillIds = new HashSet<>(dataEntities.length * 2);
		// 收集所有来源单据分录ID
		List<Long> srcEntryIds = new ArrayList<>(dataEntities.length * 4);
		// 收集所有单据分录的物料主数据ID
		Set<Long> allMaterialMasterIds = new HashSet<>(dataEntities.length * 4);
		// 收集所有单据的组织ID
		Set<Long> allOrgIds = new HashSet<>(dataEntities.length * 2);

		// 收集单据ID和分录ID
		for (DynamicObject bill : dataEntities) {
			allBillIds.add(bill.getLong("id"));

			// 收集组织ID
			DynamicObject org = bill.getDynamicObject("org");
			if (org != null) {
				allOrgIds.add(org.getLong("id"));
			}

			DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
			for (DynamicObject entry : billEntrys) {
				allEntryIds.add(entry.getLong("id"));

				// 收集物料主数据ID
				DynamicObject material = entry.getDynamicObject("material");
				if (material != null) {
					DynamicObject masterid = material.getDynamicObject("masterid");
					if (masterid != null) {
						allMaterialMasterIds.add(masterid.getLong("id"));
					}
				}

				DynamicObjectCollection lks = entry.getDynamicObjectCollection("billentry_lk");
				if (CollectionUtils.isEmpty(lks)) {
					continue;
				}
				for (DynamicObject lk : lks) {
					Long srcBillId = lk.getLong("billentry_lk_sbillid");
					Long srcEntryId = lk.getLong("billentry_lk_sid");
					// A zero id means the link has no source, so it is not added to the source
					// filters.
					if (srcBillId != 0L) {
						srcBillIds.add(srcBillId);
					}
					if (srcEntryId != 0L) {
						srcEntryIds.add(srcEntryId);
					}
				}
			}
		}

		if (allEntryIds.isEmpty()) {
			return;
		}

		// 如果没有来源单据信息，直接返回
		if (srcBillIds.isEmpty() || srcEntryIds.isEmpty()) {
			// Entries with no source link skip the in-stock filter entirely, even if they have
			// serials bound.
			return;
		}

		// 查询来源单据的序列号关系
		QFilter srcSnFilter = new QFilter("billid", "in", srcBillIds);
		srcSnFilter.and(new QFilter("entryid", "in", srcEntryIds));

		// This query only tests whether any source entry has serial bindings; its rows are not
		// used beyond that test.
		DynamicObjectCollection srcSns = QueryServiceHelper.query("sbs_billsnrelation_mmc", "billid,entryid",
				new QFilter[] { srcSnFilter });

		// 如果没有来源单据的序列号信息，直接返回
		if (srcSns == null || srcSns.isEmpty()) {
			return;
		}

		// 查询当前单据的序列号关系
		QFilter snRelFilter = new QFilter("billid", "in", allBillIds);
		snRelFilter.and(new QFilter("entryid", "in", allEntryIds));

		// Serial numbers from every bill in the batch are pooled here, so the in-stock check below
		// runs on the whole batch, not per bill.
		DynamicObjectCollection inBillSns = QueryServiceHelper.query("sbs_billsnrelation_mmc",
				"billid,entryid,entryentity.id,entryentity.snnumber snnumber", new QFilter[] { snRelFilter });

		// 如果没有当前单据的序列号关系，直接返回
		if (inBillSns == null || inBillSns.isEmpty()) {
			return;
		}

		// 收集所有相关的序列号
		Set<String> allSnNumbers = inBillSns.stream()
				.map(sn -> sn.getString("snnumber"))
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());

		// 如果没有序列号，直接返回
		if (allSnNumbers.isEmpty()) {
			return;
		}

		// 构建查询序列号主文件的多条件过滤器
		QFilter mainFileFilter = new QFilter("number", "in", allSnNumbers);
		// 只查询状态为"B"（在库）的序列号
		mainFileFilter.and(new QFilter("snstatus", "=", "B"));

		// 添加物料主数据ID过滤
		if (!allMaterialMasterIds.isEmpty()) {
			// Material and org filters use the ids pooled from all bills, so a serial is treated
			// as in stock if it matches any collected material and any collected org.
			mainFileFilter.and(new QFilter("material", "in", allMaterialMasterIds));
		}

		// 添加组织ID过滤
		if (!allOrgIds.isEmpty()) {
			mainFileFilter.and(new QFilter("invorg", "in", allOrgIds));
		}

		// 一次性查询所有符合条件的序列号（已入库且物料主数据和组织都匹配）
		DynamicObjectCollection instockSns = QueryServiceHelper.query("bd_snmainfile", "id,number,snstatus",
				new QFilter[]{mainFileFilter});

		// 如果没有已入库的序列号，直接返回
		if (instockSns == null || instockSns.isEmpty()) {
			return;
		}

		// 构建已入库序列号的集合
		Set<String> instockSnNumbers = instockSns.stream()
				.map(sn -> sn.getString("number"))
			.collect(Collectors.toSet());

		// 收集需要删除的entryentity.id
		List<Object> entryIdsToDelete = new ArrayList<>();

		// 识别并收集需要删除的entryentity.id
		for (DynamicObject snRel : inBillSns) {
			String snNumber = snRel.getString("snnumber");
			// Matching is by serial number string alone; every binding whose number is in the
			// in-stock set is removed, whichever bill or entry holds it.
			if (instockSnNumbers.contains(snNumber)) {
				entryIdsToDelete.add(snRel.getLong("entryentity.id"));
			}
		}

		// 如果没有需要删除的记录，直接返回
		if (entryIdsToDelete.isEmpty()) {
			return;
		}

		// 使用SqlBuilder执行批量删除
		SqlBuilder deleteSql = new SqlBuilder();
		// Rows are deleted by their binding entry id (fentryid), and all of them go in one IN
		// statement.
		deleteSql.appendIn("delete from t_sbs_billsqnrelation_e where fentryid ", entryIdsToDelete);
		DB.execute(DBRoute.of("scm"), deleteSql);

	}

}
