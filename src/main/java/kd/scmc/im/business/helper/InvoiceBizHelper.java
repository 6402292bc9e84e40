/*
 * Keeps the invoice business type of purchase-sourced inbound bills in step with each row's
 * deductible rate. invoiceBizChange handles a new header type and taxPayerChange handles a new
 * taxpayer type on one row; both act only when isPurInBillType accepts the bill, and both share
 * setDeductibleRate. handleInvoiceBizNull fills a missing type on a bill object, first from the
 * supplier's invoice category through a remote service and then from the default type.
 * invoiceBizSelect narrows the picker list for the type field.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Invoice business type of purchase-type inbound bills and the deductible tax rate it decides.
 */
public final class InvoiceBizHelper {

	private static final String INVOICE_BIZ_ENTITY = "bd_invoicebiztype";

	/** 默认发票业务类型 */
	private static final Long DEFAULT_INVOICE_BIZ = 1533341968170710016L;

	/** 形式发票业务类型 */
	private static final Long PROFORMA_INVOICE_BIZ = 1571047306646894592L;

	/** Inbound bills whose source is a purchase. */
	private static final Set<String> PURIN_BILLS = new HashSet<>(Arrays.asList("im_purinbill", "im_mdc_ominbill"));

	private InvoiceBizHelper() {
	}

	/** Only enabled, audited invoice business types can be picked. */
	public static void invoiceBizSelect(IFormView view, ListShowParameter showParameter) {
		// The filter is added to the list's existing filters instead of replacing them, so other
		// restrictions on the picker still apply.
		QFilter filter = new QFilter("enable", "=", "1");
		filter.and(new QFilter("status", "=", "C"));
		showParameter.getListFilterParameter().getQFilters().add(filter);
	}

	/** A new invoice business type recomputes the deductible rate of every row. */
	public static void invoiceBizChange(IDataModel model, DynamicObject invoiceBiz) {
		// Bills of other entities keep their deductible rates untouched.
		if (!isPurInBillType(model.getDataEntity())) {
			return;
		}
		// Every billentry row is rewritten, and rows whose taxpayer type is not "1" are set to
		// zero.
		int rowCount = model.getEntryRowCount("billentry");
		for (int row = 0; row < rowCount; row++) {
			setDeductibleRate(model, invoiceBiz, row);
		}
	}

	/** A new taxpayer type recomputes the deductible rate of its row. */
	public static void taxPayerChange(IDataModel model, int row) {
		if (!isPurInBillType(model.getDataEntity())) {
			return;
		}
		// The header's current type is read from the model, so the row follows whatever type is
		// selected now; with no type selected the rate becomes zero.
		setDeductibleRate(model, (DynamicObject) model.getValue("invoicebiztype"), row);
	}

	/**
	 * The whole tax is deductible only for a general taxpayer ("1") with the default or proforma
	 * invoice business type; otherwise the deductible rate is zero.
	 */
	private static void setDeductibleRate(IDataModel model, DynamicObject invoiceBiz, int row) {
		Object taxPayerType = model.getValue("taxpayertype", row);
		// Zero is the result whenever the inner branch is not reached; for example, taxpayer type
		// "2" with the default type gives 0.
		BigDecimal deductibleRate = BigDecimal.ZERO;
		if (invoiceBiz != null && "1".equals(taxPayerType)) {
			Object invoiceBizId = invoiceBiz.getPkValue();
			// Only the pk decides, so a type with any other id leaves the rate at zero even for a
			// general taxpayer.
			if (DEFAULT_INVOICE_BIZ.equals(invoiceBizId) || PROFORMA_INVOICE_BIZ.equals(invoiceBizId)) {
				BigDecimal taxRate = (BigDecimal) model.getValue("taxrate", row);
				// A missing taxrate counts as zero, so a row with taxrate 13 and the default type
				// gets 13, and an empty taxrate gets 0.
				deductibleRate = taxRate == null ? BigDecimal.ZERO : taxRate;
			}
		}
		model.setValue("deductiblerate", deductibleRate, row);
	}

	/** Whether the bill is an inbound bill whose source is a purchase (purchase or outsourcing inbound). */
	public static boolean isPurInBillType(DynamicObject bill) {
		if (bill == null) {
			return false;
		}
		// The entity name is checked first, and a bill of another entity still qualifies when its
		// billtype's billformid is one of the purchase inbound forms.
		if (PURIN_BILLS.contains(bill.getDataEntityType().getName())) {
			return true;
		}
		// Bills whose entity has no billtype property count as not purchase-sourced.
		DynamicObject billType = bill.containsProperty("billtype") ? bill.getDynamicObject("billtype") : null;
		return billType != null && PURIN_BILLS.contains(billType.getString("billformid"));
	}

	/**
	 * Fills an empty invoice business type from the supplier's VAT invoice category for the app, or
	 * with the default type.
	 */
	public static void handleInvoiceBizNull(DynamicObject bill, String appId) {
		// An already set type is never overwritten, so repeated calls change nothing.
		if (bill == null || bill.get("invoicebiztype") != null) {
			return;
		}
		Object invoiceBizType = null;
		DynamicObject supplier = bill.getDynamicObject("supplier");
		if (supplier != null && appId != null) {
			// A supplier reference loaded without invoicecategory is reloaded by its pk from the
			// cache; a null reload falls through to the default.
			if (!supplier.containsProperty("invoicecategory")) {
				supplier = BusinessDataServiceHelper.loadSingleFromCache(supplier.getPkValue(), "bd_supplier");
			}
			DynamicObject invoiceType = supplier == null ? null : supplier.getDynamicObject("invoicecategory");
			if (invoiceType != null) {
				// The service receives the category id and appId, and a null answer falls through
				// to the default type.
				invoiceBizType = DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "CommonHelperService",
						"getInvoiceBizType", new Object[] { invoiceType.getLong("id"), appId });
			}
		}
		if (invoiceBizType == null) {
			invoiceBizType = BusinessDataServiceHelper.loadSingleFromCache(DEFAULT_INVOICE_BIZ, INVOICE_BIZ_ENTITY);
		}
		// The value set is either the service's answer or the cached default DynamicObject.
		bill.set("invoicebiztype", invoiceBizType);
	}
}
