/*
 * Checks that rule conditions carry over between environments. specialFieldPackaging runs on the
 * source rows and records, for each base-data condition, the numbers behind its ids.
 * validationConversionData runs after the target has been set up and swaps those ids for the
 * target's ids, found by number. The row helpers build each row as a number field plus a condition
 * field holding a serialized RuleConditionInfo, and conditions reads that JSON back after
 * conversion. Order matters: packaging runs while D01 and D02 exist, and conversion runs after the
 * target has been set up without D02.
 */
package kd.hr.hbp.business.service.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.init.ITransferConfPostMicroService;
import kd.hr.hbp.business.init.model.transfer.FieldBean;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.business.init.model.transfer.TransferFieldErrPromptBo;

class RuleConditionTransferConfigServiceTest {
    /**
     * Saves a test_dept record with the given number and a name built from it, and returns its
     * generated id; rows refer to departments by this id.
     */
    private static long saveDept(String number) {
        return HostSupport.save("test_dept", "number", number, "name", "Dept " + number).getLong("id");
    }

    /**
     * Builds a row whose condition 0 is a base-data comparison holding deptIds, a comma-separated
     * id list such as "5,6", and whose condition 1 is a plain string compared with "high", which
     * the conversion must leave as it is.
     */
    private static RowDataBean row(long pk, String deptIds) {
        ConditionInfo dept = new ConditionInfo();
        dept.setIndex(0);
        dept.setParam("test_dept.name");
        dept.setParamType("basedata");
        dept.setValueType("2");
        dept.setValue(deptIds);
        ConditionInfo text = new ConditionInfo();
        text.setIndex(1);
        text.setParam("level");
        text.setParamType("string");
        text.setValueType("2");
        text.setValue("high");
        return row(pk, dept, text);
    }

    /**
     * Wraps the conditions in a RuleConditionInfo and stores its JSON as field 1, "condition",
     * after field 0, whose value is "R" plus pk; conditions() and the custom-value lookup read
     * field 1 by that position.
     */
    private static RowDataBean row(long pk, ConditionInfo... conditions) {
        RuleConditionInfo info = new RuleConditionInfo();
        info.getConditionList().addAll(Arrays.asList(conditions));
        RowDataBean row = new RowDataBean();
        row.setRowPkId(pk);
        row.setFieldBeanList(new ArrayList<>(Arrays.asList(new FieldBean("number").setFieldValue("R" + pk),
                new FieldBean("condition").setFieldValue(SerializationUtils.toJsonString(info)))));
        return row;
    }

    /**
     * Deserializes field 1's JSON so the test sees the conditions as the service left them.
     */
    private static List<ConditionInfo> conditions(RowDataBean row) {
        return SerializationUtils.fromJsonString((String) row.getFieldBeanList().get(1).getFieldValue(),
                RuleConditionInfo.class).getConditionList();
    }

    /** A rule condition's base-data ids leave as key values and come back as the target's ids. */
    @Test
    void conditionIdsBecomeKeyValuesAndBackInTheTarget() {
        HostSupport.start();
        long d1 = saveDept("D01");
        long d2 = saveDept("D02");
        // Row 1 names both departments and row 2 only D01, so once the target lacks D02 one row
        // should be refused and the other converted.
        RowDataBean both = row(1L, d1 + "," + d2);
        RowDataBean first = row(2L, String.valueOf(d1));
        List<RowDataBean> rows = Arrays.asList(both, first);
        // An anonymous ITransferConfPostMicroService with no overrides is passed to the service.
        RuleConditionTransferConfigService service = new RuleConditionTransferConfigService(new ITransferConfPostMicroService() {
        });

        service.specialFieldPackaging("condition", rows);
        // Packaging leaves its result in the condition field's custom value, a map whose
        // baseDataKeyValuesMap entry maps each condition index, as a string, to one number record
        // per id in the value's order; that is why index "0" holds two records and the second is
        // D02.
        @SuppressWarnings("unchecked")
        Map<String, List<Map<String, Object>>> keyValues = (Map<String, List<Map<String, Object>>>)
                ((Map<String, Object>) both.getFieldBeanList().get(1).getCustomValue()).get("baseDataKeyValuesMap");
        assertEquals(2, keyValues.get("0").size());
        assertEquals("D02", keyValues.get("0").get(1).get("number"));

        // The second start sets up the target side; D00 is saved ahead of D01 so the target's D01
        // is not the first department saved there.
        HostSupport.start();
        saveDept("D00");
        long targetD1 = saveDept("D01");
        Map<Object, List<TransferFieldErrPromptBo>> errors =
                service.validationConversionData("test_filterconf", "condition", null, rows);

        List<ConditionInfo> converted = conditions(first);
        // Row 2 now holds the target's D01 id, matched through the number D01 recorded at
        // packaging time.
        assertEquals(String.valueOf(targetD1), converted.get(0).getValue());
        assertEquals("high", converted.get(1).getValue());
        // D02 is missing in the target: that row is refused and keeps its source ids
        assertEquals(d1 + "," + d2, conditions(both).get(0).getValue());
        // Only row 1 is reported: one unmatched id refuses its whole row without stopping the
        // conversion of row 2.
        assertEquals(1, errors.size());
        assertTrue(errors.containsKey(1L));
    }

    /** A dynamic permission scheme's rule items, a condition compared with a target and one on admin orgs leave as numbers and come back as the target's ids. */
    @Test
    void ruleItemsTargetsAndAdminOrgsBecomeTheTargetsIds() {
        HostSupport.start();
        // Condition 0 compares a rule item, stored by its id as param, with a target; its
        // valueType is "3" and its value is "t_a_" plus the target's id.
        ConditionInfo onTarget = new ConditionInfo();
        onTarget.setIndex(0);
        onTarget.setParam(HostSupport.save("hrcs_dynaruleitem", "number", "I1").getString("id"));
        onTarget.setValueType("3");
        onTarget.setValue("t_a_" + HostSupport.save("brm_target", "number", "T1", "name", "Target").getLong("id"));
        // Condition 1 is an admin-org base-data condition whose objectId and value are both the
        // org's id.
        ConditionInfo onOrg = new ConditionInfo();
        onOrg.setIndex(1);
        onOrg.setParam(HostSupport.save("hrcs_dynaruleitem", "number", "I2").getString("id"));
        onOrg.setParamType("basedata");
        onOrg.setValueType("2");
        onOrg.setBaseDataNumber("haos_adminorghrf7");
        onOrg.setObjectId(HostSupport.save("haos_adminorg", "number", "O1", "name", "Org").getString("id"));
        onOrg.setValue(onOrg.getObjectId());
        RowDataBean row = row(1L, onTarget, onOrg);
        // Built with the extra true argument, which the first test does not pass.
        RuleConditionTransferConfigService service = new RuleConditionTransferConfigService(new ITransferConfPostMicroService() {
        }, true);

        service.specialFieldPackaging("condition", Arrays.asList(row));
        // The target is set up with the same numbers I1, T1 and O1, and the org now also carries a
        // structlongnumber; I2 is saved last.
        HostSupport.start();
        String item = HostSupport.save("hrcs_dynaruleitem", "number", "I1").getString("id");
        long target = HostSupport.save("brm_target", "number", "T1", "name", "Target").getLong("id");
        String org = HostSupport.save("haos_adminorg", "number", "O1", "name", "Org", "structlongnumber", "01!02").getString("id");
        HostSupport.save("hrcs_dynaruleitem", "number", "I2");

        assertTrue(service.validationConversionData("test_filterconf", "condition", null, Arrays.asList(row)).isEmpty());
        List<ConditionInfo> converted = conditions(row);
        assertEquals(item, converted.get(0).getParam());
        // A converted target value takes the form tenantId_accountId_targetId, read from the
        // current RequestContext, and its display value is the target's name.
        assertEquals(RequestContext.get().getTenantId() + "_" + RequestContext.get().getAccountId() + "_" + target, converted.get(0).getValue());
        assertEquals("Target", converted.get(0).getDisplayValue());
        // The org condition takes the target org's id as objectId and its structlongnumber as
        // objectNumber.
        assertEquals(org, converted.get(1).getObjectId());
        assertEquals("01!02", converted.get(1).getObjectNumber());
    }
}
