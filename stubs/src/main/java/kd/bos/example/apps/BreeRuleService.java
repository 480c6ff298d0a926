/*
 * Stand-in for the rule engine of app bree (IBREERuleService): evaluates the enabled policies that
 * policy management (BrmPolicyService) keeps in the store against a request's input parameters.
 * Each rule's conditions are and-ed (a parameter "employee.empnumber" reads a property of an object
 * parameter); a matching rule returns its result entries, and a policy
 * with no matching rule returns its default results.
 */
package kd.bos.example.apps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BreeRuleService {
    private static final TypeReference<List<Map<String, Object>>> ENTRIES = new TypeReference<List<Map<String, Object>>>() {
    };

    @SuppressWarnings("unchecked")
    public Map<String, Object> callRuleEngine(Map<String, Object> request) {
        Map<String, Object> response = new HashMap<>();
        response.put("serialNumber", request.get("serialNumber"));
        Map<String, Object> input = (Map<String, Object>) request.get("inputParams");
        List<Object> policyIds = (List<Object>) request.get("executePolicyIds");
        String scene = (String) request.get("sceneNumber");
        if (input == null || (scene == null && (policyIds == null || policyIds.isEmpty()))) {
            response.put("code", "400");
            response.put("message", "inputParams and sceneNumber or executePolicyIds are required");
            return response;
        }
        QFilter filter = policyIds != null && !policyIds.isEmpty() ? new QFilter("id", "in", policyIds)
                : new QFilter("scene", "=", scene);
        List<Map<String, Object>> policyResults = new ArrayList<>();
        for (DynamicObject policy : BusinessDataServiceHelper.load("brm_policy", "id", new QFilter[]{filter,
                new QFilter("policystatus", "=", "Enable")}, "number")) {
            List<Map<String, Object>> ruleResults = new ArrayList<>();
            for (DynamicObject rule : policy.getDynamicObjectCollection("rules")) {
                if (matches(JSON.parseObject(rule.getString("conditions"), ENTRIES), input)) {
                    Map<String, Object> ruleResult = new HashMap<>();
                    ruleResult.put("ruleNumber", rule.getString("number"));
                    ruleResult.put("matchResults", JSON.parseObject(rule.getString("results"), ENTRIES));
                    ruleResults.add(ruleResult);
                }
            }
            Map<String, Object> policyResult = new HashMap<>();
            policyResult.put("policyId", policy.getPkValue());
            policyResult.put("policyNumber", policy.getString("number"));
            policyResult.put("ruleResults", ruleResults);
            if (ruleResults.isEmpty() && policy.getString("defaultresults") != null) {
                policyResult.put("defaultResults", JSON.parseObject(policy.getString("defaultresults"), ENTRIES));
            }
            policyResults.add(policyResult);
        }
        response.put("code", "200");
        response.put("policyResults", policyResults);
        return response;
    }

    public List<Map<String, Object>> batchCallRuleEngine(List<Map<String, Object>> requests) {
        List<Map<String, Object>> responses = new ArrayList<>(requests.size());
        requests.forEach(request -> responses.add(callRuleEngine(request)));
        return responses;
    }

    /** Runs requests of different scenes or policies in one call, one response each. */
    public List<Map<String, Object>> batchCallRuleEngineDif(List<Map<String, Object>> requests) {
        return batchCallRuleEngine(requests);
    }

    private static boolean matches(List<Map<String, Object>> conditions, Map<String, Object> input) {
        for (Map<String, Object> condition : conditions) {
            String[] path = ((String) condition.get("param")).split("\\.", 2);
            Object actual = input.get(path[0]);
            if (path.length > 1 && actual instanceof DynamicObject) {
                actual = ((DynamicObject) actual).get(path[1]);
            }
            String expected = String.valueOf(condition.get("value"));
            String op = (String) condition.get("operator");
            if (actual == null) {
                return false;
            }
            boolean hit;
            if ("in".equals(op)) {
                hit = Arrays.asList(expected.split(",")).contains(String.valueOf(actual));
            } else {
                int cmp = compare(String.valueOf(actual), expected);
                hit = "=".equals(op) ? cmp == 0 : "!=".equals(op) ? cmp != 0 : ">".equals(op) ? cmp > 0
                        : ">=".equals(op) ? cmp >= 0 : "<".equals(op) ? cmp < 0 : "<=".equals(op) && cmp <= 0;
            }
            if (!hit) {
                return false;
            }
        }
        return true;
    }

    private static int compare(String actual, String expected) {
        try {
            return new BigDecimal(actual).compareTo(new BigDecimal(expected));
        } catch (NumberFormatException e) {
            return actual.compareTo(expected);
        }
    }
}
