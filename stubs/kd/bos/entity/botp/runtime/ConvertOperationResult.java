// Stand-in for the host platform: the result of a push (target bills and per-source-bill reports). Written from this project's calls.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class ConvertOperationResult {
    private boolean success = true;
    private String message;
    private final List<SourceBillReport> billReports = new ArrayList<>();
    private final List<DynamicObject> targets = new ArrayList<>();

    public boolean isSuccess() { return success; }

    public void setSuccess(boolean success) { this.success = success; }

    /** null when the push succeeded. */
    public String getMessage() { return message; }

    public void setMessage(String message) { this.message = message; }

    public List<SourceBillReport> getBillReports() { return billReports; }

    /** The target bills built (host side). */
    public List<DynamicObject> getTargets() { return targets; }

    /** The target bills, after {@code referenceLoader} has filled their references. */
    public List<DynamicObject> loadTargetDataObjects(BiConsumer<Object[], ? super MainEntityType> referenceLoader, MainEntityType targetType) {
        if (referenceLoader != null && !targets.isEmpty()) referenceLoader.accept(targets.toArray(new Object[0]), targetType);
        return new ArrayList<>(targets);
    }
}
