package kd.scmc.im.mservice.api.mdc;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

/**
 * 模拟配对接口，基于生产现场的领料单，模拟共享的配对关系，行维度累计配对数量汇总到父ID。
 */
public interface MdcSimulatePickPairsService {

    /**
     * 模拟配对接口
     *
     * @return Map<Long, BigDecimal> map<manuid,qty>
     */
    Map<Long, BigDecimal> simulatePickPairs(Set<String> manuEntryIds, Set<String> manuIds, String oprkey, Map<String, Object> workMap);

    /**
     * 模拟配对接口
     *
     * @return Map<String, BigDecimal> map<mosNumber,qty>
     */
    Map<String, BigDecimal> simulatePickPairsWithOprKey(Set<String> manuEntryIds, Set<String> manuIds, String oprkey, Map<String, Object> workMap);

}
