/*
 * Declares a hook that gets the manual back-flush pick and supplement lines, the same lines
 * grouped by key, and a map to receive per-line error messages.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl.ext;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IMftBackFlushDataExt {
    
    /**
     * 
     * 功能说明：处理手工倒冲领补料数据
     * 
     */
    public void dealPickData(List<DynamicObject> pickDataList,
            Map<Object, List<DynamicObject>> pickDataMap, Map<DynamicObject, String> errorMap);
    
}
