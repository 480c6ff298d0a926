/*
 * Argument object for IStrategyExtPlugin.onGetHRBUByBusinessTypeForExt: extParams carries
 * free-form inputs keyed by string, and result holds a list of string-to-Long maps that a plugin
 * supplies.
 */
package kd.sdk.hr.hbp.business.extpoint.strategy;

import java.util.List;
import java.util.Map;

import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "管理关系策略扩展参数类")
public class BusinessTypeEventArgs {
    private Map<String, Object> extParams;

    private List<Map<String, Long>> result;

    public Map<String, Object> getExtParams() {
        return extParams;
    }

    public void setExtParams(Map<String, Object> extParams) {
        this.extParams = extParams;
    }

    public List<Map<String, Long>> getResult() {
        return result;
    }

    public void setResult(List<Map<String, Long>> result) {
        this.result = result;
    }
}
