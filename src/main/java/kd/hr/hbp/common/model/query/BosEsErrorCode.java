/*
 * Holds one shared error code whose message has a single %s slot; instances cannot be created.
 */
package kd.hr.hbp.common.model.query;

import kd.bos.exception.ErrorCode;

/**
 * ES 存取的错误码
 */
public class BosEsErrorCode {

    public static final ErrorCode esException = new ErrorCode("bos.es.exception", "es exception: %s");

    private BosEsErrorCode() {
    }
}
