// Stand-in for the host platform: org view types (codes) and the bos_org flag that marks an org as being in the view. Written from this project's calls.
package kd.bos.servicehelper.org.model;

public enum OrgViewTypeEnum {
    IS_ORGUNIT("01", null),
    IS_SALE("02", "fissale"),
    IS_PURCHASE("03", "fispurchase"),
    IS_PRODUCE("04", "fisproduce"),
    IS_INVENTORY("05", "fisinventory"),
    IS_QC("06", "fisqc"),
    IS_ACCOUNTING("10", "fisaccounting"),
    IS_ADMINISTRATIVE("15", "fisadministrative");

    private final String viewType;
    private final String flag;

    OrgViewTypeEnum(String viewType, String flag) {
        this.viewType = viewType;
        this.flag = flag;
    }

    public String getViewType() { return viewType; }

    /** The bos_org boolean property for this view (null: every org). */
    public String getFlag() { return flag; }

    public static OrgViewTypeEnum of(String viewType) {
        for (OrgViewTypeEnum e : values()) if (e.viewType.equals(viewType)) return e;
        return null;
    }
}
