package kd.scmc.im.business.mdc.backflush;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 反冲状态更新接口
 */
public interface IBackFlushStatusUpdater {

    /**
     * 更新源头单据反冲状态（关闭反冲）
     *
     * @param entryId 进入反冲的单据分录ID列表
     */
    void updateSourceBillBackFlushStatus_close(List<Long> entryId);


    /**
     * 获取关闭后的源头单据状态
     *
     * @param stockInfoKeys          领料单明细ID,物料ID,辅助属性ID,批号 集合
     * @param originEntryId_stockInfo 源头单据分录ID与领料单明细ID,物料ID,辅助属性ID,批号 集合
     * @param componentStatus         原料领用状态
     * @return <源头单据分录ID,反冲状态>
     */
    Map<Object, String> getSourceBillStatusWithClose(List<String> stockInfoKeys, Map<Object, Set<String>> originEntryId_stockInfo, Map<String, String> componentStatus);
}
