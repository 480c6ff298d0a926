/*
 * Checks a batch of HR records against org-design data permissions and against the position, job,
 * job level, job grade and scheme data they reference, and returns one error text per record. A
 * constructor runs init once per batch: it collects every referenced id from all records, then
 * loads the related org, position, job, level and grade data into the maps below with a few bulk
 * service calls. Each validate call then loads one record's field ids into the FieldNameInfo value
 * map and runs all checks against the cached maps, so init must finish before any validate call.
 */
package kd.hr.hbp.business.domain.odc.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.hr.hbp.business.domain.odc.util.FieldConfigMap;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.odc.DimValueResultDTO;
import kd.hr.hbp.common.odc.FieldNameInfo;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 批量校验类
 */
public class CommonPermissionValidateService {

    /**
     * Logs the start and end of batch loading and each validation, including the values of the
     * record being checked.
     */
    private static final Log LOG = LogFactory.getLog(CommonPermissionValidateService.class);

    /**
     * Form number of the entity being checked; init sets it before the first getFieldInfo call,
     * which depends on it.
     */
    private String entityId;

    /**
     * Lazily resolved per entity. Its field value map is cleared and refilled for every validated
     * record, so it holds the current record's values.
     */
    private FieldNameInfo fieldNameInfo;

    /**
     * Resolves the field configuration on first use from entityId, so calling it before init has
     * set entityId resolves against a null entity.
     */
    private FieldNameInfo getFieldInfo() {
        if (fieldNameInfo == null) {
            fieldNameInfo = FieldConfigMap.getFieldName(entityId);
        }
        return fieldNameInfo;
    }

    /**
     * Org-design permission of the user in the app; when isAll() is true, every permission-range
     * check passes and the range lists below are never loaded.
     */
    private DimValueResultDTO orgdesignPermResult;


    /**
     * Admin org id to boid, filled by initAdminOrgData for the admin orgs referenced in the batch;
     * ids it lacks are treated as boid 0, which skips the org-based checks.
     */
    private final Map<Long, Long> adminOrgIdToBoIdMap = new HashMap<>();

    /**
     * Admin org boid to the ids of the standard positions returned for that org; only orgs with at
     * least one standard position get an entry.
     */
    private final Map<Long, List<Long>> stdpositionIdMap = new HashMap<>();
    /**
     * Position id to the admin org read from the position record, stored for non-standard
     * positions only.
     */
    private final Map<Long, Long> positionAdminorgMap = new HashMap<>();
    private final Map<Long, Boolean> positionIsStandardposMap = new HashMap<>();
    /**
     * Position id to the level and grade scheme ids read from the position, 0 when the position
     * has none.
     */
    private final Map<Long, Long> positionJobLevelScmMap = new HashMap<>();
    private final Map<Long, Long> positionJobGradeScmMap = new HashMap<>();
    /**
     * Position id to the ids of the job levels and job grades allowed on that position.
     */
    private final Map<Long, List<Long>> positionJobLevelMap = new HashMap<>();
    private final Map<Long, List<Long>> positionJobGradeMap = new HashMap<>();
    private final Map<Long, Long> positionJobScmMap = new HashMap<>();

    /**
     * Job id to its level and grade schemes, its allowed level and grade ranges, and its job
     * scheme ids; jobJobScmMap gets an entry only when the job has at least one scheme.
     */
    private final Map<Long, Long> jobJobLevelScmMap = new HashMap<>();
    private final Map<Long, Long> jobJobGradeScmMap = new HashMap<>();
    private final Map<Long, List<Long>> jobJobLevelMap = new HashMap<>();
    private final Map<Long, List<Long>> jobJobGradeMap = new HashMap<>();
    private final Map<Long, List<Long>> jobJobScmMap = new HashMap<>();

    /**
     * Not final because initJobLevelData and initJobGradeData replace these maps with the service
     * results; they stay empty when the batch has no job levels or grades.
     */
    private Map<Long, List<Long>> jobLevelJobLevelScmMap = new HashMap<>();
    private Map<Long, List<Long>> jobGradeJobGradeScmMap = new HashMap<>();

    /**
     * Field key to the localized display name of its form control, used to fill the placeholders
     * of the error messages.
     */
    private final Map<String, String> fieldDisplayNameMap = new HashMap<>();

    /**
     * Ids of the jobs, level schemes and grade schemes the user may use under the org-design
     * permission; loaded only when the permission is not isAll().
     */
    private final List<Long> jobList = new ArrayList<>();
    private final List<Long> jobLevelScmList = new ArrayList<>();
    private final List<Long> jobGradeScmList = new ArrayList<>();

    /**
     * Distinct ids collected from the whole batch before loading, so each kind of data is fetched
     * once per batch rather than once per record.
     */
    private final Set<Long> adminOrgIdList = new HashSet<>();
    private final Set<Long> positionIdList = new HashSet<>();
    private final Set<Long> jobIdList = new HashSet<>();
    private final Set<Long> jobLevelScmIdList = new HashSet<>();
    private final Set<Long> jobGradeScmIdList = new HashSet<>();
    private final Set<Long> jobLevelIdList = new HashSet<>();
    private final Set<Long> jobGradeIdList = new HashSet<>();

    /**
     * Position id to the distinct non-zero admin org boids that appear together with it in the
     * batch; standard positions use these orgs to look up their standard position lists.
     */
    private final Map<Long, List<Long>> positionIdToAdminorgIdsInParamMap = new HashMap<>();

    /**
     * Key put into the field value map to mark a validation that skips comparing levels, grades
     * and their schemes with the position and job.
     */
    private static final String EVALUATIONJOBISCTR_SKIPTAG = "validate_evaluationjobisctr_skiptag";

    /**
     * 分批校验构造方法
     */
    public CommonPermissionValidateService(List<DynamicObject> list, String entityId) {
        // On an empty or null list nothing is loaded and entityId, the permission result and all
        // maps stay unset.
        if (CollectionUtils.isEmpty(list)) {
            LOG.info("validate_CommonPermissionValidateService_list is empty, entityId = " + entityId);
            return;
        }
        LOG.info("validate_CommonPermissionValidateService_start  entityId = " + entityId + " , list size = " + list.size());
        // Resolves the app from the form number and uses the current user of the request context.
        init(list, entityId, BizAppServiceHelp.getAppIdByFormNum(entityId), RequestContext.getOrCreate().getCurrUserId());
        LOG.info("validate_CommonPermissionValidateService_end" + entityId);
    }

    /**
     * Bulk-loads id and boid of every collected admin org in one query; does nothing when no admin
     * org was collected.
     */
    private void initAdminOrgData() {
        if (adminOrgIdList.size() == 0) {
            return;
        }
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("haos_adminorg");
        DynamicObject[] adminorgDyns = hrBaseServiceHelper.queryOriginalArray("id,boid", new QFilter[]{new QFilter("id", "in", adminOrgIdList)});
        for (DynamicObject adminOrg : adminorgDyns) {
            adminOrgIdToBoIdMap.put(adminOrg.getLong("id"), adminOrg.getLong("boid"));
        }
    }

    /**
     * Loads position data in three steps: the position records, then the level and grade ranges
     * per position, then the standard positions for the org boids collected while reading standard
     * positions.
     */
    private void initPosData() {
        if (positionIdList.size() == 0) {
            return;
        }

        // Returns the position records as DynamicObjects; a null result skips the per-position
        // maps.
        List<DynamicObject> positionResultMapList = BizMserviceInvokeService.getInstance().getHrPosition(positionIdList);

        Set<Long> toQueryStdPosAdminOrgList = new HashSet<>();
        if (positionResultMapList != null) {
            // Fills the per-position maps and gathers the org boids that standard positions must
            // be checked against.
            postionListForeach(positionResultMapList, toQueryStdPosAdminOrgList);
        }
        // Each entry maps a position id to a map holding "jobLevelData" and "jobGradeData";
        // getJobLevel and getJobGrade turn missing data into empty lists, so such positions get
        // empty ranges, which pass any level or grade.
        Map<Long, Object> jobInfoByPosMap = BizMserviceInvokeService.getInstance().queryJobLevelAndJobGradeByPositionIds(new ArrayList<>(positionIdList));
        if (jobInfoByPosMap != null) {
            jobInfoByPosMap.forEach((positionId, map) -> {
                List<DynamicObject> joblevels = getJobLevel((Map<String, Object>) map);
                List<Long> leveIdList = joblevels.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
                positionJobLevelMap.put(positionId, leveIdList);
                List<DynamicObject> jobgrades = getJobGrade((Map<String, Object>) map);
                List<Long> gradeIdList = jobgrades.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
                positionJobGradeMap.put(positionId, gradeIdList);
            });
        }

        // Only standard positions add boids here, so the standard-position query is skipped when
        // the batch has none.
        if (toQueryStdPosAdminOrgList.size() > 0) {
            Map<Long, List<DynamicObject>> stdpositionResultMap = BizMserviceInvokeService.getInstance().queryStdPositionByOrg(toQueryStdPosAdminOrgList);
            if (stdpositionResultMap != null) {
                stdpositionResultMap.forEach((adminorgId, stdpositions) -> {
                    if (!CollectionUtils.isEmpty(stdpositions)) {
                        stdpositionIdMap.put(adminorgId, stdpositions.stream().map(dyInfo -> dyInfo.getLong("id")).collect(Collectors.toList()));
                    }
                });
            }
        }
    }

    /**
     * Reads each position record; ids go through getLongValOfCustomParam, so references may come
     * as Long, DynamicObject or numeric text and a missing value becomes 0.
     */
    private void postionListForeach(List<DynamicObject> positionResultMapList, Set<Long> toQueryStdPosAdminOrgList) {
        positionResultMapList.forEach(map -> {
            long positionId = getLongValOfCustomParam(map.get("id"));
            long joblevelscmId = getLongValOfCustomParam(map.get("joblevelscm"));
            long jobgradescmId = getLongValOfCustomParam(map.get("jobgradescm"));
            long jobId = getLongValOfCustomParam(map.get("job"));
            long adminorg = getLongValOfCustomParam(map.get("adminorg"));
            long jobscmId = getLongValOfCustomParam(map.get("jobscm"));
            // A standard position is matched against the orgs filled next to it in the batch; a
            // non-standard one is matched against its own admin org.
            boolean isstandardpos = map.getBoolean("isstandardpos");
            positionIsStandardposMap.put(positionId, isstandardpos);
            if (isstandardpos) {
                List<Long> adminOrgList = positionIdToAdminorgIdsInParamMap.get(positionId);
                if (!CollectionUtils.isEmpty(adminOrgList)) {
                    toQueryStdPosAdminOrgList.addAll(adminOrgList);
                }
            } else {
                positionAdminorgMap.put(positionId, adminorg);
            }
            positionJobLevelScmMap.put(positionId, joblevelscmId);
            positionJobGradeScmMap.put(positionId, jobgradescmId);
            // Adds the position's job to jobIdList so initJobData, which runs after this, also
            // loads jobs reached only through positions.
            if (jobId != 0) {
                jobIdList.add(jobId);
            }
            positionJobScmMap.put(positionId, jobscmId);
        });
    }

    /**
     * Loads, for every collected job, its level and grade schemes, their allowed ranges and its
     * job schemes, and, under a limited permission, the jobs the user's orgs may use.
     */
    private void initJobData() {
        if (jobIdList.size() == 0) {
            return;
        }
        // jobList is filled only for a limited permission; with isAll() validateJobOrg returns
        // before reading it.
        if (!orgdesignPermResult.isAll()) {
            List<Long> jobIdResultList = BizMserviceInvokeService.getInstance().getJobIdsByUseorgIdList(orgdesignPermResult.getOrgIds());
            if (!CollectionUtils.isEmpty(jobIdResultList)) {
                jobList.addAll(jobIdResultList);
            }
        }
        Map<Long, Map<String, Object>> jobResultMap = BizMserviceInvokeService.getInstance().getJobLevelGradeRangeInfoByJobIds(new ArrayList<>(jobIdList));
        if (jobResultMap != null) {
            jobResultMap.forEach((jobId, map) -> {
                long joblevelscmId = getLongValOfCustomParam(map.get("joblevelScmid"));
                long jobgradescmId = getLongValOfCustomParam(map.get("jobgradeScmid"));
                // Missing or empty range lists become empty id lists, so such jobs accept any
                // level or grade in validateJobLevel and validateJobGrade.
                List<DynamicObject> joblevels = (List<DynamicObject>) map.get("joblevelRanges");
                List<DynamicObject> jobgrades = (List<DynamicObject>) map.get("jobgradeRanges");
                List<Long> leveIdList = CollectionUtils.isEmpty(joblevels) ? new ArrayList<>() : joblevels.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
                List<Long> gradeIdList = CollectionUtils.isEmpty(jobgrades) ? new ArrayList<>() : jobgrades.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
                jobJobLevelScmMap.put(jobId, joblevelscmId);
                jobJobGradeScmMap.put(jobId, jobgradescmId);
                jobJobLevelMap.put(jobId, leveIdList);
                jobJobGradeMap.put(jobId, gradeIdList);
                Object jobscms = map.get("jobscms");
                // Job schemes come as a collection whose rows hold the referenced scheme under
                // fbasedataid; jobs without any get no entry, which makes validateJobScm report an
                // error for them.
                if (jobscms instanceof DynamicObjectCollection && ((DynamicObjectCollection) jobscms).size() > 0) {
                    List<Long> jobscmIdList = ((DynamicObjectCollection) jobscms).stream().map(jobscm -> jobscm.getLong("fbasedataid.id")).collect(Collectors.toList());
                    jobJobScmMap.put(jobId, jobscmIdList);
                }

            });
        }
    }

    /**
     * The collected level scheme ids are not queried; a non-empty set only triggers loading the
     * schemes allowed under a limited permission.
     */
    private void initJobLevelScmData() {
        if (jobLevelScmIdList.size() == 0) {
            return;
        }
        if (!orgdesignPermResult.isAll()) {
            List<Long> levelScmIdResultList = BizMserviceInvokeService.getInstance().getJobLevelScmIdsByUseorgIdList(orgdesignPermResult.getOrgIds());
            if (!CollectionUtils.isEmpty(levelScmIdResultList)) {
                jobLevelScmList.addAll(levelScmIdResultList);
            }
        }
    }

    /**
     * Same as the level scheme load, for grade schemes.
     */
    private void initJobGradeScmData() {
        if (jobGradeScmIdList.size() == 0) {
            return;
        }
        if (!orgdesignPermResult.isAll()) {
            List<Long> gradeScmIdResultList = BizMserviceInvokeService.getInstance().getJobGradeScmIdsByUseorgIdList(orgdesignPermResult.getOrgIds());
            if (!CollectionUtils.isEmpty(gradeScmIdResultList)) {
                jobGradeScmList.addAll(gradeScmIdResultList);
            }
        }
    }

    /**
     * Maps each collected job level id to the list of level scheme ids it belongs to, as used by
     * validateJobLevelSuitScm.
     */
    private void initJobLevelData() {
        if (jobLevelIdList.size() == 0) {
            return;
        }
        jobLevelJobLevelScmMap = BizMserviceInvokeService.getInstance().getJobLevelScmIdByLevelIds(new ArrayList<>(jobLevelIdList));
    }

    /**
     * Maps each collected job grade id to the list of grade scheme ids it belongs to, as used by
     * validateJobGradeSuitScm.
     */
    private void initJobGradeData() {
        if (jobGradeIdList.size() == 0) {
            return;
        }
        jobGradeJobGradeScmMap = BizMserviceInvokeService.getInstance().getJobGradeScmIdByGradeIds(new ArrayList<>(jobGradeIdList));
    }

    /**
     * Converts a reference to an id: null gives 0, a Long is returned as is, a DynamicObject gives
     * its "id", and anything else is parsed from its text, for example "1024" gives 1024;
     * non-numeric text throws NumberFormatException.
     */
    private static long getLongValOfCustomParam(Object object) {
        if (object == null) {
            return 0L;
        }
        if (object instanceof Long) {
            return (long) object;
        }
        if (object instanceof DynamicObject) {
            return ((DynamicObject) object).getLong("id");
        }
        return Long.parseLong(object.toString());
    }

    /**
     * Returns the position's job level records, or a new empty list when the map or its
     * "jobLevelData" entry is empty.
     */
    private List<DynamicObject> getJobLevel(Map<String, Object> levelGradeMap) {
        if (ObjectUtils.isEmpty(levelGradeMap) || ObjectUtils.isEmpty(levelGradeMap.get("jobLevelData"))) {
            return new ArrayList<>();
        }
        return (List<DynamicObject>) levelGradeMap.get("jobLevelData");
    }

    /**
     * Returns the position's job grade records, or a new empty list when the map or its
     * "jobGradeData" entry is empty.
     */
    private List<DynamicObject> getJobGrade(Map<String, Object> levelGradeMap) {
        if (ObjectUtils.isEmpty(levelGradeMap) || ObjectUtils.isEmpty(levelGradeMap.get("jobGradeData"))) {
            return new ArrayList<>();
        }
        return (List<DynamicObject>) levelGradeMap.get("jobGradeData");
    }

    /**
     * 指定应用和用户的校验构造方法
     */
    public CommonPermissionValidateService(List<DynamicObject> list, String entityId, String appId, long userId) {
        // Same as the batch constructor but with a given app and user, which decide the org-design
        // permission.
        if (CollectionUtils.isEmpty(list)) {
            LOG.info("validate_CommonPermissionValidateService_list is empty, entityId = " + entityId);
            return;
        }
        LOG.info("validate_CommonPermissionValidateService_start  entityId = " + entityId + " , list size = " + list.size());
        init(list, entityId, appId, userId);
        LOG.info("validate_CommonPermissionValidateService_end" + entityId);
    }

    /**
     * Walks the control tree depth-first: containers are only descended into, and only field edits
     * whose key is configured get their localized display name stored.
     */
    private void findControlByKey(List<Control> items, List<String> keys) {
        if (CollectionUtils.isEmpty(items)) {
            return;
        }
        for (Control item : items) {
            if (item instanceof Container) {
                findControlByKey(((Container) item).getItems(), keys);
                continue;
            }
            if (item instanceof FieldEdit) {
                String currentKey = item.getKey();
                if (keys.contains(currentKey)) {
                    this.fieldDisplayNameMap.put(currentKey, ((FieldEdit) item).getDisplayName().getLocaleValue());
                }
            }
        }
    }

    /**
     * The order of steps matters: entityId first for getFieldInfo, then the permission, then admin
     * orgs before the position-org pairing that needs their boids, and positions before jobs
     * because positions add job ids.
     */
    private void init(List<DynamicObject> list, String entityId, String appId, long userId) {
        this.entityId = entityId;
        // Needed by the job and scheme loads below, which read the permission's org ids.
        orgdesignPermResult = DataFilterService.getInstance().getOrgDesignPerm(entityId, appId, userId);
        FormRoot formRoot = FormMetadataCache.getRootControl(entityId);
        findControlByKey(formRoot.getItems(), getFieldInfo().getFieldNames());

        for (DynamicObject dyn : list) {
            if (dyn.containsProperty(getFieldInfo().getAdminOrgFieldName())) {
                adminOrgIdList.add(getDynamicObjectFieldId(dyn, getFieldInfo().getAdminOrgFieldName()));
            }
        }
        // Id 0 stands for an empty reference and is dropped before querying.
        adminOrgIdList.removeIf(id -> id == 0);
        initAdminOrgData();

        for (DynamicObject dyn : list) {
            if (dyn.containsProperty(getFieldInfo().getPositionFieldName())) {
                positionIdList.add(getDynamicObjectFieldId(dyn, getFieldInfo().getPositionFieldName()));
            }
            if (dyn.containsProperty(getFieldInfo().getJobFieldName())) {
                jobIdList.add(getDynamicObjectFieldId(dyn, getFieldInfo().getJobFieldName()));
            }
            if (dyn.containsProperty(getFieldInfo().getJobLevelScmFieldName())) {
                jobLevelScmIdList.add(getDynamicObjectFieldId(dyn, getFieldInfo().getJobLevelScmFieldName()));
            }
            if (dyn.containsProperty(getFieldInfo().getJobGradeScmFieldName())) {
                jobGradeScmIdList.add(getDynamicObjectFieldId(dyn, getFieldInfo().getJobGradeScmFieldName()));
            }
            if (dyn.containsProperty(getFieldInfo().getJobLevelFieldName())) {
                jobLevelIdList.add(getDynamicObjectFieldId(dyn, getFieldInfo().getJobLevelFieldName()));
            }
            if (dyn.containsProperty(getFieldInfo().getJobGradeFieldName())) {
                jobGradeIdList.add(getDynamicObjectFieldId(dyn, getFieldInfo().getJobGradeFieldName()));
            }
            // Pairs each position with the boid of the admin org in the same record; an org
            // without a known boid adds nothing, but the position still gets an entry, possibly
            // empty. Example: rows (P1, org A boid 10) and (P1, org B boid 10) give P1 -> [10].
            if (dyn.containsProperty(getFieldInfo().getPositionFieldName()) && dyn.containsProperty(getFieldInfo().getAdminOrgFieldName())) {
                long positionId = getDynamicObjectFieldId(dyn, getFieldInfo().getPositionFieldName());
                long adminOrgId = getDynamicObjectFieldId(dyn, getFieldInfo().getAdminOrgFieldName());
                long adminOrgBoid = adminOrgIdToBoIdMap.getOrDefault(adminOrgId, 0L);
                List<Long> admingOrgList = positionIdToAdminorgIdsInParamMap.get(positionId);
                if (admingOrgList == null) {
                    admingOrgList = new ArrayList<>();
                }
                if (!admingOrgList.contains(adminOrgBoid) && adminOrgBoid != 0) {
                    admingOrgList.add(adminOrgBoid);
                }
                positionIdToAdminorgIdsInParamMap.put(positionId, admingOrgList);
            }
        }
        // Empty references are dropped before the loads; the level and grade scheme sets keep
        // theirs because only their emptiness is used.
        positionIdList.removeIf(id -> id == 0);
        jobIdList.removeIf(id -> id == 0);
        jobLevelIdList.removeIf(id -> id == 0);
        jobGradeIdList.removeIf(id -> id == 0);

        // initPosData must precede initJobData, since it adds the positions' jobs to jobIdList.
        initPosData();
        initJobData();
        initJobLevelScmData();
        initJobGradeScmData();
        initJobLevelData();
        initJobGradeData();
    }

    /**
     * 校验方法
     */
    public String validate(DynamicObject dyn) {
        // Clearing first drops the values and the skip key left from the previous record.
        LOG.info("validate_start");
        getFieldInfo().getFieldValueMap().clear();
        this.initValue(dyn);
        return validateData();
    }

    /**
     * 校验方法， 带标识
     *
     * @param dyn                校验对应的数据包
     * @param evaluationjobisctr 标记：true 时跳过与岗位、职位上职级、职等及其方案的比对
     */
    public String validate(DynamicObject dyn, boolean evaluationjobisctr) {
        // Like validate, but a true flag puts the skip key after initValue so that initValue
        // cannot overwrite it, and the level, grade and scheme checks then skip comparing with the
        // position and job.
        LOG.info("validate_start, evaluationjobisctr:{}", evaluationjobisctr);
        getFieldInfo().getFieldValueMap().clear();
        this.initValue(dyn);
        if (evaluationjobisctr) {
            getFieldInfo().getFieldValueMap().put(EVALUATIONJOBISCTR_SKIPTAG, 1L);
        }
        return validateData();
    }

    /**
     * Runs every check on the current record and joins all messages with no separator; an empty
     * result means the record passed.
     */
    private String validateData() {
        StringBuilder stringBuilder = new StringBuilder();

        long positionId = getFieldInfo().getFieldValue(getFieldInfo().getPositionFieldName());
        if (positionId != 0) {
            // A position missing from the loaded data is treated as non-standard.
            boolean isStdPosition = positionIsStandardposMap.getOrDefault(positionId, false);
            if (isStdPosition) {
                if (!validateStdPosition()) {
                    String msg = String.format(Locale.ROOT,
                            ResManager.loadKDString("“%1$s”的适用组织范围未包含填写的“%2$s”，请检查数据。",
                                    "CommonPermissionValidateService_0", "hrmp-hbp-business"),
                            fieldDisplayNameMap.get(getFieldInfo().getPositionFieldName()),
                            fieldDisplayNameMap.get(getFieldInfo().getAdminOrgFieldName())
                    );
                    stringBuilder.append(msg);
                }
            } else {
                if (!validatePosition()) {
                    String msg = String.format(Locale.ROOT,
                            ResManager.loadKDString("“%1$s”所属的行政组织名称与填写的“%2$s”不一致，请检查数据。",
                                    "CommonPermissionValidateService_2", "hrmp-hbp-business"),
                            fieldDisplayNameMap.get(getFieldInfo().getPositionFieldName()),
                            fieldDisplayNameMap.get(getFieldInfo().getAdminOrgFieldName())
                    );
                    stringBuilder.append(msg);
                }
            }
        }
        // Job check: the job's org must be in the user's org-design permission.
        if (!validateJobOrg()) {
            String msg = String.format(Locale.ROOT,
                    ResManager.loadKDString("“%s”所属的职位体系管理组织不在您的数据权限范围，请检查数据。",
                            "CommonPermissionValidateService_3", "hrmp-hbp-business"),
                    fieldDisplayNameMap.get(getFieldInfo().getJobFieldName())
            );
            stringBuilder.append(msg);
        }
        String msg = validateJobLevelScm();
        if (HRStringUtils.isNotEmpty(msg)) {
            stringBuilder.append(msg);
        }
        msg = validateJobGradeScm();
        if (HRStringUtils.isNotEmpty(msg)) {
            stringBuilder.append(msg);
        }
        msg = validateJobLevel();
        if (HRStringUtils.isNotEmpty(msg)) {
            stringBuilder.append(msg);
        }
        msg = validateJobGrade();
        if (HRStringUtils.isNotEmpty(msg)) {
            stringBuilder.append(msg);
        }
        // The level and grade must belong to the filled scheme, independent of the position and
        // job comparisons above.
        if (!validateJobLevelSuitScm()) {
            msg = String.format(Locale.ROOT,
                    ResManager.loadKDString("“%s”所属职级方案与填写的职级方案不一致，请检查数据。",
                            "CommonPermissionValidateService_4", "hrmp-hbp-business"),
                    fieldDisplayNameMap.get(getFieldInfo().getJobLevelFieldName())
            );
            stringBuilder.append(msg);
        }
        if (!validateJobGradeSuitScm()) {
            msg = String.format(Locale.ROOT,
                    ResManager.loadKDString("“%s”所属的职等方案与填写的职等方案不一致，请检查数据。",
                            "CommonPermissionValidateService_5", "hrmp-hbp-business"),
                    fieldDisplayNameMap.get(getFieldInfo().getJobGradeFieldName())
            );
            stringBuilder.append(msg);
        }
        msg = validateJobScm();
        if (HRStringUtils.isNotEmpty(msg)) {
            stringBuilder.append(msg);
        }
        String result = stringBuilder.toString();
        LOG.info("validate_end ,result= " + result);
        return result;
    }

    /**
     * Passes when no position is filled or the admin org has no known boid; otherwise the boid
     * must equal the admin org stored for the position, and a position missing from the map
     * compares against 0 and fails.
     */
    private boolean validatePosition() {
        long adminorgId = getFieldInfo().getFieldValue(getFieldInfo().getAdminOrgFieldName());
        long positionId = getFieldInfo().getFieldValue(getFieldInfo().getPositionFieldName());
        long adminOrgBoid = adminOrgIdToBoIdMap.getOrDefault(adminorgId, 0L);
        if ((positionId == 0) || adminOrgBoid == 0) {
            return true;
        }
        if (adminOrgBoid != positionAdminorgMap.getOrDefault(positionId, 0L)) {
            return false;
        }
        return true;
    }

    /**
     * Passes when either value is missing; otherwise the standard position must be among those
     * returned for the admin org's boid, and an org with no standard positions fails.
     */
    private boolean validateStdPosition() {
        long adminorgId = getFieldInfo().getFieldValue(getFieldInfo().getAdminOrgFieldName());
        long adminOrgBoid = adminOrgIdToBoIdMap.getOrDefault(adminorgId, 0L);
        long stdPositionId = getFieldInfo().getFieldValue(getFieldInfo().getPositionFieldName());
        if ((stdPositionId == 0) || adminOrgBoid == 0) {
            return true;
        }
        List<Long> stdPositionIdsInPerm = stdpositionIdMap.get(adminOrgBoid);
        if (CollectionUtils.isEmpty(stdPositionIdsInPerm) || !stdPositionIdsInPerm.contains(stdPositionId)) {
            return false;
        }
        return true;
    }

    /**
     * An empty job or an unrestricted permission passes; otherwise the job must be among those the
     * user's orgs may use.
     */
    private boolean validateJobOrg() {
        long jobId = getFieldInfo().getFieldValue(getFieldInfo().getJobFieldName());
        if (jobId == 0) {
            return true;
        }
        if (orgdesignPermResult.isAll()) {
            return true;
        }
        return jobList.contains(jobId);
    }

    /**
     * Order of checks: position scheme, then job scheme, then permission range. A match on the
     * position or job ends the check without the permission test. Example: position scheme 0, job
     * scheme 7, filled 7 gives no error; filled 9 gives the job mismatch message.
     */
    private String validateJobLevelScm() {
        long jobLevelScmId = getFieldInfo().getFieldValue(getFieldInfo().getJobLevelScmFieldName());
        String errorStr = "";
        if (jobLevelScmId == 0) {
            return errorStr;
        }

        if (!getFieldInfo().getFieldValueMap().containsKey(EVALUATIONJOBISCTR_SKIPTAG)) {
            // The position is compared when it is filled, including when a job is filled too; when
            // the job alone is filled, only the job is compared.
            if (!isJob()) {
                long positionId = getFieldInfo().getFieldValue(getFieldInfo().getPositionFieldName());
                if (positionId != 0) {
                    long scmIdFromPos = positionJobLevelScmMap.getOrDefault(positionId, 0L);
                    if (scmIdFromPos != 0 && jobLevelScmId != scmIdFromPos) {
                        return String.format(Locale.ROOT,
                                ResManager.loadKDString("“%s”与填写岗位上的职级方案不符，请检查数据。",
                                        "CommonPermissionValidateService_6", "hrmp-hbp-business"),
                                fieldDisplayNameMap.get(getFieldInfo().getJobLevelScmFieldName())
                        );
                    }
                    // Reached when the position has no scheme (0) or the values are equal; only
                    // equality returns, so a position without a scheme falls through to the job
                    // comparison.
                    if (jobLevelScmId == scmIdFromPos) {
                        return errorStr;
                    }
                }
            }
            long jobId = getFieldInfo().getFieldValue(getFieldInfo().getJobFieldName());
            if (jobId != 0) {
                long scmIdFromJob = jobJobLevelScmMap.getOrDefault(jobId, 0L);
                if (scmIdFromJob != 0 && jobLevelScmId != scmIdFromJob) {
                    return String.format(Locale.ROOT,
                            ResManager.loadKDString("“%s”与填写职位上的职级方案不符，请检查数据。",
                                    "CommonPermissionValidateService_7", "hrmp-hbp-business"),
                            fieldDisplayNameMap.get(getFieldInfo().getJobLevelScmFieldName())
                    );
                }
                if (jobLevelScmId == scmIdFromJob) {
                    return errorStr;
                }
            }
        }

        // Reached when neither the position nor the job has a scheme, or the skip key is set; the
        // filled scheme must then be in the user's permission range.
        if (orgdesignPermResult.isAll()) {
            return errorStr;
        }

        if (!jobLevelScmList.contains(jobLevelScmId)) {
            return String.format(Locale.ROOT,
                    ResManager.loadKDString("“%s”所属的职位体系管理组织不在您的数据权限范围，请检查数据。",
                            "CommonPermissionValidateService_8", "hrmp-hbp-business"),
                    fieldDisplayNameMap.get(getFieldInfo().getJobLevelScmFieldName())
           );
        }
        return errorStr;
    }

    /**
     * Same order as validateJobLevelScm, using the grade scheme maps and messages.
     */
    private String validateJobGradeScm() {
        long jobGradeScmId = getFieldInfo().getFieldValue(getFieldInfo().getJobGradeScmFieldName());
        String errorStr = "";
        if (jobGradeScmId == 0) {
            return errorStr;
        }

        if (!getFieldInfo().getFieldValueMap().containsKey(EVALUATIONJOBISCTR_SKIPTAG)) {
            if (!isJob()) {
                long positionId = getFieldInfo().getFieldValue(getFieldInfo().getPositionFieldName());
                if (positionId != 0) {
                    long scmIdFromPos = positionJobGradeScmMap.getOrDefault(positionId, 0L);
                    if (scmIdFromPos != 0 && jobGradeScmId != scmIdFromPos) {
                        return String.format(Locale.ROOT,
                                ResManager.loadKDString("“%s”与填写岗位上的职等方案不符，请检查数据。",
                                        "CommonPermissionValidateService_9", "hrmp-hbp-business"),
                                fieldDisplayNameMap.get(getFieldInfo().getJobGradeScmFieldName()));
                    }
                    if (jobGradeScmId == scmIdFromPos) {
                        return errorStr;
                    }
                }
            }
            long jobId = getFieldInfo().getFieldValue(getFieldInfo().getJobFieldName());
            if (jobId != 0) {
                long scmIdFromJob = jobJobGradeScmMap.getOrDefault(jobId, 0L);
                if (scmIdFromJob != 0 && jobGradeScmId != scmIdFromJob) {
                    return String.format(Locale.ROOT,
                            ResManager.loadKDString("“%s”与填写职位上的职等方案不符，请检查数据。",
                                    "CommonPermissionValidateService_10", "hrmp-hbp-business"),
                            fieldDisplayNameMap.get(getFieldInfo().getJobGradeScmFieldName())
                    );
                }
                if (jobGradeScmId == scmIdFromJob) {
                    return errorStr;
                }
            }
        }

        if (orgdesignPermResult.isAll()) {
            return errorStr;
        }
        if (!jobGradeScmList.contains(jobGradeScmId)) {
            return String.format(Locale.ROOT,
                    ResManager.loadKDString("“%s”所属的职位体系管理组织不在您的数据权限范围，请检查数据。",
                            "CommonPermissionValidateService_8", "hrmp-hbp-business"),
                    fieldDisplayNameMap.get(getFieldInfo().getJobGradeScmFieldName())
           );
        }
        return errorStr;
    }

    /**
     * The job level must lie in the position's allowed levels, or else in the job's; an empty or
     * missing range list accepts any level, and the skip key skips the whole check. Example:
     * position range [21, 22], level 23 gives the position message.
     */
    private String validateJobLevel() {
        long jobLevelId = getFieldInfo().getFieldValue(getFieldInfo().getJobLevelFieldName());
        String errorStr = "";
        if (jobLevelId == 0) {
            return errorStr;
        }

        if (getFieldInfo().getFieldValueMap().containsKey(EVALUATIONJOBISCTR_SKIPTAG)) {
            return errorStr;
        }

        if (!isJob()) {
            long positionId = getFieldInfo().getFieldValue(getFieldInfo().getPositionFieldName());
            if (positionId != 0) {
                List<Long> levelIdFromPos = positionJobLevelMap.get(positionId);
                if (!CollectionUtils.isEmpty(levelIdFromPos) && !levelIdFromPos.contains(jobLevelId)) {
                    return String.format(Locale.ROOT,
                            ResManager.loadKDString("“%s”与填写岗位上的职级不符，请检查数据。",
                                    "CommonPermissionValidateService_11", "hrmp-hbp-business"),
                            fieldDisplayNameMap.get(getFieldInfo().getJobLevelFieldName())
                    );
                }
                // A level inside the position's range ends the check, so the job's range is not
                // consulted.
                if (!CollectionUtils.isEmpty(levelIdFromPos) && levelIdFromPos.contains(jobLevelId)) {
                    return errorStr;
                }
            }
        }
        long jobId = getFieldInfo().getFieldValue(getFieldInfo().getJobFieldName());
        if (jobId != 0) {
            List<Long> levelIdFromJob = jobJobLevelMap.get(jobId);
            if (!CollectionUtils.isEmpty(levelIdFromJob) && !levelIdFromJob.contains(jobLevelId)) {
                return String.format(Locale.ROOT,
                        ResManager.loadKDString("“%s”与填写职位上的职级不符，请检查数据。",
                                "CommonPermissionValidateService_12", "hrmp-hbp-business"),
                        fieldDisplayNameMap.get(getFieldInfo().getJobLevelFieldName())
                );
            }
            if (!CollectionUtils.isEmpty(levelIdFromJob) && levelIdFromJob.contains(jobLevelId)) {
                return errorStr;
            }
        }
        return errorStr;
    }

    /**
     * Passes when no level or no level scheme is filled; otherwise the scheme must be among the
     * level's schemes, so level 11 with schemes [3, 4] accepts 4 and rejects 5, and a level with
     * no known schemes fails.
     */
    private boolean validateJobLevelSuitScm() {
        long jobLevelId = getFieldInfo().getFieldValue(getFieldInfo().getJobLevelFieldName());
        if (jobLevelId == 0) {
            return true;
        }
        List<Long> joblevelScmId = jobLevelJobLevelScmMap.get(jobLevelId);
        long joblevelScmIdFieldValue = getFieldInfo().getFieldValue(getFieldInfo().getJobLevelScmFieldName());
        if (joblevelScmIdFieldValue != 0 && (CollectionUtils.isEmpty(joblevelScmId) || !joblevelScmId.contains(joblevelScmIdFieldValue))) {
            return false;
        }
        return true;
    }

    /**
     * Same rule for the grade and grade scheme: a filled scheme must be among the grade's schemes.
     */
    private boolean validateJobGradeSuitScm() {
        long jobGradeId = getFieldInfo().getFieldValue(getFieldInfo().getJobGradeFieldName());
        if (jobGradeId == 0) {
            return true;
        }
        List<Long> jobGradeScmId = jobGradeJobGradeScmMap.get(jobGradeId);
        long jobGradeScmIdFieldValue = getFieldInfo().getFieldValue(getFieldInfo().getJobGradeScmFieldName());
        if (jobGradeScmIdFieldValue != 0 && (CollectionUtils.isEmpty(jobGradeScmId) || !jobGradeScmId.contains(jobGradeScmIdFieldValue))) {
            return false;
        }
        return true;
    }

    /**
     * Same as validateJobLevel for grades, using the grade ranges of the position and the job.
     */
    private String validateJobGrade() {
        long jobGradeId = getFieldInfo().getFieldValue(getFieldInfo().getJobGradeFieldName());
        String errorStr = "";
        if (jobGradeId == 0) {
            return errorStr;
        }

        if (getFieldInfo().getFieldValueMap().containsKey(EVALUATIONJOBISCTR_SKIPTAG)) {
            return errorStr;
        }

        if (!isJob()) {
            long positionId = getFieldInfo().getFieldValue(getFieldInfo().getPositionFieldName());
            if (positionId != 0) {
                List<Long> gradeIdFromPos = positionJobGradeMap.get(positionId);
                if (!CollectionUtils.isEmpty(gradeIdFromPos) && !gradeIdFromPos.contains(jobGradeId)) {
                    return String.format(Locale.ROOT,
                            ResManager.loadKDString("“%s”与填写岗位上的职等不符，请检查数据。",
                                    "CommonPermissionValidateService_13", "hrmp-hbp-business"),
                            fieldDisplayNameMap.get(getFieldInfo().getJobGradeFieldName())
                    );
                }
                if (!CollectionUtils.isEmpty(gradeIdFromPos) && gradeIdFromPos.contains(jobGradeId)) {
                    return errorStr;
                }
            }
        }
        long jobId = getFieldInfo().getFieldValue(getFieldInfo().getJobFieldName());
        if (jobId != 0) {
            List<Long> gradeIdFromJob = jobJobGradeMap.get(jobId);
            if (!CollectionUtils.isEmpty(gradeIdFromJob) && !gradeIdFromJob.contains(jobGradeId)) {
                return String.format(Locale.ROOT,
                        ResManager.loadKDString("“%s”与填写职位上的职等不符，请检查数据。",
                                "CommonPermissionValidateService_14", "hrmp-hbp-business"),
                        fieldDisplayNameMap.get(getFieldInfo().getJobGradeFieldName())
                );
            }
            if (!CollectionUtils.isEmpty(gradeIdFromJob) && gradeIdFromJob.contains(jobGradeId)) {
                return errorStr;
            }
        }
        return errorStr;
    }

    /**
     * Checks the job scheme only when it and a position or job are filled; with a position it must
     * equal the position's scheme, and a position without one fails; with only a job it must be
     * among the job's schemes.
     */
    private String validateJobScm() {
        long positionId = getFieldInfo().getFieldValue(getFieldInfo().getPositionFieldName());
        long jobId = getFieldInfo().getFieldValue(getFieldInfo().getJobFieldName());
        long jobScmId = getFieldInfo().getFieldValue(getFieldInfo().getJobScmFieldName());
        if (jobScmId == 0 || (positionId == 0 && jobId == 0)) {
            return "";
        }
        String err = ResManager.loadKDString("请填写岗位关联的职位体系方案。",
                "CommonPermissionValidateService_15", "hrmp-hbp-business");
        if (positionId != 0) {
            long jobScmIdFromPos = positionJobScmMap.getOrDefault(positionId, 0L);
            if (jobScmIdFromPos == 0 || jobScmId != jobScmIdFromPos) {
                return err;
            }
        } else {
            err = ResManager.loadKDString("请填写职位关联的职位体系方案。",
                    "CommonPermissionValidateService_16", "hrmp-hbp-business");

            // Jobs without schemes have no entry, so the default empty list makes any filled
            // scheme fail.
            List<Long> jobScmIdFromJob = jobJobScmMap.getOrDefault(jobId, new ArrayList<>());
            if (jobScmIdFromJob == null || !jobScmIdFromJob.contains(jobScmId)) {
                return err;
            }
        }
        return "";
    }

    /**
     * 初始化字段值
     */
    private void initValue(DynamicObject data) {
        // Every configured field gets a value, 0 when the record lacks the property, so no value
        // is left from an earlier record.
        for (String fieldName : getFieldInfo().getFieldNames()) {
            long value = 0L;
            if (data.containsProperty(fieldName)) {
                value = getDynamicObjectFieldId(data, fieldName);
            }
            getFieldInfo().getFieldValueMap().put(fieldName, value);
        }
        LOG.info("validate_initvalue_data [" + getFieldInfo().toString() + "]");
    }

    /**
     * Turns a field value into an id: a DynamicObject or fastjson JSONObject gives its "id", a
     * Long is returned, and null, a missing property or any other type gives 0.
     */
    private long getDynamicObjectFieldId(DynamicObject entity, String fieldName) {
        if (entity == null) {
            return 0;
        }
        if (!entity.containsProperty(fieldName)) {
            return 0;
        }
        Object fieldValue = entity.get(fieldName);
        if (fieldValue == null) {
            return 0;
        }
        if (fieldValue instanceof DynamicObject) {
            return ((DynamicObject) fieldValue).getLong("id");
        } else if (fieldValue instanceof JSONObject) {
            return ((JSONObject) fieldValue).getLongValue("id");
        } else if (fieldValue instanceof Long) {
            return ((long) fieldValue);
        }
        return 0;
    }

    /**
     * True only when a job is filled and no position is, which makes the scheme, level and grade
     * checks compare with the job alone.
     */
    private boolean isJob() {
        long jobId = getFieldInfo().getFieldValue(getFieldInfo().getJobFieldName());
        long positionId = getFieldInfo().getFieldValue(getFieldInfo().getPositionFieldName());
        return (jobId != 0 && positionId == 0);
    }

}
