/*
 * After audit or unaudit, starts follow-up work outside the bill itself. endOperationTransaction
 * collects ids and bill numbers of all bills, plus order and order-entry ids from the entries of
 * bills not flagged ischargeoff. When any order-entry id exists, it publishes an auditCalMaterial
 * event that carries them as JSON. On audit only, bills whose entity name matches one of three
 * BillTypeEnum names also register a distributed call that updates book dates on om_mftorder.
 * onPreparePropertys lists the fields that these steps read.
 */
package kd.scmc.im.opplugin.mdc.omoutbill;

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
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.scmc.im.common.mdc.enums.BillTypeEnum;
import kd.scmc.im.dtx.KDTXUtils;

public class OMOutReqBillOp extends AbstractOperationServicePlugIn
{

	private static final String KEY_AUDIT = "audit";
	private static final String KEY_UNAUDIT = "unaudit";
	private static final String KEY_BILLENTRY = "billentry";
	private static final String KEY_MANUENTRYID="manuentryid";
	private static final String KEY_MANUBILLID="manubillid";


	/**
	 * Only fields added here are loaded into the data entities, so id, billno, ischargeoff,
	 * billentry, manubillid and manuentryid must stay for endOperationTransaction to read them.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e)
	{
		e.getFieldKeys().add("id");
		// 单据编号
		e.getFieldKeys().add("billno");
		// 单据状态
		e.getFieldKeys().add("billstatus");
		// 业务类型
		e.getFieldKeys().add("biztype");
		// 仓存方案
		e.getFieldKeys().add("invscheme");
		// 数量
		e.getFieldKeys().add("qty");
		// 物料
		e.getFieldKeys().add("material");
		// 来源单据类型
		e.getFieldKeys().add("srcbillentity");
		// 来源单据id
		e.getFieldKeys().add("srcbillid");
		// 来源单据行标识
		e.getFieldKeys().add("srcbillentryid");
		// 来源单据编号
		e.getFieldKeys().add("srcbillnumber");
		// 来源单据行号
		e.getFieldKeys().add("srcbillentryseq");
		// 源单据类型
		e.getFieldKeys().add("mainbillentity");
		// 源单据id
		e.getFieldKeys().add("mainbillid");
		// 源单据行标识
		e.getFieldKeys().add("mainbillentryid");
		// 源单据编号
		e.getFieldKeys().add("mainbillnumber");
		// 源单据行号
		e.getFieldKeys().add("mainbillentryseq");
		// 单据分录
		e.getFieldKeys().add("billentry");
		// 委外工单
		e.getFieldKeys().add("manubill");
		// 委外工单ID
		e.getFieldKeys().add("manubillid");
		// 委外工单分录
		e.getFieldKeys().add("manuentry");
		// 委外工单分录ID
		e.getFieldKeys().add("manuentryid");
		// 基本单位数量
		e.getFieldKeys().add("baseqty");
		// 领料类别
		e.getFieldKeys().add("reqtype");
		// 是否已拆分或重构委外领料出库单
		e.getFieldKeys().add("splitorrestruct");
		// 是否冲销
		e.getFieldKeys().add("ischargeoff");
		// 是否倒冲出库
		e.getFieldKeys().add("isbackflush");
		// 核算成本中心
		e.getFieldKeys().add("billentry.ecostcenter");
		// 是否新增
		e.getFieldKeys().add("billentry.isadd");
		// 是否返工
		e.getFieldKeys().add("billentry.isrework");
		// 业务部门
		e.getFieldKeys().add("bizdept");
		e.getFieldKeys().add("isvirtualbill");
		// 业务组织
		e.getFieldKeys().add("bizorg");
		// 记账日期
		e.getFieldKeys().add("bookdate");

	}
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e)
	{

		String operationKey = e.getOperationKey();

		DynamicObject[] dObjects = e.getDataEntities();
		List<Long> ids = new ArrayList<>(16);
		List<String> billnos = new ArrayList<>(16);
		// Other operation keys do nothing in this method.
		if (KEY_AUDIT.equals(operationKey) || KEY_UNAUDIT.equals(operationKey))
		{
			// The sets drop repeated ids, so an order referenced by many rows is sent once.
			Set<String> orderEntryids = new HashSet<>(20);
			Set<String> orderids = new HashSet<>(20);
			for (DynamicObject repOut : dObjects)
			{
				// Id and number are recorded before the charge-off test, so they are gathered even
				// for a charge-off bill whose entries are skipped.
				ids.add(repOut.getLong("id"));
				billnos.add(repOut.getString("billno"));
				// 冲销单据不做后续处理
				if (repOut.getBoolean("ischargeoff"))
				{
					continue;
				}
				DynamicObjectCollection entryCol = repOut.getDynamicObjectCollection(KEY_BILLENTRY);
				for (DynamicObject billEntry : entryCol)
				{
					// Ids are sent in string form; for example, a long 5001 becomes "5001".
					orderids.add(billEntry.get(KEY_MANUBILLID).toString());
					orderEntryids.add(billEntry.get(KEY_MANUENTRYID).toString());
				}
			}
			// When every bill is a charge-off bill or has no entries, no event is published.
			if (!orderEntryids.isEmpty())
			{
				autoAculUseAndCloseOrder(operationKey, orderEntryids, orderids);
			}
			if(KEY_AUDIT.equals(operationKey))
			{
				// 点审核自动更新单据日期到对应工单的下游业务时间字段
				String entityTypeName = billEntityType.getName();
				if (StringUtils.equals(BillTypeEnum.PRO_BILL.getName(), entityTypeName) ||
						StringUtils.equals(BillTypeEnum.FEED_BILL.getName(), entityTypeName) ||
						StringUtils.equals(BillTypeEnum.RETURN_BILL.getName(), entityTypeName))
				{
					registerUpdateBookDateService(entityTypeName,ids,billnos,"om_mftorder");
				}
			}
		}
	
	}
	
	private void registerUpdateBookDateService(String entityName,List<Long> ids,List<String> billnos,String orderEntityName)
	{
		
		// 注册更新工单日期服务的参数
		CommonParam commonParam = new CommonParam();
		// The service receives the bill ids, the entity name and the name of the order entity to
		// update.
		commonParam.put("ids", ids);
		commonParam.put("entityName", entityName);
		commonParam.put("orderEntity", orderEntityName);
		// 构造本地事务ID
		StringBuilder bizIdBuilder = new StringBuilder();
		// The business id joins name#id pairs with commas; for example, ids 11 and 12 give
		// name#11,name#12.
		for (Long id : ids)
		{
		    if (bizIdBuilder.length() > 0)
		    {
		        bizIdBuilder.append(",");
		    }
            bizIdBuilder.append(entityName).append("#").append(id);
		}
		
		// executeEC is given the service class by its fully qualified name, together with the bill
		// numbers, parameters and business id built above.
		KDTXUtils.executeEC("im_mdc_omoutbill", "updateOrderBookDateByBizBill", "scmc", "im", "scm",
				"kd.scmc.im.mservice.mdc.dtx.InBillUpdateBookDateServiceImpl", entityName, billnos, commonParam,
				bizIdBuilder.toString(), true);
	}
	
	private void autoAculUseAndCloseOrder(String operationKey, Set<String> orderEntryids, Set<String> orderids)
	{
		Map<String, Object> calparam = new HashMap<String, Object>();
		calparam.put("orderentryids", orderEntryids);
		calparam.put("orderids", orderids);
		calparam.put("operate", operationKey);

		// These flags are fixed strings sent unchanged on every call; only the operate value
		// differs between audit and unaudit.
		calparam.put("iscloseorder", "1");
		calparam.put("isautocal", "0");
		calparam.put("isautoflag", "0");
		calparam.put("modetype", "2");
		calparam.put("appId", "im");

		// The map is serialized with fastjson, so the two sets arrive as JSON arrays under
		// orderentryids and orderids.
		String jsonString = JSON.toJSONString(calparam);
		EventServiceHelper.triggerEventSubscribe("auditCalMaterial", jsonString);
	}
}
