/*
 * Pushes model values to the client for one entry row, either every property of the row's type or
 * a named list of fields.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IFormView;

/**
 * Refreshes entry cells on the client after values were written in init mode.
 */
public final class BillViewHelper {

	private BillViewHelper() {
	}

	/**
	 * Refreshes every field of one entry row.
	 */
	public static void updateViewRow(IFormView view, int row, String entryKey) {
		DynamicObject rowEntity = view.getModel().getEntryRowEntity(entryKey, row);
		// A null row entity refreshes nothing.
		if (rowEntity == null) {
			return;
		}
		for (IDataEntityProperty property : rowEntity.getDataEntityType().getProperties()) {
			view.updateView(property.getName(), row);
		}
	}

	/**
	 * Refreshes the given fields of one entry row.
	 */
	public static void updateViewField(IFormView view, int row, String field, String... otherFields) {
		view.updateView(field, row);
		// A null varargs array, passed explicitly, refreshes only the first field.
		if (otherFields != null) {
			for (String otherField : otherFields) {
				view.updateView(otherField, row);
			}
		}
	}
}
