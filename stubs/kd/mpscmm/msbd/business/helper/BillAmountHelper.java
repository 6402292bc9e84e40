// Stand-in for another app's amount helper: recomputes a bill's line and total amounts from quantity, price and tax rate. Written from this project's calls.
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Per billentry row: price (without tax) or else priceandtax, taxrate in percent, qty give amount, taxamount and
 * amountandtax (and the missing price); the header gets totalamount, totaltaxamount, totalallamount. Amounts are
 * rounded to the settlement currency's amtprecision (2 if none).
 */
public final class BillAmountHelper {
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private BillAmountHelper() {}

    private static BigDecimal num(DynamicObject o, String prop) {
        Object v = o.get(prop);
        return v == null ? BigDecimal.ZERO : new BigDecimal(v.toString());
    }

    public static void calcFullAmount(DynamicObject[] bills) {
        if (bills == null) return;
        for (DynamicObject bill : bills) {
            Object cur = bill.get("settlecurrency");
            int scale = cur instanceof DynamicObject && ((DynamicObject) cur).get("amtprecision") != null
                    ? ((DynamicObject) cur).getInt("amtprecision") : 2;
            BigDecimal total = BigDecimal.ZERO, totalTax = BigDecimal.ZERO, totalAll = BigDecimal.ZERO;
            for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
                BigDecimal qty = num(row, "qty"), rate = num(row, "taxrate").divide(HUNDRED, 10, RoundingMode.HALF_UP);
                BigDecimal price = num(row, "price"), priceTax = num(row, "priceandtax");
                if (price.signum() == 0 && priceTax.signum() != 0) {
                    price = priceTax.divide(BigDecimal.ONE.add(rate), 10, RoundingMode.HALF_UP);
                    row.set("price", price);
                } else if (priceTax.signum() == 0 && price.signum() != 0) {
                    priceTax = price.multiply(BigDecimal.ONE.add(rate)).setScale(10, RoundingMode.HALF_UP);
                    row.set("priceandtax", priceTax);
                }
                BigDecimal amountAndTax = qty.multiply(priceTax).setScale(scale, RoundingMode.HALF_UP);
                BigDecimal amount = amountAndTax.divide(BigDecimal.ONE.add(rate), scale, RoundingMode.HALF_UP);
                BigDecimal tax = amountAndTax.subtract(amount);
                row.set("amount", amount);
                row.set("taxamount", tax);
                row.set("amountandtax", amountAndTax);
                total = total.add(amount);
                totalTax = totalTax.add(tax);
                totalAll = totalAll.add(amountAndTax);
            }
            bill.set("totalamount", total);
            bill.set("totaltaxamount", totalTax);
            bill.set("totalallamount", totalAll);
        }
    }
}
