/*
 * Rejects the operation for every stock bill entry row whose source bill type id is
 * "pom_directdelbill", unless the operate option contains the "dirdel" variable. A first pass
 * gathers the source bill ids of such rows across all bills, and the method returns early when
 * there are none. The second pass then walks each bill's rows and adds one error per matching row,
 * naming its 1-based row number. The error text says the row cannot be unaudited.
 */
package kd.scmc.im.opplugin.mdc.val;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class ImMdcDirectDelVal extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        OperateOption option = this.getOption();


        // The filter uses the same test as the loop below, so an empty set means no row would
        // fail; the ids themselves are only used for that check.
        Set<Long> ids = Arrays.stream(dataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .map(t -> t.getDynamicObjectCollection("billentry"))
                .flatMap(Collection::stream)
                .filter(t -> !Objects.isNull(t.getDynamicObject("bizsourcebilltypee")) && StringUtils.equals((String) t.getDynamicObject("bizsourcebilltypee").getPkValue(), "pom_directdelbill") && !option.containsVariable("dirdel"))
                .map(t -> t.getLong("bizsourcebillid"))
                .collect(Collectors.toSet());

        if (ids.isEmpty())
            return;

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");

            for (int i = 0; i < billentry.size(); i++) {
                DynamicObject entry = billentry.get(i);
                DynamicObject bizsourcetype = entry.getDynamicObject("bizsourcebilltypee");
                // The bill type's primary key is cast to String and compared with the type id. The
                // row number is i + 1, so the third row is reported as 3.
                if (!Objects.isNull(bizsourcetype) && StringUtils.equals((String) bizsourcetype.getPkValue(), "pom_directdelbill") && !option.containsVariable("dirdel"))
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行分录来源于直送交接单，无法反审核。", "ImMdcDirectDelVal_0", "scmc-mm-mdc"), i + 1));
            }
        }

    }
}
