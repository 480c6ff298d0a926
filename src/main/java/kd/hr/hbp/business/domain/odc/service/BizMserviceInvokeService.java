/*
 * Wraps remote calls to the HR microservices "hbpm", "hbjm" and "haos" behind one lazily created
 * instance, turning their raw replies into lists and maps keyed by Long ids. The position and job
 * queries split the ids into batches, call the service once per batch, skip failed or empty
 * replies and merge what is left into one result. The position queries catch every exception and
 * return what they had gathered before the failure, so callers may get partial data instead of an
 * error. The other calls return the service reply cast to the declared type, with no check and no
 * catch. getLongValOfCustomParam is shared to read ids that may come back as Long, DynamicObject
 * or text.
 */
package kd.hr.hbp.business.domain.odc.service;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description: HR组织的微服务调用辅助类
 */

public class BizMserviceInvokeService {

    private static final Log LOG = LogFactory.getLog(BizMserviceInvokeService.class);

    /**
     * Private so the only instance is the one made by the holder class below.
     */
    private BizMserviceInvokeService() {
    }

    /**
     * The holder class is initialised by the JVM on the first getInstance call, so INSTANCE is
     * built once and only on demand, without explicit locking.
     */
    private static class BizMserviceInvokeServiceInstance {
        private static BizMserviceInvokeService INSTANCE = new BizMserviceInvokeService();
    }

    public static BizMserviceInvokeService getInstance() {
        return BizMserviceInvokeServiceInstance.INSTANCE;
    }

    /**
     * 查询组织对应所有标准岗位接口
     * @param orgIds orgIds
     * @return Map<Long, List<DynamicObject>>
     */
    public Map<Long, List<DynamicObject>> queryStdPositionByOrg(Set<Long> orgIds) {
        // This runs before the try, so a null orgIds throws here instead of giving an empty map.
        Map<Long, List<DynamicObject>> resultMap = Maps.newHashMapWithExpectedSize(orgIds.size());
        try {
            // Batches hold at most 3000 ids, so 7000 ids become batches of 3000, 3000 and 1000,
            // giving three remote calls.
            List<List<Long>> list = Lists.partition(new ArrayList<>(orgIds), 3000);
            for (List<Long> idList : list) {
                HrApiResponse result = (HrApiResponse) HRMServiceHelper.invokeHRMPService("hbpm",
                        "IPositionService", "queryStandardPositionByOrg", idList, null, true);

                // An unsuccessful reply is skipped without logging, and its organisations are left
                // out of the map.
                if (result.isSuccess()) {
                    List<Map<String, Object>> dataList = (List<Map<String, Object>>) result.getData();
                    if (HRObjectUtils.isEmpty(dataList)) {
                        continue;
                    }
                    for (Map<String, Object> data : dataList) {
                        // Only entries whose "exist" value reads "true" are kept. A missing
                        // "exist" is treated as not existing.
                        if (!Boolean.parseBoolean(String.valueOf(data.get("exist")))) {
                            continue;
                        }
                        // A missing orgId becomes 0L through the helper.
                        Long orgId = getLongValOfCustomParam(data.get("orgId"));
                        List<DynamicObject> standardPositions = (List<DynamicObject>) data.get("standardPositions");
                        // If an orgId comes back twice, the later list replaces the earlier one.
                        resultMap.put(orgId, standardPositions);
                    }
                }
            }
            return resultMap;
        } catch (Exception e) {
            LOG.error("invoke queryStdPositionByOrg failed!", e);
            return resultMap;
        }
    }

    /**
     * Normalises an id of unknown type: null gives 0, a Long is returned as is, a DynamicObject
     * gives its "id" field, and anything else is parsed from its text. For example, Integer 5
     * gives 5 and "1024" gives 1024, while non-numeric text throws NumberFormatException.
     */
    private long getLongValOfCustomParam(Object object) {
        if (object == null) {
            return 0L;
        }
        if (object instanceof Long) {
            return (Long) object;
        }
        if (object instanceof DynamicObject) {
            return ((DynamicObject) object).getLong("id");
        }
        return Long.parseLong(object.toString());
    }

    /**
     * 根据岗位id批量查询岗位对象
     */
    public List<DynamicObject> getHrPosition(Set<Long> ids) {
        // Like the organisation query, a null set fails here, outside the try.
        List<DynamicObject> resultList = Lists.newArrayListWithExpectedSize(ids.size());
        try {
            List<List<Long>> list = Lists.partition(new ArrayList<>(ids), 3000);
            for (List<Long> idList : list) {
                // 用于HR内部之间的微服务调用
                HrApiResponse result = (HrApiResponse) HRMServiceHelper.invokeHRMPService("hbpm", "IPositionService", "queryPositionByIds", idList, null);
                // Logs the whole id set, not the current batch, once for every batch.
                LOG.info("BizMserviceInvokeService.getHrPosition param:{},isSuccess:{},data:{}", ids, result.isSuccess(), result.getData());
                if (result.isSuccess()) {
                    List<DynamicObject> dataList = (List<DynamicObject>) result.getData();
                    if (HRObjectUtils.isEmpty(dataList)) {
                        continue;
                    }
                    // Positions are appended in batch order, and nothing removes duplicates across
                    // batches.
                    resultList.addAll(dataList);
                }
            }
            return resultList;
        } catch (Exception e) {
            LOG.error("invoke getHrPosition failed!", e);
            return resultList;
        }
    }

    /**
     * 根据单个岗位id查询岗位对象，查不到时返回null
     */
    public DynamicObject getHrPositionSingle(Long id) {

        try {
            // ImmutableList.of rejects null, so a null id throws here and is caught below, giving
            // null. Otherwise the first position returned is used.
            List<DynamicObject> result = getHrPosition(new HashSet<>(ImmutableList.of(id)));
            if (CollectionUtils.isEmpty(result)){
                return null;
            }else {
                return result.get(0);
            }
        } catch (Exception e) {
            LOG.error("invoke getHrIposition failed!", e);
            return null;
        }
    }

    /**
     * 微服务查询岗位的职级、职等范围
     */
    public Map<Long, Object> queryJobLevelAndJobGradeByPositionIds(List<Long> ids) {
        Map<Long, Object> resultMap = new HashMap<>();
        try {
            // The list is partitioned as given, so duplicate ids are sent again. A null list
            // throws inside the try and yields an empty map.
            List<List<Long>> list = Lists.partition(ids, 3000);
            for (List<Long> idList : list) {
                // 用于HR内部之间的微服务调用
                HrApiResponse result = (HrApiResponse)
                        HRMServiceHelper.invokeHRMPService("hbpm", "IPositionService", "queryJobLevelGradeRangeAndScmByPositionIds", new Object[]{idList});
                LOG.debug("BizMserviceInvokeService.queryJobLevelAndJobGradeByPositionIds param:{},result:{}", idList, result);
                if (result.isSuccess()) {
                    // The reply maps position ids, as string keys, to their level and grade
                    // ranges.
                    Map<String, Object> resultMapSub = (Map) result.getData();
                    if (HRObjectUtils.isEmpty(resultMapSub)) {
                        continue;
                    }
                    for (Map.Entry<String, Object> entry : resultMapSub.entrySet()) {
                        // Keys are turned back into Long, and a key repeated in a later batch
                        // overwrites the earlier value.
                        resultMap.put(HRJSONUtils.getLongValOfCustomParam(entry.getKey()), entry.getValue());
                    }
                }
            }
            return resultMap;
        } catch (Exception e) {
            LOG.error("invoke queryJobLevelAndJobGradeByPositionIds failed!", e);
            return resultMap;
        }
    }

    /**
     * 根据多个工作范围，微服务查询职等标准序列id
     */
    @SuppressWarnings("unchecked")
    public List<Long> getJobGradeScmIdsByUseorgIdList(List<Long> useorgIdList) {
        // Passes the service reply straight through. There is no try, so remote failures reach the
        // caller, and the cast is unchecked.
        return (List<Long>) HRMServiceHelper.invokeHRMPService("hbjm", "IHBJMJobGradeScmService", "queryJobGradeScmIdByOrgIdToList",
                useorgIdList);
    }

    /**
     * 根据多个工作范围，微服务查询职级标准序列id
     */
    @SuppressWarnings("unchecked")
    public List<Long> getJobLevelScmIdsByUseorgIdList(List<Long> useorgIdList) {
        return (List<Long>) HRMServiceHelper.invokeHRMPService("hbjm", "IHBJMJobLevelScmService", "queryJobLevelScmIdByOrgIdToList",
                useorgIdList);
    }

    /**
     * Same pass-through pattern for job ids by use-organisation, with no error handling.
     */
    @SuppressWarnings("unchecked")
    public List<Long> getJobIdsByUseorgIdList(List<Long> useorgIdList) {
        return (List<Long>) HRMServiceHelper.invokeHRMPService("hbjm", "IHBJMJobService", "getJobIdsByUseorgIdList",
                useorgIdList);
    }


    /**
     * 微服务根据职位版本id查询职级、职等范围
     */
    @SuppressWarnings("unchecked")
    public Map<Long, Map<String, Object>> getJobLevelGradeRangeInfoByJobIds(List<Long> jobBoids) {
        // A null or empty input returns an empty map without any remote call.
        if (CollectionUtils.isEmpty(jobBoids)) {
            return new HashMap<>();
        }
        LOG.info("jobBoids.size():{}", jobBoids.size());
        Map<Long, Map<String, Object>> resultMap = Maps.newHashMapWithExpectedSize(jobBoids.size());
        // 1200 ids are split into 500, 500 and 200; 400 ids are sent as the original list in one
        // batch.
        int partitionLenght = 500;
        List<List<Long>> jobIdParts = new ArrayList<>(16);
        if (jobBoids.size() > partitionLenght) {
            jobIdParts = Lists.partition(jobBoids, partitionLenght);
        } else {
            jobIdParts.add(jobBoids);
        }
        for (List<Long> jobIds : jobIdParts) {
            Map<String, Object> responseMap = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hbjm",
                    "IHBJMJobLevelGradeService", "getAllJobLevelGradeRangeInfoByJobVersionId", new Object[]{jobIds});
            // Only a "200" code is accepted. A null reply or missing code throws, and this method
            // has no catch.
            if (!HRStringUtils.equals("200", responseMap.get("code").toString())) {
                LOG.error("getJobLevelGradeRangeInfoByJobIds fail! {}", responseMap);
                continue;
            }
            List<Map<String, Object>> dataList = (List<Map<String, Object>>) responseMap.get("data");
            if (dataList == null || dataList.size() == 0) {
                LOG.error("getJobLevelGradeRangeInfoByJobIds data is empty! {}", responseMap);
                continue;
            }
            for (Map<String, Object> data : dataList) {
                // An entry is kept only when both "success" and "exist" read "true"; the others
                // are logged and dropped.
                if (!Boolean.parseBoolean(data.get("success").toString())
                        || !Boolean.parseBoolean(data.get("exist").toString())) {
                    LOG.error("cannot find data: {}", data);
                    continue;
                }

                // The map holds twelve keys, which the expected size of 12 matches.
                Map<String, Object> jobinfoMap = Maps.newHashMapWithExpectedSize(12);
                jobinfoMap.put("jobNumber", data.get("jobNumber"));
                jobinfoMap.put("jobName", data.get("jobName"));
                jobinfoMap.put("createOrg", data.get("createOrg"));
                jobinfoMap.put("jobscm", data.get("jobscm"));
                jobinfoMap.put("jobseq", data.get("jobseq"));
                jobinfoMap.put("jobfamily", data.get("jobfamily"));
                jobinfoMap.put("jobclass", data.get("jobclass"));
                //这里的value有可能是vo，也有可能是id
                jobinfoMap.put("joblevelScmid", getLongValOfCustomParam(data.get("joblevelscm")));
                jobinfoMap.put("jobgradeScmid", getLongValOfCustomParam(data.get("jobgradescm")));
                jobinfoMap.put("joblevelRanges", data.get("job_joblevellist"));
                jobinfoMap.put("jobgradeRanges", data.get("job_jobgradelist"));
                jobinfoMap.put("jobscms", data.get("jobscms"));

                // The job id is parsed from text, so a missing jobId throws, and a repeated id
                // overwrites the earlier entry.
                long jobId = Long.parseLong(data.get("jobId").toString());
                resultMap.put(jobId, jobinfoMap);
            }
        }
        return resultMap;
    }

    @SuppressWarnings("unchecked")
    public Map<Long, List<Long>> getJobLevelScmIdByLevelIds(List<Long> levelIds) {
        // Returns the service map from level id to scheme ids unchanged, with no check.
        return (Map<Long, List<Long>>) HRMServiceHelper.invokeHRMPService("hbjm", "IHBJMJobLevelGradeService",
                "getJobLevelScmIdById", levelIds);
    }

    @SuppressWarnings("unchecked")
    public Map<Long, List<Long>> getJobGradeScmIdByGradeIds(List<Long> gradeIds) {
        return (Map<Long, List<Long>>) HRMServiceHelper.invokeHRMPService("hbjm", "IHBJMJobLevelGradeService",
                "getJobGradeScmIdById", gradeIds);
    }


    /**
     * 根据行政组织id查询对应的adminBoId列表
     *
     * @param ids 行政组织id
     */
    @SuppressWarnings("unchecked")
    public List<Long> queryAdminBoIdByIds(List<Long> ids) {

        // The reply is returned as received, after logging both the input and the result.
        List<Long> result = (List<Long>) HRMServiceHelper.invokeHRMPService("haos",
                "IHAOSBatchAdminOrgInfoQueryService", "queryAdminBoIdByIdToList", ids);
        LOG.info("BizMserviceInvokeService.queryAdminBoIdByIds param:{},result:{}", ids, result);
        return result;
    }


}
