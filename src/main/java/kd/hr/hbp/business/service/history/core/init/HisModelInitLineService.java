/*
 * Deletes versions of a history model whose versions form one unbroken, non-overlapping timeline
 * per business object. deleteDataVersions validates the request, lets doDeleteVersions repair each
 * affected timeline into saveList, saves those rows and then deletes every requested id. Repairs
 * happen only when a deleted version was effective or pending. Each bo's remaining versions are
 * stretched to close the gap, the last one is extended to the maximum end date and statuses are
 * recomputed against today. If no current version remains, one is chosen and written back onto the
 * bo data.
 */
package kd.hr.hbp.business.service.history.core.init;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.service.history.core.HisModelGeneralService;
import kd.hr.hbp.business.service.history.core.HisVersionBackWriteService;
import kd.hr.hbp.business.service.history.util.HisModelCommonUtil;
import kd.hr.hbp.business.service.history.validate.HisModelInitValidatorService;
import kd.hr.hbp.business.service.timeline.util.TimeLineServiceUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.model.history.HisBoIdDataGroup;
import kd.hr.hbp.common.model.history.HisModelAttachRelationInfo;
import kd.hr.hbp.common.model.history.HisModelEntityConfig;
import kd.hr.hbp.common.model.history.param.HisDeleteParam;
import kd.hr.hbp.common.model.history.param.HisDeleteReturnData;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * @Description 历史业务模型初始化服务-单线，无重叠
 */
@SdkInternal
public class HisModelInitLineService implements IHisModelInitService, HisModelConstants {

    private final String entityNumber;

    private final HisModelEntityConfig hisModelEntityConfig;

    /**
     * Computed once in the constructor and used as the open end of the last version on a timeline.
     */
    private final Date maxEndDate;

    private final HisModelInitValidatorService validator = new HisModelInitValidatorService();

    private final Date today;

    public HisModelInitLineService(String entityNumber, HisModelEntityConfig hisModelEntityConfig) {
        this.entityNumber = entityNumber;
        this.hisModelEntityConfig = hisModelEntityConfig;

        this.maxEndDate = TimeLineServiceUtil.getMaxEffEndDate();
        this.today = HisModelCommonUtil.getToday();
    }

    @Override
    public HisDeleteReturnData deleteDataVersions(HisDeleteParam param) {
        HisDeleteReturnData returnData = new HisDeleteReturnData();
        List<DynamicObject> dataList = param.getDataList();
        if (dataList == null || dataList.isEmpty()) {
            return returnData;
        }
        validator.validateDeleteVersions(dataList, returnData);
        // Checked again after validation, so nothing is saved or deleted when the list is empty at
        // this point.
        if (!dataList.isEmpty()) {
            List<DynamicObject> saveList = Lists.newArrayListWithCapacity(10);
            doDeleteVersions(param.getEntityNumber(), dataList, saveList);

            HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
            if (!saveList.isEmpty()) {
                // Adjusted neighbours and bo data are saved before the delete. The delete covers
                // every id in dataList, including versions in other statuses that triggered no
                // repair.
                helper.save(saveList.toArray(new DynamicObject[0]));
            }
            helper.delete(dataList.stream().map(data -> data.getLong("id")).toArray());
        }

        return returnData;
    }

    private void doDeleteVersions(String entityNumber, List<DynamicObject> dataList, List<DynamicObject> saveList) {
        // 只筛选生效或者待生效数据
        List<DynamicObject> effectVersions = dataList.stream().filter(data ->
                HRStringUtils.equals(data.getString("datastatus"), HisModelDataStatusEnum.EFFECTING.getStatus())
                        || HRStringUtils.equals(data.getString("datastatus"), HisModelDataStatusEnum.TO_BE_EFFECT.getStatus())
        ).collect(Collectors.toList());
        if (effectVersions.isEmpty()) {
            return;
        }

        // 按主数据分组，获取时间轴上的版本
        List<HisBoIdDataGroup> hisBoIdDataGroups = HisModelGeneralService.getInstance().buildHisBoIdDataGroup(entityNumber, effectVersions);
        // 逐个主数据处理删除后的时间轴
        for (HisBoIdDataGroup hisBoIdDataGroup : hisBoIdDataGroups) {
            DynamicObject boData = hisBoIdDataGroup.getBoData();
            List<DynamicObject> batchData = hisBoIdDataGroup.getDataList();
            List<DynamicObject> versions = hisBoIdDataGroup.getTimeLineList();
            deleteVersionHandler(boData, batchData, versions, saveList);
        }
    }

    /**
     * 删除版本处理
     *
     * @param boData    主数据
     * @param batchData 需要删除的版本数据
     * @param versions  时间轴上存留的版本数据
     * @param saveList  需要保存的数据
     */
    private void deleteVersionHandler(DynamicObject boData, List<DynamicObject> batchData,
            List<DynamicObject> versions, List<DynamicObject> saveList) {
        // 移除需要删除的数据
        List<Long> removeVersionIds = batchData.stream().map(data -> data.getLong("id")).collect(Collectors.toList());
        // Strips the versions being deleted from the timeline list so the loop below sees only
        // versions that remain.
        versions.removeIf(version -> removeVersionIds.contains(version.getLong("id")));
        // 删除后无剩余版本
        if (versions.isEmpty()) {
            return;
        }
        boolean hasCurrentVersion = versions.stream().anyMatch(version -> version.getBoolean("iscurrentversion"));
        // 获取当天日期，循环中共用
        Date today = HisModelCommonUtil.getToday();
        DynamicObject newCurrentVersion = null;
        // Relies on versions being in timeline order, since each one is stitched to its successor.
        // Example: A runs 1 Jan to 31 Mar, B 1 Apr to 30 Jun, C 1 Jul to max. Deleting B leaves A
        // and C, so A's bsled becomes 30 Jun (C's bsed minus one day). C already ends at max, so
        // only A goes to saveList.
        for (int i = 0; i < versions.size(); i++) {
            DynamicObject before = versions.get(i);
            Date beforeEndDate = before.getDate("bsled");
            // 如果是最后一个版本，则结束日期调整为最大日期
            if (i == versions.size() - 1) {
                if (beforeEndDate.getTime() != maxEndDate.getTime()) {
                    before.set("bsled", maxEndDate);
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
            // 更新数据状态
            HisModelGeneralService.getInstance().updateDataStatus(before, today);
            // 判断是否是现任版本
            if (!hasCurrentVersion) {
                // The loop keeps overwriting, so when several versions cover today the last one
                // wins.
                if (before.getDate("bsed").getTime() <= today.getTime() && before.getDate("bsled").getTime() >= today.getTime()) {
                    newCurrentVersion = before;
                }
            }
        }
        // 没有现任版本则变更为当前版本为现任
        if (!hasCurrentVersion) {
            if (newCurrentVersion == null) {
                // When no remaining version covers today, the earliest one in the list becomes
                // current.
                newCurrentVersion = versions.get(0);
            }
            HisModelAttachRelationInfo attachRelationInfo = new HisModelAttachRelationInfo();
            // Maps the chosen version id to the bo id so the write-back can carry attachment
            // relations from the version over to the bo data.
            attachRelationInfo.buildCopyDataIdMap(newCurrentVersion.getLong("id"), new Long[]{boData.getLong("id")});
            HisVersionBackWriteService.getInstance().backWrite(boData, newCurrentVersion, attachRelationInfo, hisModelEntityConfig);
            TimeLineServiceUtil.addListNoRepeat(boData, saveList);
        }
    }

}
