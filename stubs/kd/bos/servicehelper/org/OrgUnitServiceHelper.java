// Stand-in for the host platform: org structure questions answered from stored bos_org (parent tree + view flags) and bos_org_relation rows. Written from this project's calls.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;

/**
 * Data read: bos_org {id, number, name, parent (bos_org), fisaccounting, fisinventory, fisproduce, fisqc, fispurchase,
 * fissale, fisadministrative, fiscompany} and bos_org_relation {fromorg, fromviewtype, toorg, toviewtype, isdefault}.
 * Besides explicit relation rows, an org relates "to" the flagged orgs below it in the parent tree and "from" the
 * nearest flagged org above it.
 */
public final class OrgUnitServiceHelper {
    private OrgUnitServiceHelper() {}

    private static long id(Object v) {
        if (v instanceof DynamicObject) v = ((DynamicObject) v).getPkValue();
        if (v == null) return 0L;
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    private static DynamicObject org(long id) { return Store.get("bos_org", id); }

    private static long parentOf(long id) {
        DynamicObject o = org(id);
        // One parent field serves every view in this stub, whereas the platform keeps a separate
        // org structure per view, so an org's ancestors can differ from one view to another.
        return o == null ? 0L : id(o.get("parent"));
    }

    /** Whether the org belongs to the view ("" / null / org-unit view: every stored org). */
    static boolean inView(long id, String viewType) {
        DynamicObject o = org(id);
        if (o == null) return false;
        OrgViewTypeEnum view = viewType == null || viewType.isEmpty() ? null : OrgViewTypeEnum.of(viewType);
        if (view == null || view.getFlag() == null) return true;
        Object flag = o.get(view.getFlag());
        return flag instanceof Boolean ? (Boolean) flag : flag != null && ("1".equals(flag.toString()) || "true".equalsIgnoreCase(flag.toString()));
    }

    private static boolean sameView(Object stored, String viewType) {
        return viewType == null || viewType.isEmpty() || stored == null || stored.toString().isEmpty() || viewType.equals(stored.toString());
    }

    /** The org and its ancestors in the parent tree, nearest first. */
    public static List<Long> selfAndAncestors(long orgId) {
        List<Long> ids = new ArrayList<>();
        for (long cur = orgId; cur != 0L && !ids.contains(cur); cur = parentOf(cur)) ids.add(cur);
        return ids;
    }

    private static List<Long> descendants(long orgId) {
        List<Long> out = new ArrayList<>();
        for (DynamicObject o : Store.all("bos_org")) {
            long oid = id(o.getPkValue());
            if (oid != orgId && selfAndAncestors(oid).contains(orgId)) out.add(oid);
        }
        return out;
    }

    private static List<Long> toOrgs(String fromViewType, String toViewType, long orgId, boolean includeSelf) {
        Set<Long> out = new LinkedHashSet<>();
        if (includeSelf && inView(orgId, toViewType)) out.add(orgId);
        for (DynamicObject r : Store.all("bos_org_relation")) {
            if (id(r.get("fromorg")) == orgId && sameView(r.get("fromviewtype"), fromViewType) && sameView(r.get("toviewtype"), toViewType)) {
                out.add(id(r.get("toorg")));
            }
        }
        for (long d : descendants(orgId)) if (inView(d, toViewType)) out.add(d);
        return new ArrayList<>(out);
    }

    private static List<Long> fromOrgs(String toViewType, long orgId, String fromViewType, boolean includeSelf) {
        Set<Long> out = new LinkedHashSet<>();
        if (includeSelf && inView(orgId, fromViewType)) out.add(orgId);
        for (DynamicObject r : Store.all("bos_org_relation")) {
            if (id(r.get("toorg")) == orgId && sameView(r.get("toviewtype"), toViewType) && sameView(r.get("fromviewtype"), fromViewType)) {
                out.add(id(r.get("fromorg")));
            }
        }
        List<Long> up = selfAndAncestors(orgId);
        for (int i = 1; i < up.size(); i++) {
            if (inView(up.get(i), fromViewType)) { out.add(up.get(i)); break; }
        }
        return new ArrayList<>(out);
    }

    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId) {
        return getAllToOrg(fromViewType, toViewType, orgId, false);
    }

    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, boolean includeSelf) {
        return orgId == null ? new ArrayList<>() : toOrgs(fromViewType, toViewType, orgId, includeSelf);
    }

    public static List<Long> getFromOrgs(String toViewType, Long orgId, String fromViewType) {
        return getFromOrgs(toViewType, orgId, fromViewType, false);
    }

    public static List<Long> getFromOrgs(String toViewType, Long orgId, String fromViewType, boolean includeSelf) {
        return orgId == null ? new ArrayList<>() : fromOrgs(toViewType, orgId, fromViewType, includeSelf);
    }

    /**
     * The org's company: itself or the nearest org above it flagged fiscompany, or (checkAccounting) fiscompany or
     * fisaccounting; an org whose stored enable is false is passed over unless includeDisabled; empty map if none.
     */
    public static Map<String, Object> getCompanyByOrg(Long orgId, boolean includeDisabled, boolean checkAccounting) {
        Map<String, Object> map = new HashMap<>();
        if (orgId == null) return map;
        for (long cur : selfAndAncestors(orgId)) {
            DynamicObject o = org(cur);
            if (o == null || !includeDisabled && o.get("enable") != null && !inFlag(o, "enable")) continue;
            if (inFlag(o, "fiscompany") || checkAccounting && inFlag(o, "fisaccounting")) {
                map.put("id", cur);
                map.put("number", o.get("number"));
                map.put("name", o.get("name") == null ? null : o.get("name").toString());
                return map;
            }
        }
        return map;
    }

    private static boolean inFlag(DynamicObject o, String flag) {
        Object v = o.get(flag);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    /** The administrative orgs (departments) that belong to the given orgs: flagged orgs at or below them, and related ones. */
    public static List<Long> getAdminOrgRelation(List<Long> orgIds, boolean includeSelf) {
        Set<Long> out = new LinkedHashSet<>();
        if (orgIds != null) {
            for (Long orgId : orgIds) {
                if (orgId != null) out.addAll(toOrgs(null, OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), orgId, includeSelf));
            }
        }
        return new ArrayList<>(out);
    }

    /** Every stored org in the view, by id. */
    public static List<Long> getAllOrgByViewNumber(String viewType, boolean includeDisabled) {
        List<Long> out = new ArrayList<>();
        for (DynamicObject o : Store.all("bos_org")) {
            long oid = id(o.getPkValue());
            if (!inView(oid, viewType)) continue;
            if (!includeDisabled && o.get("enable") != null && !inFlag(o, "enable")) continue;
            out.add(oid);
        }
        out.sort(null);
        return out;
    }

    /** The org itself when it is in the view, else the nearest org above it that is; 0 if none. */
    public static long getParentIdBySelfOrOrgUnitView(long orgId, String viewType) {
        for (long cur : selfAndAncestors(orgId)) if (inView(cur, viewType)) return cur;
        return 0L;
    }

    /** The relation row marked isdefault for the question; 0 if none. */
    public static long getDefaultOrgRelation(OrgRelationParam p) {
        boolean from = !"toorg".equals(p.getDirectViewType());
        for (DynamicObject r : Store.all("bos_org_relation")) {
            if (!inFlag(r, "isdefault")) continue;
            if (!sameView(r.get("fromviewtype"), p.getFromViewType()) || !sameView(r.get("toviewtype"), p.getToViewType())) continue;
            if (from && id(r.get("toorg")) == p.getOrgId()) return id(r.get("fromorg"));
            if (!from && id(r.get("fromorg")) == p.getOrgId()) return id(r.get("toorg"));
        }
        return 0L;
    }

    public static List<Long> getBizRelationOrgIds(OrgRelationParam p) {
        return "toorg".equals(p.getDirectViewType())
                ? toOrgs(p.getFromViewType(), p.getToViewType(), p.getOrgId(), false)
                : fromOrgs(p.getToViewType(), p.getOrgId(), p.getFromViewType(), false);
    }
}
