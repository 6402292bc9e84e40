// Stand-in for the host platform: a write-back rule from a tracked (target) bill to its source bills. Written from this project's calls.
package kd.bos.entity.botp;

public class WriteBackRuleElement {
    private final String sourceEntityNumber;
    private final String targetEntityNumber;

    public WriteBackRuleElement(String sourceEntityNumber, String targetEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
        this.targetEntityNumber = targetEntityNumber;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    /** The entity of the bill that holds the links (the one being saved or audited). */
    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }
}
