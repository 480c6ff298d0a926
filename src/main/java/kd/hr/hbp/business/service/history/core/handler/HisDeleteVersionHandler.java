/*
 * Deletes history versions in one of two ways. For line-model entities, doDeleteLineVersion takes
 * the deleted versions out of each BO's timeline, stretches the remaining end dates to close gaps,
 * refreshes statuses and, when no current version is left, back-writes one to the BO. For other
 * entities, rows are deleted directly after effecting versions are refused.
 * validateDeleteEffectVersions is a separate reference check that drops versions still referenced
 * elsewhere. A single lazily created instance is shared, and it keeps no per-call state.
 */
package kd.hr.hbp.business.service.history.core.handler;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.history.core.HisModelGeneralService;
import kd.hr.hbp.business.service.history.core.HisVersionBackWriteService;
import kd.hr.hbp.business.service.history.util.HisModelCommonUtil;
import kd.hr.hbp.business.service.history.validate.HisModelCommonValidateService;
import kd.hr.hbp.business.service.timeline.util.TimeLineServiceUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.model.history.HisBoIdDataGroup;
import kd.hr.hbp.common.model.history.HisModelAttachRelationInfo;
import kd.hr.hbp.common.model.history.HisModelEntityConfig;
import kd.hr.hbp.common.model.history.param.HisDeleteReturnData;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * history delete version handler
 *
 */
@SdkInternal
public class HisDeleteVersionHandler implements HisModelConstants {
    private static final Log LOGGER = LogFactory.getLog(HisDeleteVersionHandler.class);
    /**
     * volatile together with the double check in getInstance means threads that skip the lock
     * still see a fully constructed instance.
     */
    private volatile static HisDeleteVersionHandler service = null;

    public static HisDeleteVersionHandler getInstance(){
        if(service==null) {
            synchronized (HisDeleteVersionHandler.class) {
                if(service==null) {
                    service = new HisDeleteVersionHandler();
                }
            }
        }
        return service;
    }

    /**
     * delete and change version for entry line
     * @param dataList original data list
     * @param saveList save list
     * @param maxDate max date
     */
    public void deleteVersionsForLine(HisModelEntityConfig hisModelEntityConfig, List<DynamicObject> dataList,
                                      List<DynamicObject> saveList, Date maxDate) {
        // Only effecting and to-be-effective versions change a timeline; other entries of dataList
        // are not handled by this method.
        List<DynamicObject> effectVersions = dataList.stream()
                .filter(data -> HRStringUtils.equals(data.getString("datastatus"), HisModelDataStatusEnum.EFFECTING.getStatus()) ||
                        HRStringUtils.equals(data.getString("datastatus"), HisModelDataStatusEnum.TO_BE_EFFECT.getStatus()))
                .collect(Collectors.toList());
        if (!effectVersions.isEmpty()) {
            // Grouping by BO gives, for each BO, its deleted versions, its BO row and its full
            // timeline.
            List<HisBoIdDataGroup> hisBoIdDataGroups = HisModelGeneralService.getInstance()
                    .buildHisBoIdDataGroup(hisModelEntityConfig.getEntityNumber(), effectVersions);
            for (HisBoIdDataGroup hisBoIdDataGroup : hisBoIdDataGroups) {
                DynamicObject boData = hisBoIdDataGroup.getBoData();
                List<DynamicObject> batchData = hisBoIdDataGroup.getDataList();
                List<DynamicObject> versions = hisBoIdDataGroup.getTimeLineList();
                doDeleteLineVersion(boData, batchData, versions, saveList, maxDate, hisModelEntityConfig);
            }
        }
    }

    /**
     * delete version for non entry line
     *
     * @param dataList original data list
     */
    public void deleteVersionsForNonLine(String entityNumber, List<DynamicObject> dataList,
                                         HisDeleteReturnData returnData) {
        // An empty list does nothing.
        if (!dataList.isEmpty()) {
            // remove effecting versions, they must not be deleted
            dataList.removeIf(data -> !validateDeleteCurrentVersion(data, returnData));
            if (!dataList.isEmpty()) {
                HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
                // The remaining versions are deleted by id in one call.
                helper.delete(dataList.stream().map(data -> data.getLong("id")).toArray());
            }
        }
    }

    /**
     * delete line version
     *
     * @param boData    boData
     * @param batchData   delete list
     * @param versions      all version data
     * @param saveList      save list
     * @param maxDate       max end date
     */
    private void doDeleteLineVersion(DynamicObject boData, List<DynamicObject> batchData,
                                     List<DynamicObject> versions, List<DynamicObject> saveList,
                                     Date maxDate, HisModelEntityConfig hisModelEntityConfig) {
        List<Long> removeVersionIds = batchData.stream()
                .map(data -> data.getLong("id"))
                .collect(Collectors.toList());
        // The deleted versions leave the timeline; if none remain, the BO row is left untouched.
        versions.removeIf(version -> removeVersionIds.contains(version.getLong("id")));
        if (versions.isEmpty()) {
            return;
        }
        // Only a remaining version flagged as current prevents choosing a new current version
        // below.
        boolean hasCurrentVersion = versions.stream().anyMatch(version -> version.getBoolean("iscurrentversion"));
        Date today = HisModelCommonUtil.getToday();
        DynamicObject newCurrentVersion = null;
        // update all versions data status
        for (int i = 0; i < versions.size(); i++) {
            DynamicObject before = versions.get(i);
            Date beforeEndDate = before.getDate("bsled");
            if (i == versions.size() - 1) {
                // last version ends at the max date
                if (beforeEndDate.getTime() != maxDate.getTime()) {
                    before.set("bsled", maxDate);
                    TimeLineServiceUtil.addListNoRepeat(before, saveList);
                }
            } else {
                DynamicObject after = versions.get(i + 1);
                Date afterStartDate = HRDateTimeUtils.addDay(after.getDate("bsed"), -1L);
                if (beforeEndDate.getTime() != afterStartDate.getTime()) {
                    before.set("bsled", afterStartDate);
                    TimeLineServiceUtil.addListNoRepeat(before, saveList);
                }
            }
            // Status is recomputed for every remaining version against today.
            HisModelGeneralService.getInstance().updateDataStatus(before, today);
            // before is the current version
            if (!hasCurrentVersion && before.getDate("bsed").getTime() <= today.getTime()
                    && before.getDate("bsled").getTime() >= today.getTime()) {
                newCurrentVersion = before;
            }
        }
        // if all versions don't have current,use first record as current
        if (!hasCurrentVersion) {
            // When no remaining version covers today, the earliest one is used.
            if (newCurrentVersion == null) {
                newCurrentVersion = versions.get(0);
            }
            HisModelAttachRelationInfo attachRelationInfo = new HisModelAttachRelationInfo();
            // Maps the new current version's id to the BO id so that the back-write carries
            // attachments onto the BO.
            attachRelationInfo.buildCopyDataIdMap(newCurrentVersion.getLong("id"), new Long[]{boData.getLong("id")});
            HisVersionBackWriteService.getInstance().backWrite(boData, newCurrentVersion, attachRelationInfo, hisModelEntityConfig);
            TimeLineServiceUtil.addListNoRepeat(boData, saveList);
        }
    }

    /**
     * validate delete effect version
     *
     * @param dataList  dataList
     * @param returnData return data
     */
    public void validateDeleteEffectVersions(List<DynamicObject> dataList, HisDeleteReturnData returnData) {
        // Expects a non-empty list of one basedata entity type, since the type comes from the
        // first entry and is cast.
        IDataEntityType dataEntityType = dataList.get(0).getDataEntityType();
        BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
        Map<Object, BaseDataCheckRefrenceResult> checkResult =
                checker.checkRef((BasedataEntityType) dataEntityType,
                        dataList.stream().map(data -> data.getLong("id")).toArray());
        if (checkResult == null || checkResult.isEmpty()) {
            return;
        }
        // Collectors.toMap throws IllegalStateException if dataList holds the same id twice.
        Map<Long, DynamicObject> dataMap =
                dataList.stream().collect(Collectors.toMap(data -> data.getLong("id"), Function.identity()));
        // Shared across messages so that each referencing entity type is looked up once.
        Map<String, MainEntityType> entityTypeMap = Maps.newHashMapWithExpectedSize(16);
        checkResult.forEach((id, refResult) -> {
            if (refResult.isRefence()) {
                returnData.addFailMsg((Long) id, buildRefMessage(refResult, entityTypeMap));
                returnData.addFailData(dataMap.get(id));
            }
        });
        // Also removes any entry whose id already has a failure message in returnData from an
        // earlier check.
        dataList.removeIf(data -> returnData.getFailMsg().containsKey(data.getLong("id")));
    }

    public boolean validateDeleteCurrentVersion(DynamicObject version, HisDeleteReturnData returnData) {
        // Effecting versions are refused: a localized message and the version go into returnData,
        // and false tells the caller to drop it.
        if (HRStringUtils.equals(version.getString("datastatus"), HisModelDataStatusEnum.EFFECTING.getStatus())) {
            long id = version.getLong("id");
            returnData.addFailMsg(id, ResManager.loadKDString(
                    "不允许删除与BO关联的版本数据。",
                    "HisModelInitValidatorService_3",
                    "hrmp-hbp-business", new Object[0]));
            returnData.addFailData(version);
            return false;
        }
        return true;
    }

    /**
     * Fills the localized template with the referencing bill name and field name resolved by the
     * common validate service.
     */
    private String buildRefMessage(BaseDataCheckRefrenceResult refResult, Map<String, MainEntityType> entityTypeMap) {
        Map<String, String> refMessageFieldMap =
                HisModelCommonValidateService.getInstance().getRefMessageFieldMap(refResult, entityTypeMap);
        return String.format(
                ResManager.loadKDString(
                        "“%1$s”的字段“%2$s”引用了此版本数据，无法删除。",
                        "HisDeleteVersionHandler_1",
                        "hrmp-hbp-business", new Object[0]),
                refMessageFieldMap.get("billName"), refMessageFieldMap.get("fieldName"));
    }
}
