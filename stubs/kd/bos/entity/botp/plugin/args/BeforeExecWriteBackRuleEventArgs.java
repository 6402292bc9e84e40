// Stand-in for the host platform: write-back event before one rule runs; a plug-in may cancel the rule. Written from this project's calls.
package kd.bos.entity.botp.plugin.args;

import kd.bos.entity.botp.WriteBackRuleElement;

public class BeforeExecWriteBackRuleEventArgs {
    private final WriteBackRuleElement rule;
    private boolean cancel;

    public BeforeExecWriteBackRuleEventArgs(WriteBackRuleElement rule) {
        this.rule = rule;
    }

    public WriteBackRuleElement getRule() {
        return rule;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
