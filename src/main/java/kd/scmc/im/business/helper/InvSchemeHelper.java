/*
 * Picks a default inventory type from one of a scheme's entry lists; the inbound and outbound
 * variants share getDefaultType, which reloads the scheme when the given object has no rows.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Defaults of an inventory scheme (im_invscheme): its inbound types (invtypeentry) and outbound
 * types (outinvtypeentry), one of each flagged default.
 */
public final class InvSchemeHelper {

	private static final String ENTITY = "im_invscheme";

	private InvSchemeHelper() {
	}

	/** The default inbound inventory type, else the first one; null without a scheme or type. */
	public static DynamicObject getDefaltInvtype(DynamicObject invScheme) {
		return getDefaultType(invScheme, "invtypeentry", "invtype", "invtypeisdefault");
	}

	/** The default outbound inventory type, else the first one; null without a scheme or type. */
	public static DynamicObject getDefaltOutInvtype(DynamicObject invScheme) {
		return getDefaultType(invScheme, "outinvtypeentry", "outinvtype", "outinvtypeisdefault");
	}

	private static DynamicObject getDefaultType(DynamicObject invScheme, String entryKey, String typeKey,
			String defaultKey) {
		if (invScheme == null) {
			return null;
		}
		// A scheme reference taken from a bill may not carry its entries, so the full scheme is read.
		if (!invScheme.containsProperty(entryKey) || invScheme.getDynamicObjectCollection(entryKey).isEmpty()) {
			DynamicObject full = BusinessDataServiceHelper.loadSingleFromCache(invScheme.getPkValue(), ENTITY);
			if (full == null) {
				// A scheme that cannot be loaded gives null.
				return null;
			}
			invScheme = full;
		}
		DynamicObjectCollection rows = invScheme.getDynamicObjectCollection(entryKey);
		DynamicObject first = null;
		// A flagged row wins at once; otherwise the first row with a type is returned, and rows
		// without a type are ignored.
		for (DynamicObject row : rows) {
			DynamicObject type = row.getDynamicObject(typeKey);
			if (type == null) {
				continue;
			}
			if (row.getBoolean(defaultKey)) {
				return type;
			}
			if (first == null) {
				first = type;
			}
		}
		return first;
	}
}
