/*
 * Blocks saving a requisition bill when an entry's quantity would push the backflush total for its
 * source and main entry pair past the allowed amount. The allowed amounts arrive as the JSON
 * option variable "billCanbfqtyStr", keyed "srcbillentryid@mainbillentryid". validate parses these
 * limits first. It then queries stored bills of the same entity for quantities already used and
 * sums them per key. Last, it checks each entry whose main bill entity is a stock entity.
 */
package kd.scmc.im.opplugin.mdc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * 用途： 领料单保存校验，根据应倒冲数量校验领料数量
 */
public class MFTReqOutBillBackflushQtyValidator extends AbstractValidator {

	private static final Log logger = LogFactory.getLog(MFTReqOutBillBackflushQtyValidator.class);
	/**
	 * Only saves of these four entities are checked; every other entity returns at once.
	 */
	private static final Set<String> billNames = Sets.newHashSet("im_mdc_mftproorder", "im_mdc_mftreturnorder", "im_mdc_omoutbill", "im_mdc_omreturnbill");
	private static final Set<String> mainBillType = Sets.newHashSet("pom_mftstock", "om_mftstock");
	
	@Override
	public void validate() {
		try (TraceSpan span = Tracer.create("MFTReqOutBillBackflushQtyValidator", "validate")) {
			if(!"save".equals(this.getOperateKey())) {
				return;
			}
			if(!billNames.contains(this.entityKey)) {
				return;
			}
			OperateOption option = this.getOption();
			// When the option is missing, null or an empty string, no limits exist and validation
			// is skipped.
			if(!option.containsVariable("billCanbfqtyStr") || option.getVariableValue("billCanbfqtyStr") == null || "".equals(option.getVariableValue("billCanbfqtyStr"))) {
				return;
			}
			String billCanbfqtyStr = option.getVariableValue("billCanbfqtyStr");
			Map<String, Object> optionCanbfqty = JSON.parseObject(billCanbfqtyStr, new TypeReference<Map<String, Object>>() {});
			if(optionCanbfqty.isEmpty()) {
				return;
			}
			Map<String, BigDecimal> billCanbfqty = new HashMap<String, BigDecimal>(16);//应倒冲数量Map
			Map<String, BigDecimal> billAlreadyqty = new HashMap<String, BigDecimal>(16);//已倒冲数量Map
			for(Map.Entry<String, Object> billQty : optionCanbfqty.entrySet()) {
				BigDecimal canbfqty = BigDecimal.ZERO;
				// An empty-string limit counts as zero. Any other value is converted through
				// String.valueOf into a BigDecimal.
				if(!"".equals(billQty.getValue())) {
					canbfqty = new BigDecimal(String.valueOf(billQty.getValue()));
				}
				billCanbfqty.put(billQty.getKey(), canbfqty);
			}
			logger.info("------MFTReqOutBillBackflushQtyValidator------应倒冲数量Map："+billCanbfqty.toString());
			Set<Long> srcbillentryidList = new HashSet<Long>(16);
			Set<Long> mainbillentryidList = new HashSet<Long>(16);
			// The source ids and main ids are gathered into two separate sets. The query can
			// therefore return rows whose pair matches no current entry, but those keys are never
			// looked up below.
			for(ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject obj = dataEntity.getDataEntity();
				DynamicObjectCollection billentrys = obj.getDynamicObjectCollection("billentry");
				for(DynamicObject billentry : billentrys) {
					// Entries of both stock entities supply ids for the query below.
					if(mainBillType.contains(billentry.getString("mainbillentity"))) {
						srcbillentryidList.add(billentry.getLong("srcbillentryid"));
						mainbillentryidList.add(billentry.getLong("mainbillentryid"));
					}
				}
			}
			QFilter qFilter = new QFilter("billentry.srcbillentryid", "in", srcbillentryidList);
			qFilter.and("billentry.mainbillentryid", "in", mainbillentryidList);
			qFilter.and("isvirtualbill", "=", false);
			qFilter.and("ischargeoff", "=", false);
			qFilter.and("ischargeoffed", "=", false);
			String fields = "billentry.srcbillentryid, billentry.mainbillentryid, billentry.qty";
			// Only bills that are not virtual, not charge-offs and not charged off count toward
			// the quantity already used.
			try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), this.entityKey, fields, new QFilter [] { qFilter }, null)){
				for (Row row : dataSet) {
					String billKey = row.getString("billentry.srcbillentryid") + "@" + row.getString("billentry.mainbillentryid");
					logger.info("------MFTReqOutBillBackflushQtyValidator------单据映射billKey："+billKey+"；本单倒冲数量alreadyQty："+row.getBigDecimal("billentry.qty").toString());
					// Rows sharing a key are summed; rows with 3 and 4 under the same key give an
					// already-used quantity of 7.
					if (billAlreadyqty.get(billKey) != null) {
						billAlreadyqty.put(billKey, billAlreadyqty.get(billKey).add(row.getBigDecimal("billentry.qty")));
					}else {
						billAlreadyqty.put(billKey, row.getBigDecimal("billentry.qty"));
					}
				}
			}
			logger.info("------MFTReqOutBillBackflushQtyValidator------已倒冲数量Map："+billAlreadyqty.toString());
			for(ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject obj = dataEntity.getDataEntity();
				DynamicObjectCollection billentrys = obj.getDynamicObjectCollection("billentry");
				for(DynamicObject billentry : billentrys) {
					if(mainBillType.contains(billentry.getString("mainbillentity"))) {//排除其他领料单
						String billKey = billentry.getString("srcbillentryid") + "@" + billentry.getString("mainbillentryid");
						// An entry with no limit in the option gets zero, so any positive quantity
						// fails.
						BigDecimal alreadyqty = (billAlreadyqty.get(billKey)) == null?BigDecimal.ZERO:billAlreadyqty.get(billKey);//已倒冲数量
						BigDecimal canbfqty = (billCanbfqty.get(billKey)) == null?BigDecimal.ZERO:billCanbfqty.get(billKey);//应倒冲数量
						// Reaching the limit exactly passes. With limit 10, already used 6 and
						// entry qty 5, the total of 11 fails, and the message reports the
						// remaining 4.
						if(alreadyqty.add(billentry.getBigDecimal("qty")).compareTo(canbfqty)>0) {
							logger.info("------MFTReqOutBillBackflushQtyValidator------领料单["+obj.getString("billno")+"]单据映射billKey["+billKey+"]数量:"+billentry.getBigDecimal("qty")+" 已倒冲数量:"+alreadyqty+" 应倒冲数量:"+canbfqty);
							String format = String.format(ResManager.loadKDString("领料单“%1$s”的数量“%2$s”大于剩余应倒冲数量“%3$s”，保存失败。",
								"MFTReqOutBillBackflushQtyValidator_1", "scmc-mm-mdc", new Object[0]), obj.getString("billno"), billentry.getBigDecimal("qty"), canbfqty.subtract(alreadyqty));
							// Each entry over its limit adds its own error message to the bill.
							addErrorMessage(dataEntity, format);
						}
					}
				}
			}
		}
	}

	@Override
	public Set<String> preparePropertys() {
		
		// Adds the header and entry fields read in validate to those the base validator loads.
		Set<String> fields = super.preparePropertys();
		fields.add("billno");
		fields.add("isvirtualbill");
		fields.add("ischargeoff");
		fields.add("ischargeoffed");
		fields.add("billentry");
		fields.add("billentry.srcbillentryid");
		fields.add("billentry.mainbillentity");
		fields.add("billentry.qty");
		
		return fields;
	}
	
}
