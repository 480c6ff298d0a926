/* Stand-in for the host's common error codes. */
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode paramError = new ErrorCode("bos.paramError", "%s");
    public static final ErrorCode sQL = new ErrorCode("bos.sql", "%s");
    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "system error: %s");
}
