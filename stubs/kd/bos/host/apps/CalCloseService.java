// Stand-in for another app's cost-accounting close service (fi/cal/CalCloseService): each org's latest close date, from stored cal_closeaccount rows (org, closedate). Written from this project's calls.
package kd.bos.host.apps;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class CalCloseService {

    public Map<Long, Date> getAcctOrgCloseDate(Collection<?> orgIds) {
        Map<Long, Date> out = new HashMap<>();
        for (Long org : AppData.ids(orgIds)) {
            for (DynamicObject r : Store.all("cal_closeaccount")) {
                Date d = r.getDate("closedate");
                if (AppData.id(r.get("org")) != org || d == null) continue;
                Date cur = out.get(org);
                if (cur == null || d.after(cur)) out.put(org, d);
            }
        }
        return out;
    }
}
