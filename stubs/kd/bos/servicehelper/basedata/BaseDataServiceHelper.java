// Stand-in for the host platform: basedata lookups (org sharing filter, unit conversions, accounting info, exchange rates) computed from the store. Written from this project's calls.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public final class BaseDataServiceHelper {
    private BaseDataServiceHelper() {}

    /** Basedata of {@code entity} usable by the org: created by it (or by a company above it), or with no creating org. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        QFilter filter = new QFilter("createorg", "is null", null);
        filter = filter.or(new QFilter("createorg", "=", 0L));
        if (orgId != null) {
            filter = filter.or(new QFilter("createorg", "in", OrgUnitServiceHelper.selfAndAncestors(orgId)));
        }
        return filter;
    }

    /**
     * The conversion from {@code srcUnitId} to {@code desUnitId} (1 src = numerator/denominator des) for the material:
     * a bd_measureunitconv row (material, srcunit, desunit, numerator, denominator) for that material, else one without
     * material; a row stored the other way round is turned around. Null if none.
     */
    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        if (srcUnitId == null || desUnitId == null) return null;
        if (srcUnitId.longValue() == desUnitId.longValue()) return conv(null, BigDecimal.ONE, BigDecimal.ONE);
        DynamicObject general = null, generalRev = null;
        for (DynamicObject row : Store.all("bd_measureunitconv")) {
            long src = refId(row, "srcunit"), des = refId(row, "desunit"), mat = refId(row, "material");
            boolean fwd = src == srcUnitId && des == desUnitId, rev = src == desUnitId && des == srcUnitId;
            if (!fwd && !rev) continue;
            if (mat != 0L && (materialId == null || mat != materialId)) continue;
            DynamicObject found = fwd ? row : conv(row.getPkValue(), row.getBigDecimal("denominator"), row.getBigDecimal("numerator"));
            if (mat != 0L) return found;
            if (fwd && general == null) general = found;
            if (rev && generalRev == null) generalRev = found;
        }
        return general != null ? general : generalRev;
    }

    private static DynamicObject conv(Object id, BigDecimal numerator, BigDecimal denominator) {
        JSONObject json = new JSONObject();
        if (id != null) json.put("id", id);
        json.put("numerator", numerator);
        json.put("denominator", denominator);
        return Store.fromJson("bd_measureunitconv", json);
    }

    static long refId(DynamicObject row, String prop) {
        Object v = row.get(prop);
        if (v instanceof DynamicObject) v = ((DynamicObject) v).getPkValue();
        if (v == null) return 0L;
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    /** The company's base currency and exchange-rate table, from its bos_org record (basecurrency, exratetable). */
    public static Map<String, Long> getBaseAccountingInfo(Long companyId) {
        Map<String, Long> info = new HashMap<>();
        DynamicObject org = companyId == null ? null : Store.get("bos_org", companyId);
        if (org == null) return info;
        long currency = refId(org, "basecurrency"), table = refId(org, "exratetable");
        if (currency != 0L) info.put("baseCurrencyID", currency);
        if (table != 0L) info.put("exchangeRateTableID", table);
        return info;
    }

    /**
     * The rate from {@code srcCurrencyId} to {@code tgtCurrencyId} in the table on the date: the bd_exrate row
     * (exratetable, sourcecurrency, targetcurrency, excval, effectdate) with the latest effectdate not after the date;
     * a row stored the other way round gives 1/excval. Null if none.
     */
    public static BigDecimal getExchangeRate(Long exrateTableId, Long srcCurrencyId, Long tgtCurrencyId, Date date) {
        if (srcCurrencyId != null && srcCurrencyId.equals(tgtCurrencyId)) return BigDecimal.ONE;
        BigDecimal best = null;
        Date bestDate = null;
        for (DynamicObject row : Store.all("bd_exrate")) {
            if (exrateTableId != null && refId(row, "exratetable") != exrateTableId) continue;
            long src = refId(row, "sourcecurrency"), tgt = refId(row, "targetcurrency");
            boolean fwd = srcCurrencyId != null && tgtCurrencyId != null && src == srcCurrencyId && tgt == tgtCurrencyId;
            boolean rev = srcCurrencyId != null && tgtCurrencyId != null && src == tgtCurrencyId && tgt == srcCurrencyId;
            if (!fwd && !rev) continue;
            Date eff = row.getDate("effectdate");
            if (date != null && eff != null && eff.after(date)) continue;
            if (bestDate != null && eff != null && !eff.after(bestDate)) continue;
            BigDecimal rate = row.getBigDecimal("excval");
            if (rate == null || rate.signum() == 0) continue;
            best = fwd ? rate : BigDecimal.ONE.divide(rate, 10, RoundingMode.HALF_UP);
            bestDate = eff;
        }
        return best;
    }
}
