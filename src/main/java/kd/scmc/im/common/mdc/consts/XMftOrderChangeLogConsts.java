/*
 * Holds the column mapping between the production order change log entry and the production order
 * fields, built fresh on each call.
 */
package kd.scmc.im.common.mdc.consts;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 生产订单变更日志（*_xmftorderlog）变更信息分录列与生产订单字段的对应关系。
 */
public final class XMftOrderChangeLogConsts {

    private XMftOrderChangeLogConsts() {
    }

    /**
     * Key: column of the log's entryentity. Value: the order field (header or
     * treeentryentity.*) whose value the column takes.
     */
    public static Map<String, String> getXMFTLogMap() {
        // A LinkedHashMap keeps insertion order, so callers iterate the columns in the order
        // listed; each call returns a new map that callers can change without affecting others.
        Map<String, String> map = new LinkedHashMap<>(32);
        // Header fields map directly, while treeentryentity.* paths take their values from the
        // order's entry row.
        map.put("orderid", "id");
        map.put("orderbillno", "billno");
        map.put("orderbillstatus", "billstatus");
        map.put("orderentryid", "treeentryentity.id");
        map.put("orderentryseq", "treeentryentity.seq");
        map.put("producttype", "treeentryentity.producttype");
        map.put("material", "treeentryentity.material");
        map.put("qty", "treeentryentity.qty");
        map.put("baseqty", "treeentryentity.baseqty");
        map.put("planpreparetime", "treeentryentity.planpreparetime");
        map.put("planbegintime", "treeentryentity.planbegintime");
        map.put("planendtime", "treeentryentity.planendtime");
        // Department, warehouse and location are logged by name rather than by reference, so the
        // log holds readable text.
        map.put("inwardept", "treeentryentity.inwardept.name");
        map.put("warehouse", "treeentryentity.warehouse.name");
        map.put("location", "treeentryentity.location.name");
        map.put("iscontrolqty", "treeentryentity.iscontrolqty");
        map.put("rcvinhighlimit", "treeentryentity.rcvinhighlimit");
        map.put("rcvinlowlimit", "treeentryentity.rcvinlowlimit");
        map.put("batchno", "treeentryentity.batchno");
        return map;
    }
}
