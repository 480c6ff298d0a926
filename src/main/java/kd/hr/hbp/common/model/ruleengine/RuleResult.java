/*
 * Immutable result of one rule: its result rows and the merged result map. Both references are
 * stored exactly as passed in, and RuleEngineResponseUtils sets the rows to one row, which is that
 * same map.
 */
package kd.hr.hbp.common.model.ruleengine;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 规则结果：命中规则的结果行（参数名到值）及合并后的结果。
 */
public class RuleResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<Map<String, Object>> matchResultList;
    private final Map<String, Object> matchResults;

    public RuleResult(List<Map<String, Object>> matchResultList, Map<String, Object> matchResults) {
        this.matchResultList = matchResultList;
        this.matchResults = matchResults;
    }

    public List<Map<String, Object>> getMatchResultList() {
        return matchResultList;
    }

    public Map<String, Object> getMatchResults() {
        return matchResults;
    }
}
