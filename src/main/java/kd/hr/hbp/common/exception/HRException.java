package kd.hr.hbp.common.exception;

import kd.bos.exception.KDBizException;

/**
 * HR业务异常。
 */
public class HRException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public HRException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }
}
