/*
 * Recalculates a bill row's prices, discount, amounts and local amounts from whichever field was
 * just changed, reading the header flag and the currency precisions again for every row.
 * calByChange(PropertyChangedArgs) sends a header field to calByChange(String), which runs over
 * every row, and sends a row field to calRow for each changed row. calRow works in five steps,
 * each feeding the next: list prices, discount from a typed result, actual prices, amounts and
 * local amounts. It then writes all results in one init block and refreshes the cells.
 */
package kd.scmc.im.business.algorithm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.scmc.im.enums.DiscountTypeEnum;

/**
 * Price, tax and amount calculation of a bill form with VAT. Header: istax (prices include tax),
 * settlecurrency (price and amount precision), currency and exchangerate (local amounts). Rows of
 * billentry: qty, price, priceandtax, taxrate (percent), discounttype/discountrate (rate in percent
 * or unit discount), actualprice, actualtaxprice, amount, taxamount, amountandtax, discountamount
 * and the local curamount, curtaxamount, curamountandtax. The results are written without firing
 * change events and the cells are refreshed.
 */
public class TaxAlgorithmForForm {

	private static final String ENTRY = "billentry";

	private static final BigDecimal HUNDRED = new BigDecimal(100);

	/** Header fields: a change recalculates every row. */
	private static final Set<String> HEAD_FIELDS = new HashSet<>(
			Arrays.asList("istax", "exchangerate", "settlecurrency", "currency"));

	/** Row fields that start a recalculation of their row. */
	private static final Set<String> ROW_FIELDS = new HashSet<>(Arrays.asList("qty", "price", "priceandtax",
			"taxrate", "taxrateid", "discounttype", "discountrate", "discountamount", "actualprice", "actualtaxprice",
			"amount", "amountandtax", "taxamount", "ispresent"));

	/**
	 * calRow writes every field in this list, and each one is refreshed after the writes; a
	 * written field left out of the list would not be refreshed.
	 */
	private static final String[] RESULT_FIELDS = { "price", "priceandtax", "discountrate", "actualprice",
			"actualtaxprice", "amount", "taxamount", "amountandtax", "discountamount", "curamount", "curtaxamount",
			"curamountandtax" };

	private final IFormView view;

	public TaxAlgorithmForForm(IFormView view) {
		this.view = view;
	}

	/** Recalculates the rows touched by the change when the changed field takes part. */
	public void calByChange(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		// A header change affects every row, so the change set is not read.
		if (HEAD_FIELDS.contains(key)) {
			calByChange(key);
			return;
		}
		if (!ROW_FIELDS.contains(key)) {
			return;
		}
		for (ChangeData change : e.getChangeSet()) {
			// Changes with a negative row index are skipped, so only entry rows are recalculated.
			if (change.getRowIndex() >= 0) {
				calRow(key, change.getRowIndex());
			}
		}
	}

	/** Recalculates every row as if the field had changed on it. */
	public void calByChange(String key) {
		int rowCount = getModel().getEntryRowCount(ENTRY);
		for (int row = 0; row < rowCount; row++) {
			calRow(key, row);
		}
	}

	private IDataModel getModel() {
		return view.getModel();
	}

	private void calRow(String key, int row) {
		IDataModel model = getModel();
		boolean isTax = Boolean.TRUE.equals(model.getValue("istax"));
		// Prices round to the settlement currency's price precision (default 6) and amounts to its
		// amount precision (default 2); local amounts use the currency field's amount precision
		// (default 2).
		int pricePrecision = getPrecision("settlecurrency", "priceprecision", 6);
		int amtPrecision = getPrecision("settlecurrency", "amtprecision", 2);
		int curAmtPrecision = getPrecision("currency", "amtprecision", 2);

		BigDecimal qty = getDecimal(model.getValue("qty", row));
		// The percent becomes a fraction with 10 decimals: taxrate 13 gives 0.13 and a taxFactor
		// of 1.13. An empty rate gives a factor of 1.
		BigDecimal taxRate = getDecimal(model.getValue("taxrate", row)).divide(HUNDRED, 10, RoundingMode.HALF_UP);
		BigDecimal taxFactor = BigDecimal.ONE.add(taxRate);
		BigDecimal price = getDecimal(model.getValue("price", row));
		BigDecimal priceAndTax = getDecimal(model.getValue("priceandtax", row));
		String discountType = (String) model.getValue("discounttype", row);
		BigDecimal discountRate = getDecimal(model.getValue("discountrate", row));

		// 1. list prices: the typed one is kept, else the one the bill is priced in
		boolean fromPrice = "price".equals(key) || (!"priceandtax".equals(key) && !isTax);
		if (fromPrice) {
			priceAndTax = price.multiply(taxFactor).setScale(pricePrecision, RoundingMode.HALF_UP);
		} else {
			price = priceAndTax.divide(taxFactor, pricePrecision, RoundingMode.HALF_UP);
		}
		BigDecimal basePrice = isTax ? priceAndTax : price;

		// 2. a typed actual price, amount or discount amount gives the discount
		BigDecimal typedActual = null;
		if ("actualprice".equals(key) || "amount".equals(key)) {
			// A typed amount becomes a unit price by dividing by qty. With qty 0, divide returns
			// null and the discount is left as it was.
			BigDecimal actual = "amount".equals(key) ? divide(model.getValue("amount", row), qty, pricePrecision)
					: getDecimal(model.getValue("actualprice", row));
			typedActual = actual == null ? null : (isTax ? actual.multiply(taxFactor) : actual);
		} else if ("actualtaxprice".equals(key) || "amountandtax".equals(key)) {
			BigDecimal actual = "amountandtax".equals(key) ? divide(model.getValue("amountandtax", row), qty, pricePrecision)
					: getDecimal(model.getValue("actualtaxprice", row));
			typedActual = actual == null ? null : (isTax ? actual : actual.divide(taxFactor, 10, RoundingMode.HALF_UP));
		} else if ("discountamount".equals(key) && qty.signum() != 0) {
			// The discount amount built in step 4 includes tax, so per unit it comes straight off
			// basePrice on an istax bill and is netted by the tax factor otherwise.
			BigDecimal unitDiscount = getDecimal(model.getValue("discountamount", row)).divide(qty, 10, RoundingMode.HALF_UP);
			typedActual = basePrice.subtract(isTax ? unitDiscount : unitDiscount.divide(taxFactor, 10, RoundingMode.HALF_UP));
		}
		if (typedActual != null) {
			if (DiscountTypeEnum.DISRATE.getValue().equals(discountType) && basePrice.signum() != 0) {
				// The rate is the percent by which the typed price lies below basePrice: basePrice
				// 113 and a typed 101.7 give (1 - 0.9) * 100 = 10.0000. This is skipped when
				// basePrice is 0, which would make the division fail.
				discountRate = BigDecimal.ONE.subtract(typedActual.divide(basePrice, 10, RoundingMode.HALF_UP))
						.multiply(HUNDRED).setScale(4, RoundingMode.HALF_UP);
			} else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
				// For a unit discount, the discountrate field holds the discount per unit, here
				// basePrice minus the typed price.
				discountRate = basePrice.subtract(typedActual).setScale(pricePrecision, RoundingMode.HALF_UP);
			}
		}

		// 3. actual prices after discount
		BigDecimal actualBase = basePrice;
		if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
			actualBase = basePrice.multiply(BigDecimal.ONE.subtract(discountRate.divide(HUNDRED, 10, RoundingMode.HALF_UP)));
		} else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
			actualBase = basePrice.subtract(discountRate);
		}
		BigDecimal actualPrice;
		BigDecimal actualTaxPrice;
		// The priced side is rounded as it is and the other side is derived through the tax
		// factor: actualBase 90 on a bill without tax gives actualprice 90.000000 and
		// actualtaxprice 101.700000.
		if (isTax) {
			actualTaxPrice = actualBase.setScale(pricePrecision, RoundingMode.HALF_UP);
			actualPrice = actualBase.divide(taxFactor, pricePrecision, RoundingMode.HALF_UP);
		} else {
			actualPrice = actualBase.setScale(pricePrecision, RoundingMode.HALF_UP);
			actualTaxPrice = actualBase.multiply(taxFactor).setScale(pricePrecision, RoundingMode.HALF_UP);
		}

		// 4. amounts
		BigDecimal amount;
		BigDecimal taxAmount;
		BigDecimal amountAndTax;
		// A typed tax amount is kept together with the stored amount on the priced side, and only
		// the third amount is adjusted; qty and the actual prices play no part in this branch.
		if ("taxamount".equals(key)) {
			taxAmount = getDecimal(model.getValue("taxamount", row)).setScale(amtPrecision, RoundingMode.HALF_UP);
			if (isTax) {
				amountAndTax = getDecimal(model.getValue("amountandtax", row));
				amount = amountAndTax.subtract(taxAmount);
			} else {
				amount = getDecimal(model.getValue("amount", row));
				amountAndTax = amount.add(taxAmount);
			}
		} else if (isTax) {
			// Tax is taken out of the gross: 226.00 at 13% gives tax 226.00 * 0.13 / 1.13 = 26.00
			// and amount 200.00.
			amountAndTax = qty.multiply(actualBase).setScale(amtPrecision, RoundingMode.HALF_UP);
			taxAmount = amountAndTax.multiply(taxRate).divide(taxFactor, amtPrecision, RoundingMode.HALF_UP);
			amount = amountAndTax.subtract(taxAmount);
		} else {
			// Tax is added to the net: qty 2 at 90 gives amount 180.00, tax 23.40 and amountandtax
			// 203.40.
			amount = qty.multiply(actualBase).setScale(amtPrecision, RoundingMode.HALF_UP);
			taxAmount = amount.multiply(taxRate).setScale(amtPrecision, RoundingMode.HALF_UP);
			amountAndTax = amount.add(taxAmount);
		}
		// The tax-inclusive list total minus the actual tax-inclusive total: 2 * 113 = 226.00,
		// less 203.40, gives 22.60.
		BigDecimal discountAmount = qty.multiply(priceAndTax).setScale(amtPrecision, RoundingMode.HALF_UP)
				.subtract(amountAndTax);
		// A negative result, as when the actual price is above the list price, stores zero, and so
		// does a row without a discount type.
		if (discountAmount.signum() < 0 || discountType == null || DiscountTypeEnum.NULL.getValue().equals(discountType)) {
			discountAmount = BigDecimal.ZERO;
		}

		// 5. local currency
		Object exchangeRateObj = model.getValue("exchangerate");
		// With no exchange rate the local amounts are not written; a rate of 0 sets them to zero.
		BigDecimal exchangeRate = exchangeRateObj == null ? null : getDecimal(exchangeRateObj);

		// The finally block ends init mode even when a write throws, so the model does not stay in
		// init mode.
		model.beginInit();
		try {
			model.setValue("price", price, row);
			model.setValue("priceandtax", priceAndTax, row);
			if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)
					|| DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
				model.setValue("discountrate", discountRate, row);
			}
			model.setValue("actualprice", actualPrice, row);
			model.setValue("actualtaxprice", actualTaxPrice, row);
			model.setValue("amount", amount, row);
			model.setValue("taxamount", taxAmount, row);
			model.setValue("amountandtax", amountAndTax, row);
			model.setValue("discountamount", discountAmount, row);
			if (exchangeRate != null) {
				model.setValue("curamount", amount.multiply(exchangeRate).setScale(curAmtPrecision, RoundingMode.HALF_UP), row);
				model.setValue("curtaxamount", taxAmount.multiply(exchangeRate).setScale(curAmtPrecision, RoundingMode.HALF_UP), row);
				model.setValue("curamountandtax",
						amountAndTax.multiply(exchangeRate).setScale(curAmtPrecision, RoundingMode.HALF_UP), row);
			}
		} finally {
			model.endInit();
		}
		// Writes made in init mode fire no change events, so each result cell is refreshed here.
		for (String field : RESULT_FIELDS) {
			view.updateView(field, row);
		}
	}

	private int getPrecision(String currencyField, String precisionField, int defaultPrecision) {
		DynamicObject currency = (DynamicObject) getModel().getValue(currencyField);
		if (currency == null || currency.get(precisionField) == null) {
			return defaultPrecision;
		}
		return currency.getInt(precisionField);
	}

	/**
	 * Returns null instead of dividing by zero; calRow treats null as no typed value.
	 */
	private static BigDecimal divide(Object value, BigDecimal qty, int precision) {
		if (qty.signum() == 0) {
			return null;
		}
		return getDecimal(value).divide(qty, precision, RoundingMode.HALF_UP);
	}

	private static BigDecimal getDecimal(Object value) {
		if (value == null) {
			return BigDecimal.ZERO;
		}
		// Null counts as zero. Values that are not a BigDecimal are parsed from their string form,
		// so a non-numeric string throws NumberFormatException.
		return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
	}
}
