// Stand-in for the host platform: a conversion rule's grouping (mode and comma-separated group fields). Written from this project's calls.
package kd.bos.entity.botp;

public class GroupByPolicy {
    private final GroupByMode groupByMode;
    private final String groupByField;

    public GroupByPolicy(GroupByMode groupByMode, String groupByField) {
        this.groupByMode = groupByMode;
        this.groupByField = groupByField;
    }

    public GroupByMode getGroupByMode() {
        return groupByMode;
    }

    public String getGroupByField() {
        return groupByField;
    }
}
