// Stand-in for the host platform: reads conversion rules; a scenario may store them as entity "botp_convertrule". Written from this project's calls.
package kd.bos.entity.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

/**
 * A stored rule bill ("botp_convertrule", id = rule id) may hold: source, target, sourceentrykey, targetentrykey,
 * groupbymode ("GroupByField" or "None"), groupbyfield (comma list), billtype (the target bills' bill type, set by the push) and fieldmap
 * (entry rows {source, target}: a source entry field the push maps onto the target entry field). A rule id that is not stored gives a rule
 * with no entity restriction, no entry keys and no grouping; a push that names no rule uses the one stored for its source and target.
 */
public class ConvertRuleCache {
    public static final String RULE_ENTITY = "botp_convertrule";

    private ConvertRuleCache() {}

    public static ConvertRuleElement loadRule(String ruleId) {
        DynamicObject r = null;
        if (ruleId != null && !ruleId.isEmpty()) {
            r = Store.find(RULE_ENTITY, ruleId);
        }
        if (r == null) {
            return new ConvertRuleElement(null, null, new LinkEntityPolicy(null, null), new GroupByPolicy(GroupByMode.None, null));
        }
        String mode = text(r, "groupbymode");
        GroupByMode m = "GroupByField".equalsIgnoreCase(mode) ? GroupByMode.GroupByField : GroupByMode.None;
        return new ConvertRuleElement(text(r, "source"), text(r, "target"),
                new LinkEntityPolicy(text(r, "sourceentrykey"), text(r, "targetentrykey")), new GroupByPolicy(m, text(r, "groupbyfield")));
    }

    /** The id of the rule stored for source -> target (the host's default rule), or null. */
    public static String defaultRuleId(String source, String target) {
        for (DynamicObject r : Store.all(RULE_ENTITY)) if (source.equals(text(r, "source")) && target.equals(text(r, "target"))) return String.valueOf(r.getPkValue());
        return null;
    }

    private static String text(DynamicObject r, String key) {
        Object v = r.get(key);
        return v == null || v.toString().isEmpty() ? null : v.toString();
    }
}
