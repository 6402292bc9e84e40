/*
 * Default implementation of the order-selection close hook. Its method body is empty, so
 * installing it changes no data and rows stay as selected.
 */
package kd.scmc.im.business.mdc.ext;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class MdcOrderSelectCloseCallBackExtImpl implements IMdcOrderSelectCloseCallBackExt {

    @Override
    public void afterOrderSelectCloseCallBack(IFormView view, IDataModel model,String callerMethod,
            DynamicObject dataEntity, List<Integer> rowIndexs) {

    }

}
