/*
 * Copies fee-bearing and keeper types from inventory schemes onto converted outbound bill entries.
 * afterConvert first calls assSupplyMode to gather each target bill's scheme id. It then queries
 * the scheme outbound-type entries once and indexes them by scheme id plus outbound type id. Next
 * it walks every bill entry against its bill's scheme entries and, where the outbound type ids
 * match and both values are non-empty, sets outownertype and outkeepertype. getDyObjId turns a
 * reference given as an object or a Long into a Long id for every comparison.
 */
package kd.scmc.im.opplugin.mdc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 委外出库按照库存方案带出费用承担类型
 */
public class StockOutOwnerBotpPlugin extends AbstractConvertPlugIn {
	@Override
	public void afterConvert(AfterConvertEventArgs e){
		List<Long> stockEntryIds = new ArrayList<Long>(16);
		Map<Long,String> stockEntryIdAndSupplyMode = new HashMap<Long,String>(16);
		// Keys are "schemeId_outboundTypeId" strings; the values map outownertype1 and
		// outkeepertype1 to their text.
		Map<String, Map<String,String>> invSchemeIdAndOutOwnerType = new HashMap<String, Map<String,String>>(16);//出库类型与费用承担的映射
		//单据转换目标实体标识
		String tgtMainType = this.getTgtMainType().toString();
		//获取单据转换的目标单据实体
		ExtendedDataEntity[] mftProOrders = e.getTargetExtDataEntitySet().FindByEntityKey(tgtMainType);
		List<Object> invSchemeIds = assSupplyMode(stockEntryIds, stockEntryIdAndSupplyMode, mftProOrders);
		//查询库存方案：出库类型分录-费用承担类型
		DynamicObjectCollection invSchemeDynColl = QueryServiceHelper.query("im_invscheme",
				"id,outinvtypeentry.outinvtype,outinvtypeentry.outownertype1,outinvtypeentry.outkeepertype1",
				new QFilter[] { new QFilter("id", "in", invSchemeIds)});
		// Each query row is one outinvtypeentry row, keyed by scheme id and outbound type id.
		for(DynamicObject invSchemeDyn : invSchemeDynColl) {
			Map<String,String> tmpMap = new HashMap<String,String>(16);
			Object outinvtype = invSchemeDyn.get("outinvtypeentry.outinvtype");
			tmpMap.put("outownertype1", invSchemeDyn.getString("outinvtypeentry.outownertype1"));
			tmpMap.put("outkeepertype1", invSchemeDyn.getString("outinvtypeentry.outkeepertype1"));
			// Example: scheme 1001 with a row for outbound type 55 gives key "1001_55"; a later
			// row with the same key replaces the earlier one.
			invSchemeIdAndOutOwnerType.put(invSchemeDyn.get("id") + "_" + getDyObjId(outinvtype), tmpMap);
		}
		//设置委外出库单的费用承担类型的值
		for(ExtendedDataEntity mftProOrder : mftProOrders) {
			DynamicObject mftProOrderDyn = mftProOrder.getDataEntity();
			DynamicObject invScheme = mftProOrderDyn.getDynamicObject("invscheme");
			if (invScheme != null) {
				DynamicObjectCollection billEntry = mftProOrderDyn.getDynamicObjectCollection("billentry");
				for(DynamicObject entry : billEntry) {
					Object outinvType = entry.get("outinvtype");//出库类型
					Long outinvTypeId = getDyObjId(outinvType);
					DynamicObjectCollection outInvTypeEntry = invScheme.getDynamicObjectCollection("outinvtypeentry");
					for(DynamicObject dyn : outInvTypeEntry) {
						Object outinvtype = dyn.get("outinvtype");
						Long dyObjId = getDyObjId(outinvtype);
						// The lookup key is built the same way as when indexing, so the scheme
						// entry and the query row are matched by scheme id and outbound type id.
						Map<String,String> outInvTypeMap = invSchemeIdAndOutOwnerType.get(invScheme.get("id") + "_" + dyObjId);
						String outOwnerType = outInvTypeMap.get("outownertype1");//获取库存方案中的费用承担
						String outKeeperType = outInvTypeMap.get("outkeepertype1");
						// Empty values leave the entry's own types unchanged; e.g. entry type 55
						// against scheme row 55 with both values set overwrites both fields.
						if(dyObjId!=null && dyObjId.equals(outinvTypeId) && (!"".equals(outOwnerType)) && (!"".equals(outKeeperType))) {
							//费用承担永远显示库存方案中的
							entry.set("outownertype", outOwnerType);
							entry.set("outkeepertype", outKeeperType);
						}
					}
				} 
			}
		}
	}
	private List<Object> assSupplyMode(List<Long> stockEntryIds,Map<Long,String> stockEntryIdAndSupplyMode, ExtendedDataEntity[] mftProOrders) {
		List<Object> invSchemeIds = new ArrayList<Object>(16);//库存方案id集合
		for(ExtendedDataEntity mftStockOrder : mftProOrders) {
			DynamicObject mftStockOrderDyn = mftStockOrder.getDataEntity();
			Object invScheme = mftStockOrderDyn.get("invscheme");
			// A bill without a scheme contributes a null id to the query filter.
			invSchemeIds.add(getDyObjId(invScheme));
			DynamicObjectCollection billentry = mftStockOrderDyn.getDynamicObjectCollection("billentry");
			for(DynamicObject entry : billentry) {
				// mainbillentryid is used as a pom_mftstock stockentry id in the supply-mode query
				// below.
				Long srcBillEntryid = entry.getLong("mainbillentryid");
				stockEntryIds.add(srcBillEntryid);
			}
		}
		//生产计划单中的供料方式匹配
		QFilter qFilter = new QFilter("stockentry.id","in",stockEntryIds);
		DynamicObjectCollection mftStockDynColl = QueryServiceHelper.query("pom_mftstock", 
				"stockentry,stockentry.id, stockentry.supplymode", new QFilter[] {qFilter});
		for (DynamicObject mftStockDyn : mftStockDynColl) {
			Long stockEntryId = mftStockDyn.getLong("stockentry.id");//材料明细id
			String supplyMode = mftStockDyn.getString("stockentry.supplymode");//供料方式
			stockEntryIdAndSupplyMode.put(stockEntryId, supplyMode);
		}
		return invSchemeIds;
	}
	/**
	 * Types other than DynamicObject or Long yield null, and a null id never matches in the
	 * outbound type comparison.
	 */
	public static Long getDyObjId(Object dyObj) {
		if(dyObj==null) {
			return null;
		}
		if(dyObj instanceof DynamicObject) {
			return ((DynamicObject)dyObj).getLong("id");
		}else if(dyObj instanceof Long) {
			return ((Long)dyObj);
		}
		return null;
	}

}
