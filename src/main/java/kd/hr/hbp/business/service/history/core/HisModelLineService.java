/*
 * Applies history-model operations to line-type (timeline) data: creating temporary and effective
 * versions, enabling, disabling, deleting, revising, and turning to-be-effective versions into
 * effective ones. Calls marked fromAPI are checked by the validate services first. The rows are
 * then grouped by boid and passed to HisCreateDataVersionHandler or HisDeleteVersionHandler, which
 * add the rows they touch to a shared save list that this class writes through helper. When fromOp
 * is set, rows that belong to the current operation are dropped from that save list, so only the
 * other affected rows are written here. Attachment copies are made last, from the id mappings
 * gathered in a HisModelAttachRelationInfo during handling.
 */
package kd.hr.hbp.business.service.history.core;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.service.history.core.handler.HisCreateDataVersionHandler;
import kd.hr.hbp.business.service.history.core.handler.HisDeleteVersionHandler;
import kd.hr.hbp.business.service.history.dao.HisModelCommonDao;
import kd.hr.hbp.business.service.history.util.HisModelCommonUtil;
import kd.hr.hbp.business.service.history.util.HisModelDataLogUtil;
import kd.hr.hbp.business.service.history.validate.HisModelApiValidateService;
import kd.hr.hbp.business.service.history.validate.HisModelCommonValidateService;
import kd.hr.hbp.business.service.history.validate.HisModelLineValidateService;
import kd.hr.hbp.business.service.timeline.util.TimeLineServiceUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.model.history.HisBoIdDataGroup;
import kd.hr.hbp.common.model.history.HisModelAttachInfo;
import kd.hr.hbp.common.model.history.HisModelAttachRelationInfo;
import kd.hr.hbp.common.model.history.HisModelEntityConfig;
import kd.hr.hbp.common.model.history.param.HisCreateVersionParam;
import kd.hr.hbp.common.model.history.param.HisCreateVersionReturnData;
import kd.hr.hbp.common.model.history.param.HisDeleteParam;
import kd.hr.hbp.common.model.history.param.HisDeleteReturnData;
import kd.hr.hbp.common.model.history.param.HisEffectVersionParam;
import kd.hr.hbp.common.model.history.param.HisEffectVersionReturnData;
import kd.hr.hbp.common.model.history.param.HisEnableDisableParam;
import kd.hr.hbp.common.model.history.param.HisEnableDisableReturnData;
import kd.hr.hbp.common.model.history.param.HisReviseParam;
import kd.hr.hbp.common.model.history.param.HisReviseReturnData;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * One instance serves one entity number. Today's date, the current user and the max end date are
 * fixed when the instance is built, so an instance kept past midnight still uses the earlier day.
 */
@SdkInternal
public class HisModelLineService implements IHisModelService, HisModelConstants {

    private static final Log LOGGER = LogFactory.getLog(HisModelLineService.class);

    private final String entityNumber;
    private final HisModelEntityConfig hisModelEntityConfig;
    /**
     * When true, the rows that came in through the current operation are neither saved nor
     * returned for saving by this class.
     */
    private final boolean fromOp;
    /**
     * When true, each public method runs the matching validate service before changing any data;
     * otherwise input is taken as already checked.
     */
    private final boolean fromAPI;
    private final HRBaseServiceHelper helper;
    /**
     * Upper bound of the timeline, used as the end date of open-ended versions.
     */
    private final Date maxEndDate = TimeLineServiceUtil.getMaxEffEndDate();
    private final HisModelApiValidateService validateService;
    private final HisModelLineValidateService lineValidateService = new HisModelLineValidateService();
    private final Date today;
    /**
     * Loaded with only its "number" field; passed on when building enable or disable data.
     */
    private final DynamicObject currentUser;

    public HisModelLineService(String entityNumber, HisModelEntityConfig hisModelEntityConfig, boolean fromOp, boolean fromAPI) {
        this.entityNumber = entityNumber;
        this.hisModelEntityConfig = hisModelEntityConfig;
        this.fromOp = fromOp;
        this.fromAPI = fromAPI;
        this.helper = new HRBaseServiceHelper(entityNumber);
        this.validateService = new HisModelApiValidateService(hisModelEntityConfig);
        this.today = HisModelCommonUtil.getToday();
        this.currentUser = UserServiceHelper.getCurrentUser("number");
    }

    /**
     * Marks each row as a temporary, non-current version with an empty hisversion, plus status "A"
     * and enable "1" where those fields exist. Timelines are not split and no other version is
     * touched, so the rows are saved as they are, and only when not fromOp.
     */
    @Override
    public HisCreateVersionReturnData createTempVersions(HisCreateVersionParam param) {
        LOGGER.info("HisModelLineService createTempVersions hisModelEntityConfig: {}", hisModelEntityConfig);
        HisCreateVersionReturnData returnData = new HisCreateVersionReturnData();
        HisModelGeneralService.getInstance().setNewDataIds(param.getDataList());
        if (fromAPI) {
            validateService.validateEntryBoID(param.getEntityNumber());
            validateService.validateTempVersions(param.getDataList(), returnData);
            // Overlap between the incoming temporary rows is checked only on the API path.
            lineValidateService.validateTempVersionsOverlapForAPI(param.getDataList(), returnData);
        }

        for (DynamicObject data : param.getDataList()) {
            data.set("iscurrentversion", Boolean.FALSE);
            data.set("hisversion", "");
            data.set("datastatus", HisModelDataStatusEnum.TEMP.getStatus());
            if (HisModelCommonUtil.hasStatusField(data)) {
                data.set("status", "A");
            }

            if (HisModelCommonUtil.hasEnableField(data)) {
                data.set("enable", "1");
            }
        }

        // Runs after the status fields are set, so the saved rows carry both the entry boids and
        // the temporary markers.
        HisModelGeneralService.getInstance().initEntryBoId(param.getDataList());

        if (!fromOp) {
            helper.save(param.getDataList().toArray(new DynamicObject[0]));
            LOGGER.info("HisModelLineService createDataVersions save data: {}", HisModelDataLogUtil.getHisModelDyLogStr(param.getDataList(), hisModelEntityConfig.getModelType()));
        }
        returnData.setDataList(param.getDataList());
        return returnData;
    }

    /**
     * Groups the new rows by boid and lets HisCreateDataVersionHandler fit each group into its
     * timeline. Neighbouring versions that must change are added to saveList along with the new
     * rows. All of them are saved in one call, then the attachments are copied.
     */
    @Override
    public HisCreateVersionReturnData createDataVersions(HisCreateVersionParam param) {
        LOGGER.info("HisModelLineService createDataVersions hisModelEntityConfig: {}", hisModelEntityConfig);
        HisCreateVersionReturnData returnData = new HisCreateVersionReturnData();
        HisModelGeneralService.getInstance().setNewDataIds(param.getDataList());
        if (fromAPI) {
            validateService.validateEntryBoID(param.getEntityNumber());
            validateService.validateCreateDataVersions(param.getDataList(), returnData);
        }

        HisModelGeneralService.getInstance().initEntryBoId(param.getDataList());

        // 根据 boid 分组，每组对应一个主数据
        List<HisBoIdDataGroup> hisBoIdDataGroups = HisModelGeneralService.getInstance().buildHisBoIdDataGroup(entityNumber, param.getDataList());
        // Validation results go into returnData; the method does not stop here and goes on with
        // the groups it has.
        lineValidateService.validateBoDataExist(hisBoIdDataGroups, returnData);
        // These ids are read before handling because the handler adds other rows to saveList, and
        // only the incoming rows are filtered out later.
        List<Long> currentOpDataIds = hisBoIdDataGroups.stream().flatMap(group -> group.getDataList().stream())
            .map(dy -> dy.getLong("id")).collect(Collectors.toList());
        List<DynamicObject> saveList = Lists.newArrayListWithCapacity(10);
        // 子单据附件复制与关联主数据id处理
        HisModelAttachRelationInfo attachRelationInfo = new HisModelAttachRelationInfo();

        HisCreateDataVersionHandler handler =
            new HisCreateDataVersionHandler(hisModelEntityConfig, maxEndDate, attachRelationInfo, helper, returnData);
        handler.handle(hisBoIdDataGroups, saveList);

        // 写日志
        HisModelCommonUtil.writeReviseLog("new", "change", saveList.stream().filter(dy -> !dy.getBoolean("iscurrentversion")).collect(Collectors.toList()).toArray(new DynamicObject[0]), null);

        // 过滤单据操作的数据
        if (fromOp) {
            // contains on a List makes this filter cost saveList size times incoming row count.
            saveList.removeIf(data -> currentOpDataIds.contains(data.getLong("id")));
        }

        if (!saveList.isEmpty()) {
            helper.save(saveList.toArray(new DynamicObject[0]));
            LOGGER.info("HisModelLineService createDataVersions save data: {}", HisModelDataLogUtil.getHisModelDyLogStr(saveList, hisModelEntityConfig.getModelType()));
        }
        // The returned rows come from the groups, so they reflect what the handler set on them,
        // not the raw input list.
        returnData.setDataList(hisBoIdDataGroups.stream().flatMap(group -> group.getDataList().stream()).collect(Collectors.toList()));

        // Must run after handle, which fills attachRelationInfo with the source-to-copy id pairs
        // used here.
        List<HisModelAttachInfo> attachments = HisModelAttachmentService.getInstance().copyAttachments(entityNumber, param.getHisModelAttachInfoList(), attachRelationInfo);
        returnData.setAttachInfoList(attachments);
        return returnData;
    }

    @Override
    public HisEnableDisableReturnData enableBo(HisEnableDisableParam param) {
        LOGGER.info("HisModelLineService enable hisModelEntityConfig: {}", hisModelEntityConfig);

        HisEnableDisableReturnData returnData = new HisEnableDisableReturnData();
        if (fromAPI) {
            validateService.validateEnableBo(param.getDataList(), returnData);
        }
        doEnableOrDisable(true, param, returnData);
        return returnData;
    }

    @Override
    public HisEnableDisableReturnData disableBo(HisEnableDisableParam param) {
        LOGGER.info("HisModelLineService disable hisModelEntityConfig: {}", hisModelEntityConfig);
        HisEnableDisableReturnData returnData = new HisEnableDisableReturnData();
        if (fromAPI) {
            // Unlike enable, disable validation also checks the operate date, which later becomes
            // the start date of the new version.
            validateService.validateDisableBo(param.getOperateDate(), param.getDataList(), returnData);
        }
        doEnableOrDisable(false, param, returnData);
        return returnData;
    }

    /**
     * Sorts each input row into one of three lists. A current-version row stands for the whole
     * business object, so every row with its boid is deleted. Non-current rows that are temporary
     * or discarded are deleted outright. Other non-current versions go to HisDeleteVersionHandler,
     * which may add neighbouring versions to saveList so the timeline stays without gaps.
     */
    @Override
    public HisDeleteReturnData deleteBo(HisDeleteParam param) {
        LOGGER.info("HisModelLineService delete hisModelEntityConfig: {}", hisModelEntityConfig);
        HisDeleteReturnData returnData = new HisDeleteReturnData();
        if (fromAPI) {
            HisModelCommonValidateService.getInstance().validateDeleteVersions(param.getDataList(), returnData);
            HisModelCommonValidateService.getInstance().validateDeleteBo(param.getDataList(), returnData);
        }

        List<DynamicObject> boDataList = Lists.newArrayListWithExpectedSize(param.getDataList().size());
        List<DynamicObject> notEffectVersionList = Lists.newArrayListWithExpectedSize(param.getDataList().size());
        List<DynamicObject> effectVersionList = Lists.newArrayListWithExpectedSize(param.getDataList().size());
        for (DynamicObject data : param.getDataList()) {
            if (data.getBoolean("iscurrentversion")) {
                boDataList.add(data);
                continue;
            }

            // 非当前版本，且是暂存或已废止的就直接物理删除掉
            if (HRStringUtils.equals(data.getString("datastatus"), HisModelDataStatusEnum.TEMP.getStatus())
                || HRStringUtils.equals(data.getString("datastatus"), HisModelDataStatusEnum.DISCARDED.getStatus())) {
                notEffectVersionList.add(data);
                continue;
            }

            effectVersionList.add(data);
        }

        if (!boDataList.isEmpty()) {
            List<Long> boIds = boDataList.stream().map(data -> data.getLong("boid")).collect(Collectors.toList());
            // Deletes by boid, which removes every version of those objects, including any also
            // listed for deletion by id below. Deleting an id twice in this way leaves nothing
            // behind.
            helper.deleteByFilter(new QFilter[]{new QFilter("boid", "in", boIds)});
        }

        List<DynamicObject> deleteVersions = Lists.newArrayListWithExpectedSize(param.getDataList().size());
        deleteVersions.addAll(new ArrayList<>(notEffectVersionList));

        List<DynamicObject> saveList = Lists.newArrayListWithExpectedSize(10);
        if (!effectVersionList.isEmpty()) {
            deleteVersions.addAll(new ArrayList<>(effectVersionList));
            // Must run before the versions are deleted by id, because the handler reads these rows
            // to adjust their neighbours in saveList.
            HisDeleteVersionHandler.getInstance().deleteVersionsForLine(hisModelEntityConfig, effectVersionList, saveList, maxEndDate);
        }

        // 删除版本
        if (!deleteVersions.isEmpty()) {
            List<Long> deleteVersionIds = deleteVersions.stream().map(data -> data.getLong("id")).collect(Collectors.toList());
            // Logged before the physical delete, while the row objects are still complete.
            HisModelCommonUtil.writeReviseLog("delete", "delete", deleteVersions.toArray(new DynamicObject[0]), null);
            helper.deleteByFilter(new QFilter[]{new QFilter("id", "in", deleteVersionIds)});
        }

        // 保存受影响的数据
        if (!saveList.isEmpty()) {
            // Saved after the delete, so the adjusted neighbours are written after the removed
            // versions are gone.
            helper.save(saveList.toArray(new DynamicObject[0]));
        }

        returnData.setDataList(param.getDataList());
        return returnData;
    }

    /**
     * Delegates entirely to HisModelReviseService with the fromAPI flag only; fromOp does not
     * affect revisions.
     */
    @Override
    public HisReviseReturnData reviseVersions(HisReviseParam hisReviseParam) {
        LOGGER.info("HisModelLineService reviseVersions hisModelEntityConfig: {}", hisModelEntityConfig);
        return HisModelReviseService.getInstance().reviseVersionOfShunt(hisReviseParam, fromAPI);
    }

    /**
     * Keeps only the rows in the TO_BE_EFFECT status, removing the others from the list the
     * parameter returns. Each kept row is set to EFFECTING and written back to the rows sharing
     * its boid. Both sets are saved together. This path has no fromAPI validation and no fromOp
     * filter.
     */
    public HisEffectVersionReturnData effectToBeEffectVersions(HisEffectVersionParam param) {
        HisEffectVersionReturnData returnData = new HisEffectVersionReturnData();

        // 过滤待生效的版本，确保版本待生效
        List<DynamicObject> toBeEffectVersions = param.getToBeEffectVersions();
        toBeEffectVersions.removeIf(version -> !HRStringUtils.equals(version.getString("datastatus"), HisModelDataStatusEnum.TO_BE_EFFECT.getStatus()));
        if (toBeEffectVersions.isEmpty()) {
            return returnData;
        }

        // A local helper built from the parameter's entity number hides the field, so loading and
        // saving here use that entity, not the one this instance was built for.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(param.getEntityNumber());
        Set<Long> boIds = toBeEffectVersions.stream().map(version -> version.getLong("boid")).collect(Collectors.toSet());
        DynamicObject[] boDyArray = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("boid", "in", boIds)});
        // If no row matches the boids, the method returns before any status changes, leaving the
        // versions as they were.
        if (boDyArray.length == 0) {
            return returnData;
        }
        List<DynamicObject> boDataList = Arrays.stream(boDyArray).collect(Collectors.toList());

        for (DynamicObject versionDy : toBeEffectVersions) {
            // The status is set before the back-write, so the back-write sees the versions as
            // EFFECTING.
            versionDy.set("datastatus", HisModelDataStatusEnum.EFFECTING.getStatus());
        }

        HisModelAttachRelationInfo attachRelationInfo = new HisModelAttachRelationInfo();
        HisVersionBackWriteService.getInstance().backWriteBatch(boDataList, toBeEffectVersions, attachRelationInfo, hisModelEntityConfig);
        // An empty source list is passed; only the mappings recorded during the back-write drive
        // the copies.
        List<HisModelAttachInfo> attachments = HisModelAttachmentService.getInstance().copyAttachments(param.getEntityNumber(), Collections.emptyList(), attachRelationInfo);
        returnData.setAttachInfoList(attachments);
        DynamicObjectCollection saveCol = new DynamicObjectCollection();
        saveCol.addAll(boDataList);
        saveCol.addAll(toBeEffectVersions);
        helper.save(saveCol);
        return returnData;
    }

    /**
     * Builds one group per business object holding the single row to change. If
     * getEnableOrDisableData returns null, only the enable flag on the main row is changed and
     * that row goes straight into saveList without a group. A non-current row is made into a new
     * effective version before HisCreateDataVersionHandler fits each group into its timeline.
     */
    private void doEnableOrDisable(boolean isEnable, HisEnableDisableParam param, HisEnableDisableReturnData returnData) {

        List<HisBoIdDataGroup> hisBoIdDataGroups = Lists.newArrayListWithExpectedSize(param.getDataList().size());
        // One id is reserved per input row and picked by position. With three rows, row 1 uses
        // ids[1] only if it needs a new version; unused ids are simply dropped.
        long[] ids = ORM.create().genLongIds(entityNumber, param.getDataList().size());
        HisModelAttachRelationInfo attachRelationInfo = new HisModelAttachRelationInfo();
        List<DynamicObject> saveList = Lists.newArrayListWithCapacity(10);
        Map<Long, String> boEnableMap = HisModelCommonDao.queryBoEnableMap(param.getEntityNumber(), param.getDataList());
        // One timestamp for the whole batch, while the date fields use today, which is fixed in
        // the constructor.
        Date now = new Date();
        for (int i = 0; i < param.getDataList().size(); i++) {

            DynamicObject boData = param.getDataList().get(i);
            HisBoIdDataGroup boIdDataGroup = new HisBoIdDataGroup();
            boIdDataGroup.setBoData(boData);
            boIdDataGroup.setBoId(boData.getLong("id"));

            DynamicObject operateData = HisModelGeneralService.getInstance().getEnableOrDisableData(boData, boEnableMap, now, currentUser, helper);
            if (operateData == null) {
                boData.set("enable", isEnable ? "1" : "0");
                saveList.add(boData);

            } else {

                if (!operateData.getBoolean("iscurrentversion")) {
                    // 非当前版本时生成新的生效版本
                    operateData.set("id", ids[i]);
                    Date operateDate = param.getOperateDate();
                    // With no operate date given, the new version starts on today.
                    if (operateDate == null) {
                        operateDate = today;
                    }
                    operateData.set("bsed", operateDate);
                    if (!isEnable) {
                        // On disable the new version is left open until the max end date.
                        operateData.set("bsled", maxEndDate);
                    }
                    HisModelGeneralService.getInstance().initNewEffectVersion(operateData, boData.getLong("id"), false, today, maxEndDate);

                    // 子单据附件复制与关联主数据id处理
                    HisModelAttachmentService.getInstance().recordCopyDataIdMap(boData, operateData, attachRelationInfo);
                }

                operateData.set("enable", isEnable ? "1" : "0");
                // Each group holds exactly one row, the one whose enable flag changes.
                boIdDataGroup.setDataList(Stream.of(operateData).collect(Collectors.toList()));
                hisBoIdDataGroups.add(boIdDataGroup);
            }
        }

        HisModelGeneralService.getInstance().initEntryBoId(hisBoIdDataGroups.stream().flatMap(hisBoIdDataGroup -> hisBoIdDataGroup.getDataList().stream()).collect(Collectors.toList()));
        // Loads the existing timeline rows into the groups; the handler needs them to split or
        // close neighbouring versions.
        HisModelGeneralService.getInstance().queryTimeLineDataAndSetHisBoIdDataGroup(entityNumber, hisBoIdDataGroups);
        // These are the ids of the input main rows. Under fromOp they are filtered out, including
        // main rows added directly to saveList in the null case above.
        List<Long> currentOpDataIds = param.getDataList().stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        HisCreateDataVersionHandler handler =
            new HisCreateDataVersionHandler(hisModelEntityConfig, maxEndDate, attachRelationInfo, helper, returnData);
        handler.handle(hisBoIdDataGroups, saveList);

        // 过滤单据操作的数据
        if (fromOp) {
            saveList.removeIf(data -> currentOpDataIds.contains(data.getLong("id")));
        }

        if (!saveList.isEmpty()) {
            helper.save(saveList.toArray(new DynamicObject[0]));
        }

        returnData.setDataList(param.getDataList());

        // Passes null rather than an empty list for the source attachments, unlike
        // effectToBeEffectVersions; the copies come only from attachRelationInfo.
        List<HisModelAttachInfo> attachments = HisModelAttachmentService.getInstance().copyAttachments(entityNumber, null, attachRelationInfo);
        returnData.setAttachInfoList(attachments);
    }
}
