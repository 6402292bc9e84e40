// Stand-in for the host platform: a conversion rule (source/target entity, entry link, grouping). Written from this project's calls.
package kd.bos.entity.botp;

public class ConvertRuleElement {
    private final String sourceEntityNumber;
    private final String targetEntityNumber;
    private final LinkEntityPolicy linkEntityPolicy;
    private final GroupByPolicy groupByPolicy;

    public ConvertRuleElement(String sourceEntityNumber, String targetEntityNumber, LinkEntityPolicy linkEntityPolicy,
            GroupByPolicy groupByPolicy) {
        this.sourceEntityNumber = sourceEntityNumber;
        this.targetEntityNumber = targetEntityNumber;
        this.linkEntityPolicy = linkEntityPolicy;
        this.groupByPolicy = groupByPolicy;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public LinkEntityPolicy getLinkEntityPolicy() {
        return linkEntityPolicy;
    }

    public GroupByPolicy getGroupByPolicy() {
        return groupByPolicy;
    }
}
