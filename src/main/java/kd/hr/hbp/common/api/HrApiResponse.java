package kd.hr.hbp.common.api;

import java.io.Serializable;

/**
 * HR 微服务调用的统一返回结果：是否成功、返回码、错误信息与数据。
 */
public class HrApiResponse<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;

    private String code;

    private String errorMessage;

    private T data;

    /**
     * 成功的结果，返回码 200
     */
    public static <T> HrApiResponse<T> success(T data) {
        HrApiResponse<T> response = new HrApiResponse<>();
        response.success = true;
        response.code = "200";
        response.data = data;
        return response;
    }

    /**
     * 失败的结果
     */
    public static <T> HrApiResponse<T> fail(String code, String errorMessage) {
        HrApiResponse<T> response = new HrApiResponse<>();
        response.code = code;
        response.errorMessage = errorMessage;
        return response;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public T getData() {
        return data;
    }
}
