/*
 * Checks the lookups BizMserviceInvokeService offers over positions, jobs, levels, grades, their
 * schemes and admin orgs, using records linked by id. The fixture is two admin orgs, a level
 * scheme and a grade scheme under the first org, one level and one grade, and a job tied to these.
 * A position under the first org carries that job and the level. Each lookup is asserted by the
 * ids it returns, and ids with no record, such as 404 and 405, are dropped or answered with null.
 */
package kd.hr.hbp.business.domain.odc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.PermTestData;
import kd.hr.hbp.business.domain.odc.service.BizMserviceInvokeService;

class BizMserviceInvokeServiceTest {

    @BeforeEach
    void setUp() {
        HostSupport.start();
    }

    /**
     * Collects each object's id in list order, so assertions can compare plain id lists.
     */
    private static List<Long> ids(List<DynamicObject> objs) {
        return objs.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
    }

    @Test
    void looksUpPositionsJobsLevelsGradesAndAdminOrgsInTheirApps() {
        BizMserviceInvokeService service = BizMserviceInvokeService.getInstance();
        long org = PermTestData.save("haos_adminorg", "number", "A", "boid", 900L);
        long otherOrg = PermTestData.save("haos_adminorg", "number", "B", "boid", 901L);
        long levelScm = PermTestData.save("hbjm_joblevelscmhr", "number", "LS", "createorg", org);
        // A second level scheme under the other org, so the use-org lookups must keep to the given
        // org instead of returning every scheme.
        PermTestData.save("hbjm_joblevelscmhr", "number", "LS2", "createorg", otherOrg);
        long gradeScm = PermTestData.save("hbjm_jobgradescmhr", "number", "GS", "createorg", org);
        long level = PermTestData.save("hbjm_joblevelhr", "number", "L1", "joblevelscm", levelScm);
        long grade = PermTestData.save("hbjm_jobgradehr", "number", "G1", "jobgradescm", gradeScm);
        long job = PermTestData.save("hbjm_jobhr", "number", "J1", "createorg", org, "joblevelscm", levelScm,
                "joblevels", new long[]{level}, "jobgrades", new long[]{grade});
        long position = PermTestData.save("hbpm_positionhrf7", "number", "P1", "adminorg", org, "job", job,
                "joblevels", new long[]{level});

        assertEquals(Collections.singletonList(position), ids(service.getHrPosition(new HashSet<>(Arrays.asList(position, 404L)))));
        assertEquals("P1", service.getHrPositionSingle(position).getString("number"));
        assertNull(service.getHrPositionSingle(404L));

        // Results are keyed by position id, and each value map holds the position's levels under
        // jobLevelData and its job id under job.
        Map<String, Object> levelsOfPosition = (Map<String, Object>) service.queryJobLevelAndJobGradeByPositionIds(
                Collections.singletonList(position)).get(position);
        assertEquals(Collections.singletonList(level), ids((List<DynamicObject>) levelsOfPosition.get("jobLevelData")));
        assertEquals(job, levelsOfPosition.get("job"));

        // an unknown job is left out
        Map<Long, Map<String, Object>> jobs = service.getJobLevelGradeRangeInfoByJobIds(Arrays.asList(job, 405L));
        assertEquals(Collections.singleton(job), jobs.keySet());
        assertEquals("J1", jobs.get(job).get("jobNumber"));
        assertEquals(levelScm, jobs.get(job).get("joblevelScmid"));
        assertEquals(Collections.singletonList(grade), ids((List<DynamicObject>) jobs.get(job).get("jobgradeRanges")));

        // Only records created under org come back: the job, scheme LS and scheme GS, while LS2
        // under otherOrg is left out.
        assertEquals(Collections.singletonList(job), service.getJobIdsByUseorgIdList(Collections.singletonList(org)));
        assertEquals(Collections.singletonList(levelScm), service.getJobLevelScmIdsByUseorgIdList(Collections.singletonList(org)));
        assertEquals(Collections.singletonList(gradeScm), service.getJobGradeScmIdsByUseorgIdList(Collections.singletonList(org)));
        // Each level or grade id maps to a list holding the id of the scheme it belongs to.
        assertEquals(Collections.singletonList(levelScm), service.getJobLevelScmIdByLevelIds(Collections.singletonList(level)).get(level));
        assertEquals(Collections.singletonList(gradeScm), service.getJobGradeScmIdByGradeIds(Collections.singletonList(grade)).get(grade));
        // Gives the boid of each admin org in the order the ids were passed, 900 then 901.
        assertEquals(Arrays.asList(900L, 901L), service.queryAdminBoIdByIds(Arrays.asList(org, otherOrg)));
    }
}
