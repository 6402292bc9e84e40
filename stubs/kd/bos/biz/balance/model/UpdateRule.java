// Stand-in for the host platform: how a bill updates a balance table (its key columns and column mapping). Written from this project's calls.
package kd.bos.biz.balance.model;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.balance.BizDataType;

public class UpdateRule {
    private final String entityNumber;
    private final BalanceTB balanceTB;
    private final Map<String, String> targetSrcColMap;

    public UpdateRule(String entityNumber, BalanceTB balanceTB, Map<String, String> targetSrcColMap) {
        this.entityNumber = entityNumber;
        this.balanceTB = balanceTB;
        this.targetSrcColMap = targetSrcColMap;
    }

    public String getEntityNumber() { return entityNumber; }

    public BalanceTB getBalanceTB() { return balanceTB; }

    /** Balance column -> bill field. */
    public Map<String, String> getTargetSrcColMap() { return targetSrcColMap; }

    public static class BalanceTB {
        private final Map<BizDataType, Set<String>> cols = new HashMap<>();

        public BalanceTB(Set<String> dimCols, Set<String> mainCols) {
            cols.put(BizDataType.DIM, dimCols);
            cols.put(BizDataType.MAIN, mainCols);
        }

        /** A fresh set of the columns of that role. */
        public Set<String> getColsByDataType(BizDataType type) {
            return new LinkedHashSet<>(cols.getOrDefault(type, new LinkedHashSet<>()));
        }
    }
}
