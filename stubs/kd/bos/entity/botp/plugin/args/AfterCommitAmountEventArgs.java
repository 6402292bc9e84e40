// Stand-in for the host platform: write-back event after a rule's amounts are committed to the source rows. Written from this project's calls.
package kd.bos.entity.botp.plugin.args;

import kd.bos.entity.botp.WriteBackRuleElement;

public class AfterCommitAmountEventArgs {
    private final WriteBackRuleElement rule;

    public AfterCommitAmountEventArgs(WriteBackRuleElement rule) {
        this.rule = rule;
    }

    public WriteBackRuleElement getRule() {
        return rule;
    }
}
