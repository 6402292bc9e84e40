/*
 * Blocks unaudit of a bill when entries reference purchase inbound bills tied to an outsourced
 * order. For each bill it takes the order id from the first entry's manubillid and gathers the
 * non-zero purinid values. It checks the order's transaction type through checkIsWW, then checks
 * the sources of those purchase inbound bills through existPurin. When both match, it adds an
 * error listing 1-based entry positions. The message wording follows the first bill's entity name:
 * im_mdc_mftmanuinbill or im_mdc_mftreturnbill. Other entity names get no error.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.common.mdc.helper.GetEntityNameHelper;

/**
 * @Description : 生产订单-完工入库单（校验）<br/>
 *              当完工入库单分录存在关联的采购入库单时，不支持反审核
 */
public class MftInBillUnAuditDeletePurApplyOnAddVal extends AbstractValidator {
	private static final String KEY_BILLENTRY = "billentry";
	private static final String KEY_MFTMANUINBILL = "im_mdc_mftmanuinbill";

	public void validate() {
		// The position list is reused for each bill and cleared at the start of each loop pass.
		List<Integer> purInList = new ArrayList<>();
		DynamicObject obj = null;
		if(dataEntities.length>0) {
			obj = dataEntities[0].getDataEntity();
		}
		// Used only when there are no entities; otherwise replaced by the first bill's entity
		// name.
		String billname = KEY_MFTMANUINBILL;
		if(obj!=null) {
			billname = obj.getDataEntityType().getName();
		}
		for (int i = 0; i < dataEntities.length; i++) {
			purInList.clear();
			obj = dataEntities[i].getDataEntity();
			DynamicObjectCollection billentry = obj.getDynamicObjectCollection(KEY_BILLENTRY);
			if (billentry == null || billentry.isEmpty()) {
				continue;
			}
			// Only the first entry's manubillid is read and treated as the order for the whole
			// bill.
			DynamicObject billentryDym = billentry.get(0);
			Long manubillID = billentryDym.getLong("manubillid");
			if (manubillID == null || manubillID.equals(0L)) {
				continue;
			}
			Set<Long> purinidSet = new HashSet<>(billentry.size());
			for (int j = 0; j < billentry.size(); j++) {
				Long purinid = billentry.get(j).getLong("purinid");
				if (purinid == null || purinid.equals(0L)) {
					continue;
				}
				purinidSet.add(purinid);
			}
			// Bills without any non-zero purinid skip the database queries.
			if (purinidSet.isEmpty()) {
				continue;
			}
			if (checkIsWW(manubillID)) {
				// 存在关联的采购入库单时记录分录行号
				boolean existIn = existPurin(purinidSet);
				if (existIn) {
					// Once any linked bill matches, every entry carrying a purinid is listed, e.g.
					// entries 1 and 3 give "[1, 3]".
					for (int j = 0; j < billentry.size(); j++) {
						Long purinid = billentry.get(j).getLong("purinid");
						if (purinid == null || purinid.equals(0L)) {
							continue;
						}
						purInList.add(j + 1);
					}
				}
				if ("im_mdc_mftmanuinbill".equals(billname) && !purInList.isEmpty()) {
					this.addErrorMessage(dataEntities[i], String.format(
							ResManager.loadKDString("反审核失败，第%s行分录有关联的采购入库单。",
									"MftInBillUnAuditDeletePurApplyOnAddVal_0", "scmc-mm-mdc"),
							purInList.toString()));
				}
				if ("im_mdc_mftreturnbill".equals(billname) && !purInList.isEmpty()) {
					this.addErrorMessage(dataEntities[i], String.format(
							ResManager.loadKDString("反审核失败，第%s行分录有关联的采购入库单(红字)。",
									"MftInBillUnAuditDeletePurApplyOnAddVal_1", "scmc-mm-mdc"),
							purInList.toString()));
				}
			}

		}
	}

	/**
	 * Queries one row per entry of the given purchase inbound bills and returns true at the first
	 * row whose source entity is pm_purorderbill or im_purinbill.
	 */
	private boolean existPurin(Set<Long> purinidSet) {
		// 判断采购入库单来源是否为采购订单或采购入库单
		DynamicObjectCollection loads = QueryServiceHelper.query("im_purinbill","billentry.srcbillentity srcbillentity" , new QFilter[] {
				 new QFilter("id", "in", purinidSet)});
		for (DynamicObject load : loads) {
			String srcbillentity = load.getString("srcbillentity");
			if("pm_purorderbill".equals(srcbillentity) ||"im_purinbill".equals(srcbillentity) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true when any transaction type found for the order, in the entity resolved from all
	 * dataEntities, equals the fixed id.
	 */
	private boolean checkIsWW(Long orderID) {
		String algoKey = "queryOrderTransType";
		QFilter qFilter = new QFilter("id", "in", orderID);
		String selectFields = "transactiontype.transactiontype bizTypeID ";
		DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey,
				GetEntityNameHelper.getOrderEntityName(dataEntities), selectFields, new QFilter[] {qFilter}, "");
		// try-with-resources closes the DataSet, including on the early return inside the loop.
		try(dataSet){
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long ttID = row.getLong("bizTypeID");
                if (ttID.equals(1214545221187030016L)) {
                    // 委外业务类型
                    return true;
                }
            }
        }
		return false;
	}
}
