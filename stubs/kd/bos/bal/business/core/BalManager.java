// Stand-in for the host platform: the balance update rules of a balance table, read from stored bal_updaterule rows. Written from this project's calls.
package kd.bos.bal.business.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

/**
 * bal_updaterule rows: balancetb (balance entity), entitynumber (bill entity), dimcols and maincols (comma lists of
 * balance columns), entry colmap {balcol, billcol}.
 */
public final class BalManager {
    private BalManager() {}

    public static List<UpdateRule> loadUpdateRule(String balanceTable) {
        List<UpdateRule> rules = new ArrayList<>();
        for (DynamicObject r : Store.all("bal_updaterule")) {
            if (!balanceTable.equals(r.getString("balancetb"))) continue;
            Map<String, String> colMap = new LinkedHashMap<>();
            for (DynamicObject c : r.getDynamicObjectCollection("colmap")) colMap.put(c.getString("balcol"), c.getString("billcol"));
            UpdateRule.BalanceTB tb = new UpdateRule.BalanceTB(cols(r.getString("dimcols")), cols(r.getString("maincols")));
            rules.add(new UpdateRule(r.getString("entitynumber"), tb, colMap));
        }
        return rules;
    }

    private static Set<String> cols(String list) {
        Set<String> out = new LinkedHashSet<>();
        if (list != null) for (String s : list.split(",")) if (!s.trim().isEmpty()) out.add(s.trim());
        return out;
    }
}
