// Stand-in for the host platform: converts a quantity between units with the stored unit conversions (bd_measureunitconv) and the target unit's precision (bd_measureunits). Written from this project's calls.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public final class UnitConvertHelper {
    private UnitConvertHelper() {}

    /** Quantity {@code qty} given in unit {@code srcUnitId}, expressed in unit {@code desUnitId}. */
    public static BigDecimal calculateNewQty(BigDecimal qty, Long desUnitId, Long srcUnitId, Long materialId, StringBuilder errMsg) {
        if (qty == null) return BigDecimal.ZERO;
        if (desUnitId == null || srcUnitId == null) {
            if (errMsg != null) errMsg.append("unit is empty");
            return BigDecimal.ZERO;
        }
        if (desUnitId.longValue() == srcUnitId.longValue()) return qty;
        DynamicObject conv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
        if (conv == null || conv.getBigDecimal("denominator").signum() == 0) {
            if (errMsg != null) errMsg.append("no unit conversion from ").append(srcUnitId).append(" to ").append(desUnitId);
            return BigDecimal.ZERO;
        }
        DynamicObject unit = Store.get("bd_measureunits", desUnitId);
        int scale = unit == null ? 10 : unit.getInt("precision");
        return qty.multiply(conv.getBigDecimal("numerator")).divide(conv.getBigDecimal("denominator"), scale, roundingOf(unit));
    }

    static RoundingMode roundingOf(DynamicObject unit) {
        String mode = unit == null ? "1" : unit.getString("precisionaccount");
        if ("2".equals(mode)) return RoundingMode.DOWN;
        if ("3".equals(mode)) return RoundingMode.UP;
        return RoundingMode.HALF_UP;
    }
}
