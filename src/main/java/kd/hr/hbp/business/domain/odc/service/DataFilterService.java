/*
 * Works out two kinds of permission and lookup data for the HR platform: the organization ids a
 * user may design or see through org teams, and QFilter objects that narrow job-scheme, job-level
 * and job-grade choices to what a position or job allows. Callers reach it only through the lazily
 * created singleton from getInstance. The permission methods call the hrcs permission service and
 * then either expand org hierarchies or map team ids to admin ids. The filter methods read ids
 * from FieldNameInfo and try the position first, then the job, through BizMserviceInvokeService
 * lookups.
 */
package kd.hr.hbp.business.domain.odc.service;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.model.DimValueResultWithSub;
import kd.hr.hbp.common.model.DimValueSubInfo;
import kd.hr.hbp.common.odc.DimValueResultDTO;
import kd.hr.hbp.common.odc.FieldNameInfo;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class DataFilterService {

    private DataFilterService() {}

    /**
     * Holder class: the JVM initializes it, and so builds the single instance, only on the first
     * getInstance call.
     */
    private static class DataFilterServiceInstance {
        private static DataFilterService INSTANCE = new DataFilterService();
    }

    public static DataFilterService getInstance() {
        return DataFilterServiceInstance.INSTANCE;
    }

    /**
     * @param entityNum 实体编码
     * @return 当前用户有组织设计权限的组织，含子组织展开后的组织
     */
    public DimValueResultDTO getOrgDesignPerm(String entityNum) {
        DimValueResultDTO dimValueResultDto = new DimValueResultDTO();
        String appId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
        // For this one app id the result is marked all and no permission service call is made, so
        // orgIds is never set.
        if (HRStringUtils.equals(appId, "0QO140ANVBBZ")) {
            dimValueResultDto.setAll(true);
            return dimValueResultDto;
        }
        // 调用人事业务云的服务
        DimValueResultWithSub dimValueResultWithSub = (DimValueResultWithSub) HRMServiceHelper.invokeBizService("hrmp", "hrcs",
                "IHRCSBizDataPermissionService", "getEntityDimValueWithSub",
                RequestContext.getOrCreate().getCurrUserId(), BizAppServiceHelp.getAppIdByFormNum(entityNum), entityNum, "47150e89000000ac", "orgdesign");

        // Sized to the number of returned dimension values; it stays empty when the user has all
        // permissions.
        List<Long> orgIds = new ArrayList<>(dimValueResultWithSub.getDimValues().size());
        if (!dimValueResultWithSub.isAll()) {
            List<Long> includeSubIds = new ArrayList<>(dimValueResultWithSub.getDimValues().size());
            for (DimValueSubInfo dimValue : dimValueResultWithSub.getDimValues()) {
                Long orgId = HRJSONUtils.getLongValOfCustomParam(dimValue.getValue());
                // A value flagged containSub is only collected here and expanded in one batch
                // below; the others are kept as plain org ids.
                if (dimValue.isContainSub()) {
                    includeSubIds.add(orgId);
                } else {
                    orgIds.add(orgId);
                }
            }
            if (!HRCollUtil.isEmpty(includeSubIds)) {
                // 查所有主组织下级组织
                List<Long> allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs("25", includeSubIds, true, true);


                // Direct ids come first, then every subordinate of the expanded ids; nothing
                // removes duplicates, so an id granted directly and also reached by expansion
                // appears twice.
                orgIds.addAll(allSubordinateOrgs);
            }
        }
        // When isAll is true the DTO carries all = true together with an empty id list, so callers
        // should test isAll before reading the ids.
        dimValueResultDto.setAll(dimValueResultWithSub.isAll());
        dimValueResultDto.setOrgIds(orgIds);
        return dimValueResultDto;
    }

    /**
     * @param entityNum 实体编码
     * @return 指定用户有组织设计权限的组织，含子组织展开后的组织
     */
    public DimValueResultDTO getOrgDesignPerm(String entityNum, String appId, long userId) {
        DimValueResultDTO dimValueResultDto = new DimValueResultDTO();
        // An empty appId short-circuits to all = true; otherwise the logic matches the
        // current-user overload, but with the given user and app.
        if (HRStringUtils.isEmpty(appId)) {
            dimValueResultDto.setAll(true);
            return dimValueResultDto;
        }
        // 调用人事业务云的服务
        DimValueResultWithSub dimValueResultWithSub = (DimValueResultWithSub) HRMServiceHelper.invokeBizService("hrmp", "hrcs",
                "IHRCSBizDataPermissionService", "getEntityDimValueWithSub",
                userId, appId, entityNum, "47150e89000000ac", "orgdesign");

        List<Long> orgIds = new ArrayList<>(dimValueResultWithSub.getDimValues().size());
        if (!dimValueResultWithSub.isAll()) {
            List<Long> includeSubIds = new ArrayList<>(dimValueResultWithSub.getDimValues().size());
            for (DimValueSubInfo dimValue : dimValueResultWithSub.getDimValues()) {
                Long orgId = HRJSONUtils.getLongValOfCustomParam(dimValue.getValue());
                if (dimValue.isContainSub()) {
                    includeSubIds.add(orgId);
                } else {
                    orgIds.add(orgId);
                }
            }
            if (!HRCollUtil.isEmpty(includeSubIds)) {
                // 查所有主组织下级组织
                List<Long> allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs("25", includeSubIds, true, true);
                orgIds.addAll(allSubordinateOrgs);
            }
        }
        dimValueResultDto.setAll(dimValueResultWithSub.isAll());
        dimValueResultDto.setOrgIds(orgIds);
        return dimValueResultDto;
    }

    /**
     * @param entityNum 实体编码
     * @param propKey   基础资料字段名称
     * @return 有权限的组织团队对应的行政组织
     */
    public DimValueResultDTO getOrgTeamPerm(String entityNum, String propKey) {
        DimValueResultDTO dimValueResultDto = new DimValueResultDTO();
        AuthorizedOrgTeamResult authorizedOrgTeamResult = (AuthorizedOrgTeamResult) HRMServiceHelper.invokeBizService("hrmp", "hrcs",
                "IHRCSBizDataPermissionService", "getAuthorizedOrgTeamsF7",
                RequestContext.getOrCreate().getCurrUserId(), BizAppServiceHelp.getAppIdByFormNum(entityNum), entityNum, "47150e89000000ac", propKey);

        // The all flag comes straight from the service's hasAllOrgPerm, whatever the team map
        // holds.
        dimValueResultDto.setAll(authorizedOrgTeamResult.isHasAllOrgPerm());

        // Flattens the id lists of every team entry into one list; empty entries are skipped.
        List<Long> orgIdList = new ArrayList<>();
        authorizedOrgTeamResult.getHasPermOrgTeamMap().forEach((k,v) ->{
            if(!CollectionUtils.isEmpty(v)){
                orgIdList.addAll(v);
            }
        });

        // The team ids are turned into admin org ids only when the user lacks full permission and
        // at least one id was found; otherwise setOrgIds is not called.
        if(!dimValueResultDto.isAll() && orgIdList.size()>0){
            List<Long> adminorgBoids = BizMserviceInvokeService.getInstance().queryAdminBoIdByIds(orgIdList);
            dimValueResultDto.setOrgIds(adminorgBoids);
        }

        return dimValueResultDto;
    }


    /**
     * 获取职级方案 qFilter
     *
     * @param fieldNameInfo 字段名信息
     * @return 职级方案 QFilter
     */
    public QFilter getQFilterWithJobLevelScm(FieldNameInfo fieldNameInfo) {
        // item1 of the scheme tuple is the job-level scheme id; 0 means none was found on either
        // the position or the job, and then the method returns null rather than a filter.
        long jobLevelScmId = getJobLevelGradeScmId(fieldNameInfo).item1;
        return jobLevelScmId == 0L ? null : new QFilter("id", "=", jobLevelScmId);

    }

    /**
     * 获取职等方案 qFilter
     *
     * @param fieldNameInfo 字段名信息
     * @return 职等方案 QFilter
     */
    public QFilter getQFilterWithJobGradeScm(FieldNameInfo fieldNameInfo) {
        long jobGradeScmId = getJobLevelGradeScmId(fieldNameInfo).item2;
        return jobGradeScmId == 0L ? null : new QFilter("id", "=", jobGradeScmId);
    }

    /**
     * 获取职位体系方案 qFilter
     *
     * @param fieldNameInfo 字段名信息
     * @return 职位体系方案 QFilter
     */
    public QFilter getQFilterWithJobScm(FieldNameInfo fieldNameInfo) {
        // Unlike the level and grade scheme filters, this method never returns null: it returns a
        // single id, a list of ids, or a filter that matches nothing.
        long jobId = 0L;
        // 获取岗位id
        Long positionId = fieldNameInfo.getFieldValue(fieldNameInfo.getPositionFieldName());
        if(positionId != 0L){
            DynamicObject positionDy = BizMserviceInvokeService.getInstance().getHrPositionSingle(positionId);
            if(positionDy != null){
                // A job scheme set directly on the position wins, and the job is not consulted.
                long jobscmId = getLongValOfCustomParam(positionDy.get("jobscm"));
                if(jobscmId != 0L){
                    return new QFilter("id", "=", jobscmId);
                }
                // Remembered so that the position's job is used before the job field of the form.
                jobId = getLongValOfCustomParam(positionDy.get("job"));
            }
        }
        // 岗位上没有职位时取字段中的职位
        if(jobId == 0L && fieldNameInfo.getFieldValue(fieldNameInfo.getJobFieldName()) != 0L){
            jobId = fieldNameInfo.getFieldValue(fieldNameInfo.getJobFieldName());
        }

        // The job's range info supplies a "jobscms" collection, and each entry's fbasedataid.id
        // becomes one allowed scheme id.
        if(jobId != 0L){
            Map<Long, Map<String, Object>> resultMap =
                    BizMserviceInvokeService.getInstance().getJobLevelGradeRangeInfoByJobIds(ImmutableList.of(jobId));
            Map<String, Object> jobInfoMap = resultMap.get(jobId);

            if (jobInfoMap != null) {
                Object jobscms = jobInfoMap.get("jobscms");
                if(jobscms instanceof DynamicObjectCollection && ((DynamicObjectCollection)jobscms).size() > 0){
                    List<Long> jobscmIdList = ((DynamicObjectCollection)jobscms).stream()
                            .map(jobscm -> jobscm.getLong("fbasedataid.id")).collect(Collectors.toList());
                    return new QFilter("id","in",jobscmIdList);
                }
            }
        }
        // Reached when no position scheme and no job schemes exist; the condition 1 != 1 can never
        // hold, so no scheme is selectable.
        return new QFilter("1", "!=", 1);
    }

    /**
     * When a position is filled, only the position's job from the level-grade map is used, even if
     * it is 0; the form's job field is read only when the position is empty.
     */
    private long getJobIdByPositionType(FieldNameInfo fieldNameInfo, Map<String, Object> positionLevelGradeMap) {
        long positionId = fieldNameInfo.getFieldValue(fieldNameInfo.getPositionFieldName());
        if (positionId != 0L) {
            // 岗位不为空取岗位对应的职位
            return getJobId(positionLevelGradeMap);
        } else {
            // 岗位为空取字段中的职位
            return fieldNameInfo.getFieldValue(fieldNameInfo.getJobFieldName());
        }
    }

    /**
     * Builds the job-level filter from two optional parts: the scheme chosen on the form, and the
     * level ids allowed by the position or job.
     */
    public QFilter getQFilterWithJobLevel(FieldNameInfo fieldNameInfo) {
        QFilter qFilter = null;
        QFilter idFilter = null;
        long jobLevelScmId = fieldNameInfo.getFieldValue(fieldNameInfo.getJobLevelScmFieldName());
        if (jobLevelScmId != 0L) {
            qFilter = new QFilter("joblevelscm.fbasedataid", "=", jobLevelScmId);
        }
        Map<String, Object> positionLevelGradeMap = getPositionLevelGradeMap(fieldNameInfo);
        // Levels stored on the position come first; the job's level ranges are only a fallback
        // when the position gives none.
        List<DynamicObject> jobLevels = getJobLevel(positionLevelGradeMap);
        if (CollectionUtils.isEmpty(jobLevels)) {
            long jobId = getJobIdByPositionType(fieldNameInfo, positionLevelGradeMap);
            jobLevels = getLevelGradeRangesByJobId(jobId).item1;
        }
        if (!CollectionUtils.isEmpty(jobLevels)) {
            List<Long> jobLevelIdList = jobLevels.stream().map(jobLevel -> jobLevel.getLong("id"))
                    .collect(Collectors.toList());
            idFilter = new QFilter("id", "in", jobLevelIdList);
        }
        if (idFilter != null) {
            // Example: scheme field 10 and levels [1, 2] give "id in (1, 2) and
            // joblevelscm.fbasedataid = 10"; with no levels only the scheme part remains, and with
            // neither the result is null.
            qFilter = qFilter == null ? idFilter : idFilter.and(qFilter);
        }
        return qFilter;
    }


    /**
     * 获取职等范围 qFilter
     *
     * @param fieldNameInfo 字段名信息
     * @return 职等范围 QFilter
     */
    public QFilter getQFilterWithJobGrade(FieldNameInfo fieldNameInfo) {
        // Same steps as getQFilterWithJobLevel, using grade data, the jobgradescm field and item2
        // of the job's range tuple.
        QFilter qFilter = null;
        QFilter idFilter = null;
        long jobgradeScmId = fieldNameInfo.getFieldValue(fieldNameInfo.getJobGradeScmFieldName());
        if (jobgradeScmId != 0L) {
            qFilter = new QFilter("jobgradescm.fbasedataid", "=", jobgradeScmId);
        }
        Map<String, Object> positionLevelGradeMap = getPositionLevelGradeMap(fieldNameInfo);
        List<DynamicObject> jobGrades = getJobGrade(positionLevelGradeMap);
        if (CollectionUtils.isEmpty(jobGrades)) {
            long jobId = getJobIdByPositionType(fieldNameInfo, positionLevelGradeMap);
            jobGrades = getLevelGradeRangesByJobId(jobId).item2;
        }
        // The explicit null check matters because the tuple list comes from a cast of a map value,
        // which is null when the key is missing.
        if (jobGrades != null && !jobGrades.isEmpty()) {
            List<Long> jobGradeIdList = jobGrades.stream().map(jobGrade -> jobGrade.getLong("id"))
                    .collect(Collectors.toList());
            idFilter = new QFilter("id", "in", jobGradeIdList);
        }
        if (idFilter != null) {
            qFilter = qFilter == null ? idFilter : idFilter.and(qFilter);
        }
        return qFilter;
    }

    /**
     * Returns an empty map when no position is set; when the service has no entry for the
     * position, the result is null, which callers pass to the ObjectUtils.isEmpty checks.
     */
    private Map<String, Object> getPositionLevelGradeMap(FieldNameInfo fieldNameInfo) {
        Map<String, Object> positionLevelGradeMap = new HashMap<>();
        // 获取岗位id
        long positionId = fieldNameInfo.getFieldValue(fieldNameInfo.getPositionFieldName());
        if (positionId != 0L) {
            // 根据岗位id查询职级、职等信息
            Map<Long, Object> jobInfoMap =
                    BizMserviceInvokeService.getInstance().queryJobLevelAndJobGradeByPositionIds(ImmutableList.of(positionId));
            if (!ObjectUtils.isEmpty(jobInfoMap)) {
                positionLevelGradeMap = (Map<String, Object>) jobInfoMap.get(positionId);
            }
        }
        return positionLevelGradeMap;
    }

    /**
     * A job id of 0 skips the service call, so both lists come back empty.
     */
    private Tuple<List<DynamicObject>, List<DynamicObject>> getLevelGradeRangesByJobId(Long jobId) {
        Map<String, Object> jobInfoMap = new HashMap<>();
        if(jobId != 0L) {
            Map<Long, Map<String, Object>> resultMap =
                    BizMserviceInvokeService.getInstance().getJobLevelGradeRangeInfoByJobIds(ImmutableList.of(jobId));
            jobInfoMap = resultMap.get(jobId);
        }
        List<DynamicObject> jobGrades = new ArrayList<>();
        List<DynamicObject> jobleves = new ArrayList<>();
        // A null entry for the job, or an empty one, leaves both lists empty; missing keys inside
        // a non-empty map give null lists.
        if (jobInfoMap != null && !jobInfoMap.isEmpty()) {
            jobGrades = (List<DynamicObject>) jobInfoMap.get("jobgradeRanges");
            jobleves = (List<DynamicObject>) jobInfoMap.get("joblevelRanges");
        }
        // The order is levels first and grades second, which is what item1 and item2 mean to the
        // callers.
        return Tuple.create(jobleves, jobGrades);
    }

    /**
     * 先取岗位上的职级方案和职等方案，未设置时再取职位上的方案
     * @param fieldNameInfo 字段名信息
     * @return 职级方案id,职等方案id
     */
    private Tuple<Long, Long> getJobLevelGradeScmId(FieldNameInfo fieldNameInfo) {
        // Both scheme ids start at 0, and 0 means "not found" all the way through.
        long jobLevelScmId = 0L;
        long jobGradeScmId = 0L;
        long jobId = 0L;
        // 获取岗位id
        Long positionId = fieldNameInfo.getFieldValue(fieldNameInfo.getPositionFieldName());
        // Position values are read first; the job is only asked for whichever scheme the position
        // leaves at 0.
        if(positionId != 0L){
            DynamicObject positionDy = BizMserviceInvokeService.getInstance().getHrPositionSingle(positionId);
            if(positionDy != null){
                jobLevelScmId = getLongValOfCustomParam(positionDy.get("joblevelscm"));
                jobGradeScmId = getLongValOfCustomParam(positionDy.get("jobgradescm"));
                jobId = getLongValOfCustomParam(positionDy.get("job"));
            }
        }

        //岗位上未设置职级方案或职等方案
        if(jobLevelScmId == 0L || jobGradeScmId == 0L){
            // 岗位上没有职位时取字段中的职位
            if(jobId == 0L && fieldNameInfo.getFieldValue(fieldNameInfo.getJobFieldName()) != 0L){
                jobId = fieldNameInfo.getFieldValue(fieldNameInfo.getJobFieldName());
            }
            // 获取职位相关信息
            Map<String, Object> jobInfoMap = new HashMap<>();
            // With no job id the map stays empty, its gets return null, and
            // getLongValOfCustomParam turns those into 0, so the ids left unset stay 0.
            if(jobId != 0L){
                Map<Long, Map<String, Object>> resultMap =
                        BizMserviceInvokeService.getInstance().getJobLevelGradeRangeInfoByJobIds(ImmutableList.of(jobId));
                jobInfoMap = resultMap.get(jobId);
            }

            if (jobInfoMap != null) {
                //岗位上未设置时取职位上的方案id
                jobLevelScmId = jobLevelScmId == 0L ? getLongValOfCustomParam(jobInfoMap.get("joblevelScmid")) : jobLevelScmId;
                jobGradeScmId = jobGradeScmId == 0L ? getLongValOfCustomParam(jobInfoMap.get("jobgradeScmid")) : jobGradeScmId;
            }

        }
        return Tuple.create(jobLevelScmId, jobGradeScmId);
    }

    /**
     * Turns a field value into a long: null gives 0, a Long is unboxed, a DynamicObject gives its
     * "id", and anything else is parsed from its string form, e.g. Integer 5 gives "5", which
     * gives 5L; a non-numeric string makes Long.parseLong throw NumberFormatException.
     */
    private static long getLongValOfCustomParam(Object object) {
        if(object == null) return 0L;
        if(object instanceof Long) return (Long)object;
        if(object instanceof DynamicObject) return ((DynamicObject)object).getLong("id");
        return Long.parseLong(object.toString());
    }

    /**
     * Returns the position's "jobLevelData" list, or a new empty list when the map or that entry
     * is empty, so callers never have to deal with null here.
     */
    private List<DynamicObject> getJobLevel(Map<String, Object> levelGradeMap) {
        if (!ObjectUtils.isEmpty(levelGradeMap) && !ObjectUtils.isEmpty(levelGradeMap.get("jobLevelData"))) {
            return (List<DynamicObject>) levelGradeMap.get("jobLevelData");
        }
        return new ArrayList<>();
    }

    private List<DynamicObject> getJobGrade(Map<String, Object> levelGradeMap) {
        if (!ObjectUtils.isEmpty(levelGradeMap) && !ObjectUtils.isEmpty(levelGradeMap.get("jobGradeData"))) {
            return (List<DynamicObject>) levelGradeMap.get("jobGradeData");
        }
        return new ArrayList<>();
    }

    /**
     * Reads the position's job id from the level-grade map; the value must be a Long, since any
     * other type fails the cast, and 0 means no job.
     */
    private long getJobId(Map<String, Object> levelGradeMap) {
        if (!ObjectUtils.isEmpty(levelGradeMap) && !ObjectUtils.isEmpty(levelGradeMap.get("job"))) {
            return (Long) levelGradeMap.get("job");
        }
        return 0;
    }
}
