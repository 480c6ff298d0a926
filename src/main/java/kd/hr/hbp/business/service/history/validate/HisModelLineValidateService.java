/*
 * Validates versioned records before they are created, saved or disabled, reporting failures
 * either into a return-data object (fail list plus a per-id message through HisModelValidateUtil)
 * or into an id-to-message map. Date checks read the "bsed" start and "bsled" end fields of one
 * version. Existence and disable checks work on batches and remove rejected entries from the
 * caller's list, so later steps see only passing data. The two temp-version overlap checks share
 * one private routine that loads every temp timeline for the affected boids through
 * HisModelCommonDao and compares ranges pairwise. The disable checks share one query of versions
 * still in force on or after the disable date.
 */
package kd.hr.hbp.business.service.history.validate;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.history.dao.HisModelCommonDao;
import kd.hr.hbp.business.service.history.util.HisModelDataLogUtil;
import kd.hr.hbp.business.service.history.util.HisModelValidateUtil;
import kd.hr.hbp.business.service.timeline.util.TimeLineServiceUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.constants.history.HisModelTypeEnum;
import kd.hr.hbp.common.model.history.HisBoIdDataGroup;
import kd.hr.hbp.common.model.history.param.HisBaseReturnData;
import kd.hr.hbp.common.model.history.param.HisCreateVersionReturnData;
import kd.hr.hbp.common.model.history.param.HisEnableDisableReturnData;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 多版本动态实体校验类，包含基础校验 + 多版本特殊校验
 */
@SdkInternal
public class HisModelLineValidateService implements HisModelConstants {
    /**
     * Used only for debug output of rejected data together with the data it was compared against.
     */
    private static final Log LOGGER = LogFactory.getLog(HisModelLineValidateService.class);

    /**
     * 校验生效日期非空，且生效日期、失效日期无逻辑性错误
     *
     * @param version
     * @param returnData
     * @return
     */
    public boolean validateDate(final DynamicObject version, HisBaseReturnData returnData) {
        // Both checks always run, but a null start yields only one message, because
        // validateDateRange passes any range where either date is null.
        boolean result = true;

        final long id = version.getLong("id");

        String errorMsg = validateStartDateNull(version);
        if (errorMsg != null) {
            HisModelValidateUtil.addErrorMsg(returnData, id, errorMsg);
            result = false;
        }

        errorMsg = validateDateRange(version);
        if (errorMsg != null) {
            HisModelValidateUtil.addErrorMsg(returnData, id, errorMsg);
            result = false;
        }
        return result;
    }

    /**
     * 校验实体表数据是否存在
     *
     * @param hisBoIdDataGroups 通过boId分组后的版本数据组。entry<boId,List <DynamicObject>>
     * @param returnData        返回结果数据。
     */
    public void validateBoDataExist(final List<HisBoIdDataGroup> hisBoIdDataGroups,
                                    final HisCreateVersionReturnData returnData) {

        // An explicit iterator lets groups be removed while walking, so afterwards the caller's
        // list holds only groups whose current data exists.
        Iterator<HisBoIdDataGroup> iterator = hisBoIdDataGroups.iterator();
        while (iterator.hasNext()) {
            HisBoIdDataGroup hisBoIdDataGroup = iterator.next();

            DynamicObject boData = hisBoIdDataGroup.getBoData();

            if (boData == null) {
                // 校验当前数据是否存在，不存在则添加到错误数据和日志
                for (DynamicObject data : hisBoIdDataGroup.getDataList()) {
                    // Every version in a group without current data fails, each with its own
                    // message keyed by its own id.
                    returnData.addFailData(data);
                    HisModelValidateUtil.addErrorMsg(returnData, data.getLong("id"),
                            ResManager.loadKDString("版本的当前数据不存在，请检查。","HisModelLineValidateService_5", "hrmp-hbp-business", new Object[0]));
                }
                iterator.remove();
            }
        }
    }

    /**
     * 校验生效日期是否为空
     *
     * @param version 版本数据
     * @return 错误信息。
     */
    public String validateStartDateNull(final DynamicObject version) {
        // Null means the check passed; callers treat any non-null result as the error text to
        // report.
        final Date startDate = version.getDate("bsed");
        if (startDate == null) {
            return ResManager.loadKDString("版本数据的生效日期不能为空。","HisModelLineValidateService_1", "hrmp-hbp-business", new Object[0]);
        }
        return null;
    }

    /**
     * 操作场景：校验生效日期是否为空
     *
     * @param version 版本数据
     * @return 错误信息。
     */
    public String validateStartDateNullForOp(final DynamicObject version) {
        // Same test as validateStartDateNull; only the message text differs, worded for the
        // operation scenario.
        final Date startDate = version.getDate("bsed");
        if (startDate == null) {
            return ResManager.loadKDString("请填写生效日期。","HisModelLineValidateService_9", "hrmp-hbp-business", new Object[0]);
        }
        return null;
    }

    /**
     * 验证生效日期和失效日期是否合理
     *
     * @param version 版本数据
     * @return 错误信息。
     */
    public String validateDateRange(final DynamicObject version) {
        final Date startDate = version.getDate("bsed");
        final Date endDate = version.getDate("bsled");

        // Because before is strict, equal start and end dates pass; e.g. start on day 10 with end
        // on day 9 fails, while end on day 10 passes.
        if (endDate != null && startDate != null && endDate.before(startDate)) {
            return ResManager.loadKDString("生效日期不能大于失效日期。","HisModelLineValidateService_2", "hrmp-hbp-business", new Object[0]);
        }
        return null;
    }

    /**
     * 校验插入版本数据与已有版本数据是否连续。
     *
     * @param data       插入的历史数据。
     * @param timelineDys 历史数据所在的 timeline 时间轴
     * @return 校验结果
     */
    public boolean validateDateContinues(DynamicObject data, List<DynamicObject> timelineDys, HisBaseReturnData returnData) {
        // An empty timeline has nothing to join to, so any range passes. Index 0 is treated as the
        // earliest version, so the list must be ordered by start date, and the data's end date
        // must be non-null because getTime is called on it.
        if (timelineDys.isEmpty()) {
            return true;
        }

        // 历史数据的时间轴上，第一条版本数据
        DynamicObject firstVersion = timelineDys.get(0);

        // 第一条版本数据的生效日期
        Date firstVersionStartDate = firstVersion.getDate("bsed");

        // 插入的历史数据的失效日期
        Date endDate = data.getDate("bsled");

        // 失效日期早于第一条版本生效日期的前一天，必然会有断档，直接校验不通过
        if (endDate.getTime() < firstVersionStartDate.getTime() &&
                endDate.getTime() != HRDateTimeUtils.addDays(-1, firstVersionStartDate).getTime()) {

            // Reached only when the new end falls before the first start and is not exactly the
            // day before it; e.g. with a first start on day 10, an end on day 9 passes, an end on
            // day 8 fails, and an end on or after day 10 is not rejected by this check.
            returnData.addFailData(data);

            long dataId = data.getLong("id");
            String errorMsg = ResManager.loadKDString("变更失败，变更有效期与当前数据的有效期不连续。","HisModelLineValidateService_3", "hrmp-hbp-business", new Object[0]);
            HisModelValidateUtil.addErrorMsg(returnData, dataId, errorMsg);

            // 错误日志
            String dataLogStr = HisModelDataLogUtil.getHisModelDyLogStr(data, HisModelTypeEnum.NO_INTERRUPTION_NO_OVERLAP);
            // The whole timeline is logged alongside the rejected data so the gap can be seen in
            // the debug output.
            String timelineDysLogStr = HisModelDataLogUtil.getHisModelDyLogStr(timelineDys, HisModelTypeEnum.NO_INTERRUPTION_NO_OVERLAP);
            LOGGER.debug("validateDateContinues errorMsg: {}, errorData: {}, timelineDys: {}",
                    errorMsg, dataLogStr, timelineDysLogStr);

            return false;
        }

        return true;
    }

    /**
     * 校验数据的禁用时间是否早于生效日期。
     *
     * @param disableDate
     * @param data
     * @return
     */
    public String validateDisableDate(final Date disableDate, final DynamicObject data) {
        // The data's start date must be set. Disabling on the start date itself passes, because
        // the comparison is strict.
        if (disableDate.getTime() < data.getDate("bsed").getTime()) {
            String startDateStr = HRDateTimeUtils.formatDate(data.getDate("bsed"));
            return String.format(ResManager.loadKDString("禁用失败，禁用日期早于此数据的生效日期：%s。","HisModelLineValidateService_4", "hrmp-hbp-business", new Object[0]), startDateStr);
        }
        return null;
    }

    /**
     * 校验版本数据是否可以禁用，返回结果数据里添加无法禁用的数据及提示语
     *
     * @param disableDate 禁用日期
     * @param boDataList  版本数据列表
     * @param returnData  返回结果数据
     */
    public void validateDisable(Date disableDate, List<DynamicObject> boDataList,
                                HisEnableDisableReturnData returnData) {

        // Formatted once and reused in every failure message of this call.
        String disableDateStr = HRDateTimeUtils.formatDate(disableDate);

        // Only boids that still have an effecting or to-be-effective version covering the disable
        // date, or starting after it, appear as keys.
        Map<Long, List<DynamicObject>> enabledVersionMap = getEnabledVersionMap(disableDate, boDataList);

        for (DynamicObject boData : boDataList) {
            long id = boData.getLong("id");

            // Each element's own id is looked up as a boid; no qualifying version means nothing is
            // left to disable, so the element fails.
            if (enabledVersionMap.get(id) == null) {
                returnData.addFailData(boData);

                HisModelValidateUtil.addErrorMsg(returnData, id,
                        String.format(ResManager.loadKDString("数据已在%s之后被禁用。","HisModelLineValidateService_5", "hrmp-hbp-business", new Object[0]),
                                disableDateStr));
            }
        }

        // Ids come from the whole fail list, so data failed earlier on the same returnData is also
        // removed from boDataList.
        List<Long> failDataIds = returnData.getFailDataList().stream()
                .map(data -> data.getLong("id"))
                .collect(Collectors.toList());
        boDataList.removeIf(version -> failDataIds.contains(version.getLong("id")));
    }

    /**
     * 校验版本数据是否可以禁用，返回结果数据里添加无法禁用的数据及提示语
     *
     * @param disableDate 禁用日期
     * @param boDataList  版本数据列表
     * @param errorMsgMap 返回结果数据
     */
    public void validateDisable(Date disableDate, List<DynamicObject> boDataList, Map<Long, String> errorMsgMap) {

        String disableDateStr = HRDateTimeUtils.formatDate(disableDate);

        // Unlike the other overload, boDataList is left untouched and failures go only into
        // errorMsgMap.
        Map<Long, List<DynamicObject>> enabledVersionMap = getEnabledVersionMap(disableDate, boDataList);

        for (DynamicObject boData : boDataList) {
            long id = boData.getLong("id");

            List<DynamicObject> allVersions = enabledVersionMap.get(id);
            // A boid with no qualifying version gets no message here; the error is raised only
            // when versions exist and none has enable equal to "1".
            if (allVersions != null && allVersions.stream()
                    .noneMatch(version -> "1".equals(version.getString("enable")))) {

                errorMsgMap.put(id,
                        String.format(ResManager.loadKDString("数据已在%s之后被禁用。","HisModelLineValidateService_6", "hrmp-hbp-business", new Object[0]),
                                disableDateStr));
            }
        }
    }

    /**
     * 校验多条数据的维度相同情况下，是否有“暂存”时间冲突。
     *
     * @param tempVersions 待校验的所有“暂存”状态数据。
     */
    public void validateTempVersionsOverlapForOp(List<DynamicObject> tempVersions, Map<Long, String> errorMsgMap) {

        // The shared routine also trims and fills in the caller's tempVersions list, so the list
        // differs after this call.
        List<DynamicObject> errorDys = this.getTempVersionsOverlapErrorDys(tempVersions);
        if (errorDys.isEmpty()) {
            return;
        }

        // Every flagged version gets the same message, replacing any earlier entry for its id in
        // the map.
        String errorMsg = ResManager.loadKDString("保存失败，与已有“暂存”数据版本的生/失效日期重叠。","HisModelLineValidateService_7", "hrmp-hbp-business", new Object[0]);
        for (DynamicObject errorDy : errorDys) {
            errorMsgMap.put(errorDy.getLong("id"), errorMsg);
        }

        // 错误日志
        String dataLogStr = HisModelDataLogUtil.getHisModelDyLogStr(errorDys, HisModelTypeEnum.NO_INTERRUPTION_NO_OVERLAP);
        LOGGER.debug("validateTempVersions errorMsg: {}, errorData: {}", errorMsg, dataLogStr);
    }

    /**
     * 校验多条数据的维度相同情况下，是否有“暂存”时间冲突。
     *
     * @param tempVersions 待校验的所有“暂存”状态数据。
     */
    public void validateTempVersionsOverlapForAPI(List<DynamicObject> tempVersions, HisBaseReturnData returnData) {

        // Same detection as the operation variant, but results go into returnData as fail data
        // plus messages.
        List<DynamicObject> errorDys = this.getTempVersionsOverlapErrorDys(tempVersions);
        if (errorDys.isEmpty()) {
            return;
        }

        String errorMsg = ResManager.loadKDString("保存失败，与已有“暂存”数据版本的生/失效日期重叠。","HisModelLineValidateService_8", "hrmp-hbp-business", new Object[0]);
        for (DynamicObject errorDy : errorDys) {
            returnData.addFailData(errorDy);
            HisModelValidateUtil.addErrorMsg(returnData, errorDy.getLong("id"), errorMsg);
        }

        // 错误日志
        String dataLogStr = HisModelDataLogUtil.getHisModelDyLogStr(errorDys, HisModelTypeEnum.NO_INTERRUPTION_NO_OVERLAP);
        LOGGER.debug("validateTempVersions errorMsg: {}, errorData: {}", errorMsg, dataLogStr);
    }

    /**
     * 校验多条数据暂存状态数据，维度相同情况下，是否有“暂存”时间冲突。
     * 原理是：查询出该实体的所有“暂存”时间轴，如果所有时间轴上的生/失效时间，与当前保存的“暂存”数据，生/失效时间有重叠，则生/失效重叠。
     *
     * @param tempVersions 待校验的所有“暂存”状态数据。
     */
    private List<DynamicObject> getTempVersionsOverlapErrorDys(List<DynamicObject> tempVersions) {
        // Collects the checked versions found overlapping another temp row of the same boid.
        List<DynamicObject> errorDys = Lists.newArrayListWithCapacity(10);

        // 移除生效日期为空或 boid 为空的数据
        tempVersions.removeIf(tempVersion -> tempVersion.getDate("bsed") == null
                || tempVersion.getLong("boid") == 0L);
        // Versions lacking a start date or a boid are dropped from the caller's list first; if
        // none remain there is nothing to compare.
        if (tempVersions.isEmpty()) {
            return errorDys;
        }

        // Null end dates are filled in on the caller's own objects with the system maximum, so the
        // pairwise comparison never sees a null end.
        for (DynamicObject tempVersion : tempVersions) {
            Date endDate = tempVersion.getDate("bsled");
            if (endDate == null) {
                // 失效日期为空默认为系统最大失效
                tempVersion.set("bsled", TimeLineServiceUtil.getMaxEffEndDate());
            }
        }

        // 以第一条数据的实体编码查询“暂存”时间轴
        String entityNumber = tempVersions.get(0).getDataEntityType().getName();
        // 元素：<子实体boid, List<时间轴数据>>
        Map<Long, List<DynamicObject>> boIdToTempVersionDys =
                HisModelCommonDao.getBoIdToTempVersionDys(entityNumber, tempVersions);

        // 校验“暂存”的生失效有没有重叠，临时版本数据（待校验）、所有“暂存”时间轴
        // 所有“暂存”时间轴 V2，一定包括 临时版本数据 V1，因为 V1 是刚在“暂存”状态保存的。
        // 如果有重叠，则必然是 V1 和 V2的其它数据 重叠了。
        List<Long> tempVersionIds = tempVersions.stream()
                .map(tempVersion -> tempVersion.getLong("id"))
                .collect(Collectors.toList());

        // The entity name comes from the first element, so all versions must share one entity. The
        // loaded timelines already contain the versions being checked, so an overlap found there
        // involves at least one other row, and only rows whose id is among the checked versions
        // are reported.
        boIdToTempVersionDys.forEach((boId, allTempVersionDys) -> {
            List<DynamicObject> dateRangeOverlapDys = getDateRangeOverlapDys(allTempVersionDys);
            for (DynamicObject dateRangeOverlapDy : dateRangeOverlapDys) {
                // 待校验的数据，其实就是刚保存的数据
                long versionId = dateRangeOverlapDy.getLong("id");
                // A row is reported once even when it overlaps several others.
                if (tempVersionIds.contains(versionId)) {
                    errorDys.add(dateRangeOverlapDy);
                }
            }
        });

        return errorDys;
    }

    /**
     * 获取某一条“暂存”时间轴所有数据中，出现生失效重叠的数据。
     * 不是当前临时数据生失效，与时间轴数据 重叠。而是时间轴数据，他们的生失效列表 里面，出现了 重叠。
     *
     * @param allTempVersionDys 某一个“暂存”时间轴里面所有时间数据
     * @return 出现重叠的版本数据
     */
    private List<DynamicObject> getDateRangeOverlapDys(List<DynamicObject> allTempVersionDys) {
        List<DynamicObject> dateRangeOverlapDys = Lists.newArrayListWithExpectedSize(10);
        // A timeline with zero or one row cannot contain an overlap.
        if (allTempVersionDys.size() <= 1) {
            return dateRangeOverlapDys;
        }

        // 已经发现重复的数据id
        Set<Long> errorIds = Sets.newHashSetWithExpectedSize(16);

        // 双重循环，遍历结果是，重叠的数据中，一定是同时出现的，在页面上该同时选中的
        for (DynamicObject one : allTempVersionDys) {
            // Every row is compared with every other row, so each unordered pair is examined from
            // both sides.
            long oneId = one.getLong("id");
            Date oneStartDate = one.getDate("bsed");
            Date oneEndDate = one.getDate("bsled");

            for (DynamicObject anotherOne : allTempVersionDys) {
                long anotherOneId = anotherOne.getLong("id");
                Date anotherOneStartDate = anotherOne.getDate("bsed");
                Date anotherOneEndDate = anotherOne.getDate("bsled");

                // 已经存在重复的数据，则不做校验
                if (oneId == anotherOneId || (errorIds.contains(oneId) && errorIds.contains(anotherOneId))) {
                    // A pair is skipped only when it is the same row or both rows are already
                    // flagged; a pair with one flagged row is still compared, but each row is
                    // added only the first time it is flagged.
                    continue;
                }

                // 两个版本，的 生失效日期，发生重叠。总共4个日期：两两重叠2次
                if ((oneStartDate.getTime() >= anotherOneStartDate.getTime() && oneStartDate.getTime() <= anotherOneEndDate.getTime()) ||
                        (oneEndDate.getTime() >= anotherOneStartDate.getTime() && oneEndDate.getTime() <= anotherOneEndDate.getTime())) {

                    // Bounds are inclusive, so ranges touching on a single day count as
                    // overlapping; e.g. days 1–10 and 10–20 match because day 10 lies in both. A
                    // range wholly inside another is caught when the inner row is "one", since its
                    // start falls inside the outer range.
                    if (errorIds.add(oneId)) {
                        dateRangeOverlapDys.add(one);
                    }
                    if (errorIds.add(anotherOneId)) {
                        dateRangeOverlapDys.add(anotherOne);
                    }
                }
            }
        }

        return dateRangeOverlapDys;
    }

    /**
     * @param disableDate 禁用日期
     * @param boDataList  父实体数据
     * @return key：父实体id, value：[该禁用日期当时有效的父实体数据版本]
     */
    private Map<Long, List<DynamicObject>> getEnabledVersionMap(Date disableDate, List<DynamicObject> boDataList) {
        // 取出父实体id
        List<Long> boIds = boDataList.stream()
                .map(boData -> boData.getLong("id"))
                .collect(Collectors.toList());
        // Empty input yields an empty map, so every later lookup returns null.
        if (boIds.isEmpty()) {
            return Collections.emptyMap();
        }

        // The entity name comes from the first element, so all entries must belong to one entity;
        // their ids are matched against the boid column.
        String entityNumber = boDataList.get(0).getDataEntityType().getName();

        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        DynamicObjectCollection enabledVersionDys =
                helper.queryOriginalCollection("id, boid, enable",
                        new QFilter[]{
                                new QFilter("boid", "in", boIds),
                                new QFilter("datastatus", "in", Stream.of(HisModelDataStatusEnum.EFFECTING.getStatus(),
                                        HisModelDataStatusEnum.TO_BE_EFFECT.getStatus()).collect(Collectors.toList())),
                                // 生效日期 <= “该禁用日期”、 失效日期 >= “该禁用日期”。
                                // 意味着该生/失效已经覆盖了“该禁用日期”
                                new QFilter("bsed", "<=", disableDate)
                                        .and(new QFilter("bsled", ">=", disableDate))
                                        // 或生效日期已经大于 该禁用时间，说明是该禁用时间之后才会生效
                                        .or(new QFilter("bsed", ">=", disableDate))
                        });

        // Grouping by boid means boids without a matching version are absent from the map rather
        // than mapped to an empty list.
        return enabledVersionDys.stream()
                .collect(Collectors.groupingBy(dy -> dy.getLong("boid")));
    }

}
