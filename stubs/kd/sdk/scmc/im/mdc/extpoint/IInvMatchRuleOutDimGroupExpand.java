// Stand-in for the host platform: extension point INV_MATCHRULEOUT_DIMGROUP_EXT that replaces matching-rule stock-out. Written from this project's calls.
package kd.sdk.scmc.im.mdc.extpoint;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IInvMatchRuleOutDimGroupExpand {
    List<Map<String, Object>> callMatching(String billName, DynamicObject bill, DynamicObjectCollection entries);
}
