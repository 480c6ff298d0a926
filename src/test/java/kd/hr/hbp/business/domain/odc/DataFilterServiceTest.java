/*
 * Checks how DataFilterService turns permission grants and filled-in field values into org id
 * lists and query filters for test_posimport. Org-design grants are expanded through the bos_org
 * parent tree, and org-team grants on admin orgs are mapped to their business ids. Job-related
 * filters are derived first from the chosen position, and from the job when no position is set.
 */
package kd.hr.hbp.business.domain.odc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.PermTestData;
import kd.hr.hbp.business.domain.odc.service.DataFilterService;
import kd.hr.hbp.business.domain.odc.util.FieldConfigMap;
import kd.hr.hbp.common.odc.DimValueResultDTO;
import kd.hr.hbp.common.odc.FieldNameInfo;

class DataFilterServiceTest {
    private static final String ENTITY = "test_posimport";
    private static final String PERM_ITEM = "47150e89000000ac";

    @BeforeEach
    void setUp() {
        HostSupport.start();
    }

    @Test
    void orgDesignPermissionExpandsOrgsGrantedWithTheirSubOrgs() {
        long group = PermTestData.save("bos_org", "number", "G", "enable", "1");
        long east = PermTestData.save("bos_org", "number", "E", "parent", group, "enable", "1");
        long shop = PermTestData.save("bos_org", "number", "S", "parent", east, "enable", "1");
        PermTestData.save("bos_org", "number", "X", "parent", group, "enable", "0");
        long other = PermTestData.save("bos_org", "number", "O", "enable", "1");
        // other is granted alone, and group is granted with the last flag set, which pulls in its
        // sub-orgs. The expected list is other, group, east, shop, which leaves out X, saved with
        // enable 0.
        PermTestData.grant("test", ENTITY, PERM_ITEM, "orgdesign", false, other, false);
        PermTestData.grant("test", ENTITY, PERM_ITEM, "orgdesign", false, group, true);

        DimValueResultDTO perm = DataFilterService.getInstance().getOrgDesignPerm(ENTITY);
        assertFalse(perm.isAll());
        assertEquals(Arrays.asList(other, group, east, shop), perm.getOrgIds());

        // another user holds no org-design permission; without an app every org is open
        DimValueResultDTO none = DataFilterService.getInstance().getOrgDesignPerm(ENTITY, "test", 2L);
        assertFalse(none.isAll());
        assertTrue(none.getOrgIds().isEmpty());
        assertTrue(DataFilterService.getInstance().getOrgDesignPerm(ENTITY, "", 2L).isAll());
    }

    @Test
    void orgTeamPermissionGivesTheBusinessIdsOfThePermittedAdminOrgs() {
        // The admin orgs' boids are 501 and 502, and the result lists those business ids in grant
        // order, not the record ids v1 and v2.
        long v1 = PermTestData.save("haos_adminorg", "number", "A", "boid", 501L);
        long v2 = PermTestData.save("haos_adminorg", "number", "B", "boid", 502L);
        PermTestData.grant("test", ENTITY, PERM_ITEM, "adminorg", false, v1, false);
        PermTestData.grant("test", ENTITY, PERM_ITEM, "adminorg", false, v2, false);

        DimValueResultDTO perm = DataFilterService.getInstance().getOrgTeamPerm(ENTITY, "adminorg");

        assertFalse(perm.isAll());
        assertEquals(Arrays.asList(501L, 502L), perm.getOrgIds());
    }

    @Test
    void jobFiltersComeFromThePositionFirstThenFromTheJob() {
        long scmA = PermTestData.save("hbjm_jobscmhr", "number", "SA");
        long scmB = PermTestData.save("hbjm_jobscmhr", "number", "SB");
        long levelScm = PermTestData.save("hbjm_joblevelscmhr", "number", "LS");
        long l1 = PermTestData.save("hbjm_joblevelhr", "number", "L1", "joblevelscm", levelScm);
        long l2 = PermTestData.save("hbjm_joblevelhr", "number", "L2", "joblevelscm", levelScm);
        long job = PermTestData.save("hbjm_jobhr", "number", "J1", "jobscms", new long[]{scmA, scmB},
                "joblevelscm", levelScm, "joblevels", new long[]{l1});
        // P1 names scheme SB itself, so the filter is id = SB. P2 has no scheme of its own, so the
        // filter falls back to the job's schemes SA and SB.
        long positionWithScm = PermTestData.save("hbpm_positionhrf7", "number", "P1", "jobscm", scmB, "job", job);
        long positionOfJob = PermTestData.save("hbpm_positionhrf7", "number", "P2", "job", job, "joblevels", new long[]{l1, l2});

        // The same field value map is reused, so each put changes the input of every later call.
        FieldNameInfo info = FieldConfigMap.getFieldName(ENTITY);
        info.getFieldValueMap().put("position", positionWithScm);
        assertEquals(new QFilter("id", "=", scmB).toString(), DataFilterService.getInstance().getQFilterWithJobScm(info).toString());

        info.getFieldValueMap().put("position", positionOfJob);
        assertEquals(new QFilter("id", "in", Arrays.asList(scmA, scmB)).toString(),
                DataFilterService.getInstance().getQFilterWithJobScm(info).toString());
        // The level-scheme filter takes the job's scheme LS, as P2 sets none.
        assertEquals(new QFilter("id", "=", levelScm).toString(),
                DataFilterService.getInstance().getQFilterWithJobLevelScm(info).toString());
        // With a level scheme filled in, the level filter keeps P2's levels L1 and L2 and also
        // requires that scheme.
        info.getFieldValueMap().put("joblevelscm", levelScm);
        assertEquals(new QFilter("id", "in", Arrays.asList(l1, l2)).and(new QFilter("joblevelscm.fbasedataid", "=", levelScm)).toString(),
                DataFilterService.getInstance().getQFilterWithJobLevel(info).toString());

        // without position, the job's own levels; with neither, no job scheme may be chosen
        info.getFieldValueMap().put("position", 0L);
        info.getFieldValueMap().put("job", job);
        info.getFieldValueMap().put("joblevelscm", 0L);
        assertEquals(new QFilter("id", "in", Collections.singletonList(l1)).toString(),
                DataFilterService.getInstance().getQFilterWithJobLevel(info).toString());
        info.getFieldValueMap().put("job", 0L);
        // 1 != 1 matches no row, whereas the grade-scheme lookup returns null instead of a filter.
        assertEquals("1 != 1", DataFilterService.getInstance().getQFilterWithJobScm(info).toString());
        assertNull(DataFilterService.getInstance().getQFilterWithJobGradeScm(info));
    }
}
