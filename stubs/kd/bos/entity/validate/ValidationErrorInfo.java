// Stand-in for the host platform: a validator's or plug-in's message about one bill (and row). Written from this project's calls.
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.IOperateInfo;

public class ValidationErrorInfo implements IOperateInfo {
    private Object pkValue;
    private int dataEntityIndex;
    private String title;
    private String message;
    private ErrorLevel level;

    public ValidationErrorInfo() {
        this("", null, 0, 0, "", "", "", ErrorLevel.Error);
    }

    public ValidationErrorInfo(String entryKey, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
            String title, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.dataEntityIndex = dataEntityIndex;
        this.title = title;
        this.message = message;
        this.level = level;
    }

    public Object getPkValue() { return pkValue; }

    public int getDataEntityIndex() { return dataEntityIndex; }

    public String getTitle() { return title; }

    public String getMessage() { return message; }

    public void setMessage(String message) { this.message = message; }

    public ErrorLevel getLevel() { return level; }

    public void setLevel(ErrorLevel level) { this.level = level; }
}
