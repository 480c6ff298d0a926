/*
 * Works out how an edited version's new date range reshapes the other dated versions of the same
 * business object. calVersionChange loads that object's effective and to-be-effective history
 * versions, sorts them by start date and sorts each into one of three kinds: fully covered, the
 * "front" version holding the new start, or the "behind" version holding the new end.
 * handleFrontData and handleBehindData then move those versions' dates, and front may be split
 * into two. Everything changed is gathered in one HisModelVersionChangeBo, which getChangeTips
 * turns into a localized confirmation message. The service keeps no state between calls, and its
 * single instance is created lazily.
 */
package kd.hr.hbp.business.service.history.core;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.history.util.HisModelCommonUtil;
import kd.hr.hbp.business.service.timeline.util.TimeLineServiceUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.model.history.HisModelVersionChangeBo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 计算历史版本日期变更的结果：
 * 新的日期范围覆盖的历史版本记为被覆盖版本，与之相交的前后版本调整生/失效日期
 */
@SdkInternal
public class HisModelVersionChangeCalService implements HisModelConstants {

    /**
     * Volatile, which the double-checked locking in getInstance relies on so other threads see a
     * fully constructed instance.
     */
    private static volatile HisModelVersionChangeCalService service = null;

    public static HisModelVersionChangeCalService getInstance() {
        if (service == null) {
            synchronized (HisModelVersionChangeCalService.class) {
                if (service == null) {
                    service = new HisModelVersionChangeCalService();
                }
            }
        }
        return service;
    }

    /**
     * 计算历史模型修改日期的结果
     *
     * @param data 当前的数据
     * @return 处理结果，包括：currentData;newVersions;dateChangedVersions;coveredVersions;isCoveredAllVersions
     * <p>
     * versionStartDate >= startDate && versionEndDate <= endDate 全部被覆盖
     * versionStartDate <= startDate && versionEndDate >= startDate 查找前面一位
     * versionStartDate <= endDate && versionEndDate >= endDate 查找后一位的开始日期
     */
    public HisModelVersionChangeBo calVersionChange(DynamicObject data) {
        // On every early exit below this object is returned with nothing set on it: no current
        // data and no new, changed or covered versions.
        HisModelVersionChangeBo result = new HisModelVersionChangeBo();
        Date startDate = data.getDate("bsed");
        Date endDate = data.getDate("bsled");
        long boId = data.getLong("boid");
        // Without a start date or a business object id there is nothing to place on the timeline.
        if (startDate == null || boId == 0) {
            return result;
        }
        // An open end is treated as the maximum effective end date and written back into data, so
        // the comparisons below and handleFrontData read a concrete date.
        if (endDate == null) {
            endDate = TimeLineServiceUtil.getMaxEffEndDate();
            data.set("bsled", endDate);
        }
        //查询该boid下所有已生效和待生效的历史版本
        HRBaseServiceHelper helper = new HRBaseServiceHelper(data.getDataEntityType().getName());
        // Only non-current versions in effect or waiting to take effect are compared. The helper
        // is bound to data's own entity and is reused by handleFrontData to copy a version.
        DynamicObject[] allVersionDys = helper.load("id, boid, iscurrentversion, bsed, bsled, datastatus, hisversion",
            new QFilter[]{new QFilter("boid", "=", boId), new QFilter("iscurrentversion", "=",
                Boolean.FALSE), new QFilter("datastatus", "in", Stream.of(
                HisModelDataStatusEnum.EFFECTING.getStatus(),
                HisModelDataStatusEnum.TO_BE_EFFECT.getStatus()).collect(Collectors.toList()))});
        if (allVersionDys.length == 0) {
            return result;
        }
        // Sorting by start date makes front and behind the earliest matches, and lets
        // handleFrontData treat the last item as the latest-starting version.
        List<DynamicObject> allVersions = Arrays.stream(allVersionDys).sorted(
            Comparator.comparing(dy -> dy.getDate("bsed"))).collect(Collectors.toList());
        // Time of day is stripped from the new range only; version dates are compared as loaded.
        startDate = HisModelCommonUtil.removeDateHMS(startDate);
        endDate = HisModelCommonUtil.removeDateHMS(endDate);
        DynamicObject front = null;
        DynamicObject behind = null;
        for (DynamicObject version : allVersions) {
            Date versionStartDate = version.getDate("bsed");
            Date versionEndDate = version.getDate("bsled");

            // Example: with versions A Jan 1–Mar 31, B Apr 1–Jun 30, C Jul 1–max and a new range
            // Feb 15–Aug 10, A holds Feb 15 and becomes front, B lies wholly inside and is
            // covered, and C holds Aug 10 and becomes behind, which ends the loop.
            if (versionStartDate.compareTo(startDate) >= 0
                && versionEndDate.compareTo(endDate) <= 0) {
                // versionStartDate >= startDate && versionEndDate <= endDate 全部被覆盖
                TimeLineServiceUtil.addListNoRepeat(version, result.getCoveredVersions());
                // A covered version can never also be front or behind, because continue skips both
                // checks.
                continue;
            }
            // front is the first version whose range contains the new start date; later matches
            // are ignored.
            if (front == null
                && versionStartDate.compareTo(startDate) <= 0
                && versionEndDate.compareTo(startDate) >= 0) {
                // versionStartDate <= startDate && versionEndDate >= startDate 查找前面一位
                front = version;
            }
            // behind is the first version whose range contains the new end date.
            if (behind == null
                && versionStartDate.getTime() <= endDate.getTime()
                && versionEndDate.compareTo(endDate) >= 0) {
                // versionStartDate <= endDate && versionEndDate >= endDate 查找后一位的开始日期
                if (front != null && front.getLong("id") == version.getLong("id")) {
                    // When the version holding the end is front itself, the new range sits inside
                    // one version. behind stays null and the loop ends, leaving handleFrontData to
                    // split or trim that version.
                    break;
                }
                behind = version;
            }
            // Scanning stops once both ends are found, so later versions are not checked for
            // cover.
            if (front != null && behind != null) {
                break;
            }
        }

        // The edited data is always the first new version, and getChangeTips reads it at index 0.
        result.getNewVersions().add(data);
        // handle front
        DynamicObject copyNewDy = handleFrontData(front, behind, data, allVersions, helper, result);
        // A copy exists only when front was split around the new range. It becomes the second new
        // version and holds front's tail.
        if (copyNewDy != null) {
            result.getNewVersions().add(copyNewDy);
        }

        // handle behind
        handleBehindData(behind, endDate, result);
        // 所有历史版本都被覆盖
        if (result.getCoveredVersions().size() == allVersions.size()) {
            // The counts match only when every loaded version was covered, because the covered
            // list is filled without repeats from that same list.
            result.setCoveredAllVersions(true);
        }
        // Data's status is recomputed against today only after its dates are final, including an
        // end date that handleFrontData may have widened.
        HisModelGeneralService.getInstance().updateDataStatus(data, HisModelCommonUtil.getToday());
        result.setCurrentData(data);
        return result;
    }

    /**
     * Reads the current data's status first, so the result must come from a calVersionChange call
     * that got past its early returns. Cases are checked in this order: all versions covered, a
     * split with two new versions, date changes only, then partial cover.
     */
    public String getChangeTips(HisModelVersionChangeBo changeBo) {
        String tips = null;
        String currentDataStatus = transDataStatus(changeBo.getCurrentData().getString("datastatus"));
        // 1 全部重叠
        if (changeBo.isCoveredAllVersions()) {
            tips = String.format(ResManager.loadKDString("确认变更后，将新增1个“%s”状态的版本，其"
                + "日期范围与历史所有版本完全重叠，重叠版本将被废弃。", "HisModelVersionChangeCalService_3",
                "hrmp-hbp-business", new Object[0]), currentDataStatus);
            return tips;
        }
        if (changeBo.getCoveredVersions().isEmpty()) {
            // Two new versions with nothing covered arise only from a split. The status label is
            // named once if both statuses are equal, otherwise each is named.
            if (changeBo.getNewVersions().size() > 1) {
                // 2 两头数据都有
                boolean sameStatus = HRStringUtils.equals(changeBo.getNewVersions().get(0).getString("datastatus"),
                    changeBo.getNewVersions().get(1).getString("datastatus"));
                String firstDataStatus = transDataStatus(changeBo.getNewVersions().get(0).getString("datastatus"));
                String secondDataStatus = transDataStatus(
                    changeBo.getNewVersions().get(1).getString("datastatus"));
                if (sameStatus) {
                    tips = String.format(ResManager.loadKDString("确认变更后，将新增2个“%s”的版本，其"
                            + "日期范围与现有版本存在时间交叉，现有版本的生/失效日期将自动调整。",
                        "HisModelVersionChangeCalService_5", "hrmp-hbp-business",
                        new Object[0]), firstDataStatus);
                } else {
                    tips = String.format(ResManager.loadKDString("确认变更后，将新增1个“%1$s”和1个“%2$s”"
                            + "的版本，其日期范围与现有版本存在时间交叉，现有版本的生/失效日期将自动调整。",
                        "HisModelVersionChangeCalService_7", "hrmp-hbp-business",
                        new Object[0]), firstDataStatus, secondDataStatus);

                }
                return tips;
            }

            // 没有重叠,只改期
            if (changeBo.getDateChangedVersions().isEmpty()) {
                // Returns null when nothing is covered, nothing is split and no date was moved,
                // meaning the change touches no other version.
                return tips;
            } else {
                tips = String.format(ResManager.loadKDString("确认变更后，将新增1个“%s”状态的版本，其"
                    + "日期范围与现有版本存在时间交叉，现有版本的生/失效日期将自动调整。",
                    "HisModelVersionChangeCalService_6",
                    "hrmp-hbp-business", new Object[0]), currentDataStatus);
            }
        } else {
            // 存在重叠
            tips = String.format(ResManager.loadKDString("确认变更后，将新增1个“%s”状态的版本，其"
                    + "日期范围与现有版本存在时间交叉，重叠部分将被废弃，未重叠部分的生/失效日期将自动调整。",
                "HisModelVersionChangeCalService_4",
                "hrmp-hbp-business", new Object[0]), currentDataStatus);

        }
        return tips;
    }

    /**
     * 处理与新数据开始日期相交的前一版本，新数据落在其内部时复制出一份作为后半段
     *
     * @return 复制出的新版本，没有则为null
     */
    private DynamicObject handleFrontData(DynamicObject front, DynamicObject behind,
                                          DynamicObject data, List<DynamicObject> aleVersions,
                                          HRBaseServiceHelper helper,
                                          HisModelVersionChangeBo result) {
        // Without a front version nothing is trimmed or copied, and data keeps its end date.
        if (front == null) {
            return null;
        }
        Date startDate = data.getDate("bsed");
        Date endDate = data.getDate("bsled");
        boolean partition = false;
        DynamicObject copyNewDy = null;
        // Data strictly inside front, e.g. front Jan 1–Dec 31 and data Mar 1–Mar 31. The copy
        // starts Apr 1, and the else branch below then ends front the day before Mar 1, leaving
        // data between the two pieces.
        if (front.getDate("bsled").compareTo(data.getDate("bsled")) > 0
            && front.getDate("bsed").compareTo(data.getDate("bsed")) < 0) {
            // 新数据落在front内部，front 复制出一份
            partition = true;
            copyNewDy = HisModelGeneralService.getInstance().hisCopy(front, helper);
            Date afterDate = HRDateTimeUtils.addDay(endDate, 1L);
            copyNewDy.set("bsed", HisModelCommonUtil.removeDateHMS(afterDate));
            HisModelGeneralService.getInstance().updateDataStatus(copyNewDy, HisModelCommonUtil.getToday());
        }

        // Same start and no behind, e.g. front Jan 1–Dec 31 and data Jan 1–Mar 31. Front is moved
        // to start Apr 1 rather than being ended before data.
        if (front.getDate("bsed").compareTo(data.getDate("bsed")) == 0
            && behind == null) {
            // front的生效日期与data相同，并且没有behind 修改现有的front的开始日期
            Date afterDate = HRDateTimeUtils.addDay(endDate, 1L);
            front.set("bsed", HisModelCommonUtil.removeDateHMS(afterDate));
            HisModelGeneralService.getInstance().updateDataStatus(front, HisModelCommonUtil.getToday());
            result.getDateChangedVersions().add(front);
        } else {
            // 修改前面数据的结束日期为开始日期的前一天
            Date afterDate = HRDateTimeUtils.addDay(startDate, -1L);
            front.set("bsled", afterDate);
            HisModelGeneralService.getInstance().updateDataStatus(front, HisModelCommonUtil.getToday());
            result.getDateChangedVersions().add(front);
        }

        // Example: if the only version runs Jan 1–Jun 30 and data runs Mar 1–Aug 31, front ends
        // the day before Mar 1. Data starts after every loaded version, so it is made open-ended
        // with the maximum end date.
        if (!partition
            && aleVersions.get(aleVersions.size() - 1).getDate("bsed").before(data.getDate("bsed"))) {
            // 如果是最后一条数据，结束日期为最大失效日期
            data.set("bsled", TimeLineServiceUtil.getMaxEffEndDate());
        }
        return copyNewDy;
    }

    /**
     * Moves behind to start the day after the new end, e.g. an end of Aug 10 gives Aug 11. The end
     * date passed in is the stripped local value from calVersionChange, not data's current bsled.
     */
    private void handleBehindData(DynamicObject behind, Date endDate, HisModelVersionChangeBo result) {
        if (behind != null) {
            Date afterDate = HRDateTimeUtils.addDay(endDate, 1L);
            behind.set("bsed", HisModelCommonUtil.removeDateHMS(afterDate));
            HisModelGeneralService.getInstance().updateDataStatus(behind, HisModelCommonUtil.getToday());
            result.getDateChangedVersions().add(behind);
        }
    }

    /**
     * Maps the effective and to-be-effective codes to localized labels; any other code, null
     * included, is returned unchanged.
     */
    private String transDataStatus(String dataStatus) {
        if (HRStringUtils.equals(dataStatus, HisModelDataStatusEnum.EFFECTING.getStatus())) {
            return ResManager.loadKDString("已生效", "HisModelVersionChangeCalService_1",
                "hrmp-hbp-business", new Object[0]);
        }
        if (HRStringUtils.equals(dataStatus, HisModelDataStatusEnum.TO_BE_EFFECT.getStatus())) {
            return ResManager.loadKDString("待生效", "HisModelVersionChangeCalService_2",
                "hrmp-hbp-business", new Object[0]);
        }
        return dataStatus;
    }
}
