/* Stand-in for the host's operation message about one data entity. */
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    Object getPkValue();

    String getMessage();
}
