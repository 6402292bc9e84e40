/*
 * Extension hook that receives string-keyed lists of Long ids.
 */
package kd.scmc.im.mservice.api.mdc;

import java.util.List;
import java.util.Map;

public interface IBackFlushCloseExt {

    /**
     * 取消倒冲关闭设置状态扩展
     */
    void refreshOriginStatusWhenOpen(Map<String, List<Long>> idMap);

}
