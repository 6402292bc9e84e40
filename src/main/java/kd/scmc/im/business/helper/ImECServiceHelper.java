/*
 * Forwards row close and reopen events to the reserve service by method name, sending the form id,
 * the entry ids as a list and the operation key in that order.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Calls made after a bill operation has committed (eventual consistency) to keep the reservations
 * of bill rows in step: closing rows releases their reservations, reopening them restores them.
 * The reservations are kept by the reserve service (mpscmm/mscommon/MpsReserveService).
 */
public final class ImECServiceHelper {

	private static final Log logger = LogFactory.getLog(ImECServiceHelper.class);

	private ImECServiceHelper() {
	}

	/** Releases the reservations of the closed rows of the form's bills. */
	public static void billRowCloseReserveRelease(Set<Long> entryIds, String formId, String opKey) {
		invoke("billRowCloseReserveRelease", entryIds, formId, opKey);
	}

	/** Restores the reservations released when the rows were closed. */
	public static void billRowUnCloseReserveRelease(Set<Long> entryIds, String formId, String opKey) {
		invoke("billRowUnCloseReserveRelease", entryIds, formId, opKey);
	}

	private static void invoke(String method, Set<Long> entryIds, String formId, String opKey) {
		// A null or empty id set makes no remote call.
		if (entryIds == null || entryIds.isEmpty()) {
			return;
		}
		// The service result is only logged. An exception thrown by the call is not caught here
		// and reaches the caller.
		Object result = DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "MpsReserveService", method,
				new Object[] { formId, new ArrayList<>(entryIds), opKey });
		logger.info(String.format("%s formId=%s;opKey=%s;entryIds=%s;result=%s", method, formId, opKey, entryIds,
				result));
	}
}
