/*
 * Chooses document entity keys and a mode-type id from a production-domain code. "E", matched
 * case-insensitively, selects the prop_ variants of the order and stock entities; any other value,
 * including null, selects the pom_ variants. The array overloads read productiondomain only from
 * the first element, and a null or empty array gives the pom_ default.
 */
package kd.scmc.im.common.mdc.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

/**
 * 根据生产域确定单据标识
 * 
 */
public class GetEntityNameHelper {

    /**
     * LCSC is compared with equalsIgnoreCase, so "e" also matches and a null argument never does.
     */
    private static final String LCSC = "E";
    private static final String POM_MFTORDER = "pom_mftorder";
    private static final String PROP_MFTORDER = "prop_mftorder";
    private static final String POM_MFTSTOCK = "pom_mftstock";
    private static final String PROP_MFTSTOCK = "prop_mftstock";
    private static final String PRODUCTIONDOMAIN = "productiondomain";

    /**
     * 根据生产域返回生产订单标识
     * 
     * @param productiondomain 生产域
     * @return 单据标识
     */
    public static String getOrderEntityName(final String productiondomain) {
        // For example, "e" returns prop_mftorder, while "C" or null returns pom_mftorder.
        String orderEntityName = POM_MFTORDER;
        if (LCSC.equalsIgnoreCase(productiondomain)) {
            orderEntityName = PROP_MFTORDER;
        }
        return orderEntityName;
    }

    /**
     * 根据生产域返回生产订单标识
     * 
     * @param dataEntities 单据数据，取第一条的生产域
     * @return 单据标识
     */
    public static String getOrderEntityName(final ExtendedDataEntity[] dataEntities) {
        String orderEntityName = POM_MFTORDER;
        if (dataEntities != null && dataEntities.length > 0) {
            // Only the first entity is read, so a mixed array gets the result of its first
            // element.
            if (LCSC.equalsIgnoreCase(dataEntities[0].getDataEntity().getString(PRODUCTIONDOMAIN))) {
                orderEntityName = PROP_MFTORDER;
            }
        }
        return orderEntityName;
    }

    /**
     * 根据生产域返回生产订单标识
     * 
     * @param dataEntities 单据数据，取第一条的生产域
     * @return 单据标识
     */
    public static String getOrderEntityName(final DynamicObject[] dataEntities) {
        String orderEntityName = POM_MFTORDER;
        if (dataEntities != null && dataEntities.length > 0) {
            // Same rule as the ExtendedDataEntity overload, but the field is read directly from
            // the DynamicObject.
            if (LCSC.equalsIgnoreCase(dataEntities[0].getString(PRODUCTIONDOMAIN))) {
                orderEntityName = PROP_MFTORDER;
            }
        }
        return orderEntityName;
    }

    /**
     * 根据生产域返回生产任务单标识
     * 
     * @param productiondomain 生产域
     * @return 单据标识
     */
    public static String getStockEntityName(final String productiondomain) {
        // Uses the same "E" test as getOrderEntityName, returning the stock entity keys instead.
        String stockEntityName = POM_MFTSTOCK;
        if (LCSC.equalsIgnoreCase(productiondomain)) {
            stockEntityName = PROP_MFTSTOCK;
        }
        return stockEntityName;
    }

    /**
     * 根据生产域返回生产任务单标识
     * 
     * @param dataEntities 单据数据，取第一条的生产域
     * @return 单据标识
     */
    public static String getStockEntityName(final ExtendedDataEntity[] dataEntities) {
        String stockEntityName = POM_MFTSTOCK;
        if (dataEntities != null && dataEntities.length > 0) {
            // Only the first element's domain decides the result.
            if (LCSC.equalsIgnoreCase(dataEntities[0].getDataEntity().getString(PRODUCTIONDOMAIN))) {
                stockEntityName = PROP_MFTSTOCK;
            }
        }
        return stockEntityName;
    }

    /**
     * 
     * 根据生产域确定生产工单类型id
     * 
     * @param productiondomain 【E-》灵工，C->委外，B->外协，=》1制造】
     */
    public static String getModeType(String productiondomain) {
        // 制造
        String modeType = "1";
        // The codes are distinct, so the order of the checks does not matter; a null or unlisted
        // code keeps "1", and "b" gives "7".
        if ("C".equalsIgnoreCase(productiondomain)) {
            // 委外
            modeType = "2";
        } else if ("B".equalsIgnoreCase(productiondomain)) {
            // 外协
            modeType = "7";
        } else if (LCSC.equalsIgnoreCase(productiondomain)) {
            // 灵工
            modeType = "9";
        }
        return modeType;

    }
}
