/*
 * Declares a hook that takes the lines to push, a map for per-line error messages, a back-flush id
 * and a stock entity number, and returns the lines allowed through.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl.ext;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IMftBackFlushOverissurecontrlExt {
    
    /**
     * 
     * 功能说明：判断领料明细中，超发控制为不可超发-B的数据是否超发控制
     * 
     */
    public List<DynamicObject> overissurecontrlData(List<DynamicObject> needPushList,
            Map<DynamicObject, String> res, String backflushUuid,String stockNum);
    
}
