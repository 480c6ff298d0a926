/* Stand-in for the host's operation message about one data entity. */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateInfo implements IOperateInfo {
    private final Object pkValue;
    private final String message;
    private final ErrorLevel level;

    public OperateInfo(Object pkValue, String message) {
        this(pkValue, message, ErrorLevel.Error);
    }

    public OperateInfo(Object pkValue, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.message = message;
        this.level = level;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getMessage() {
        return message;
    }
}
