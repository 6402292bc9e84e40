/*
 * Mutable holder for the four collections the close flow shares: source entry to its set of
 * component keys, component key to should-backflush quantity, component key to stock entry, and
 * the list of all component keys. The constructor starts each one empty, because
 * getShouldFlushQuantities hands the getter results to a utility that fills them in place. Getters
 * return the held collections themselves, so later steps read what that utility wrote; setters
 * replace them outright. Per AbstractBackFlushStatusUpdater, the second and third comma parts of
 * each key must parse as long ids.
 */
package kd.scmc.im.business.mdc.backflush;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class BackFlushQuantityInfo {
    // Map<分录ID, Set<领料明细ID,物料ID,辅助属性,批号>>
    private Map<Object, Set<String>> originEntryId_stockInfo;

    // Map<领料明细ID,物料ID,辅助属性,批号, 应被反冲数量>
    private Map<String, BigDecimal> stockInfo_bfQty;

    // Map<领料明细ID,物料ID,辅助属性,批号，领料明细>
    private Map<String, DynamicObject> stockInfo_StockEntry;

    // List<领料明细Key>
    private List<String> stockInfoKeys;


    public BackFlushQuantityInfo() {
        this.originEntryId_stockInfo = new HashMap<>();
        this.stockInfo_bfQty = new HashMap<>();
        this.stockInfo_StockEntry = new HashMap<>();
        this.stockInfoKeys = new ArrayList<>();
    }


    public Map<Object, Set<String>> getOriginEntryId_stockInfo() {
        return originEntryId_stockInfo;
    }

    public void setOriginEntryId_stockInfo(Map<Object, Set<String>> originEntryId_stockInfo) {
        this.originEntryId_stockInfo = originEntryId_stockInfo;
    }

    public Map<String, BigDecimal> getStockInfo_bfQty() {
        return stockInfo_bfQty;
    }

    public void setStockInfo_bfQty(Map<String, BigDecimal> stockInfo_bfQty) {
        this.stockInfo_bfQty = stockInfo_bfQty;
    }

    public Map<String, DynamicObject> getStockInfo_StockEntry() {
        return stockInfo_StockEntry;
    }

    public void setStockInfo_StockEntry(Map<String, DynamicObject> stockInfo_StockEntry) {
        this.stockInfo_StockEntry = stockInfo_StockEntry;
    }

    public List<String> getStockInfoKeys() {
        return stockInfoKeys;
    }

    public void setStockInfoKeys(List<String> stockInfoKeys) {
        this.stockInfoKeys = stockInfoKeys;
    }
}
