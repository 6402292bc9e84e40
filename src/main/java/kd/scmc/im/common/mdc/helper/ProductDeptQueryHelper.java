/*
 * Returns the department org ids that may be chosen for a given org: its related administrative
 * orgs, narrowed to those with production duty whenever any duty relation exists.
 */
package kd.scmc.im.common.mdc.helper;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 获取有效的生产部门
 *
 */

public class ProductDeptQueryHelper {

    public static Set<Long> getProductDeptIds(Long orgId) {
        Set<Long> dutyRelids = new HashSet<>(4);
        boolean isExist = false;
        // Reads every duty relation without a filter; rows with orgduty 4 supply org ids, and the
        // presence of any row at all turns on the intersection below.
        try (DataSet ds = QueryServiceHelper.queryDataSet("query_t_org_dutyrelation", "bos_org_dutyrelation", "id,org,orgduty", new QFilter[]{}, null)) {
            for (Row d : ds) {
                isExist = true;
                Long orgduty = d.getLong("orgduty");
                if (orgduty == 4L/*生产职责*/) {
                    dutyRelids.add(d.getLong("org"));
                }
            }
        }

        Set<Long> org2Dept = Sets.newHashSet(OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList(orgId), true));
        if (isExist) {//不为空时，取交集，只有生产职责且为父切换组织的部门才可选；若为空，赋值 0 那么永远都不会取出数据
            if (org2Dept != null) {
                dutyRelids.retainAll(org2Dept);
            }
            if (dutyRelids.isEmpty()) {
                // An empty intersection becomes the single id 0 rather than an empty set.
                dutyRelids.add(0L);
            }
            return dutyRelids;
        } else {
            // When no duty relation exists, all related administrative orgs are returned without
            // narrowing.
            if (org2Dept == null) {
                return Collections.emptySet();
            }
            return org2Dept;
        }
    }

}
