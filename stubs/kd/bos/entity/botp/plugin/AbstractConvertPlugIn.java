// Stand-in for the host platform: base of conversion plug-ins (events run by ConvertServiceHelper.push). Written from this project's calls.
package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;

public abstract class AbstractConvertPlugIn {
    private MainEntityType srcMainType;
    private MainEntityType tgtMainType;
    private ConvertRuleElement rule;
    private OperateOption option = OperateOption.create();

    /** Set by the host before the events run. */
    public void setContext(MainEntityType srcMainType, MainEntityType tgtMainType, ConvertRuleElement rule, OperateOption option) {
        this.srcMainType = srcMainType;
        this.tgtMainType = tgtMainType;
        this.rule = rule;
        this.option = option;
    }

    public MainEntityType getSrcMainType() { return srcMainType; }

    public MainEntityType getTgtMainType() { return tgtMainType; }

    public ConvertRuleElement getRule() { return rule; }

    public OperateOption getOption() { return option; }

    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
    }

    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
