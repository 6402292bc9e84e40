/*
 * Carries one component list entry and its unclaimed quantity through the backflush code.
 */
package kd.scmc.im.common.mdc.model;

import java.math.BigDecimal;

/**
 * 组件清单分录的倒冲数据：分录id与剩余未领数量。
 */
public class MftStockEntryBFModel {

    private Long entryId;

    /**
     * Starts at zero rather than null, so arithmetic on a new model needs no null check; entryId
     * stays null until it is set.
     */
    private BigDecimal unclaimedQty = BigDecimal.ZERO;

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public BigDecimal getUnclaimedQty() {
        return unclaimedQty;
    }

    public void setUnclaimedQty(BigDecimal unclaimedQty) {
        this.unclaimedQty = unclaimedQty;
    }
}
