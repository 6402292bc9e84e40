// Stand-in for the host platform: a row with its source rows (upstream link tree). Written from this project's calls.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BFRowLinkUpNode {
    private final BFRowId rowId;
    private final Map<BFRowId, BFRowLinkUpNode> sNodes = new LinkedHashMap<>();

    public BFRowLinkUpNode(BFRowId rowId) {
        this.rowId = rowId;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    public Map<BFRowId, BFRowLinkUpNode> getSNodes() {
        return sNodes;
    }

    /** The nearest upstream nodes of the entity whose header table is {@code mainTableId}. */
    public List<BFRowLinkUpNode> findSourceNodes(Long mainTableId) {
        List<BFRowLinkUpNode> out = new ArrayList<>();
        for (BFRowLinkUpNode s : sNodes.values()) {
            if (mainTableId.equals(s.getRowId().getMainTableId())) out.add(s);
            else out.addAll(s.findSourceNodes(mainTableId));
        }
        return out;
    }

    @Override
    public String toString() {
        return rowId + (sNodes.isEmpty() ? "" : " <- " + sNodes.values());
    }
}
