/*
 * Looks up a supplier's default address text, loading the full supplier from the cache when the
 * given object was read without its address rows.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Supplier master data (bd_supplier).
 */
public final class SupplierHelper {

	private SupplierHelper() {
	}

	/**
	 * The multilingual address of the supplier's default address row that is not invalid
	 * (entry_address: isdefault_address, invalid, address); null when there is none.
	 */
	public static Object getValidDefaultMultilingualAddress(DynamicObject supplier) {
		if (supplier == null) {
			return null;
		}
		// A reference without entry_address is reloaded by pk, and a supplier that cannot be
		// loaded yields null.
		if (!supplier.containsProperty("entry_address")) {
			supplier = BusinessDataServiceHelper.loadSingleFromCache(supplier.getPkValue(), "bd_supplier");
			if (supplier == null) {
				return null;
			}
		}
		DynamicObjectCollection addresses = supplier.getDynamicObjectCollection("entry_address");
		for (DynamicObject address : addresses) {
			// Rows are scanned in order and the first row that is default and not invalid wins, so
			// a supplier whose only default row is invalid yields null.
			if (address.getBoolean("isdefault_address") && !address.getBoolean("invalid")) {
				return address.get("address");
			}
		}
		return null;
	}
}
