/*
 * Applies the outsourced backflush status logic of OMStockBackFlushUtils to component list
 * backflush, supplying its own in-bill fields, stock entity and pick entity.
 */
package kd.scmc.im.common.mdc.utils;

import java.util.List;

/**
 * 委外零部件倒冲：委外入库单（im_mdc_ominbill）按委外订单组件清单（om_componentlist）倒冲，倒冲结果为简单委外领料单
 * （im_mdc_omproorder）。
 */
public class OMComponentBackFlushUtils {

	private static final String COMPONENT_STOCK = "om_componentlist";

	/**
	 * Only this one pick entity is searched when issued quantities are summed; no return bill is
	 * included.
	 */
	private static final String[] COMPONENT_PICK_ENTITYS = { "im_mdc_omproorder" };

	private OMComponentBackFlushUtils() {
	}

	private static String getInBillSelects() {
		// The in-bill already has billentry.mainbill* fields, so none are renamed, unlike in the
		// completion select of OMStockBackFlushUtils.
		return "id,billno,billentry.id,billentry.mainbillid,billentry.mainbillentryid,billentry.baseqty,"
				+ "billentry.remainreturnbaseqty,billentry.returnbaseqty,billentry.materialmasterid,"
				+ "billentry.backflushstatus,billentry.seq,biztime,billentry.baseunit,invscheme,invscheme.bizdirection";
	}

	/**
	 * Recomputes the backflush status of these outsourced in-bill entries, the same way as
	 * OMStockBackFlushUtils.updateBFStatusByEntryId does for completion in-bills.
	 */
	public static void updateBFStatusByEntryId(List<Object> entryIdList, String entityName) {
		OMStockBackFlushUtils.updateBFStatusByEntryId(entryIdList, entityName, getInBillSelects(), COMPONENT_STOCK,
				COMPONENT_PICK_ENTITYS);
	}
}
