// Stand-in for the host platform: the validators the operation will run; plug-ins add theirs here. Written from this project's calls.
package kd.bos.entity.plugin;

import java.util.List;

import kd.bos.entity.validate.AbstractValidator;

public class AddValidatorsEventArgs {
    private final List<AbstractValidator> validators;

    public AddValidatorsEventArgs(List<AbstractValidator> validators) {
        this.validators = validators;
    }

    public void addValidator(AbstractValidator validator) { validators.add(validator); }

    public List<AbstractValidator> getValidators() { return validators; }
}
