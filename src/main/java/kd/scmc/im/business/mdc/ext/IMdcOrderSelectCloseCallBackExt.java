/*
 * Extension point contract: an implementation gets the form view, data model, calling method name,
 * data entity and row indexes, and may adjust data after order selection.
 */
package kd.scmc.im.business.mdc.ext;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public interface IMdcOrderSelectCloseCallBackExt {

    /**
     * 选单关闭回调扩展,选单关闭之后处理数据
     */
    void afterOrderSelectCloseCallBack(final IFormView view,final IDataModel model,String callerMethod,
                final DynamicObject dataEntity,List<Integer> rowIndexs);
}
