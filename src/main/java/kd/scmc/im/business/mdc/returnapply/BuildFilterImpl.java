/*
 * Default filter builder whose method is empty, leaving the caller's QFilter list exactly as it
 * arrived.
 */
package kd.scmc.im.business.mdc.returnapply;

import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;

public class BuildFilterImpl implements BuildFilterInterface {

    @Override
    public void buildEntityFilterByPageData(IDataModel model, List<QFilter> qFilters) {
    }

}
