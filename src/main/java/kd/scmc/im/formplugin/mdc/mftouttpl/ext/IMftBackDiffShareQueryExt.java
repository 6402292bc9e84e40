package kd.scmc.im.formplugin.mdc.mftouttpl.ext;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;

/**
 * Extension point for the stock query of pick difference sharing. The standard implementation is
 * MftBackDiffShareQueryExt.
 */
public interface IMftBackDiffShareQueryExt {

    /**
     * 按差异分摊界面条件查询库存（即时库存或时点库存）
     *
     * @param invQfilter 库存查询条件
     * @param model 差异分摊界面模型
     * @return 库存数据
     */
    DataSet queryImReport(List<QFilter> invQfilter, IDataModel model);
}
