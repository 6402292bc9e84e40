/*
 * Keeps the remaining quantities of billentry rows equal to each row's quantity minus what has
 * been written back. The entry points differ only in scope: a quantity change recomputes one row
 * through setRemainQty, while copying or web API import first zero the written-back quantities of
 * every row and then recompute.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;

import kd.bos.entity.datamodel.IDataModel;

/**
 * Write-back quantities of purchase-type inbound rows: the quantities returned (returnqty,
 * returnbaseqty) and joined to pricing (joinpriceqty), and what remains of the row for each
 * (remainreturnqty, remainreturnbaseqty, remainjoinpriceqty).
 */
public final class SetValueForBotpWBHelper {

	private static final String ENTRY = "billentry";

	private SetValueForBotpWBHelper() {
	}

	/** After a quantity or unit change the remaining quantities of the row follow the new quantity. */
	public static void purInSetValueByQtyChange(IDataModel model, int row) {
		setRemainQty(model, row);
	}

	/** A copied bill has nothing returned or joined yet, so every row remains in full. */
	public static void purInAfterCopyData(IDataModel model) {
		resetAll(model);
	}

	/** Rows imported through the web API start, like copied rows, with nothing returned or joined. */
	public static void purInSetValueByWabApi(IDataModel model) {
		resetAll(model);
	}

	private static void resetAll(IDataModel model) {
		int rowCount = model.getEntryRowCount(ENTRY);
		for (int row = 0; row < rowCount; row++) {
			// The written-back quantities must be zeroed before setRemainQty runs, or the
			// remainders would still subtract the values carried over from the source bill.
			model.setValue("returnqty", BigDecimal.ZERO, row);
			model.setValue("returnbaseqty", BigDecimal.ZERO, row);
			model.setValue("joinpriceqty", BigDecimal.ZERO, row);
			setRemainQty(model, row);
		}
	}

	private static void setRemainQty(IDataModel model, int row) {
		BigDecimal qty = getQty(model, "qty", row);
		BigDecimal baseQty = getQty(model, "baseqty", row);
		// For example, qty 10 with returnqty 3 gives remainreturnqty 7; the base-unit remainder
		// uses baseqty and returnbaseqty instead.
		model.setValue("remainreturnqty", qty.subtract(getQty(model, "returnqty", row)), row);
		model.setValue("remainreturnbaseqty", baseQty.subtract(getQty(model, "returnbaseqty", row)), row);
		// The pricing remainder subtracts from qty in the row unit, not from baseqty.
		model.setValue("remainjoinpriceqty", qty.subtract(getQty(model, "joinpriceqty", row)), row);
	}

	private static BigDecimal getQty(IDataModel model, String field, int row) {
		Object value = model.getValue(field, row);
		// Anything that is not a BigDecimal, null included, counts as zero, so an empty qty with
		// returnqty 2 gives a remainder of -2.
		return value instanceof BigDecimal ? (BigDecimal) value : BigDecimal.ZERO;
	}
}
