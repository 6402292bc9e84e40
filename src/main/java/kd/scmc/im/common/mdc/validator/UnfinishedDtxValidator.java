/*
 * Validator for operations registered through addCheckOperate. For each bill number it asks
 * KDTXUtils for a message about unfinished distributed transactions, and records any non-empty
 * message as an error on that bill.
 */
package kd.scmc.im.common.mdc.validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.im.dtx.KDTXUtils;

public class UnfinishedDtxValidator extends AbstractValidator {

    private List<String> checkOperates = new ArrayList<>();

    @Override
    public void validate() {
        // The check is on when the property is absent, and off when it is set to anything other
        // than "true" ignoring case.
        boolean check = Boolean.parseBoolean(System.getProperty("mmc.kdtx.unfinish.check.enable", "true"));
        if (check && checkOperates.contains(getOperateKey())) {
            ExtendedDataEntity[] dataEntities = this.dataEntities;
            String entityName = getEntityKey();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                List<String> billnos = Collections.singletonList(dataEntity.getDataEntity().getString("billno"));
                String msg = KDTXUtils.checkUnFinishedDtxMsg(entityName, billnos, getOperationName());
                if (StringUtils.isNotEmpty(msg)) {
                    addErrorMessage(dataEntity, msg);
                }
            }
        }
    }

    /**
     * Must be called before validate runs; a key added twice is simply stored twice.
     */
    public void addCheckOperate(String checkOperate) {
        this.checkOperates.add(checkOperate);
    }
}
