// Stand-in for the host platform: the validators' messages of one operation. Written from this project's calls.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {
    private final List<ValidationErrorInfo> errors = new ArrayList<>();

    public void add(ValidationErrorInfo info) { errors.add(info); }

    public List<ValidationErrorInfo> getValidateErrors() { return errors; }

    /** True when no message stops a bill. */
    public boolean isSuccess() { return errors.stream().noneMatch(e -> e.getLevel().blocks()); }
}
