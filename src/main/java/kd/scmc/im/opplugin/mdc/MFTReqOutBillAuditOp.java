/*
 * Starts material calculation and, on audit, an order book date update once an audit or unaudit
 * transaction ends. endOperationTransaction gathers production order ids and entry ids from the
 * entries of every bill that is not a charge-off. It picks a mode type from the bills' upstream
 * links and production domain and publishes the result as a JSON "auditCalMaterial" event. On
 * audit of three bill entity types it also registers a distributed-transaction call that updates
 * the order book date. onPreparePropertys loads the fields this work reads, and onAddValidators
 * attaches MFTDiffshareValidator.
 */
package kd.scmc.im.opplugin.mdc;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.scmc.im.common.mdc.enums.BillTypeEnum;
import kd.scmc.im.dtx.KDTXUtils;

/**
 * 用途： 生产领料单审核、反审核时触发算料，审核时更新订单记账日期
 */
public class MFTReqOutBillAuditOp extends AbstractOperationServicePlugIn {
	
	private static final Log logger = LogFactory.getLog(MFTReqOutBillAuditOp.class);
	/**
	 * Only these two operation keys make endOperationTransaction do any work; other keys pass
	 * through untouched.
	 */
	private static final String KEY_AUDIT = "audit";//审核
	private static final String KEY_UNAUDIT = "unaudit";//反审核
	private static final String KEY_BILLENTRY = "billentry";
	public final static String KEY_TRANSACTPRODUCT = "mpdm_transactproduct";
	public final static String KEY_TRANSACTIONTYPE = "transactiontype";// 交易类型
	private static final String KEY_MANUENTRYID = "manuentryid";
	private static final String KEY_MANUBILLID = "manubillid";
	private static final String ORDER = "pom_mftorder";

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
	    // Loads the header and entry fields that this plugin reads from e.getDataEntities(), among
	    // them manubillid, manuentryid, ischargeoff, productiondomain and bookdate.
	    e.getFieldKeys().add("id");
	    e.getFieldKeys().add("billno");
	    e.getFieldKeys().add("needtime");
	    e.getFieldKeys().add("billstatus");
	    e.getFieldKeys().add("biztype");
	    e.getFieldKeys().add("invscheme");
	    e.getFieldKeys().add("qty");
	    e.getFieldKeys().add("material");
	    e.getFieldKeys().add("srcbillentity");   // 来源单据
	    e.getFieldKeys().add("srcbillid");
	    e.getFieldKeys().add("srcbillentryid");
	    e.getFieldKeys().add("srcbillnumber");
	    e.getFieldKeys().add("srcbillentryseq");
	    e.getFieldKeys().add("mainbillentity");   // 主单据
	    e.getFieldKeys().add("mainbillid");
	    e.getFieldKeys().add("mainbillentryid");
	    e.getFieldKeys().add("mainbillnumber");
	    e.getFieldKeys().add("mainbillentryseq");
	    e.getFieldKeys().add(KEY_BILLENTRY);
	    e.getFieldKeys().add("manubill");
	    e.getFieldKeys().add(KEY_MANUBILLID);
	    e.getFieldKeys().add("manuentry");
	    e.getFieldKeys().add(KEY_MANUENTRYID);
	    e.getFieldKeys().add("baseqty");
	    e.getFieldKeys().add("ischargeoff");
	    e.getFieldKeys().add("isbackflush");
	    e.getFieldKeys().add("isvirtualbill");
	    e.getFieldKeys().add("org");//组织
	    e.getFieldKeys().add("bizorg");//业务单元
	    e.getFieldKeys().add("billcretype");
	    e.getFieldKeys().add("reqtype");
	    e.getFieldKeys().add("splitorrestruct");
	    e.getFieldKeys().add("billentry.stockentryid");
	    e.getFieldKeys().add("billentry.stockno");
	    e.getFieldKeys().add("billentry.stockentry");
	    e.getFieldKeys().add("billentry.stockid");
	    e.getFieldKeys().add("billentry.material");
	    e.getFieldKeys().add("billentry.configuredcode");
	    e.getFieldKeys().add("billentry.lotnumber");
	    e.getFieldKeys().add("billentry.baseunit");
	    e.getFieldKeys().add("billentry.auxpty");
	    e.getFieldKeys().add("billentry.outownertype");
	    e.getFieldKeys().add("billentry.outowner");//货主
	    e.getFieldKeys().add("billentry.warehouse");
	    e.getFieldKeys().add("billentry.location");//库位
	    e.getFieldKeys().add("billentry.oprno");
	    e.getFieldKeys().add("billentry.processseq");
	    e.getFieldKeys().add("billentry.isadd");
	    e.getFieldKeys().add("billentry.workprocedureid");
	    e.getFieldKeys().add("billentry.operationdesc");
	    e.getFieldKeys().add("billentry.oprworkcenter");
	    e.getFieldKeys().add("billentry.workstation");//工位
	    e.getFieldKeys().add("billentry.workstation");//工位
	    e.getFieldKeys().add("billentry.billentry_lk");
	    e.getFieldKeys().add("billentry.billentry_lk_stableid");
	    e.getFieldKeys().add("billentry.billentry_lk_sbillid");
	    e.getFieldKeys().add("billentry.billentry_lk_sid");
	    e.getFieldKeys().add("billentry.linetype");               // 行类型
	    e.getFieldKeys().add("billentry.materialname");           // 物料名称
	    e.getFieldKeys().add("billentry.isrework");
	    e.getFieldKeys().add("billentry.feedreason");
	    e.getFieldKeys().add("billentry.lot");               // 批号
	    e.getFieldKeys().add("billentry.isrework");
	    e.getFieldKeys().add("billentry.bizsourcebilltypee");
	    
	    e.getFieldKeys().add("bookdate");
	    
	    e.getFieldKeys().add("ischargeoff");
	    
	    //生产域
	    e.getFieldKeys().add("productiondomain");
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// Adds nothing to the base behaviour; all of this plugin's work happens after the
		// transaction, in endOperationTransaction.
		super.beginOperationTransaction(e);
	}
	
	/**
	 * 结束事务时触发
	 * @param e
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e){
		
		String operationKey = e.getOperationKey();
		DynamicObject[] dObjects = e.getDataEntities();
		// Set true when any bill in the batch that is not a charge-off has production domain "E",
		// so one such bill switches the whole batch to the prop order handling.
		boolean isPropOrder = false;//生产域为E时按prop_mftorder处理
		
		if(KEY_AUDIT.equals(operationKey)||KEY_UNAUDIT.equals(operationKey)) {
			// The sets drop duplicates when several entries point at the same order or order
			// entry.
			Set<String> manuIdSet = new HashSet<>(16);
			Set<String> manuEntryIdSet = new HashSet<>(16);
			Set<Long> billIdSet = new HashSet<>(16);
			// ids and billnos take every bill, charge-offs included, while billIdSet takes only
			// the others; with bill A normal and bill B a charge-off, ids is [A, B] and billIdSet
			// is {A}.
			List<Long> ids = new ArrayList<>(16);
			List<String> billnos = new ArrayList<>(16);
			String entityTypeName = billEntityType.getName();
			for (DynamicObject repOut : dObjects) {
				ids.add(repOut.getLong("id"));
				billnos.add(repOut.getString("billno"));
				// A charge-off bill adds no entries to the calculation; the other bills go on.
				if (repOut.getBoolean("ischargeoff")){
					continue;
				}
				billIdSet.add(repOut.getLong("id"));
				DynamicObjectCollection entryCol = repOut.getDynamicObjectCollection("billentry");
				for (DynamicObject billEntry : entryCol) {
					Object manuBillId = billEntry.get(KEY_MANUBILLID);
					Object manuEntryId = billEntry.get(KEY_MANUENTRYID);
					// Ids are stored as strings, so the JSON payload carries them as strings.
					manuIdSet.add(manuBillId.toString());
					manuEntryIdSet.add(manuEntryId.toString());
				}
				if("E".equals(repOut.getString("productiondomain"))){
					isPropOrder = true;
				}
			}
			// When every bill is a charge-off, or no bill has an entry, no calculation event is
			// sent, but the book date step below still runs on audit.
			if (!manuEntryIdSet.isEmpty()&&!manuIdSet.isEmpty()){
				Map<String, Object> calparam = new HashMap<>();
				calparam.put("orderentryids", manuEntryIdSet);
				calparam.put("orderids", manuIdSet);
				calparam.put("operate", operationKey);
				calparam.put("iscloseorder", "1");
				boolean isMroOrder = false;
				if(!billIdSet.isEmpty()){
			    	Long[] billIds = billIdSet.toArray(new Long[billIdSet.size()]);
			    	// Upstream link nodes are keyed by bill id; the lookup covers only the bills
			    	// that are not charge-offs.
			    	Map<Long, BFRowLinkUpNode> upNodeMap = BFTrackerServiceHelper.loadBillLinkUpNodes(entityTypeName, billIds, false);
			    	// The upstream links of every bill are checked; one MRO-sourced bill decides
			    	// the MRO mode for the batch.
			    	// The table id of pom_mroorder is used to keep only source rows that come
			    	// from that entity. Any such row marks the batch as MRO.
			    	Long tableId = EntityMetadataCache.loadMainTableDefine("pom_mroorder").getTableId();
			    	for (Long billId : billIds) {
			    		BFRowLinkUpNode bfRowLinkUpNode = upNodeMap.get(billId);
			    		// A bill with no upstream node cannot make the batch MRO and is skipped.
			    		if (null != bfRowLinkUpNode) {
			    			List<BFRowLinkUpNode> sourceNodes = bfRowLinkUpNode.findSourceNodes(tableId);
			    			if(sourceNodes!=null&&!sourceNodes.isEmpty()){
			    				isMroOrder =true;
			    			}
			    		}
			    	}
				}
			    // The precedence is MRO "7", then domain E "9", then the default "1". A batch
			    // holding one MRO-linked bill and one domain E bill therefore gets "7".
			    if(isMroOrder){
			    	calparam.put("modetype", "7");
			    }else if(isPropOrder){
			    	calparam.put("modetype", "9");
			    }else{
			    	calparam.put("modetype", "1");
			    }
			    // The remaining payload values are fixed; together with the id sets, operate and
			    // iscloseorder they form the map serialized by fastjson.
			    calparam.put("isautocal", "0");
			    calparam.put("isautoflag", "0");
			    calparam.put("appId", "im");
				String jsonString = JSON.toJSONString(calparam);
				// Sends the payload to subscribers of the "auditCalMaterial" event, which then do
				// the calculation.
				EventServiceHelper.triggerEventSubscribe("auditCalMaterial", jsonString);
			}
	        
			// The book date update runs only on audit, never on unaudit, and only for the
			// production, feed and return entity names from BillTypeEnum.
			if(KEY_AUDIT.equals(operationKey)) {
				if(StringUtils.equals(BillTypeEnum.PRO_ORDER.getName(), entityTypeName) || StringUtils.equals(BillTypeEnum.FEED_ORDER.getName(), entityTypeName) || StringUtils.equals(BillTypeEnum.RETURN_ORDER.getName(), entityTypeName)) {
					// The order entity to update is chosen by the same domain E flag used for the
					// mode type.
					String order = "pom_mftorder";
					if(isPropOrder){
						order = "prop_mftorder";
					}
					// Charge-off bills are included here, because ids and billnos were filled
					// before the charge-off skip.
					registerUpdateBookDateService(entityTypeName, ids, billnos, order);
				}
			}
		}
		
	}
	
	/**
	 * Packs the bill ids, the bill entity and the target order entity into a CommonParam. It also
	 * builds a comma-joined business id of the form entity#id, so entity X with ids [101, 102]
	 * gives "X#101,X#102". Both are passed to KDTXUtils.executeEC, which calls
	 * updateOrderBookDateByBizBill of the named service class.
	 */
	private void registerUpdateBookDateService(String entityName, List<Long> ids, List<String> billnos, String orderEntityName) {
		CommonParam commonParam = new CommonParam();
		commonParam.put("ids", ids);
		commonParam.put("entityName", entityName);
		commonParam.put("orderEntity", orderEntityName);
		StringBuilder bizIdBuilder = new StringBuilder();
		for(Long id : ids) {
			if(bizIdBuilder.length() > 0) {
				bizIdBuilder.append(",");
			}
			bizIdBuilder.append(entityName).append("#").append(id);
		}
		KDTXUtils.executeEC("im_mdc_mftproorder", "updateOrderBookDateByBizBill", "scmc", "im", "scm",
				"kd.scmc.im.mservice.mdc.dtx.InBillUpdateBookDateServiceImpl", entityName, billnos, commonParam, bizIdBuilder.toString(), true);
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// Runs during validation, before endOperationTransaction is reached.
		e.addValidator(new MFTDiffshareValidator());
	}
}
