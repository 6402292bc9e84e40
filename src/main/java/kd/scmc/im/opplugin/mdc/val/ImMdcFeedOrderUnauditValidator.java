/*
 * Blocks unaudit of feed order bills flagged as generated by a split or restructure bill.
 * preparePropertys adds the flag field so that it is loaded with the bills. validate checks the
 * flag unless the option variable "checkSplitOrRestruct" holds something other than "true" (case
 * ignored). When the variable is absent it defaults to "true".
 */
package kd.scmc.im.opplugin.mdc.val;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 反审核校验器
 */
public class ImMdcFeedOrderUnauditValidator extends AbstractValidator {

    /**
     * 是否由拆分单或改制单生成
     */
    public static final String SPLITORRESTRUCT = "splitorrestruct";

    @Override
    public Set<String> preparePropertys() {
        // Adds the flag field to the parent's set of properties, so the flag is present on the
        // bills that validate reads.
        Set<String> set = super.preparePropertys();
        set.add(SPLITORRESTRUCT);
        return set;
    }

    @Override
    public void validate() {
        // 是否检查拆分单或改制单生成的投料单
        String checkSplitOrRestruct = this.getOption().getVariableValue("checkSplitOrRestruct", "true");
        if("true".equalsIgnoreCase(checkSplitOrRestruct)) {
            // 拆分单或者改制单生成的投料单不允许反审核
            for (ExtendedDataEntity extendDataEntity : this.dataEntities) {
                DynamicObject dataEntity = extendDataEntity.getDataEntity();
                // A bill whose loaded type has no such field passes, and so does one where the
                // flag is false.
                boolean splitOrRestruct = dataEntity.containsProperty(SPLITORRESTRUCT) && dataEntity.getBoolean(SPLITORRESTRUCT);
                if (splitOrRestruct) {
                    this.addErrorMessage(extendDataEntity, ResManager.loadKDString("拆分/改制生成不允许反审核。",
                            "ImMdcFeedOrderUnauditValidator_0", "scmc-im-opplugin"));
                }
            }
        }
    }
}
