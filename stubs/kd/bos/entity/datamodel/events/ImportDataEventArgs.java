// Stand-in for the host platform: the import events of a bill (source data of the imported bill, cancel messages). Written from this project's calls.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImportDataEventArgs extends EventObject {
    private final Map<String, Object> sourceData;
    private final List<String> cancelMessages = new ArrayList<>();
    private boolean cancel;

    public ImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData == null ? new LinkedHashMap<>() : sourceData;
    }

    public Map<String, Object> getSourceData() { return sourceData; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public List<String> getCancelMessages() { return cancelMessages; }

    public void addCancelMessage(int row, int col, String message) {
        cancel = true;
        cancelMessages.add(message);
    }
}
