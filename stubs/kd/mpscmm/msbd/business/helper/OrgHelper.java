// Stand-in for another app's org helper: the settlement company of an org, from stored bos_org data. Written from this project's calls.
package kd.mpscmm.msbd.business.helper;

import java.util.Map;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public final class OrgHelper {
    private OrgHelper() {}

    /** As OrgUnitServiceHelper.getCompanyByOrg; never null (empty map when no company). */
    public static Map<String, Object> getCompanyByOrgAndCorporation(Long orgId, boolean includeDisabled, boolean checkAccounting) {
        return OrgUnitServiceHelper.getCompanyByOrg(orgId, includeDisabled, checkAccounting);
    }
}
