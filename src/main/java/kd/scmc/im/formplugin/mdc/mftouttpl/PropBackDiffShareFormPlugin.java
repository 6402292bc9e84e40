/*
 * Fills two defaults whenever the form creates new data: billtype gets a fixed bill type id and
 * productiondomain gets the code E.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class PropBackDiffShareFormPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 新建时设置默认单据类型和生产领域
        this.getModel().setValue("billtype", "2024015424454230016");
        this.getModel().setValue("productiondomain", "E");
    }
}
