// Stand-in for the host platform: which source entry a conversion rule reads and which target entry it fills. Written from this project's calls.
package kd.bos.entity.botp;

public class LinkEntityPolicy {
    private final String sourceEntryKey;
    private final String targetEntryKey;

    public LinkEntityPolicy(String sourceEntryKey, String targetEntryKey) {
        this.sourceEntryKey = sourceEntryKey;
        this.targetEntryKey = targetEntryKey;
    }

    public String getSourceEntryKey() {
        return sourceEntryKey;
    }

    public String getTargetEntryKey() {
        return targetEntryKey;
    }
}
