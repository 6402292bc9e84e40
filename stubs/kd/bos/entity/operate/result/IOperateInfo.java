// Stand-in for the host platform: one message of an operation result, tied to a bill. Written from this project's calls.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public interface IOperateInfo {
    Object getPkValue();

    String getTitle();

    String getMessage();

    ErrorLevel getLevel();
}
