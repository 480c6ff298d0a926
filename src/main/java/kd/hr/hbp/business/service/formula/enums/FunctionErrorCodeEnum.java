package kd.hr.hbp.business.service.formula.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 函数执行错误码，生成的计算类与函数类按包引用
 */
public enum FunctionErrorCodeEnum {
    /*参数不正确*/
    PARAM_ERROR("hbp.formula.param", "函数参数不正确。", "FunctionErrorCodeEnum_0"),
    /*执行失败*/
    EXECUTE_ERROR("hbp.formula.execute", "函数执行失败。", "FunctionErrorCodeEnum_1");

    private final String code;

    private final String message;

    private final String resourceId;

    FunctionErrorCodeEnum(String code, String message, String resourceId) {
        this.code = code;
        this.message = message;
        this.resourceId = resourceId;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return ResManager.loadKDString(message, resourceId, "hrmp-hbp-business");
    }
}
