// Stand-in for the host platform: a write-back rule from a tracked (target) bill to its source bills. Written from this project's calls.
package kd.bos.entity.botp;

public class WriteBackRuleElement {
    private final String targetEntityNumber;

    public WriteBackRuleElement(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    /** The entity of the bill that holds the links (the one being saved or audited). */
    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }
}
