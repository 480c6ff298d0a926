/*
 * Carries the inputs and collects the outputs of a rule-matching hook. An action string goes in,
 * along with condition strings and business rows keyed by Long ids and parameter objects keyed by
 * name. Match verdicts come back in resultMap, nested under two Long keys. Every getter returns
 * the field itself, so a hook that fills the map from getResultMap changes this object's state
 * directly.
 */
package kd.sdk.hr.hbp.business.extpoint.permission.dyna;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkPublic;

/**
 * 规则匹配事件参数
 */
@SdkPublic(scriptName = "规则匹配事件参数")
public class RuleMatchEventArgs {

    private String authAction;

    private Map<Long, String> conditionMap;

    private Map<String, DynamicObject> ruleParamMap;
    private Map<Long, List<Map<String, Object>>> bizDataMap;

    /**
     * Starts as an empty HashMap presized for 16 entries, so getResultMap never returns null
     * unless setResultMap(null) is called. The other maps stay null until their setters run.
     */
    private Map<Long, Map<Long, RuleMatchResponseBO>> resultMap = Maps.newHashMapWithExpectedSize(16);

    public String getAuthAction() {
        return authAction;
    }

    public void setAuthAction(String authAction) {
        this.authAction = authAction;
    }

    public Map<Long, String> getConditionMap() {
        return conditionMap;
    }

    public void setConditionMap(Map<Long, String> conditionMap) {
        this.conditionMap = conditionMap;
    }

    public Map<String, DynamicObject> getRuleParamMap() {
        return ruleParamMap;
    }

    public void setRuleParamMap(Map<String, DynamicObject> ruleParamMap) {
        this.ruleParamMap = ruleParamMap;
    }

    public Map<Long, List<Map<String, Object>>> getBizDataMap() {
        return bizDataMap;
    }

    public void setBizDataMap(Map<Long, List<Map<String, Object>>> bizDataMap) {
        this.bizDataMap = bizDataMap;
    }

    public Map<Long, Map<Long, RuleMatchResponseBO>> getResultMap() {
        return resultMap;
    }

    public void setResultMap(Map<Long, Map<Long, RuleMatchResponseBO>> resultMap) {
        this.resultMap = resultMap;
    }
}
