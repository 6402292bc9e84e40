// Stand-in for the host platform: the conversion report of one source bill (failure text and failed rows). Written from this project's calls.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

public class SourceBillReport {
    private final Object billId;
    private final String billNo;
    private String failMessage = "";
    private final List<SourceRowReport> linkEntityRowReports = new ArrayList<>();

    public SourceBillReport(Object billId, String billNo) {
        this.billId = billId;
        this.billNo = billNo;
    }

    public String getBillNo() { return billNo; }

    public boolean isSuccess() { return failMessage.isEmpty() && linkEntityRowReports.isEmpty(); }

    /** Empty when the bill converted. */
    public String getFailMessage() { return failMessage; }

    public void setFailMessage(String failMessage) { this.failMessage = failMessage == null ? "" : failMessage; }

    /** The rows that failed. */
    public List<SourceRowReport> getLinkEntityRowReports() { return linkEntityRowReports; }

    @Override
    public String toString() {
        return (billNo == null ? String.valueOf(billId) : billNo) + ": " + failMessage + (linkEntityRowReports.isEmpty() ? "" : " " + linkEntityRowReports);
    }
}
