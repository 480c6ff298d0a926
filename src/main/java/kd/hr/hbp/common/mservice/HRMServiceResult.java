/*
 * Result of a microservice call: a success flag and the returned data. success starts as true, so
 * a failure has to be marked with setSuccess(false). returnData stays null until set.
 */
package kd.hr.hbp.common.mservice;

import java.io.Serializable;

/**
 * 微服务调用结果：成功标识与返回数据。
 */
public class HRMServiceResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success = true;

    private Object returnData;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Object getReturnData() {
        return returnData;
    }

    public void setReturnData(Object returnData) {
        this.returnData = returnData;
    }
}
