// Stand-in for another app's reservation on save of a reserve bill (im_mdc_reqreserve, option isReserveAll): reserves each entry from the stored balance into msmod_reserverecord rows. Written from this project's calls.
package kd.bos.host.apps;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.host.Journal;
import kd.bos.host.Store;

/**
 * For each entry (billentity: material, warehouse, baseqty, qty) the reserved base quantity is the entry's base
 * quantity, capped at what im_inv_realbalance holds for the bill's org, the material and (when set) the warehouse,
 * less what other unreleased records already hold there. A record {bill_entity, bill_id, billentry_id, base_qty, qty,
 * org, material, warehouse} is stored when that is above zero. Deleting the reserve bill drops its records that
 * were not handed on to another bill.
 */
public class ReserveExecuteOp extends AbstractOperationServicePlugIn {
    private static final String RECORD = "msmod_reserverecord";

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        if ("delete".equals(getOperationKey())) {
            release(e.getDataEntities());
            return;
        }
        if (!"true".equals(getOption().getVariableValue("isReserveAll", null))) return;
        for (DynamicObject bill : e.getDataEntities()) {
            long org = AppData.id(bill.get("org"));
            for (DynamicObject row : bill.getDynamicObjectCollection("billentity")) {
                long material = AppData.id(row.get("material"));
                long warehouse = AppData.id(row.get("warehouse"));
                BigDecimal want = AppData.num(row, "baseqty");
                BigDecimal left = free(org, material, warehouse);
                BigDecimal got = want.min(left);
                if (got.signum() <= 0) continue;
                BigDecimal qty = AppData.num(row, "qty");
                DynamicObject r = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType(RECORD));
                r.set("bill_entity", getBillEntityType().getName());
                r.set("bill_id", bill.getPkValue());
                r.set("billentry_id", row.getPkValue());
                r.set("base_qty", got);
                r.set("qty", want.signum() == 0 ? got : qty.multiply(got).divide(want, 10, RoundingMode.HALF_UP).stripTrailingZeros());
                r.set("org", org);
                r.set("material", material);
                r.set("warehouse", warehouse);
                Store.put(r);
                Journal.add("reserve", "entry " + row.getPkValue() + ": " + got.stripTrailingZeros().toPlainString() + " of "
                        + want.stripTrailingZeros().toPlainString() + " reserved");
            }
        }
    }

    /** deleting a reserve bill releases (drops) its records that were not handed on to another bill (rem_bill_id) */
    private void release(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            for (DynamicObject r : Store.all(RECORD)) {
                if (getBillEntityType().getName().equals(r.getString("bill_entity")) && AppData.id(r.get("bill_id")) == AppData.id(bill.getPkValue())
                        && AppData.id(r.get("rem_bill_id")) == 0) {
                    Store.delete(RECORD, r.getPkValue());
                    Journal.add("reserve", "record " + r.getPkValue() + " released");
                }
            }
        }
    }

    /** balance of the org/material(/warehouse) less the base quantities of unreleased records there */
    private static BigDecimal free(long org, long material, long warehouse) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject b : Store.all("im_inv_realbalance")) {
            if (AppData.id(b.get("org")) == org && AppData.id(b.get("material")) == material
                    && (warehouse == 0 || AppData.id(b.get("warehouse")) == warehouse)) sum = sum.add(AppData.num(b, "baseqty"));
        }
        for (DynamicObject r : Store.all(RECORD)) {
            if (Boolean.TRUE.equals(r.get("released"))) continue;
            if (AppData.id(r.get("org")) == org && AppData.id(r.get("material")) == material
                    && (warehouse == 0 || AppData.id(r.get("warehouse")) == warehouse)) sum = sum.subtract(AppData.num(r, "base_qty"));
        }
        return sum.max(BigDecimal.ZERO);
    }
}
