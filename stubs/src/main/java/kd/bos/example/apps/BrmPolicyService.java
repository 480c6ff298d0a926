/*
 * Stand-in for policy management of app brm (IBRMPolicyService): keeps policies in the store
 * (brm_policy), each with its expression groups as rules (conditions and result entries) and its
 * default results. Policy numbers are unique; a policy is found by policyId or policyNumber.
 */
package kd.bos.example.apps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BrmPolicyService {
    private static final String ENTITY = "brm_policy";

    public Map<String, Object> addPolicyWithStatus(Map<String, Object> policyMap) {
        String number = (String) policyMap.get("policyNumber");
        if (number == null || policyMap.get("policyName") == null) {
            return result(false, "policyNumber and policyName are required", null);
        }
        if (find(null, number) != null) {
            return result(false, "policy number " + number + " already exists", null);
        }
        DynamicObject policy = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        policy.set("number", number);
        policy.set("policystatus", "NoEnable");
        return write(policy, policyMap);
    }

    public Map<String, Object> modifyPolicyWithStatus(Map<String, Object> policyMap) {
        DynamicObject policy = find(policyMap.get("policyId"), (String) policyMap.get("policyNumber"));
        if (policy == null) {
            return result(false, "policy not found: " + policyMap.get("policyId") + "/" + policyMap.get("policyNumber"), null);
        }
        return write(policy, policyMap);
    }

    public Map<String, Object> batchAddPolicyWithStatus(List<Map<String, Object>> list) {
        List<Map<String, Object>> results = new ArrayList<>(list.size());
        list.forEach(policyMap -> results.add(addPolicyWithStatus(policyMap)));
        return batch(results);
    }

    public Map<String, Object> batchModifyPolicyWithStatus(List<Map<String, Object>> list) {
        List<Map<String, Object>> results = new ArrayList<>(list.size());
        list.forEach(policyMap -> results.add(modifyPolicyWithStatus(policyMap)));
        return batch(results);
    }

    public Integer deletePolicy(List<Long> policyIds) {
        return DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("id", "in", policyIds)});
    }

    private static DynamicObject find(Object policyId, String number) {
        QFilter filter = policyId != null ? new QFilter("id", "=", policyId) : new QFilter("number", "=", number);
        DynamicObject[] found = BusinessDataServiceHelper.load(ENTITY, "id", new QFilter[]{filter});
        return found.length == 0 ? null : found[0];
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> write(DynamicObject policy, Map<String, Object> policyMap) {
        String status = (String) policyMap.get("policyStatus");
        if (status != null && !"Enable".equals(status) && !"NoEnable".equals(status)) {
            return result(false, "policyStatus must be Enable or NoEnable: " + status, null);
        }
        String[][] keys = {{"policyName", "name"}, {"policyDesc", "description"}, {"policyType", "policytype"},
                {"policyStatus", "policystatus"}, {"sceneNumber", "scene"}, {"appId", "bizapp"}};
        for (String[] key : keys) {
            if (policyMap.containsKey(key[0])) {
                policy.set(key[1], policyMap.get(key[0]));
            }
        }
        if (policyMap.containsKey("defaultResults")) {
            policy.set("defaultresults", JSON.toJSONString(policyMap.get("defaultResults")));
        }
        List<Map<String, Object>> groups = (List<Map<String, Object>>) policyMap.get("exprGroups");
        if (groups != null) {
            policy.getDynamicObjectCollection("rules").clear();
            for (Map<String, Object> group : groups) {
                DynamicObject rule = policy.getDynamicObjectCollection("rules").addNew();
                rule.set("number", group.get("number"));
                rule.set("conditions", JSON.toJSONString(group.get("conditions")));
                rule.set("results", JSON.toJSONString(group.get("results")));
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{policy});
        return result(true, null, policy.getPkValue());
    }

    private static Map<String, Object> result(boolean success, String message, Object policyId) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("message", message);
        result.put("policyId", policyId);
        return result;
    }

    private static Map<String, Object> batch(List<Map<String, Object>> results) {
        Map<String, Object> batch = new HashMap<>();
        batch.put("success", results.stream().allMatch(r -> Boolean.TRUE.equals(r.get("success"))));
        batch.put("results", results);
        return batch;
    }
}
