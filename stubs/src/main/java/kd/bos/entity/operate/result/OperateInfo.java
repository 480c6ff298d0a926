/* Stand-in for the host's operation message about one data entity. */
package kd.bos.entity.operate.result;

public class OperateInfo implements IOperateInfo {
    private final Object pkValue;
    private final String message;

    public OperateInfo(Object pkValue, String message) {
        this.pkValue = pkValue;
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getMessage() {
        return message;
    }
}
