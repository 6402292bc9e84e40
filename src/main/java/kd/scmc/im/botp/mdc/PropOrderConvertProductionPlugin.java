/*
 * Narrows the rows a conversion may pull: when the option variable productiondomain holds a
 * non-empty value, a custom filter requiring the productiondomain field to be in that value is
 * added before the default row condition is built; otherwise only the default applies.
 */
package kd.scmc.im.botp.mdc;

import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.orm.query.QFilter;

/**
 * 拉单插件，工序生产订单
 */
public class PropOrderConvertProductionPlugin extends AbstractConvertPlugIn {

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        String productiondomain = getOption().getVariableValue("productiondomain");
        if (productiondomain == null || productiondomain.isEmpty() || "".equals(productiondomain)) {
            super.beforeBuildRowCondition(e);
            return;
        }
        QFilter numberQFilter = new QFilter("productiondomain", "in", productiondomain);
        e.getCustQFilters().add(numberQFilter);
        super.beforeBuildRowCondition(e);
    }
}
