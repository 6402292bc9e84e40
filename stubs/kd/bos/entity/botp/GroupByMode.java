// Stand-in for the host platform: how a conversion rule groups source rows into target bills. Written from this project's calls.
package kd.bos.entity.botp;

public enum GroupByMode {
    /** one target bill per source bill */
    None,
    /** source rows with equal values of the group fields go to one target bill */
    GroupByField
}
