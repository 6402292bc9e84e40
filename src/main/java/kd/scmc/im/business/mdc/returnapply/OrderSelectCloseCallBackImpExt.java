/*
 * No-op implementation of the entry-data hook: the method is empty, so nothing passed in is
 * touched.
 */
package kd.scmc.im.business.mdc.returnapply;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

public class OrderSelectCloseCallBackImpExt implements IOrderSelectCloseCallBackExt {

    @Override
    public void dealDateByEntryDyn(IFormView view,DynamicObject dynamicObject, List<Integer> rowIndexs) {
        //扩展点

    }

}
