/*
 * Rejects unaudit of bills generated by split-and-restructure: for the unaudit operation on one of
 * four listed manufacturing and outsourcing bill entities, every bill with the splitorrestruct
 * flag set receives an error, unless the operation option carries a SegResLogId variable.
 */
package kd.scmc.im.opplugin.mdc;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class SplitAndRestructUnAuditValidator extends AbstractValidator {

    public void validate() {
        String operateKey = this.getOperateKey();
        String entityName = this.getEntityKey();
        Set<String> entitys = new HashSet<String>();
        entitys.add("im_mdc_mftproorder");
        entitys.add("im_mdc_mftreturnorder");
        entitys.add("im_mdc_omoutbill");
        entitys.add("im_mdc_omreturnbill");
        if ("unaudit".equals(operateKey) && entitys.contains(entityName)) {
            // The presence of SegResLogId, whatever its value, skips the check for the whole
            // batch.
            if (!getOption().containsVariable("SegResLogId")) {
                for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
                    DynamicObject entity = dataEntity.getDataEntity();
                    if (entity.getBoolean("splitorrestruct")) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("分割改制生成的单据不允许反审核。", "SplitAndRestructUnAuditValidator_1", "scmc-mm-mdc", new Object[0]));
                    }
                }
            }
        }
    }
}
