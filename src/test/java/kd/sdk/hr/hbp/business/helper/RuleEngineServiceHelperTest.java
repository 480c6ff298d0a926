/*
 * Tests the rule-engine helper end to end on the scene hbp_grade. The static builders assemble
 * policy maps: each policy has one rule, age >= 40, with the given match results, plus the default
 * result grade = C. The first test checks how result entries are turned into values,
 * DynamicObjects and collections when the engine is called. The second test covers adding,
 * enabling, renaming and deleting policies, and checks which policies still answer a call.
 */
package kd.sdk.hr.hbp.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.HostSupport;
import kd.sdk.hr.hbp.business.helper.ruleengine.RuleEngineServiceHelper;

class RuleEngineServiceHelperTest {
    /**
     * Ann (30) at index 0 and Bob (45) at index 1; the first test uses their keys and Ann's
     * department.
     */
    private DynamicObject[] persons;

    @BeforeEach
    void setUp() {
        HostSupport.start();
        persons = HostSupport.savePersons(new Object[]{"P1", "Ann", 30}, new Object[]{"P2", "Bob", 45});
    }

    /**
     * One result entry: with entityType and fieldType null the value is used as is; entityType
     * names the entity to build, and fieldType marks the value as a number or as a base-data key.
     */
    private static Map<String, Object> entry(String field, String entityType, String fieldType, String value) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("field", field);
        entry.put("entityType", entityType);
        entry.put("fieldType", fieldType);
        entry.put("value", value);
        return entry;
    }

    /**
     * One rule condition comparing an input parameter with a value.
     */
    private static Map<String, Object> condition(String param, String operator, Object value) {
        Map<String, Object> condition = new HashMap<>();
        condition.put("param", param);
        condition.put("operator", operator);
        condition.put("value", value);
        return condition;
    }

    /**
     * Builds a policy with one rule, numbered number_R1, that matches age >= 40 and returns the
     * given results, plus the fallback grade C when no rule matches.
     */
    private static Map<String, Object> policy(String number, String status, List<Map<String, Object>> results) {
        Map<String, Object> rule = new HashMap<>();
        rule.put("number", number + "_R1");
        rule.put("conditions", Collections.singletonList(condition("age", ">=", 40)));
        rule.put("results", results);
        Map<String, Object> policy = new HashMap<>();
        policy.put("policyNumber", number);
        policy.put("policyName", "Grade " + number);
        policy.put("policyStatus", status);
        policy.put("sceneNumber", "hbp_grade");
        policy.put("exprGroups", Collections.singletonList(rule));
        policy.put("defaultResults", Collections.singletonList(entry("grade", null, null, "C")));
        return policy;
    }

    /**
     * A call request for hbp_grade whose only input is the age.
     */
    private static Map<String, Object> request(int age) {
        Map<String, Object> request = new HashMap<>();
        request.put("sceneNumber", "hbp_grade");
        request.put("inputParams", Collections.singletonMap("age", age));
        return request;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> firstPolicy(Map<String, Object> response) {
        return ((List<Map<String, Object>>) response.get("policyResults")).get(0);
    }

    @SuppressWarnings("unchecked")
    @Test
    void callsTheEngineAndTurnsMatchAndDefaultResultsIntoDynamicObjects() {
        // Ann's department key, used both as a result value and in the check on the loaded
        // department.
        long deptId = persons[0].getDynamicObject("dept").getLong("id");
        // Plain grade A; person.id loads Bob; person.age sets 45 as a number; person.dept loads
        // the department as base data; owners lists two person keys joined by a comma.
        RuleEngineServiceHelper.addPolicyWithStatus(policy("GP1", "Enable", Arrays.asList(
                entry("grade", null, null, "A"),
                entry("person.id", "test_person", null, persons[1].getPkValue().toString()),
                entry("person.age", "test_person", "number", "45"),
                entry("person.dept", "test_person", "dynamicObject", String.valueOf(deptId)),
                entry("owners", "test_person", null, persons[0].getPkValue() + "," + persons[1].getPkValue()))));

        // Age 45 meets the rule age >= 40, so the match results apply.
        Map<String, Object> response = RuleEngineServiceHelper.callRuleEngine(request(45));
        Map<String, Object> ruleResult = ((List<Map<String, Object>>) firstPolicy(response).get("ruleResults")).get(0);
        Map<String, Object> match = (Map<String, Object>) ruleResult.get("matchResults");
        assertEquals("A", match.get("grade"));
        // All person.* entries are merged into one DynamicObject under the key "person".
        DynamicObject person = (DynamicObject) match.get("person");
        assertEquals(persons[1].getPkValue(), person.getPkValue());
        assertEquals(45, person.getInt("age"));
        assertEquals(deptId, person.getDynamicObject("dept").getPkValue());
        // The department is loaded as the base-data entity of the dept property, here test_dept.
        assertEquals("test_dept", person.getDynamicObject("dept").getDataEntityType().getName());
        // Two comma-separated keys give a collection of two objects.
        assertEquals(2, ((DynamicObjectCollection) match.get("owners")).size());

        // Age 52 matches, giving A; age 30 fails the rule, so the policy answers with its defaults
        // instead.
        List<Map<String, Object>> batch = RuleEngineServiceHelper.batchCallRuleEngine(Arrays.asList(request(52), request(30)));
        assertEquals("A", ((Map<String, Object>) ((List<Map<String, Object>>) firstPolicy(batch.get(0)).get("ruleResults"))
                .get(0).get("matchResults")).get("grade"));
        // Unmatched, the policy result carries defaultResults as a map holding grade C.
        assertEquals("C", ((Map<String, Object>) firstPolicy(batch.get(1)).get("defaultResults")).get("grade"));

        // The "Original" variant leaves matchResults as the engine's raw list, unconverted.
        Map<String, Object> original = RuleEngineServiceHelper.callRuleEngineForOriginal(request(45));
        assertTrue(((List<Map<String, Object>>) firstPolicy(original).get("ruleResults")).get(0).get("matchResults") instanceof List);

        // A dynamicObject result on a property that is not base data is refused.
        RuleEngineServiceHelper.modifyPolicyWithStatus(policy("GP1", "Enable",
                Collections.singletonList(entry("person.number", "test_person", "dynamicObject", "7"))));
        // number is a plain property of test_person, not base data.
        KDBizException error = assertThrows(KDBizException.class, () -> RuleEngineServiceHelper.callRuleEngine(request(45)));
        // The refusal's message begins with this fixed prefix.
        assertTrue(error.getMessage().startsWith("prop type error"));
    }

    @SuppressWarnings("unchecked")
    @Test
    void addsModifiesAndDeletesPolicies() {
        List<Map<String, Object>> results = Collections.singletonList(entry("grade", null, null, "B"));
        // A policy saved as NoEnable is stored, but calls do not use it.
        Map<String, Object> added = RuleEngineServiceHelper.addPolicyWithStatus(policy("GP1", "NoEnable", results));
        assertEquals(true, added.get("success"));
        // A second add with the same number is refused, whatever its status.
        Map<String, Object> duplicate = RuleEngineServiceHelper.addPolicyWithStatus(policy("GP1", "Enable", results));
        assertEquals(false, duplicate.get("success"));
        // With the only policy disabled, the response has an empty policyResults list.
        assertTrue(((List<?>) RuleEngineServiceHelper.callRuleEngine(request(45)).get("policyResults")).isEmpty());

        // A modify map needs only the policy number and the fields to change; here the status
        // alone.
        Map<String, Object> enable = new HashMap<>();
        enable.put("policyNumber", "GP1");
        enable.put("policyStatus", "Enable");
        assertEquals(true, RuleEngineServiceHelper.modifyPolicyWithStatus(enable).get("success"));
        assertEquals(1, ((List<?>) RuleEngineServiceHelper.callRuleEngine(request(45)).get("policyResults")).size());

        // Adds GP2 and GP3 in one call; success is true when both are saved.
        Map<String, Object> batch = RuleEngineServiceHelper.batchAddPolicyWithStatus(
                Arrays.asList(policy("GP2", "Enable", results), policy("GP3", "Enable", results)));
        assertEquals(true, batch.get("success"));
        Map<String, Object> rename = new HashMap<>();
        rename.put("policyNumber", "GP3");
        rename.put("policyName", "Renamed");
        Map<String, Object> unknown = new HashMap<>();
        unknown.put("policyNumber", "GP9");
        // The unknown number GP9 makes the whole batch report false.
        Map<String, Object> modified = RuleEngineServiceHelper.batchModifyPolicyWithStatus(Arrays.asList(rename, unknown));
        assertEquals(false, modified.get("success"));
        // GP1, GP2 and GP3 all answer a call at age 45.
        assertEquals(3, ((List<?>) RuleEngineServiceHelper.callRuleEngine(request(45)).get("policyResults")).size());

        // The single add returns policyId directly, while the batch add returns one result per
        // policy under "results", in input order: here GP1 and GP2.
        List<Long> ids = Arrays.asList((Long) added.get("policyId"),
                (Long) ((List<Map<String, Object>>) batch.get("results")).get(0).get("policyId"));
        // Returns the number of policies deleted.
        assertEquals(2, RuleEngineServiceHelper.deletePolicy(ids));
        List<Map<String, Object>> left = (List<Map<String, Object>>) RuleEngineServiceHelper.callRuleEngine(request(45)).get("policyResults");
        assertEquals(1, left.size());
        assertEquals("GP3", left.get(0).get("policyNumber"));
        // Having matched its rule, GP3 answers without a defaultResults key, unlike the age-30
        // case above.
        assertFalse(left.get(0).containsKey("defaultResults"));
    }
}
