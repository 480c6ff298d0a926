/*
 * A checked exception that always takes both a message and a cause.
 */
package kd.hr.hbp.common.exception;

/**
 * HR 业务异常：调用方必须处理的受检异常，带出错信息与原因。
 */
public class HRException extends Exception {

    private static final long serialVersionUID = 4170520145369512376L;

    public HRException(String message, Throwable cause) {
        super(message, cause);
    }
}
