// Stand-in for the host platform: how the form side shows values in the journal, compares them, and copies a bill for editing. Written from this project's calls.
package kd.bos.host.action;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;

public final class FormText {
    private FormText() {}

    /** a value as the journal shows it: a reference by its number (or #id), decimals without trailing zeros */
    public static String of(Object v) {
        if (v == null) return "null";
        if (v instanceof DynamicObject d) {
            Object number = d.valueMap().get("number");
            return number != null && !"".equals(number.toString()) ? number.toString() : "#" + d.getPkValue();
        }
        if (v instanceof DynamicObjectCollection c) return "[" + c.size() + " rows]";
        if (v instanceof BigDecimal b) return b.signum() == 0 ? "0" : b.stripTrailingZeros().toPlainString();
        if (v instanceof Date d) {
            String t = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
            return t.endsWith(" 00:00:00") ? t.substring(0, 10) : t;
        }
        if (v instanceof ILocaleString l) return String.valueOf(l.getLocaleValue());
        if (v instanceof Object[] a) return java.util.Arrays.toString(a);
        return String.valueOf(v);
    }

    /** same value for the form: references by entity and id, numbers by value */
    public static boolean same(Object a, Object b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        if (a instanceof DynamicObject x && b instanceof DynamicObject y) {
            return x.getDataEntityType().getName().equals(y.getDataEntityType().getName())
                    && x.getPkValue() != null && Objects.equals(String.valueOf(x.getPkValue()), String.valueOf(y.getPkValue()));
        }
        if (a instanceof Number x && b instanceof Number y) {
            return new BigDecimal(x.toString()).compareTo(new BigDecimal(y.toString())) == 0;
        }
        return a.equals(b);
    }

    /** a deep copy of a bill (its entry rows copied, references shared); ids are dropped when keepIds is false */
    public static DynamicObject copy(DynamicObject src, boolean keepIds) {
        DynamicObject dst = new DynamicObject(src.getDynamicObjectType());
        for (Map.Entry<String, Object> e : src.valueMap().entrySet()) {
            if (!keepIds && "id".equals(e.getKey())) continue;
            if (e.getValue() instanceof DynamicObjectCollection rows) {
                DynamicObjectCollection to = dst.getDynamicObjectCollection(e.getKey());
                for (DynamicObject r : rows) to.add(copy(r, keepIds));
            } else {
                dst.set(e.getKey(), e.getValue());
            }
        }
        return dst;
    }
}
