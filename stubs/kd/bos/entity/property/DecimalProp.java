// Stand-in for the host platform: a decimal field property. Written from this project's calls.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    public DecimalProp(String name) { super(name); }
    public Object defaultValue() { return java.math.BigDecimal.ZERO; }
    public Object convert(Object v) {
        if (v instanceof java.math.BigDecimal || !(v instanceof Number)) return v;
        return v instanceof Double || v instanceof Float ? java.math.BigDecimal.valueOf(((Number) v).doubleValue()) : java.math.BigDecimal.valueOf(((Number) v).longValue());
    }
}
