package kd.scmc.im.formplugin.mdc.mftouttpl.ext;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;

/**
 * Extension point POM_BACKFLUSHFORM_PROVIDEQUERYMAPPER_EXT of the backflush platform query. Both
 * methods do nothing by default, so an extension overrides only the step it needs.
 */
public interface IBackFlushFormProvideQueryMapper {

    /**
     * 查询填充分录后调整表单数据（在 endInit 之前调用）
     */
    default void provideQueryMapper(AbstractFormDataModel model) {
    }

    /**
     * 追加源单查询条件。filter 是将要使用的条件，扩展可以在其上 and/or。
     */
    default void provideQueryQFilter(IDataModel model, QFilter filter, String sourceBill) {
    }
}
