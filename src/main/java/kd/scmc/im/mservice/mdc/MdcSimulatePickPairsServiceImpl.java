/*
 * Exposes the simulated pick-pair calculation as a service. Each method turns the raw parameter
 * map into a SimulateContext and delegates to MftOrderCalMaterialUtils.
 */
package kd.scmc.im.mservice.mdc;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import kd.scmc.im.formplugin.mdc.mftouttpl.MftOrderCalMaterialUtils;
import kd.scmc.im.mservice.api.mdc.MdcSimulatePickPairsService;
import kd.scmc.im.mservice.mdc.context.SimulateContext;

/**
 * Simulated pick pairs served by MftOrderCalMaterialUtils. workMap holds the simulation flags
 * (writeDB, oprIsolate) read by SimulateContext.fromParamMap.
 */
public class MdcSimulatePickPairsServiceImpl implements MdcSimulatePickPairsService {

    @Override
    public Map<Long, BigDecimal> simulatePickPairs(Set<String> manuEntryIds, Set<String> manuIds, String oprkey,
        Map<String, Object> workMap) {
        // The argument order differs from the service signature: order ids go first and entry ids
        // second. The result map is keyed by Long.
        return MftOrderCalMaterialUtils.simulatePickPairs(manuIds, manuEntryIds, oprkey,
            SimulateContext.fromParamMap(workMap));
    }

    @Override
    public Map<String, BigDecimal> simulatePickPairsWithOprKey(Set<String> manuEntryIds, Set<String> manuIds,
        String oprkey, Map<String, Object> workMap) {
        // The same delegation; this variant returns String keys.
        return MftOrderCalMaterialUtils.simulatePickPairsWithOprKey(manuIds, manuEntryIds, oprkey,
            SimulateContext.fromParamMap(workMap));
    }
}
