package kd.hr.hbp.common.api;

import java.io.Serializable;

/**
 * HR接口统一响应：成功标识、响应码、消息与数据。
 */
public class HrApiResponse<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 成功响应码
     */
    public static final String SUCCESS_CODE = "200";

    private boolean success;

    private String code;

    private String message;

    private T data;

    /**
     * 成功响应
     */
    public static <T> HrApiResponse<T> success(T data) {
        HrApiResponse<T> response = new HrApiResponse<>();
        response.success = true;
        response.code = SUCCESS_CODE;
        response.data = data;
        return response;
    }

    /**
     * 失败响应
     */
    public static <T> HrApiResponse<T> fail(String code, String message) {
        HrApiResponse<T> response = new HrApiResponse<>();
        response.success = false;
        response.code = code;
        response.message = message;
        return response;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
