/*
 * Picks the status updater for a bill entity name. The map is filled once in the static block and
 * only read afterwards. getUpdater builds a fresh instance on each call and throws
 * IllegalArgumentException for an unmapped name, which callers can avoid by checking isSupported
 * first.
 */
package kd.scmc.im.business.mdc.backflush;

import java.util.HashMap;
import java.util.Map;

public class BackFlushStatusUpdaterFactory {
    private static final Map<String, Class<? extends AbstractBackFlushStatusUpdater>> UPDATER_MAP = new HashMap<>();

    static {
        UPDATER_MAP.put("im_mdc_mftmanuinbill", MftManuInBillStatusUpdater.class);
        UPDATER_MAP.put("pom_mftorderreport", MftOrderReportStatusUpdater.class);
        UPDATER_MAP.put("sfc_processreportbill", SfcProcessReportStatusUpdater.class);
        UPDATER_MAP.put("im_mdc_mftreturnbill", MftReturnBillStatusUpdater.class);
        UPDATER_MAP.put("prop_mftorderreport", PropMftOrderReportStatusUpdater.class);
        UPDATER_MAP.put("prop_processreportbill", PropProcessReportStatusUpdater.class);
        UPDATER_MAP.put("im_mdc_omcmplinbill", OmManuInBillStatusUpdater.class);
    }

    public static AbstractBackFlushStatusUpdater getUpdater(String entityName) {
        Class<? extends AbstractBackFlushStatusUpdater> clazz = UPDATER_MAP.get(entityName);
        if (clazz == null) {
            throw new IllegalArgumentException("Unsupported entity: " + entityName);
        }
        try {
            // Reflective construction needs a public no-argument constructor, which each mapped
            // class has by default; a construction failure is rethrown as RuntimeException naming
            // the entity.
            return clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException("Failed to create updater instance for: " + entityName, e);
        }
    }

    public static boolean isSupported(String entityName) {
        return UPDATER_MAP.containsKey(entityName);
    }
}
