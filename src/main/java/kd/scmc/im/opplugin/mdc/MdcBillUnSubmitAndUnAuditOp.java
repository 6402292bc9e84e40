/*
 * Operation plugin for bill unsubmit and unaudit that adds the two profit-center fields,
 * profitcenter and cprofitcenter, to the fields loaded for the operation, and keeps the default
 * transaction step unchanged.
 */
package kd.scmc.im.opplugin.mdc;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 单据反审核操作插件
 *
 */
public class MdcBillUnSubmitAndUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("profitcenter"); //利润中心
        e.getFieldKeys().add("cprofitcenter"); //利润中心
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }

}
