package kd.hr.hbp.business.service.formula.enums;

/**
 * 函数执行错误码，生成的计算类与函数类按包引用
 */
public enum FunctionErrorCodeEnum {
    /*参数不正确*/
    PARAM_ERROR,
    /*执行失败*/
    EXECUTE_ERROR
}
