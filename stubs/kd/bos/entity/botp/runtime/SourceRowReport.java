// Stand-in for the host platform: a source entry row that could not be converted, with the reason. Written from this project's calls.
package kd.bos.entity.botp.runtime;

public class SourceRowReport {
    private final Object entryId;
    private final int entrySeq;
    private final String failMessage;

    public SourceRowReport(Object entryId, int entrySeq, String failMessage) {
        this.entryId = entryId;
        this.entrySeq = entrySeq;
        this.failMessage = failMessage;
    }

    public Object getEntryId() { return entryId; }

    public int getEntrySeq() { return entrySeq; }

    public String getFailMessage() { return failMessage; }

    @Override
    public String toString() {
        return "row " + entrySeq + " (" + entryId + "): " + failMessage;
    }
}
