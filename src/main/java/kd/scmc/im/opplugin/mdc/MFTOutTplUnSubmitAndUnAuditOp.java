/*
 * Operation plugin that asks the framework to load the profitcenter and cprofitcenter fields, so
 * they are present on the bill data during the operation; its pre-transaction hook only delegates
 * to the base class.
 */
package kd.scmc.im.opplugin.mdc;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public class MFTOutTplUnSubmitAndUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 加载利润中心字段
        e.getFieldKeys().add("profitcenter");
        e.getFieldKeys().add("cprofitcenter");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }
}
