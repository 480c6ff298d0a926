/*
 * A serializable result wrapper. The static factories fill every field at once: success gets code
 * 200 and no error message, and failure gets no data and either code 500 or a code the caller
 * chooses. The no-argument constructor and the setters let the object be filled field by field
 * instead.
 */
package kd.hr.hbp.common.api;

import java.io.Serializable;

/**
 * HR接口统一返回结果：是否成功、返回码、错误信息与数据
 */
public class HrApiResponse<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;

    private String code;

    private String errorMessage;

    private T data;

    public HrApiResponse() {
    }

    public HrApiResponse(boolean success, String code, String errorMessage, T data) {
        this.success = success;
        this.code = code;
        this.errorMessage = errorMessage;
        this.data = data;
    }

    /**
     * The data may be null; success is carried by the boolean flag, not by whether data is
     * present.
     */
    public static <T> HrApiResponse<T> success(T data) {
        return new HrApiResponse<>(true, EnumResponseCode.SUCCESS.getCode(), null, data);
    }

    /**
     * Failure with the default FAIL code, 500, and a null data field.
     */
    public static <T> HrApiResponse<T> fail(String errorMessage) {
        return new HrApiResponse<>(false, EnumResponseCode.FAIL.getCode(), errorMessage, null);
    }

    /**
     * Failure with a code the caller chooses. success stays false whatever code is passed, and the
     * code is not checked against EnumResponseCode.
     */
    public static <T> HrApiResponse<T> fail(String code, String errorMessage) {
        return new HrApiResponse<>(false, code, errorMessage, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
