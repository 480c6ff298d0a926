/*
 * Result of one policy evaluation: the policy id, the per-rule results, and the default and roster
 * outcomes. All fields are final and set once in the constructor, but the lists and maps are
 * stored and returned as given, so their contents can still change.
 */
package kd.hr.hbp.common.model.ruleengine;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 策略结果：命中的规则结果、默认结果与名单结果。
 */
public class PolicyResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long policyId;
    private final List<RuleResult> ruleResults;
    /**
     * Default outcomes appear both as a list of maps and as a single map; the constructor takes
     * each separately and does not derive one from the other.
     */
    private final List<Map<String, Object>> defaultResultList;
    private final Map<String, Object> defaultResults;
    private final Map<String, Object> rosterResults;

    public PolicyResult(Long policyId, List<RuleResult> ruleResults, List<Map<String, Object>> defaultResultList,
            Map<String, Object> defaultResults, Map<String, Object> rosterResults) {
        this.policyId = policyId;
        this.ruleResults = ruleResults;
        this.defaultResultList = defaultResultList;
        this.defaultResults = defaultResults;
        this.rosterResults = rosterResults;
    }

    public Long getPolicyId() {
        return policyId;
    }

    public List<RuleResult> getRuleResults() {
        return ruleResults;
    }

    public List<Map<String, Object>> getDefaultResultList() {
        return defaultResultList;
    }

    public Map<String, Object> getDefaultResults() {
        return defaultResults;
    }

    public Map<String, Object> getRosterResults() {
        return rosterResults;
    }
}
