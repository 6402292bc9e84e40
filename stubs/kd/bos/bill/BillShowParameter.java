// Stand-in for the host platform: what a bill form is opened with (adds the bill's pk). Written from this project's calls.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public void setPkId(Object pkId) { this.pkId = pkId; }

    @Override protected void describeMore(StringBuilder sb) {
        if (pkId != null) sb.append(" pk=").append(pkId);
    }
}
