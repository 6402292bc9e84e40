/*
 * Audits and unaudits manufacturing inbound bills. It loads the needed fields, registers
 * validators, and stores the selected bill ids in the operation option before the transaction so
 * endOperationTransaction can read them back. Inside the transaction, an audit turns each added
 * entry into a new child entry on its manufacturing order and saves the order; an unaudit marks
 * entries with backflush status D. After the transaction, it dispatches distributed-transaction
 * services and the charge-against calculation. For unaudit in production domains A and E, it
 * reloads the bills and copies link fields back onto the in-memory entries.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.im.common.mdc.helper.GetEntityNameHelper;
import kd.scmc.im.common.mdc.utils.MDCDyObjUtil;
import kd.scmc.im.common.mdc.validator.UnfinishedDtxValidator;
import kd.scmc.im.dtx.KDTXUtils;
import kd.scmc.im.opplugin.mdc.MFTInBillSplitAndRestructUnAuditValidator;
import kd.scmc.im.opplugin.mdc.MFTReqOutWarehouseValidator;
import kd.scmc.im.opplugin.mdc.OmInBillAuditOrUnauditOpValidator;
import kd.scmc.im.opplugin.mdc.backflush.validate.BackFlushCloseValidator;
import kd.scmc.im.opplugin.mdc.mftmanuinbill.validate.ManuFactureorderInwarehsMaterialValidator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *<p>审核操作类</p>
 */
public class MftManuInBillAuditOp extends AbstractOperationServicePlugIn {
	
	/**
	 * Logs the quantities in getQualityQTY and the sequence values chosen in writeBackMftOrder.
	 */
	private static final Log logger = LogFactory.getLog(MftManuInBillAuditOp.class);

	/**
	 * Fields listed here are loaded onto the data entities that later steps read; a field read
	 * below but not listed here may be missing from the loaded bill.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("ischargeoff");
		e.getFieldKeys().add("ischargeoffed");
		e.getFieldKeys().add("biztype");
		e.getFieldKeys().add("invscheme");
		e.getFieldKeys().add("bookdate");
		e.getFieldKeys().add("auditor");
		e.getFieldKeys().add("isvirtualbill");
		e.getFieldKeys().add("auditdate");

		// manuentryid and manubillid group added entries and pick which orders writeBackMftOrder
		// loads.
		e.getFieldKeys().add("billentry.manubill");
		e.getFieldKeys().add("billentry.manubillid");
		e.getFieldKeys().add("billentry.manuentry");
		e.getFieldKeys().add("billentry.manuentryid");	
		e.getFieldKeys().add("billentry.producttype");
		e.getFieldKeys().add("billentry.qualitystatus");
		e.getFieldKeys().add("billentry.material");
		e.getFieldKeys().add("billentry.receivalqty");
		e.getFieldKeys().add("billentry.receivedqty");
		e.getFieldKeys().add("billentry.qty");
		e.getFieldKeys().add("billentry.baseqty");
		e.getFieldKeys().add("billentry.location");
		
		// The source and main link fields are rewritten in writeBackMftOrder to point at the newly
		// created order entry.
		e.getFieldKeys().add("billentry.srcbillnumber");
		e.getFieldKeys().add("billentry.srcbillentity");
		e.getFieldKeys().add("billentry.srcbillid");
		e.getFieldKeys().add("billentry.srcbillentryseq");
		e.getFieldKeys().add("billentry.srcbillentryid");
		
		e.getFieldKeys().add("billentry.mainbillnumber");
		e.getFieldKeys().add("billentry.mainbillentity");
		e.getFieldKeys().add("billentry.mainbillid");
		e.getFieldKeys().add("billentry.mainbillentryseq");
		e.getFieldKeys().add("billentry.mainbillentryid");
		
		// productionorg scopes the material production-info lookup; isadd and producttype choose
		// which entries are written back; backflushstatus is reset on unaudit.
		e.getFieldKeys().add("productionorg");
		e.getFieldKeys().add("billentry.id");
		e.getFieldKeys().add("billentry.manuentryid");
		e.getFieldKeys().add("billentry.manubillid");
		e.getFieldKeys().add("billentry.backflushstatus");
		e.getFieldKeys().add("billentry.isadd");
		e.getFieldKeys().add("billentry.materialmasterid");
		e.getFieldKeys().add("billentry.baseunit");
		e.getFieldKeys().add("billentry.workshopid");
		e.getFieldKeys().add("billentry.auxpty");
		e.getFieldKeys().add("billentry.lotnumber");
		e.getFieldKeys().add("billentry.unit2nd");
		e.getFieldKeys().add("billentry.tracknumber");
		e.getFieldKeys().add("billentry.configuredcode");
		e.getFieldKeys().add("billentry.qtyunit2nd");
		e.getFieldKeys().add("billentry.pid");
		e.getFieldKeys().add("billentry.seq");
		e.getFieldKeys().add("billentry.billentry_lk");
		e.getFieldKeys().add("billentry.materialname");
		e.getFieldKeys().add("billentry.producedept");
		e.getFieldKeys().add("billentry.ecostcenter");
		e.getFieldKeys().add("billentry.vin");
		
		// productiondomain is read from the first bill only and picks the order entity for the
		// whole batch.
		e.getFieldKeys().add("zhny_innercatnum");
		e.getFieldKeys().add("productiondomain");
		e.getFieldKeys().add("requiretype");
	}

	/**
	 * The validators check the selected bills before the transaction starts.
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		
		//增加校验器
		e.addValidator(new ManuFactureorderInwarehsBillValidator());
		e.addValidator(new OmInBillAuditOrUnauditOpValidator());
		e.addValidator(new BackFlushCloseValidator());
		e.addValidator(new ManuFactureorderInwarehsBillXMFTValidator());
		e.addValidator(new CompletePickValidator());
		e.addValidator(new ManuFactureorderInwarehsBizDateValidator());
		e.addValidator(new ManuFactureorderInwarehsJoinProductValidator());
		e.addValidator(new MFTReqOutWarehouseValidator());
		e.addValidator(new MFTInBillSplitAndRestructUnAuditValidator());
		e.addValidator(new ManuFactureorderInwarehsMaterialValidator());

		// The distributed-transaction validator is also given the unaudit key as an operation to
		// check.
		UnfinishedDtxValidator unfinishedDtxValidator = new UnfinishedDtxValidator();
		unfinishedDtxValidator.addCheckOperate("unaudit");
		e.addValidator(unfinishedDtxValidator);
	}
	
	/**
	 * Joins the selected bill ids into one comma-separated string, e.g. ids 101 and 102 become
	 * "101,102", because endOperationTransaction can read it back from the same operation option.
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		List<ExtendedDataEntity> selectedRows = e.getSelectedRows();
		List<Long> selectedRowIds = selectedRows.stream().map(k -> k.getDataEntity().getLong("id")).collect(Collectors.toList());
		String selectedStr = selectedRowIds.stream().map(String::valueOf).collect(Collectors.joining(","));
		operateOption.setVariableValue("selectedRowIds", selectedStr);
	}

	/**
	 * 构建返写数据
	 * 
	 * @param e
	 *            事务开始事件参数
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {

		// Runs inside the transaction, so the order save and the field changes made here share its
		// outcome.
		DynamicObject[] dataArray = e.getDataEntities();
		
		// The first bill's domain is applied to every bill; "A" is kept only when no bills are
		// passed.
		String productiondomain = "A";//默认值
		if (dataArray != null && dataArray.length > 0) {
			productiondomain = dataArray[0].getString("productiondomain");
		}
		
		if("audit".equals(e.getOperationKey())) {

			// Maps each written-back entry id to its bill so writeBackMftOrder can read that
			// bill's bookdate; the map is shared by all bills in the batch and keeps growing.
			Map<Long,DynamicObject> inbillMap = new HashMap<>(16);
			
			for (DynamicObject manuInBill : dataArray) {
				
				//单据类型不是"im_mdc_mftmanuinbill"时跳过不执行
				if(!"im_mdc_mftmanuinbill".equals(manuInBill.getDataEntityType().getName())) {
					continue;
				}
				
				// Each bill's rows are written back on their own, so the material lookup in
				// writeBackMftOrder uses that bill's production org.
				List<DynamicObject> writeBackList = new ArrayList<>();
				// The production org is taken per bill and passed with that bill's rows only.
				DynamicObject productionorg = manuInBill.getDynamicObject("productionorg");
				DynamicObjectCollection entryCol = manuInBill.getDynamicObjectCollection("billentry");
				for (DynamicObject eColRow : entryCol) {
					//新增的、产品类型不是C且未关联制造分录的分录需要回写
					Boolean isadd = eColRow.getBoolean("isadd");
					
					String manuentry = eColRow.getString("manuentry");
					String producttype = eColRow.getString("producttype");
					
					// An entry is written back only if it was added, is not of product type C, and
					// has no manufacturing entry number; e.g. isadd true with producttype "B" and
					// an empty manuentry qualifies, while producttype "C" is skipped.
					if(isadd && !"C".equals(producttype) && StringUtils.isEmpty(manuentry)) {
						writeBackList.add(eColRow);
						inbillMap.put(eColRow.getLong("id"), manuInBill);
					}
				}
			
				//回写制造订单分录
				if(!writeBackList.isEmpty()) {
					writeBackMftOrder(writeBackList,inbillMap,productionorg,productiondomain);
				}
			}
		}else if("unaudit".equals(e.getOperationKey())) {
			// On unaudit, every entry of every bill gets backflush status D, whatever its entity
			// type.
			for (DynamicObject dataEntity : dataArray) {
				DynamicObjectCollection coll = dataEntity.getDynamicObjectCollection("billentry");
				coll.forEach(a -> a.set("backflushstatus", "D"));
			}
		}
	}
	
	/**
	 * 
	 * @param operationKey 操作
	 * @param manuEntryObj 制造分录对象
	 * @param qtyFirstFieldName 完工入库分录字段名称
	 * @param entryObj 完工入库分录
	 * @param qtySecondFieldName 完工入库分录字段：合格品数量 / 不合格品数量
	 * @return 返回新的合格品数量/不合格品数量
	 */
	public static BigDecimal getQualityQTY(String operationKey,Map<String,Object> manuEntryObj,String qtyFirstFieldName,DynamicObject entryObj,String qtySecondFieldName) {
		
		// Audit and save add the entry quantity to the map value under qtyFirstFieldName; unaudit
		// and delete subtract it; any other key returns zero. For example, a map value of 10 and
		// an entry quantity of 3 give 13 on audit and 7 on unaudit. The map value must be a
		// BigDecimal, or the cast fails.
		BigDecimal result = BigDecimal.ZERO;
		logger.info("操作中当前完工入库/退库单数量为:" + entryObj.getBigDecimal(qtySecondFieldName));
		
		switch (operationKey) {
		case "audit":
			result = ((BigDecimal)manuEntryObj.get(qtyFirstFieldName)).add(entryObj.getBigDecimal(qtySecondFieldName));
			break;
		case "unaudit":
			result = ((BigDecimal)manuEntryObj.get(qtyFirstFieldName)).subtract(entryObj.getBigDecimal(qtySecondFieldName));
			break;
			case "save":
				result = ((BigDecimal)manuEntryObj.get(qtyFirstFieldName)).add(entryObj.getBigDecimal(qtySecondFieldName));
				break;
			case "delete":
				result = ((BigDecimal)manuEntryObj.get(qtyFirstFieldName)).subtract(entryObj.getBigDecimal(qtySecondFieldName));
				break;	
		default:
			break;
		}
		
		
		return result;
	}
	
	/**
	 * 结束事务后操作
	 * 
	 * @param e
	 *            事务结束事件参数
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		// Only audit and unaudit trigger the follow-up services below.
		String operationKey = e.getOperationKey();
		if(!("audit".equals(operationKey) || "unaudit".equals(operationKey))){
			return;
		}
		// Stays empty when beforeExecuteOperationTransaction did not store the variable.
		List<Long> selectedRowIds = new ArrayList<>();
		if (operateOption.containsVariable("selectedRowIds")) {
			String selectedRowIdStr = operateOption.getVariableValue("selectedRowIds");
			// Parses the stored string back to ids, e.g. "101,102" gives [101, 102].
			selectedRowIds = Arrays.stream(selectedRowIdStr.split(",")).map(Long::parseLong).collect(Collectors.toList());
		}

		DynamicObject[] dataEntities2 = e.getDataEntities();

		// ids and billnos are parallel lists in data-entity order and are passed together to each
		// service call.
		List<Long> ids = Arrays.stream(dataEntities2).map(k -> k.getLong("id")).collect(Collectors.toList());
		List<String> billnos = Arrays.stream(dataEntities2).map(k -> k.getString("billno")).collect(Collectors.toList());
		String entityName = this.billEntityType.getName();
		
		String productiondomain = "A";//默认值
		if (dataEntities2 != null && dataEntities2.length > 0) {
			productiondomain = dataEntities2[0].getString("productiondomain");
		}

		// The order link fix runs only on audit of this exact entity.
		if ("audit".equals(operationKey) && "im_mdc_mftmanuinbill".equals(entityName)) {
			updateFixLink(ids,billnos,entityName,productiondomain);
		}
		// The backflush status update runs on any audit, whatever the entity.
		if ("audit".equals(operationKey)) {
			updateBFStatus(ids,billnos,entityName);
		}
		// The charge-against calculation runs on both audit and unaudit and receives the ids
		// selected before the transaction.
		MftOrderChargeAgainstUtils.calMftChargeAgainstWithDtx(entityName, dataEntities2, operationKey, selectedRowIds,productiondomain);
		// 取订单id，更新最后作业时间
		Set<Long> orderidSet = new HashSet<>(16);
		if (dataEntities2 == null) {
			return;
		}
		// Collects the main order id of every entry; the set merges entries that belong to the
		// same order.
		for (DynamicObject obj : dataEntities2) {
			DynamicObjectCollection billentry = obj.getDynamicObjectCollection("billentry");
			for (int j = 0; j < billentry.size(); j++) {
				orderidSet.add(billentry.get(j).getLong("mainbillid"));
			}

		}
		if (!orderidSet.isEmpty()) {
			// 通过分布式事务更新订单最后作业时间
			CommonParam commonParam = new CommonParam();
			commonParam.put("orderidSet", orderidSet);
			commonParam.put("entity", GetEntityNameHelper.getOrderEntityName(productiondomain));

			// The business id joins "entity#id" for each bill with commas, e.g.
			// "im_mdc_mftmanuinbill#101,im_mdc_mftmanuinbill#102"; updateFixLink and
			// updateBFStatus build the same form.
			StringBuilder bizIdBuilder = new StringBuilder();
			for (Long id : ids) {
				if (bizIdBuilder.length() > 0) {
					bizIdBuilder.append(",");
				}
				bizIdBuilder.append(entityName).append("#").append(id);
			}

			KDTXUtils.executeEC("im_mdc_mftmanuinbill", "updateMftEndworktime", "scmc", "im", "scm",
					"kd.scmc.im.mservice.mdc.dtx.InBillUpdateWorkTimeServiceImpl", entityName, billnos, commonParam, bizIdBuilder.toString(), false);
		}

		// 反审核时处理完工入库单关联的订单数据
		if ("unaudit".equals(operationKey) && "im_mdc_mftmanuinbill".equals(entityName)&&("A".equals(productiondomain) || "E".equals(productiondomain))) {
			// Passes the bill ids and entity name to the unaudit order-data service, with the
			// business id in the same form as above.
			CommonParam commonParam = new CommonParam();
			commonParam.put("ids", ids);
			commonParam.put("entityName", entityName);

			StringBuilder bizIdBuilder = new StringBuilder();
			for (Long id : ids) {
				if (bizIdBuilder.length() > 0) {
					bizIdBuilder.append(",");
				}
				bizIdBuilder.append(entityName).append("#").append(id);
			}

			KDTXUtils.executeEC("im_mdc_mftmanuinbill", "dealManuInbillData", "scmc", "im", "scm",
					"kd.scmc.im.mservice.mdc.dtx.InBillDelOrderServiceImpl", entityName, billnos, commonParam, bizIdBuilder.toString(), false);
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {

		// After the transaction, on unaudit of this entity in domain A or E, it refreshes the link
		// fields of added entries from storage.
		String operationKey = e.getOperationKey();
		String entityName = this.billEntityType.getName();
		String productiondomain = "A";//默认值
		DynamicObject[] dataEntities = e.getDataEntities();
		List<Long> ids = Arrays.stream(dataEntities).map(k -> k.getLong("id")).collect(Collectors.toList());
		if (dataEntities != null && dataEntities.length > 0) {
			productiondomain = dataEntities[0].getString("productiondomain");
		}

		if ("unaudit".equals(operationKey) && "im_mdc_mftmanuinbill".equals(entityName)&&("A".equals(productiondomain) || "E".equals(productiondomain))) {
			// Reloads the full bills so the entry values read below come from storage, not from
			// the in-memory objects.
			DynamicObject[] inbills = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(entityName));
			// Indexes the reloaded entries by id; Collectors.toMap would throw if the same entry
			// id appeared twice.
			Map<Long, DynamicObject> entryIdObj = Arrays.stream(inbills).flatMap(k -> k.getDynamicObjectCollection("billentry").stream()).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

			for (DynamicObject inbill : dataEntities) {
				DynamicObjectCollection billeEntrys = inbill.getDynamicObjectCollection("billentry");
				for (DynamicObject billeEntry : billeEntrys) {
					boolean isAdd = billeEntry.getBoolean("isadd");
					DynamicObject entryNew = entryIdObj.get(billeEntry.getLong("id"));
					// Only added entries that exist in the reloaded data take the stored
					// manuentryid, manuentry and srcbillentryid.
					if (isAdd && entryNew != null) {
						billeEntry.set("manuentryid", entryNew.get("manuentryid"));
						billeEntry.set("manuentry", entryNew.get("manuentry"));
						billeEntry.set("srcbillentryid", entryNew.get("srcbillentryid"));
					}
				}
			}

		}
	}

	// 完工入库，审核后调用 调用订单连接表写入
	private void updateFixLink(List<Long> ids, List<String> billnos, String entityName,String productiondomain) {
		// Packs the bill ids, entity name and production domain for the order link fix service,
		// with one "entity#id" business key per bill.
		CommonParam commonParam = new CommonParam();
		commonParam.put("ids", ids);
		commonParam.put("entityName", entityName);
		commonParam.put("productiondomain", productiondomain);

		StringBuilder bizIdBuilder = new StringBuilder();
		for (Long id : ids) {
			if (bizIdBuilder.length() > 0) {
				bizIdBuilder.append(",");
			}
			bizIdBuilder.append(entityName).append("#").append(id);
		}

		KDTXUtils.executeEC("im_mdc_mftmanuinbill", "audit_fixorderlink", "scmc", "im", "scm",
				"kd.scmc.im.mservice.mdc.dtx.InBillFixLinkServiceImpl", entityName, billnos, commonParam, bizIdBuilder.toString(), false);

	}

	// 完工入库，审核后更新倒冲状态
	private void updateBFStatus(List<Long> ids, List<String> billnos, String entityName) {
		// Same dispatch pattern as updateFixLink, but without the production domain, for the
		// backflush status service.
		CommonParam commonParam = new CommonParam();
		commonParam.put("ids", ids);
		commonParam.put("entityName", entityName);
		StringBuilder bizIdBuilder = new StringBuilder();
		for (Long id : ids) {
			if (bizIdBuilder.length() > 0) {
				bizIdBuilder.append(",");
			}
			bizIdBuilder.append(entityName).append("#").append(id);
		}
		KDTXUtils.executeEC("im_mdc_mftmanuinbill", "updateBFStatus", "scmc", "im", "scm",
				"kd.scmc.im.mservice.mdc.dtx.InBillUpdateBFStatusServiceImpl", entityName, billnos, commonParam, bizIdBuilder.toString(), false);

	}

	// 将新增的入库分录回写为制造订单的新分录
	public void writeBackMftOrder(List<DynamicObject> wBackList,Map<Long,DynamicObject> inbillMap,DynamicObject productionorg,String productiondomain) {

		// Groups the rows by manuentryid, which is later matched against the primary keys of type
		// C order entries, so every row under one order entry becomes a child of that entry.
		Map<Long, List<DynamicObject>> mftEntryMap = new HashMap<>(20);
		Set<Long> manuentryidSet = new HashSet<>(16);
		Set<Long> orderidSet = new HashSet<>(16);
		Set<Long> materailSet = new HashSet<>(16);
		for (DynamicObject dym : wBackList) {

			Long manuentryid = dym.getLong("manuentryid");
			if (mftEntryMap.containsKey(manuentryid)) {
				List<DynamicObject> list = mftEntryMap.get(manuentryid);
				list.add(dym);
				mftEntryMap.put(manuentryid, list);
			} else {
				List<DynamicObject> list = new ArrayList<>(8);
				list.add(dym);
				mftEntryMap.put(manuentryid, list);
			}

			// Collects the order ids to load and the material master ids for the production-info
			// lookup.
			manuentryidSet.add(dym.getLong("manuentryid"));
			orderidSet.add(dym.getLong("manubillid"));
			materailSet.add(MDCDyObjUtil.getDyObjId(dym.get("materialmasterid")));
		}

		// Empty only when wBackList is empty, since each row adds one id.
		if (manuentryidSet.isEmpty()) {
			return;
		}

		Map<Long, DynamicObject> materialMap = getMaterialInfo(materailSet,productionorg);

		// Preallocates a batch of 1000 ids for new order entries; eindex points at the next unused
		// one.
		long[] mftentryIds = getmftOrderIds(productiondomain);
		int eindex = 0;

		List<DynamicObject> orderList = new ArrayList<>(10);
		String orderEntityName = GetEntityNameHelper.getOrderEntityName(productiondomain);
		// Each order is loaded on its own; orders that cannot be loaded are skipped, and their
		// rows keep their old links.
		for (Iterator<Long> iterator = orderidSet.iterator(); iterator.hasNext();) {
			Long next = iterator.next();
			DynamicObject mftdym = BusinessDataServiceHelper.loadSingle(next, orderEntityName);
			if (mftdym == null) {
				continue;
			}

			DynamicObjectCollection mentryCol = mftdym.getDynamicObjectCollection("treeentryentity");
			// The highest existing seq; if the order has no entries, the fallback is the size,
			// which is 0.
			int maxindex = mentryCol.stream().map(entry -> entry.getInt("seq")).max(Integer::compareTo).orElseGet(()->mentryCol.size());
			int index2 = mentryCol.size();
			logger.info("writeBackMftOrder-----seq--"+maxindex + "--mentryCol.size()---"+ index2);

			// 收集现有分录序号中的空缺，新分录优先使用
			List<Integer> middleSeq = new ArrayList<>(maxindex);

			// Gaps can exist only when the highest seq exceeds the entry count; e.g. seqs 1, 2, 5
			// give max 5 and size 3, so middleSeq is [3, 4].
			if(maxindex > index2) {
				Set<Integer> seqSet = mentryCol.stream().map(entry -> entry.getInt("seq")).sorted().collect(Collectors.toSet());

				for (int i = 1; i <= maxindex; i++) {
					if(!seqSet.contains(i)) {
						middleSeq.add(i);
					}
				}

			}

			int seqindex = maxindex;
			// index2 was fixed before any append, so the loop visits only the original entries and
			// never the clones added below.
			for (int i = 0; i < index2; i++) {
				DynamicObject mentryColRow = mentryCol.get(i);
				//只处理产品类型为C的订单分录
				if("C".equals(mentryColRow.getString("producttype"))) {

					Long entryRowid = (Long) mentryColRow.getPkValue();
					if (mftEntryMap.containsKey(entryRowid)) {
						List<DynamicObject> list = mftEntryMap.get(entryRowid);
						for (DynamicObject mbillRow : list) {

							// Gaps are filled first, then numbering continues past the max.
							// Continuing the example, three new rows get seqs 3, 4, then 6.
							if(middleSeq.isEmpty()) {
								maxindex = maxindex+ 1;
								seqindex = maxindex;
							}else {
								seqindex = middleSeq.get(0);
								middleSeq.remove(0);
							}

							// The new entry starts as a clone of the parent type C entry, then
							// takes its own id, seq and pid pointing at the parent.
							DynamicObject billEntry = (DynamicObject) OrmUtils.clone(mentryColRow, false, true);
							billEntry.set("id", mftentryIds[eindex]);
							billEntry.set("seq", seqindex);
							billEntry.set("pid",entryRowid);
							// The bill's bookdate becomes the new entry's beginbookdate; inbillMap
							// holds every row passed here.
							DynamicObject inbill = inbillMap.get(mbillRow.getLong("id"));
							billEntry.set("beginbookdate", inbill.getDate("bookdate"));

							insertEntryData(mentryColRow,billEntry,mbillRow,materialMap,orderEntityName);

							// The inbound entry's source, main and manufacturing links all point
							// at the new order entry's id and seq.
							mbillRow.set("srcbillentryid", mftentryIds[eindex]);
							mbillRow.set("srcbillentryseq", seqindex);
							mbillRow.set("mainbillentryid", mftentryIds[eindex]);
							mbillRow.set("mainbillentryseq", seqindex);
							mbillRow.set("manuentryid", mftentryIds[eindex]);
							mbillRow.set("manuentry",seqindex);
							mbillRow.set("pid", entryRowid);

							// After the 1000th id (index 999) is used, eindex resets to 0 and a
							// fresh batch is fetched.
							if (++eindex >= 1000) {
								eindex = 0;
								mftentryIds = getmftOrderIds(productiondomain);
							}
							mentryCol.add(billEntry);
						}
					}
				}
			}

			// Every loaded order is saved, even when none of its entries matched.
			orderList.add(mftdym);
		}

		if (!orderList.isEmpty()) {
			OperateOption operateOption = OperateOption.create();
			// Domain E saves with the appId variable set to "prop".
			if ("E".equals(productiondomain)) {
				operateOption.setVariableValue("appId", "prop");
			}
			// Fills in referenced data on the orders before the save operation.
			BusinessDataServiceHelper.loadRefence(orderList.toArray(), EntityMetadataCache.getDataEntityType(orderEntityName));
			OperationResult saveOperate = SaveServiceHelper.saveOperate(orderEntityName, orderList.toArray(new DynamicObject[0]), operateOption);
			if (!saveOperate.isSuccess()) {

				// Joins every error or validation message, plus the overall message, with newlines
				// and throws them together, which stops the audit.
				List<IOperateInfo> allErrorOrValidateInfo = saveOperate.getAllErrorOrValidateInfo();
				StringBuilder builder = new StringBuilder();

				for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
					builder.append(iOperateInfo.getMessage()).append('\n');
				}

				builder.append(saveOperate.getMessage()).append('\n');

				throw new KDBizException(builder.toString());
			}
		}

	}

	/**
	 * Returns the header field keys of the given order entity from the metadata cache.
	 */
	public static Set<String> getAllMftOrderHeadFields(String orderName){
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(orderName);
		Set<String> keySet = mainType.getFields().keySet();
		return keySet;
	}

	/**
	 * Returns the field keys of the order's treeentryentity entry.
	 */
	public static Set<String> getAllMftOrderEentryFields(String orderName){
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(orderName);
		EntityType subEntryType = (EntityType) mainType.getAllEntities().get("treeentryentity");
		Set<String> keySet = subEntryType.getFields().keySet();
		return keySet;
	}

	private void insertEntryData(DynamicObject mentryColRow,DynamicObject billEntry,DynamicObject mbillRow,
			Map<Long, DynamicObject> materialMap,String orderEntityName){

		// Fills the cloned order entry from the inbound row. Quantities are converted from the
		// row's base quantity, and progress counters are reset to zero.
		Long materialmasterid = MDCDyObjUtil.getDyObjId(mbillRow.get("materialmasterid"));
		BigDecimal baseqty = mbillRow.getBigDecimal("baseqty");
		DynamicObject baseunit = mbillRow.getDynamicObject("baseunit");
		DynamicObject unit2nd = mbillRow.getDynamicObject("unit2nd");

		// The second-unit quantity is converted from baseqty only when a second unit is set;
		// otherwise it stays zero.
		BigDecimal qtyunit2nd = BigDecimal.ZERO;
		if (unit2nd != null) {
			StringBuilder errMsg2 = new StringBuilder();
			qtyunit2nd = UnitConvertHelper.calculateNewQty(baseqty, (Long) unit2nd.getPkValue(),
					(Long) baseunit.getPkValue(), materialmasterid, errMsg2);
		}

		DynamicObject auxpty = mbillRow.getDynamicObject("auxpty");
		String lotnumber = mbillRow.getString("lotnumber");
		DynamicObject warehouse = mbillRow.getDynamicObject("warehouse");
		DynamicObject location = mbillRow.getDynamicObject("location");

		DynamicObject configuredcode = mbillRow.getDynamicObject("configuredcode");
		DynamicObject tracknumber = mbillRow.getDynamicObject("tracknumber");
		DynamicObject wbs = mbillRow.getDynamicObject("wbs");
		DynamicObject project = mbillRow.getDynamicObject("project");
		DynamicObject requiretype = mbillRow.getDynamicObject("requiretype");
		DynamicObject producedept = mbillRow.getDynamicObject("producedept");

		// The material must have production info under the bill's org, otherwise the exception
		// names the material number.
		DynamicObject mftMaterial = materialMap.get(materialmasterid);
		if(mftMaterial == null) {
			DynamicObject material = mbillRow.getDynamicObject("material");
			DynamicObject masterid = material.getDynamicObject("masterid");
			throw new KDBizException(String.format(ResManager.loadKDString("%s物料没有找到对应的生产信息。", "MftManuInBillAuditOp_4", "scmc-mm-mdc", new Object[0]), masterid.getString("number")));
		}
		DynamicObject mftunit = mftMaterial.getDynamicObject("mftunit");
		DynamicObject masterid = mftMaterial.getDynamicObject("masterid");

		StringBuilder errMsg = new StringBuilder();
		// Converts baseqty into the production unit; e.g. if one production unit equals 10 base
		// units, a baseqty of 20 gives a qty of 2. Any conversion message aborts with an
		// exception.
		BigDecimal qty = UnitConvertHelper.calculateNewQty(baseqty, (Long) mftunit.getPkValue(),
				(Long) baseunit.getPkValue(), materialmasterid, errMsg);
		if (errMsg.length() > 0) {
			throw new KDBizException(errMsg.toString());
		}

		//初始化数量
		BigDecimal quainwaqty = BigDecimal.ZERO;
		BigDecimal waitcheckqty = BigDecimal.ZERO;
		BigDecimal unquainwaqty = BigDecimal.ZERO;
		BigDecimal scrinwaqty = BigDecimal.ZERO;

		billEntry.set("producedept", producedept);
		billEntry.set("producttype", mbillRow.getString("producttype"));
		billEntry.set("materielmasterid",masterid);
		billEntry.set("material", mftMaterial);
		billEntry.set("quainwaqty", quainwaqty);
		billEntry.set("unquainwaqty", unquainwaqty);
		billEntry.set("waitcheckqty", waitcheckqty);
		billEntry.set("scrinwaqty", scrinwaqty);
		billEntry.set("stockqty", BigDecimal.ZERO);
		billEntry.set("qty", qty);//生产单位数量
		billEntry.set("unit", mftunit);
		billEntry.set("iscontrolqty", false);
		billEntry.set("yieldrate", 1);
		billEntry.set("rcvinhighlimit", 0);
		billEntry.set("rcvinlowlimit", 0);
		billEntry.set("repmaxrate", 0);
		billEntry.set("repminrate", 0);
		// The replenishment and inbound min/max are set to baseqty, so both bounds equal the
		// received quantity.
		billEntry.set("repminqty", baseqty);
		billEntry.set("repmaxqty", baseqty);
		billEntry.set("planbaseqty", baseqty);
		billEntry.set("planqty", qty);
		billEntry.set("estscrapqty", BigDecimal.ZERO);
		billEntry.set("baseunit", baseunit);//基本单位
		billEntry.set("baseqty", baseqty);//基本数量
		billEntry.set("inwarmax", baseqty);
		billEntry.set("inwarmin", baseqty);
		billEntry.set("auxptyunit", unit2nd);
		billEntry.set("auxptyqty", qtyunit2nd);
		billEntry.set("batchno", lotnumber);
		billEntry.set("auxproperty", auxpty);
		billEntry.set("warehouse", warehouse);
		billEntry.set("location", location);
		billEntry.set("tracknumber", tracknumber);
		billEntry.set("wbs", wbs);
		billEntry.set("bdproject", project);
		billEntry.set("requiretype", requiretype);
		billEntry.set("configuredcode", configuredcode);
		billEntry.set("isconreportqty", false);
		billEntry.set("isinspection", false);
		billEntry.set("manuversion", null);
		billEntry.set("bomid", null);
		// ecnversion and isinbill are set only when the order entity is not prop_mftorder.
		if(!"prop_mftorder".equalsIgnoreCase(orderEntityName)) {
			billEntry.set("ecnversion", null);
			billEntry.set("isinbill", true);
		}
		billEntry.set("processroute", null);
		billEntry.set("routereplace", null);
		billEntry.set("pickingpairs", 0);
		billEntry.set("rptqty", 0);
		billEntry.set("reportqty", 0);
		billEntry.set("repairqty", 0);
		billEntry.set("qualifiedqty", 0);
		billEntry.set("unqualifiedqty", 0);
		billEntry.set("acceptqty", 0);
		billEntry.set("workwasteqty", 0);
		billEntry.set("reworkqty", 0);
		billEntry.set("mtlcostqty", 0);
		billEntry.set("scrapqty", 0);
		billEntry.set("sourcebilltype", null);
		billEntry.set("sourcebillnumber", null);
		billEntry.set("sourceentryseq", null);
	}

	/**
	 * Generates 1000 ids for the order entity of the given domain; writeBackMftOrder takes them in
	 * turn.
	 */
	private long[] getmftOrderIds(String productiondomain) {
		ORM orm = ORM.create();
		long[] ids = orm.genLongIds(GetEntityNameHelper.getOrderEntityName(productiondomain),1000);
		return ids;
	}
	
	private Map<Long,DynamicObject> getMaterialInfo(Set<Long> materailSet,DynamicObject productionorg) {
		Map<Long,DynamicObject> resultMap = new HashMap<>(20);
		//同一物料可能有多个组织的生产信息：优先取创建组织为生产组织的，否则取第一条符合条件的数据
		QFilter qFilter2 = new QFilter("masterid.id", "in", materailSet);
		qFilter2.and(BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", productionorg.getLong("id")));
		qFilter2.and(new QFilter("enable", "=", "1"));
		qFilter2.and(new QFilter("status", "=", "C"));

		String qmftsql = "id,masterid,mftunit,createorg";

		DynamicObject[] mftinfo = BusinessDataServiceHelper.load("bd_materialmftinfo", qmftsql, new QFilter[] {qFilter2});

		for (DynamicObject infodym : mftinfo) {
			DynamicObject masterid = infodym.getDynamicObject("masterid");
			// A record created by the production org overwrites the map entry; other records are
			// kept only if none is stored yet. For example, if material 7 has records from org 2
			// and then org 1, and the production org is 1, org 1's record wins. If neither
			// matches, the first loaded record stays.
			if (Long.parseLong(infodym.getDynamicObject("createorg").getPkValue().toString()) == productionorg.getLong("id")){
				resultMap.put((Long)masterid.getPkValue(), infodym);
			}else{
				resultMap.putIfAbsent((Long)masterid.getPkValue(), infodym);
			}
		}

		return resultMap;
	}
	
}
