/*
 * After conversion, passes the target bills of a return-application push, together with the target
 * main type, to ImBillBotpHelp.handleOperatorByBotp.
 */
package kd.scmc.im.botp.mdc;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.scmc.im.business.helper.ImBillBotpHelp;

/**
 * 退料申请转退料单下推插件
 */
public class MdcOrderCarryOperatorBotpPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // Only data entities of the target main type are passed on.
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(getTgtMainType().toString());
        ImBillBotpHelp.handleOperatorByBotp(entitys, getTgtMainType());
    }

}
