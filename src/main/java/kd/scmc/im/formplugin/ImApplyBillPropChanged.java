/*
 * Adds apply-bill handling on top of the shelf-life date handling of ImBillPropChanged. Material
 * and qty changes are handled here, and every other field goes to the parent. Both handlers
 * rewrite row fields through the model and then call setBaseQty, which recomputes the base
 * quantities from the current row values.
 */
package kd.scmc.im.formplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;

/**
 * Standard reaction of a material apply (request/return) bill row, on top of ImBillPropChanged:
 * <ul>
 * <li>material: unit = the inventory info's inventory unit (else the master's base unit), baseunit =
 * the master's base unit, unit2nd = the master's auxiliary unit; then the base quantities.</li>
 * <li>qty: the approved quantity auditqty follows qty; then the base quantities.</li>
 * </ul>
 * Base quantities: baseqty / auditbaseqty are qty / auditqty converted from unit to baseunit.
 */
public class ImApplyBillPropChanged extends ImBillPropChanged {

	public ImApplyBillPropChanged(IFormView view, AbstractFormPlugin plugin) {
		super(view, plugin);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		IDataModel model = getModel();
		// material and qty never reach super.propertyChanged; only the other keys, such as
		// producedate and expirydate, get the parent's handling.
		if ("material".equals(key)) {
			for (ChangeData cd : e.getChangeSet()) {
				int row = cd.getRowIndex();
				DynamicObject materialInv = (DynamicObject) cd.getNewValue();
				// Clearing the material yields null for master, baseunit and unit, so all three
				// unit fields are cleared and setBaseQty then returns without touching the
				// quantities.
				DynamicObject master = materialInv == null ? null : materialInv.getDynamicObject("masterid");
				DynamicObject baseunit = master == null ? null : master.getDynamicObject("baseunit");
				DynamicObject unit = materialInv == null ? null : materialInv.getDynamicObject("inventoryunit");
				// The inventory unit takes precedence. When the inventory info has none, the
				// master's base unit becomes the row unit, and then unit and baseunit are the
				// same.
				model.setValue("unit", unit == null ? baseunit : unit, row);
				model.setValue("baseunit", baseunit, row);
				model.setValue("unit2nd", master == null ? null : master.getDynamicObject("auxptyunit"), row);
				setBaseQty(row);
			}
		} else if ("qty".equals(key)) {
			for (ChangeData cd : e.getChangeSet()) {
				int row = cd.getRowIndex();
				// auditqty is overwritten with each new qty, so an approved quantity entered by
				// hand is lost on the next qty change.
				model.setValue("auditqty", cd.getNewValue(), row);
				setBaseQty(row);
			}
		} else {
			super.propertyChanged(e);
		}
	}

	/**
	 * Recomputes baseqty and auditbaseqty from the row as it now stands. Without material, unit or
	 * baseunit it returns and leaves both as they were; a null qty or auditqty converts as zero.
	 */
	private void setBaseQty(int row) {
		IDataModel model = getModel();
		DynamicObject materialInv = (DynamicObject) model.getValue("material", row);
		DynamicObject unit = (DynamicObject) model.getValue("unit", row);
		DynamicObject baseunit = (DynamicObject) model.getValue("baseunit", row);
		if (materialInv == null || unit == null || baseunit == null) {
			return;
		}
		DynamicObject master = materialInv.getDynamicObject("masterid");
		BigDecimal qty = (BigDecimal) model.getValue("qty", row);
		BigDecimal auditqty = (BigDecimal) model.getValue("auditqty", row);
		// The master material is passed to getDesQtyConv along with the source unit and the target
		// baseunit.
		model.setValue("baseqty", BillUnitAndQtytHelper.getDesQtyConv(master, unit, qty == null ? BigDecimal.ZERO : qty, baseunit), row);
		model.setValue("auditbaseqty",
				BillUnitAndQtytHelper.getDesQtyConv(master, unit, auditqty == null ? BigDecimal.ZERO : auditqty, baseunit), row);
	}
}
