/*
 * Immutable result of one rule-engine call. RuleEngineResponseUtils fills it from the response
 * keys code, message, errorMsg and serialNumber, together with the converted policy results. Each
 * field is null when its key was absent.
 */
package kd.hr.hbp.common.model.ruleengine;

import java.io.Serializable;
import java.util.List;

/**
 * 场景结果：规则引擎一次调用的响应码、流水号、错误信息与各策略结果。
 */
public class SceneResult implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Comes from the response "code" value after toString.
     */
    private final String responseCode;
    /**
     * Comes from the response "message" value.
     */
    private final String responseDesc;
    private final String errorMsg;
    private final String serialNumber;
    private final List<PolicyResult> policyResults;

    public SceneResult(String responseCode, String responseDesc, String errorMsg, String serialNumber,
            List<PolicyResult> policyResults) {
        this.responseCode = responseCode;
        this.responseDesc = responseDesc;
        this.errorMsg = errorMsg;
        this.serialNumber = serialNumber;
        this.policyResults = policyResults;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getResponseDesc() {
        return responseDesc;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public List<PolicyResult> getPolicyResults() {
        return policyResults;
    }
}
