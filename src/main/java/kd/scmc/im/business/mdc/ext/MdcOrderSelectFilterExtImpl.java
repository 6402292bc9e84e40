/*
 * Default order-selection filter hook. The body is empty, so it adds nothing to the passed QFilter
 * list and the query filters stay unchanged.
 */
package kd.scmc.im.business.mdc.ext;

import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

public class MdcOrderSelectFilterExtImpl implements IMdcOrderSelectFilterExt {

    @Override
    public void buildOrderSelectFilter(final IFormView view,final IDataModel model,String callerMethod,
                final int currentRowIndex,List<QFilter> qFilterList) {
        

    }

}
