// Stand-in for another app's business-type constants: ids of the preset VMI business types. Written from this project's calls.
package kd.bd.sbd.consts;

public final class BizTypeConsts {
    /** VMI purchase receipt. */
    public static final Long BIZTYPE_PURIN_VMI = 110010L;
    /** VMI purchase return. */
    public static final Long BIZTYPE_PURINRETURN_VMI = 110020L;

    private BizTypeConsts() {}
}
