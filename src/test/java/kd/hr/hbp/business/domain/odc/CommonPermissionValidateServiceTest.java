/*
 * Checks per-row validation of imported test_posimport rows, each naming an admin org, a position
 * and a job level. validate returns an empty string when the row fits the position, and otherwise
 * a message naming the mismatch. The fixture is two admin orgs whose boid is their own id, and a
 * non-standard position P1 under org A with level L1. It also has a standard position S1 whose
 * applicable orgs list only org A.
 */
package kd.hr.hbp.business.domain.odc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.PermTestData;
import kd.hr.hbp.business.domain.odc.service.CommonPermissionValidateService;

class CommonPermissionValidateServiceTest {
    private static final String ENTITY = "test_posimport";

    @BeforeEach
    void setUp() {
        HostSupport.start();
    }

    /**
     * Saves the org first, then sets boid to the generated id and saves again, because the id
     * exists only after the first save.
     */
    private static long adminOrg(String number) {
        long id = PermTestData.save("haos_adminorg", "number", number);
        DynamicObject org = BusinessDataServiceHelper.loadSingle(id, "haos_adminorg");
        org.set("boid", id);
        SaveServiceHelper.save(new DynamicObject[]{org});
        return id;
    }

    private static DynamicObject row(long org, long position, long level) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("adminorg", org);
        row.set("position", position);
        row.set("joblevel", level);
        return row;
    }

    @Test
    void importedRowsMustMatchThePositionsOrgApplicableOrgsAndLevels() {
        long orgA = adminOrg("A");
        long orgB = adminOrg("B");
        long levelScm = PermTestData.save("hbjm_joblevelscmhr", "number", "LS");
        long l1 = PermTestData.save("hbjm_joblevelhr", "number", "L1", "joblevelscm", levelScm);
        long l2 = PermTestData.save("hbjm_joblevelhr", "number", "L2", "joblevelscm", levelScm);
        long clerk = PermTestData.save("hbpm_positionhrf7", "number", "P1", "adminorg", orgA, "isstandardpos", false,
                "joblevels", new long[]{l1});
        DynamicObject standard = BusinessDataServiceHelper.newDynamicObject("hbpm_positionhrf7");
        standard.set("number", "S1");
        standard.set("isstandardpos", true);
        standard.getDynamicObjectCollection("applicableorgentity").addNew().set("applicableorg", orgA);
        SaveServiceHelper.save(new DynamicObject[]{standard});
        long std = (Long) standard.getPkValue();
        PermTestData.grant("test", ENTITY, "47150e89000000ac", "orgdesign", true, 0L, false);

        List<DynamicObject> rows = new ArrayList<>();
        // Row 0 matches P1 fully, and row 1 puts S1 under org A, which its applicable orgs
        // include. Row 2 puts P1 under org B, not its own org, and row 3 puts S1 under org B,
        // outside its applicable orgs. Row 4 gives P1 level L2, which it does not carry.
        rows.add(row(orgA, clerk, l1));
        rows.add(row(orgA, std, 0L));
        rows.add(row(orgB, clerk, 0L));
        rows.add(row(orgB, std, 0L));
        rows.add(row(orgA, clerk, l2));
        CommonPermissionValidateService service = new CommonPermissionValidateService(rows, ENTITY);

        assertEquals("", service.validate(rows.get(0)));
        assertEquals("", service.validate(rows.get(1)));
        // For a non-standard position, the message says its own admin org differs from the admin
        // org filled in.
        assertEquals("“Position”所属的行政组织名称与填写的“Admin org”不一致，请检查数据。", service.validate(rows.get(2)));
        // For a standard position, the message says its applicable orgs do not include the admin
        // org filled in.
        assertEquals("“Position”的适用组织范围未包含填写的“Admin org”，请检查数据。", service.validate(rows.get(3)));
        assertEquals("“Job level”与填写岗位上的职级不符，请检查数据。", service.validate(rows.get(4)));
        // the flag skips the comparison with the position's levels
        assertEquals("", service.validate(rows.get(4), true));
    }
}
