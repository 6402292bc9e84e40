/*
 * Contract for adding QFilter conditions from the page's data model to a caller-supplied list,
 * which is changed in place.
 */
package kd.scmc.im.business.mdc.returnapply;

import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;

public interface BuildFilterInterface {

    /**
     * 构建过滤条件
     * 
     * @param model
     * @param qFilters
     */
    public void buildEntityFilterByPageData(final IDataModel model,List<QFilter> qFilters);
}
