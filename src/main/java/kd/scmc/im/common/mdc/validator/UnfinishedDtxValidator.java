package kd.scmc.im.common.mdc.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.im.dtx.KDTXUtils;

public class UnfinishedDtxValidator extends AbstractValidator {

    private List<String> checkOperates = new ArrayList<>();

    @Override
    public void validate() {
        // The check is on unless the property is set to something other than "true" (case
        // ignored).
        boolean check = Boolean.parseBoolean(System.getProperty("mmc.kdtx.unfinish.check.enable", "true"));
        // Only operations registered through addCheckOperate are checked, so with none registered
        // the validator does nothing.
        if (check && checkOperates.contains(getOperateKey())) {
            ExtendedDataEntity[] dataEntities = this.dataEntities;
            String entityName = getEntityKey();
            List<String> billnos = Arrays.stream(dataEntities).map(k -> k.getDataEntity().getString("billno")).collect(Collectors.toList());
            String msg = KDTXUtils.checkUnFinishedDtxMsg(entityName, billnos, getOperationName());
            if (StringUtils.isNotEmpty(msg)) {
                // One message covers all bill numbers in the batch and is attached to the first
                // bill only.
                addErrorMessage(dataEntities[0], msg);
            }
        }
    }

    public void addCheckOperate(String checkOperate) {
        this.checkOperates.add(checkOperate);
    }
}
