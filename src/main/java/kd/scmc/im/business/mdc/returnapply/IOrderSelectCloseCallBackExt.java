/*
 * Hook that receives the form view, an entry DynamicObject and row indexes to process entry data.
 */
package kd.scmc.im.business.mdc.returnapply;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

public interface IOrderSelectCloseCallBackExt {

    void dealDateByEntryDyn(final IFormView view,
    final DynamicObject dynamicObject,List<Integer> rowIndexs);
}
