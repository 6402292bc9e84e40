// Stand-in for the host platform: base of operation validators; the pipeline hands it the bills and collects its messages. Written from this project's calls.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    protected String entityKey;
    protected String operateKey;
    private String operationName;
    private OperateOption option = OperateOption.create();
    private ValidateContext validateContext;
    private final List<ValidationErrorInfo> errors = new ArrayList<>();

    public abstract void validate();

    /** The fields a validator needs loaded; the stand-in always holds whole bills. */
    public Set<String> preparePropertys() { return new HashSet<>(); }

    /** Called by the pipeline before validate(). */
    public void initialize(String entityKey, String operateKey, String operationName, OperateOption option,
            ValidateContext context, ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.operationName = operationName;
        this.option = option;
        this.validateContext = context;
        this.dataEntities = dataEntities;
        this.errors.clear();
    }

    public ExtendedDataEntity[] getDataEntities() { return dataEntities; }

    public String getEntityKey() { return entityKey; }

    public String getOperateKey() { return operateKey; }

    public String getOperationName() { return operationName; }

    public OperateOption getOption() { return option; }

    public ValidateContext getValidateContext() { return validateContext; }

    public List<ValidationErrorInfo> getErrors() { return errors; }

    public void addMessage(ExtendedDataEntity entity, String message, ErrorLevel level) {
        errors.add(new ValidationErrorInfo("", entity.getBillPkId(), entity.getDataEntityIndex(), entity.getRowIndex(),
                getClass().getSimpleName(), entity.getBillNo(), message, level));
    }

    public void addErrorMessage(ExtendedDataEntity entity, String message) { addMessage(entity, message, ErrorLevel.Error); }

    public void addWarningMessage(ExtendedDataEntity entity, String message) { addMessage(entity, message, ErrorLevel.Warning); }
}
