/*
 * Stand-in for the hbjm app's job services (IHBJMJobService, IHBJMJobLevelGradeService,
 * IHBJMJobLevelScmService, IHBJMJobGradeScmService): jobs, job levels, job grades and their
 * schemes are the hbjm_* entities in the store; the org that creates a job or scheme may use it.
 */
package kd.bos.example.apps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class HBJMJobServices {

    public static void register() {
        HBJMJobServices services = new HBJMJobServices();
        DispatchServiceHelper.registerService("hbjm", "IHBJMJobService", services);
        DispatchServiceHelper.registerService("hbjm", "IHBJMJobLevelGradeService", services);
        DispatchServiceHelper.registerService("hbjm", "IHBJMJobLevelScmService", services);
        DispatchServiceHelper.registerService("hbjm", "IHBJMJobGradeScmService", services);
    }

    private static List<Long> idsCreatedBy(String entityName, List<Long> orgIds) {
        return QueryServiceHelper.query(entityName, "id", new QFilter[]{new QFilter("createorg", "in", orgIds)})
                .stream().map(row -> row.getLong("id")).collect(Collectors.toList());
    }

    public List<Long> getJobIdsByUseorgIdList(List<Long> orgIds) {
        return idsCreatedBy("hbjm_jobhr", orgIds);
    }

    public List<Long> queryJobLevelScmIdByOrgIdToList(List<Long> orgIds) {
        return idsCreatedBy("hbjm_joblevelscmhr", orgIds);
    }

    public List<Long> queryJobGradeScmIdByOrgIdToList(List<Long> orgIds) {
        return idsCreatedBy("hbjm_jobgradescmhr", orgIds);
    }

    /** Per job: whether it exists, its schemes and its allowed level and grade ranges. */
    public Map<String, Object> getAllJobLevelGradeRangeInfoByJobVersionId(List<Long> jobIds) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (Long jobId : jobIds) {
            DynamicObject job = BusinessDataServiceHelper.loadSingle(jobId, "hbjm_jobhr");
            Map<String, Object> info = new HashMap<>();
            info.put("success", true);
            info.put("exist", job != null);
            info.put("jobId", jobId);
            if (job != null) {
                info.put("jobNumber", job.getString("number"));
                info.put("jobName", job.getString("name"));
                info.put("createOrg", job.getLong("createorg_id"));
                info.put("jobscms", job.getDynamicObjectCollection("jobscms"));
                info.put("joblevelscm", job.getLong("joblevelscm_id"));
                info.put("jobgradescm", job.getLong("jobgradescm_id"));
                info.put("job_joblevellist", job.getDynamicObjectCollection("joblevels").stream()
                        .map(row -> row.getDynamicObject("fbasedataid")).collect(Collectors.toList()));
                info.put("job_jobgradelist", job.getDynamicObjectCollection("jobgrades").stream()
                        .map(row -> row.getDynamicObject("fbasedataid")).collect(Collectors.toList()));
            }
            data.add(info);
        }
        Map<String, Object> response = new HashMap<>();
        response.put("code", "200");
        response.put("data", data);
        return response;
    }

    /** Job level id to the ids of the schemes it belongs to. */
    public Map<Long, List<Long>> getJobLevelScmIdById(List<Long> levelIds) {
        return schemesOf("hbjm_joblevelhr", "joblevelscm", levelIds);
    }

    public Map<Long, List<Long>> getJobGradeScmIdById(List<Long> gradeIds) {
        return schemesOf("hbjm_jobgradehr", "jobgradescm", gradeIds);
    }

    private static Map<Long, List<Long>> schemesOf(String entityName, String schemeField, List<Long> ids) {
        Map<Long, List<Long>> result = new LinkedHashMap<>();
        QueryServiceHelper.query(entityName, "id," + schemeField + ".id scm", new QFilter[]{new QFilter("id", "in", ids)})
                .forEach(row -> result.computeIfAbsent(row.getLong("id"), k -> new ArrayList<>()).add(row.getLong("scm")));
        return result;
    }
}
