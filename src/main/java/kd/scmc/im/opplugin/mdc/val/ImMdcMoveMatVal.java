/*
 * Adds an error for every entry row whose source bill type id is "pom_movematerials", naming the
 * row by its 1-based position. The check is skipped when the operate option contains the
 * "movematerials" variable. Only the variable's presence is tested, so any value of it turns the
 * check off.
 */
package kd.scmc.im.opplugin.mdc.val;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 反审核校验：来源于生产挪料单的分录不允许反审核（未传入 movematerials 参数时）
 */
public class ImMdcMoveMatVal extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        OperateOption option = this.getOption();

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");

            for (int i = 0; i < billentry.size(); i++) {
                DynamicObject entry = billentry.get(i);
                // The source bill type's id is read through a dotted property path; rows without
                // that id do not match and pass.
                String bizsourcebilltypeId = entry.getString("bizsourcebilltypee.id");

                if (StringUtils.equals(bizsourcebilltypeId, "pom_movematerials") && !option.containsVariable("movematerials")) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行分录来源于生产挪料单，无法反审核。", "ImMdcMoveMatVal_0", "scmc-mm-mdc"), i + 1));
                }
            }
        }
    }
}
