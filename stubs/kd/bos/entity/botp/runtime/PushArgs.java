// Stand-in for the host platform: what to push (source/target entity, rule, selected source rows, options). Written from this project's calls.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;

public class PushArgs {
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private String ruleId;
    private String appId;
    private boolean hasRight = true;
    private boolean buildConvReport;
    private List<ListSelectedRow> selectedRows = new ArrayList<>();
    private final Map<String, String> customParams = new HashMap<>();

    public String getSourceEntityNumber() { return sourceEntityNumber; }

    public void setSourceEntityNumber(String v) { sourceEntityNumber = v; }

    public String getTargetEntityNumber() { return targetEntityNumber; }

    public void setTargetEntityNumber(String v) { targetEntityNumber = v; }

    public String getRuleId() { return ruleId; }

    public void setRuleId(String v) { ruleId = v; }

    public void setAppId(String v) { appId = v; }

    public void setHasRight(boolean v) { hasRight = v; }

    public void setBuildConvReport(boolean v) { buildConvReport = v; }

    public List<ListSelectedRow> getSelectedRows() { return selectedRows; }

    public void setSelectedRows(List<ListSelectedRow> v) { selectedRows = v; }

    /** Passed to the convert plug-ins as the option's variables. */
    public Map<String, String> getCustomParams() { return customParams; }
}
