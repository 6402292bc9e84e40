package kd.scmc.im.business.mdc.ext;

import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

/**
 * 选单前，扩展构建过滤条件
 */
public interface IMdcOrderSelectFilterExt {

    /**
     * 构建过滤条件
     */
    void buildOrderSelectFilter(final IFormView view,final IDataModel model,String callerMethod,final int currentRowIndex,
                List<QFilter> qFilterList);
}
