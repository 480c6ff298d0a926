/*
 * Turns a rule-engine response map into a SceneResult holding one PolicyResult per policy.
 * transferToSceneResult walks the policyResults list, and inside each policy the ruleResults,
 * defaultResults and rosterResults lists, passing each list of items to toValues. toValues turns
 * every {field, value, entityType} item into one map entry. Items that carry an entity type become
 * a new DynamicObject of that type with only its id set. The methods are static and keep no state
 * between calls.
 */
package kd.hr.hbp.common.model.ruleengine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 规则引擎响应解析：把响应Map（code、message、serialNumber、policyResults）转为场景结果。
 * 每个结果项{field, value, entityType}转为参数名到值：带实体类型的"x.id"转为该实体的对象（只含id）。
 */
public class RuleEngineResponseUtils {

    /**
     * 响应转场景结果
     */
    @SuppressWarnings("unchecked")
    public static SceneResult transferToSceneResult(Map<String, Object> response) {
        // A missing policyResults key leaves this list empty, so the SceneResult still gets a
        // non-null list.
        List<PolicyResult> policyResults = new ArrayList<>();
        List<Map<String, Object>> policyList = (List<Map<String, Object>>) response.get("policyResults");
        if (policyList != null) {
            for (Map<String, Object> policy : policyList) {
                List<RuleResult> ruleResults = new ArrayList<>();
                List<Map<String, Object>> ruleList = (List<Map<String, Object>>) policy.get("ruleResults");
                if (ruleList != null) {
                    for (Map<String, Object> rule : ruleList) {
                        Map<String, Object> matchResults = toValues((List<Map<String, Object>>) rule.get("matchResults"));
                        // The list given to RuleResult is a single-element list wrapping the same
                        // map, so getMatchResultList always has exactly one row, equal to
                        // getMatchResults.
                        ruleResults.add(new RuleResult(Collections.singletonList(matchResults), matchResults));
                    }
                }
                List<Map<String, Object>> defaults = (List<Map<String, Object>>) policy.get("defaultResults");
                // A missing defaultResults key gives an empty list and an empty map. A present but
                // empty list gives a one-element list holding an empty map.
                Map<String, Object> defaultResults = defaults == null ? Collections.emptyMap() : toValues(defaults);
                // rosterResults gets no null check here because toValues returns an empty map for
                // a null list.
                Map<String, Object> rosterResults = toValues((List<Map<String, Object>>) policy.get("rosterResults"));
                Object policyId = policy.get("policyId");
                // policyId goes through toString, so a numeric or a text id both parse; for
                // example "1001" becomes 1001L. Non-numeric text throws NumberFormatException.
                policyResults.add(new PolicyResult(policyId == null ? null : Long.valueOf(policyId.toString()), ruleResults,
                        defaults == null ? Collections.emptyList() : Collections.singletonList(defaultResults),
                        defaultResults, rosterResults));
            }
        }
        Object code = response.get("code");
        Object serialNumber = response.get("serialNumber");
        // code and serialNumber are converted with toString, but message and errorMsg are cast, so
        // they must be Strings or absent, otherwise a ClassCastException is thrown.
        return new SceneResult(code == null ? null : code.toString(), (String) response.get("message"),
                (String) response.get("errorMsg"), serialNumber == null ? null : serialNumber.toString(), policyResults);
    }

    /**
     * The LinkedHashMap keeps item order. When two items share a field name, the later one
     * overwrites the earlier.
     */
    private static Map<String, Object> toValues(List<Map<String, Object>> items) {
        Map<String, Object> values = new LinkedHashMap<>();
        if (items == null) {
            return values;
        }
        for (Map<String, Object> item : items) {
            String field = (String) item.get("field");
            Object value = item.get("value");
            String entityType = (String) item.get("entityType");
            // Plain values keep their field name unchanged, including any ".id" suffix.
            if (HRStringUtils.isEmpty(entityType) || value == null) {
                values.put(field, value);
                continue;
            }
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entityType);
            object.set("id", Long.valueOf(value.toString()));
            // Example: field "org.id", a non-empty entityType and value 123 give the key "org" and
            // an object of that type with id 123L. The value must parse as a long.
            values.put(field.endsWith(".id") ? field.substring(0, field.length() - 3) : field, object);
        }
        return values;
    }
}
