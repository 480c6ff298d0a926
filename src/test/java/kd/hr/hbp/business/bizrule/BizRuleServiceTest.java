package kd.hr.hbp.business.bizrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.bizrule.reposity.ValidateBizRuleService;
import kd.hr.hbp.business.bizrule.service.BizRuleServiceHepler;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class BizRuleServiceTest {

    @BeforeEach
    void setUp() {
        HostSupport.start();
    }

    @Test
    void tellsWhetherABaseDataRecordIsReferenced() {
        HRBaseServiceHelper refs = new HRBaseServiceHelper("bos_objecttyperef");
        DynamicObject ref = refs.generateEmptyDynamicObject();
        ref.set("frefobjecttypeid", "test_dept");
        ref.set("fobjecttypeid", "test_person");
        refs.saveOne(ref);
        DynamicObject[] persons = HostSupport.savePersons(new Object[] {"P1", "Ann", 30});
        long usedDept = persons[0].getDynamicObject("dept").getLong("id");
        HRBaseServiceHelper depts = new HRBaseServiceHelper("test_dept");
        DynamicObject unused = depts.generateEmptyDynamicObject();
        unused.set("number", "D02");
        depts.saveOne(unused);

        assertTrue(BizRuleServiceHepler.isRefrenced("test_dept", usedDept));
        assertFalse(BizRuleServiceHepler.isRefrenced("test_dept", unused.getLong("id")));
        assertFalse(BizRuleServiceHepler.isRefrenced("test_dept", 0L));
    }

    @Test
    void loadsTheEnabledRulesOfAnEntityInValidateOrder() {
        HRBaseServiceHelper types = new HRBaseServiceHelper("bos_objecttype");
        DynamicObject emp = types.generateEmptyDynamicObject();
        emp.set("number", "test_bizemp");
        types.saveOne(emp);
        DynamicObject other = types.generateEmptyDynamicObject();
        other.set("number", "test_person");
        types.saveOne(other);
        HRBaseServiceHelper rules = new HRBaseServiceHelper("hrcs_bizrule");
        Object[][] rows = {{"R1", emp, "1", 3}, {"R2", emp, "1", 1}, {"R3", emp, "0", 2}, {"R4", other, "1", 0}};
        for (Object[] row : rows) {
            DynamicObject rule = rules.generateEmptyDynamicObject();
            rule.set("number", row[0]);
            rule.set("entity", row[1]);
            rule.set("enable", row[2]);
            rule.set("validateindex", row[3]);
            rules.saveOne(rule);
        }
        List<String> numbers = new ArrayList<>();
        ValidateBizRuleService.getBizRuleList("test_bizemp").values().forEach(rule -> numbers.add(rule.getString("number")));
        assertEquals(Arrays.asList("R2", "R1"), numbers);
    }
}
