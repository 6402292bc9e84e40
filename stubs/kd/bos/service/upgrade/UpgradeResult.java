// Stand-in for the host platform: what an upgrade step reports. Written from this project's calls.
package kd.bos.service.upgrade;

public class UpgradeResult {
    private boolean success = true;
    private String log;
    private String errorInfo;
    private String el;

    public void setSuccess(boolean success) { this.success = success; }
    public void setLog(String log) { this.log = log; }
    public void setErrorInfo(String errorInfo) { this.errorInfo = errorInfo; }
    public void setEl(String el) { this.el = el; }

    @Override
    public String toString() {
        return "success=" + success + (el == null ? "" : ", el=" + el) + (log == null ? "" : ", log=" + log)
                + (errorInfo == null ? "" : ", errorInfo=" + errorInfo);
    }
}
