package kd.hr.hbp.common.mservice;

import java.io.Serializable;

/**
 * 微服务调用结果：成功标识与返回数据。
 */
public class HRMServiceResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success = true;

    private Object returnData;

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setReturnData(Object returnData) {
        this.returnData = returnData;
    }
}
