/*
 * Extends audit and unaudit of this inbound bill with follow-up registrations on production
 * orders. On unaudit, beginOperationTransaction sets every entry's backflush status to "D".
 * beforeExecuteOperationTransaction stores the selected bill ids as a comma-joined string in the
 * operate option, and endOperationTransaction reads them back, so it depends on that earlier call.
 * From selected bills whose modeltype is not "B", it gathers order ids and order entry ids and
 * registers KDTX services: aculUseQty and updateMftEndworktime on both operations, and, on audit
 * only, updateOrderBookDateByBizBill and updateBFStatus. On audit it also fires the
 * auditCalMaterial event.
 */
package kd.scmc.im.opplugin.mdc.ommanuinbill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.scmc.im.common.mdc.utils.ProCalMaterialUtils;
import kd.scmc.im.dtx.KDTXUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 成品入库单审核、反审核操作插件
 */
public class OmCmplInBillAuditOrUnauditOp extends AbstractOperationServicePlugIn {
	private static final Log logger = LogFactory.getLog(OmCmplInBillAuditOrUnauditOp.class);

	private static final String KEY_BILLENTRY = "billentry";
	private static final String AUDIT = "audit";
	private static final String UNAUDIT = "unaudit";
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// These fields must be loaded here because beginOperationTransaction and
		// endOperationTransaction read modeltype, the entry order ids and backflushstatus.
		e.getFieldKeys().add("bookdate");
		e.getFieldKeys().add("billentry");
		e.getFieldKeys().add("manuentryid");
		e.getFieldKeys().add("manubillid");
		e.getFieldKeys().add("modeltype");
		e.getFieldKeys().add("producttype");
		e.getFieldKeys().add(KEY_BILLENTRY);
		e.getFieldKeys().add("billentry.id");
		e.getFieldKeys().add("billentry.backflushstatus");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] dataArray = e.getDataEntities();

		// 反审核时将所有分录的回冲状态置为D
		if (UNAUDIT.equals(e.getOperationKey())) {
			for (DynamicObject dataEntity : dataArray) {
				DynamicObjectCollection coll = dataEntity.getDynamicObjectCollection(KEY_BILLENTRY);
				// Every entry of every bill is set, whatever its current status.
				coll.forEach(a -> a.set("backflushstatus", "D"));
			}
		}
	}

	/**
	 * 记录选中单据的ID，供事务结束时使用
	 * @param e
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		List<ExtendedDataEntity> selectedRows = e.getSelectedRows();
		// For example, selected ids 101 and 102 become "101,102" so they can travel as one option
		// variable.
		List<Long> selectedRowIds = selectedRows.stream().map(k -> k.getDataEntity().getLong("id")).collect(Collectors.toList());
		String selectedStr = selectedRowIds.stream()
										   .map(String::valueOf)
										   .collect(Collectors.joining(","));
		operateOption.setVariableValue("selectedRowIds", selectedStr);
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		String operationKey = e.getOperationKey();
		if (!AUDIT.equals(operationKey) && !UNAUDIT.equals(operationKey)) {
			// 仅处理审核、反审核
			return;
		}
		DynamicObject[] dataArray = e.getDataEntities();

		// 选中单据的ID
		List<Long> selectedRowIds = new ArrayList<>();
		// If the variable is absent, the list stays empty and the loop below skips every bill, so
		// no order ids are gathered.
		if (operateOption.containsVariable("selectedRowIds")) {
			String selectedRowIdStr = operateOption.getVariableValue("selectedRowIds");
			selectedRowIds = Arrays.stream(selectedRowIdStr.split(","))
								   .map(Long::parseLong)
								   .collect(Collectors.toList());
		}
		// ids and billnos are taken from every bill in the event, selected or not, and serve as
		// the bill keys for every registration below.
		List<Long> ids = Arrays.stream(dataArray)
							   .map(k -> k.getLong("id"))
							    .collect(Collectors.toList());
		List<String> billnos = Arrays.stream(dataArray)
								     .map(k -> k.getString("billno"))
								     .collect(Collectors.toList());
		String entityName = billEntityType.getName();

		// The sets drop repeated orders, while orderEntryIdList keeps one entry id per entry line,
		// repeats included.
		Set<Long> mftIdList = new HashSet<>(dataArray.length);
		Set<String> orderIds = new HashSet<>(16);
		List<Long> orderEntryIdList = new ArrayList<>(dataArray.length);
		Set<String> orderEntryIds = new HashSet<>(16);
		for (DynamicObject bill : dataArray) {
			if (!selectedRowIds.contains(bill.getLong("id"))) {
				// 跳过未选中的单据
				continue;
			}
			DynamicObjectCollection billEntry = bill.getDynamicObjectCollection(KEY_BILLENTRY);
			// A bill with modeltype "B" contributes nothing; a null modeltype is not "B", so that
			// bill is included.
			if (!"B".equals(bill.getString("modeltype"))) {
				for (DynamicObject entryObj : billEntry) {
					mftIdList.add(entryObj.getLong("manubillid"));
					//生产订单分录id
					orderEntryIdList.add(entryObj.getLong("manuentryid"));
					orderEntryIds.add(entryObj.getString("manuentryid"));
					orderIds.add(entryObj.getString("manubillid"));
				}
			}
		}

		//注册aculUseQty服务
		if (!CollectionUtils.isEmpty(orderEntryIdList)) {
			aculUseQtyByOrderEntryId(orderEntryIdList, entityName, billnos, ids);
		}

		// 注册逆向更新生产订单的完工时间
		if (!CollectionUtils.isEmpty(mftIdList)) {
			CommonParam commonParam = new CommonParam();
			commonParam.put("orderidSet", mftIdList);
			commonParam.put("entity", "om_mftorder");
			// Builds the business id list; for entity name E and ids 1 and 2 it gives "E#1,E#2".
			StringBuilder bizIdBuilder = new StringBuilder();
			for (Long id : ids) {
				if (bizIdBuilder.length() > 0) {
					bizIdBuilder.append(",");
				}
				bizIdBuilder.append(entityName).append("#").append(id);
			}
			//注册updateMftEndworktime 服务
			KDTXUtils.executeEC("im_mdc_omcmplinbill", "updateMftEndworktime",
					"scmc", "im", "scm",
					"kd.scmc.im.mservice.mdc.dtx.InBillUpdateWorkTimeServiceImpl",
					entityName,
					billnos, commonParam, bizIdBuilder.toString(),
					true);

		}

		// 审核时计算领料套数
		if (!orderEntryIds.isEmpty() && AUDIT.equals(operationKey)) {
			// The entry id set returned here, not orderEntryIds itself, is what the event
			// receives.
			Set<String> resultEntryidSet = ProCalMaterialUtils.getMftOrderEntryids(orderIds, orderEntryIds, "om_mftorder");
			// 调用事件中心-计算领料套数 事件中心:auditCalMaterial
			logger.info("开始调用：计算领料套数 事件中心:auditCalMaterial");
			autoAculUseAndCloseOrder(operationKey, resultEntryidSet, orderIds);
		}

		// 审核时注册更新订单记账日期服务
		if (AUDIT.equals(operationKey)) {
			this.auditCmplInBill(dataArray, ids, billnos, entityName);
		}

		// Equivalent to AUDIT.equals(operationKey), checked on the event's key again.
		if (AUDIT.equals(e.getOperationKey())) {
			// 审核时注册更新回冲状态服务
			updateBFStatus(ids, billnos, entityName);
		}
	}

	/**
	 * Registers InBillUpdateBFStatusServiceImpl with the bill ids, the entity name and omAction
	 * "true", using the same "entity#id" business id list as the other registrations.
	 */
	private void updateBFStatus(List<Long> ids, List<String> billnos, String entityName) {
		CommonParam commonParam = new CommonParam();
		commonParam.put("ids", ids);
		commonParam.put("entityName", entityName);
		commonParam.put("omAction", "true");
		StringBuilder bizIdBuilder = new StringBuilder();
		for (Long id : ids) {
			if (bizIdBuilder.length() > 0) {
				bizIdBuilder.append(",");
			}
			bizIdBuilder.append(entityName).append("#").append(id);
		}
		//注册updateBFStatus 服务
		KDTXUtils.executeEC("im_mdc_omcmplinbill", "updateBFStatus",
				"scmc", "im", "scm",
				"kd.scmc.im.mservice.mdc.dtx.InBillUpdateBFStatusServiceImpl",
				entityName,
				billnos, commonParam, bizIdBuilder.toString(),
				true);
	}

	/**
	 * 加载选中的单据，按主键映射
	 * @param selectedRows
	 */
	public static Map<Object, DynamicObject> getMftManuMap(List<ExtendedDataEntity> selectedRows) {
		// Defaults to this entity and is overwritten by each row's entity type name, so the last
		// row decides which entity is loaded.
		String entityName = "im_mdc_omcmplinbill";

		List<Object> idList = new ArrayList<>(selectedRows.size());
		for (ExtendedDataEntity objEntity : selectedRows) {
			idList.add(objEntity.getBillPkId());
			entityName = objEntity.getDataEntity().getDataEntityType().getName();
		}

		//取值
		String selects = "modeltype,billentry,billentry.manuentryid,billentry.manubillid";
		QFilter[] qFilters = new QFilter[] {new QFilter("id", "in", idList)};
		DynamicObject[] load = BusinessDataServiceHelper.load(entityName, selects, qFilters);
		Map<Object, DynamicObject> billMap = new HashMap<>(load.length);
		for (DynamicObject dym : load) {
			billMap.put(dym.getPkValue(), dym);
		}
		return billMap;
	}

	/**
	 * 审核-计算领料套数, 根据订单分录计算
	 * 事件中心：auditCalMaterial
	 * @param orderEntryids 订单分录Id
	 */
	private void autoAculUseAndCloseOrder(final String operationKey, final Set<String> orderEntryids,
										  final Set<String> orderids) {
		// Parameters are serialized to a JSON string, which is the payload triggerEventSubscribe
		// sends to the auditCalMaterial subscribers; the flag values are passed as fixed strings.
		Map<String, Object> calparam = new HashMap(8);
		// 订单分录Id集合
		calparam.put("orderentryids", orderEntryids);
		// 订单id
		calparam.put("orderids", orderids);
		// 操作标识
		calparam.put("operate", operationKey);
		calparam.put("iscloseorder", "1");
		calparam.put("isautocal", "0");
		calparam.put("isautoflag", "0");
		calparam.put("modetype", "2");
		calparam.put("appId", "im");
		String jsonString = JSON.toJSONString(calparam);
		EventServiceHelper.triggerEventSubscribe("auditCalMaterial", jsonString);
	}

	/**
	 * 按订单分录注册aculUseQty服务
	 */
	private void aculUseQtyByOrderEntryId(List<Long> orderEntryIdList, String entityName,
										  List<String> billnos, List<Long> ids) {
		// Sends the order entry ids with production domain om_mftorder to the mpdm
		// AculUseQtyByOrderServiceImpl.
		CommonParam commonParam = new CommonParam();
		commonParam.put("orderEntryIdList", orderEntryIdList);
		commonParam.put("productiondomain", "om_mftorder");
		commonParam.put("productiondomainParIsOrderName", "true");
		StringBuilder bizIdBuilder = new StringBuilder();
		for (Long id : ids) {
			if (bizIdBuilder.length() > 0) {
				bizIdBuilder.append(",");
			}
			bizIdBuilder.append(entityName).append("#").append(id);
		}
		//注册aculUseQty 服务
		KDTXUtils.executeEC("im_mdc_omcmplinbill", "aculUseQty",
                "bd", "mpdm", "scm",
                "kd.bd.mpdm.mservice.dtx.AculUseQtyByOrderServiceImpl",
                entityName,
                billnos, commonParam, bizIdBuilder.toString(),
                true);
	}

	/**
	 * 按业务类型注册更新订单记账日期服务
	 *
	 */
	private void auditCmplInBill(DynamicObject[] billObjs, List<Long> ids,
								 List<String> billnos, String entityName) {
		// An empty bill array registers nothing.
		if (billObjs.length <= 0) {
			return;
		}
		// 按业务类型区分订单实体
		List<DynamicObject> recBillLst = new ArrayList<>(16);
		List<DynamicObject> cmpLInBillLst = new ArrayList<>(16);
		for (DynamicObject billObj : billObjs) {
			DynamicObject biztypeObj = billObj.getDynamicObject("biztype");
			// A bill without a business type gets an empty number and so falls into the
			// om_mftorder group.
			String biztypeNumber = biztypeObj != null ? biztypeObj.getString("number") : "";
			// Business type number "604", compared ignoring case, selects pom_mftorder; any other
			// value selects om_mftorder.
			if (StringUtils.equalsIgnoreCase("604", biztypeNumber)) {
				recBillLst.add(billObj);
			} else {
				cmpLInBillLst.add(billObj);
			}
		}
		// When both groups are non-empty, two registrations are made, and each carries the full
		// ids and billnos lists, not just its own group.
		if (recBillLst.size() > 0) {
			this.registerUpdateBookDateService(entityName, ids, billnos, "pom_mftorder");
		}
		if (cmpLInBillLst.size() > 0) {
			this.registerUpdateBookDateService(entityName, ids, billnos, "om_mftorder");
		}
	}

	private void registerUpdateBookDateService(String entityName, List<Long> ids,
											   List<String> billnos, String orderEntity) {

		// The orderEntity value is what distinguishes the two registrations made by
		// auditCmplInBill; both use the same service key.
		CommonParam commonParam = new CommonParam();
		commonParam.put("ids", ids);
		commonParam.put("entityName", entityName);
		commonParam.put("orderEntity", orderEntity);
		StringBuilder bizIdBuilder = new StringBuilder();
		for (Long id : ids) {
			if (bizIdBuilder.length() > 0) {
				bizIdBuilder.append(",");
			}
			bizIdBuilder.append(entityName).append("#").append(id);
		}
		//注册updateOrderBookDateByBizBill 服务
		KDTXUtils.executeEC("im_mdc_omcmplinbill", "updateOrderBookDateByBizBill",
				"scmc", "im", "scm",
				"kd.scmc.im.mservice.mdc.dtx.InBillUpdateBookDateServiceImpl",
				entityName,
				billnos, commonParam, bizIdBuilder.toString(),
				true);
	}
}
