/*
 * Adapts an entry-collection entry point to InvMatchingRuleOutHelperNew, which works on the whole
 * bill.
 */
package kd.scmc.im.common.mdc.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 匹配规则出库（按分录集合调用的入口）
 */
public class InvMatchingRuleOutHelper {

	/**
	 * Runs matching-rule outbound for the bill that owns these entries; the work is done by
	 * InvMatchingRuleOutHelperNew. The organization is the bill's own org, so orgId is not read
	 * again. Returns success, message and, on success, result (the rebuilt entries).
	 */
	public static Map<String, Object> invAccQueryForMatchingRule(DynamicObjectCollection tbillEntrys, Object orgId,
			String pagecachebfinvqty, Map<Object, List<DynamicObject>> stockBFMap, Map<DynamicObject, String> res) {
		// The entries must belong to a loaded bill, because their parent is what the delegate
		// receives; pagecachebfinvqty, stockBFMap and res are passed through unchanged.
		DynamicObject targetBillObj = (DynamicObject) tbillEntrys.getParent();
		return InvMatchingRuleOutHelperNew.invAccQueryForMatchingRule(targetBillObj, pagecachebfinvqty, stockBFMap, res);
	}
}
