/*
 * Applies a batch of new versions to each BO's existing timeline of versions, dated by bsed and
 * bsled. Neighbouring versions are trimmed or split, fully covered ones are discarded, and the BO
 * is rewritten from the version that is current today. handle is the entry point: it normalises
 * dates per BO group and calls doVersionEffect. For each new version, doVersionEffect finds the
 * front and behind neighbours, delegates to effectFirstVersion or to handleFrontData and
 * handleBehindData, and ends with reWriteCurrentVersion. All steps add to the caller's saveList
 * and to the version change info in returnData. Covered versions are marked discarded, and version
 * numbers are assigned, only after every group is done.
 */
package kd.hr.hbp.business.service.history.core.handler;

import com.google.common.collect.Lists;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.history.core.HisModelAttachmentService;
import kd.hr.hbp.business.service.history.core.HisModelGeneralService;
import kd.hr.hbp.business.service.history.core.HisModelVersionNumberService;
import kd.hr.hbp.business.service.history.core.HisVersionBackWriteService;
import kd.hr.hbp.business.service.history.util.HisModelCommonUtil;
import kd.hr.hbp.business.service.history.util.HisModelDataLogUtil;
import kd.hr.hbp.business.service.history.validate.HisModelCommonValidateService;
import kd.hr.hbp.business.service.history.validate.HisModelLineValidateService;
import kd.hr.hbp.business.service.timeline.util.TimeLineServiceUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.model.history.HisBoIdDataGroup;
import kd.hr.hbp.common.model.history.HisModelAttachRelationInfo;
import kd.hr.hbp.common.model.history.HisModelEntityConfig;
import kd.hr.hbp.common.model.history.param.HisBaseReturnData;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * create data version
 *
 */
@SdkInternal
public class HisCreateDataVersionHandler implements HisModelConstants {
    private static final Log LOGGER = LogFactory.getLog(HisCreateDataVersionHandler.class);
    // model
    private final HisModelEntityConfig hisModelEntityConfig;
    /**
     * End date given to new versions that have none, and to a new version that becomes the last,
     * open-ended one on the timeline.
     */
    private final Date maxEndDate;
    // attach
    private final HRBaseServiceHelper helper;
    /**
     * Receives the id mapping from a source row to its copy whenever a version is copied from the
     * BO or split from a front version, so back-writing can follow it.
     */
    private final HisModelAttachRelationInfo attachRelationInfo;
    // validate
    private final HisModelLineValidateService validateService = new HisModelLineValidateService();
    /**
     * Shared sink for validation failures and for the cover, add and update version lists reported
     * to the caller.
     */
    private final HisBaseReturnData returnData;
    // general
    private final Date today;

    public HisCreateDataVersionHandler(HisModelEntityConfig hisModelEntityConfig,
                                       Date maxEndDate,
                                       HisModelAttachRelationInfo attachRelationInfo,
                                       HRBaseServiceHelper helper,
                                       HisBaseReturnData returnData) {
        this.hisModelEntityConfig = hisModelEntityConfig;
        this.maxEndDate = maxEndDate;
        this.attachRelationInfo = attachRelationInfo;
        this.helper = helper;
        this.returnData = returnData;
        // Captured once, so every status update made through this handler uses the same day;
        // reWriteCurrentVersion reads the date again on its own.
        this.today = HisModelCommonUtil.getToday();
    }

    /**
     * saveList is both input and output: the BO, new, changed and discarded versions are appended
     * to it, and nothing is saved here.
     */
    public void handle(List<HisBoIdDataGroup> hisBoIdDataGroups, List<DynamicObject> saveList) {
        // intermediate variable
        List<DynamicObject> coverList = Lists.newArrayListWithCapacity(10);
        // Gathers new versions across all groups so that version numbers are assigned once, at the
        // end, including the copies split off front versions.
        List<DynamicObject> newVersions = Lists.newArrayListWithExpectedSize(10);
        for (HisBoIdDataGroup hisBoIdDataGroup : hisBoIdDataGroups) {
            String dataLogStr = HisModelDataLogUtil.getHisBoIdDataGroupLogStr(hisBoIdDataGroup, hisModelEntityConfig.getModelType());
            LOGGER.debug("HisCreateDataVersionHandler entityNumber: {}, hisBoIdDataGroup: {}", hisModelEntityConfig.getEntityNumber(), dataLogStr);
            DynamicObject boData = hisBoIdDataGroup.getBoData();
            List<DynamicObject> batchData = hisBoIdDataGroup.getDataList();
            // End dates are defaulted before times are stripped, and timeline rows are stripped
            // too, so all comparisons below work at whole-day granularity.
            HisModelCommonUtil.setDefaultEndData(batchData, maxEndDate);
            HisModelCommonUtil.removeDateHMS(batchData);
            List<DynamicObject> timelineDys = hisBoIdDataGroup.getTimeLineList();
            HisModelCommonUtil.removeDateHMS(timelineDys);
            doVersionEffect(boData, batchData, timelineDys, saveList, coverList, newVersions);
        }
        // handle cover
        coverList.forEach(dy -> dy.set("datastatus", HisModelDataStatusEnum.DISCARDED.getStatus()));
        // Covered versions are reported and saved with the discarded status rather than deleted,
        // after every group has been processed.
        returnData.getVersionChangeInfo().getCoverVersions().addAll(coverList);
        returnData.getVersionChangeInfo().getAddVersions().addAll(newVersions);
        saveList.addAll(coverList);
        // set version number
        HisModelVersionNumberService.getInstance().setVersionNumbers(newVersions);
    }

    /**
     * Applies each new version to the timeline of its BO.
     *
     * @param boData      BO data
     * @param dataList    new versions to apply
     * @param timelineDys existing versions of the BO
     * @param saveList    data to save
     * @param coverList   versions fully covered by new versions
     * @param newVersions versions created in this run
     */
    private void doVersionEffect(final DynamicObject boData, List<DynamicObject> dataList,
                                 List<DynamicObject> timelineDys,
                                 final List<DynamicObject> saveList,
                                 final List<DynamicObject> coverList,
                                 final List<DynamicObject> newVersions) {
        // Each new version is checked against the timeline as already changed by the earlier
        // entries of the same batch, so order within dataList matters.
        for (DynamicObject data : dataList) {
            // data is middle position:front---data---behind
            DynamicObject front = null, behind = null;
            Date startDate = data.getDate("bsed");
            Date endDate = data.getDate("bsled");
            int index = 0;
            // Both validators record failures into returnData; the repeat-change check runs only
            // if the date-continuity check passes, and a failing entry is skipped with no timeline
            // change.
            if (validateService.validateDateContinues(data, timelineDys, returnData) &&
                    HisModelCommonValidateService.getInstance().validateBoRepeatChange(data, timelineDys, returnData)) {
                // find the front version
                while (index < timelineDys.size()) {
                    DynamicObject timeLineDy = timelineDys.get(index);
                    Date currentStartDate = timeLineDy.getDate("bsed");
                    Date currentEndDate = timeLineDy.getDate("bsled");
                    // A version lying entirely inside the new range is covered: data 09-08~09-12
                    // covers an existing 09-10~09-11.
                    if (currentStartDate.compareTo(startDate) >= 0 && currentEndDate.compareTo(endDate) <= 0) {
                        // timelineDys data will be covered
                        TimeLineServiceUtil.addListNoRepeat(timeLineDy, coverList);
                    } else {
                        // front is the first uncovered version that contains the new start date,
                        // e.g. 09-01~09-09 for data starting 09-08.
                        if (front == null &&
                                currentStartDate.compareTo(startDate) <= 0 &&
                                currentEndDate.compareTo(startDate) >= 0) {
                            front = timeLineDy;
                        }
                        // behind is the first uncovered version that contains the new end date.
                        if (behind == null &&
                                currentStartDate.getTime() <= endDate.getTime() &&
                                currentEndDate.compareTo(endDate) >= 0) {
                            // When one version contains both the start and end dates, it wraps the
                            // new data; behind stays null and handleFrontData splits that version
                            // instead.
                            if (front != null && front.getLong("id") == timeLineDy.getLong("id")) {
                                // current is front
                                break;
                            } else {
                                behind = timeLineDy;
                            }
                        }
                        if (front != null && behind != null) {
                            // found both, exit while
                            break;
                        }
                    }
                    index++;
                }
                // effect handle
                if (timelineDys.isEmpty()) {
                    // only for first version effect
                    effectFirstVersion(boData, data, timelineDys, saveList, newVersions);
                } else {
                    // effect
                    HisModelGeneralService.getInstance().initNewEffectVersion(data, boData.getLong("id"), false, today, maxEndDate);
                    // data is added before handleFrontData runs, which may still extend its bsled
                    // to maxEndDate.
                    newVersions.add(data);
                    // A non-null result is the second half of a split front version and is also a
                    // new version.
                    DynamicObject copyNewDy = handleFrontData(front, behind, data, saveList, timelineDys);
                    if (copyNewDy != null) {
                        newVersions.add(copyNewDy);
                    }
                    // Uses endDate as read before handleFrontData, so behind starts the day after
                    // the originally requested end.
                    handleBehindData(behind, endDate, saveList);
                    TimeLineServiceUtil.addListNoRepeat(data, saveList);
                    // add new data to timelineDys
                    TimeLineServiceUtil.addListNoRepeat(data, timelineDys);
                    if (copyNewDy != null) {
                        // The split copy is freshly created, so it is appended without a duplicate
                        // check.
                        timelineDys.add(copyNewDy);
                    }
                    // remove coverList data
                    timelineDys.removeIf(dy -> coverList.stream().anyMatch(removeDy -> removeDy.getLong("id") == dy.getLong("id")));
                }
                // Re-sorting keeps the next entry of the batch and reWriteCurrentVersion working
                // in ascending bsed order. Later changes go to this new local list, not to the
                // group's list.
                timelineDys = timelineDys.stream()
                        .sorted(Comparator.comparing(dy -> dy.getDate("bsed")))
                        .collect(Collectors.toList());
            }
        }
        // rewrite current version
        reWriteCurrentVersion(boData, timelineDys, saveList);
    }

    /**
     * Runs only when the BO has no versions yet; the submitted entry becomes the BO's first
     * version, marked as such by the true flag.
     */
    private void effectFirstVersion(final DynamicObject boData, DynamicObject firstVersion,
                                    List<DynamicObject> timelineDys, List<DynamicObject> saveList,
                                    List<DynamicObject> newVersions) {
        long boId = boData.getLong("id");
        // When the submitted entry is the BO row itself, a copy is made so that the BO and its
        // first version stay separate rows, and the copy keeps the BO's creator and create time.
        if (boId == firstVersion.getLong("id")) {
            // copy BO data to new version
            HisModelGeneralService.getInstance().initNewBoData(boData, today);
            DynamicObject newVersionDy = HisModelGeneralService.getInstance().hisCopy(boData, helper);
            // first version creator time use BO data creator time
            newVersionDy.set("creator", boData.get("creator"));
            newVersionDy.set("createtime", boData.get("createtime"));
            HisModelGeneralService.getInstance().initNewEffectVersion(newVersionDy, boId, true, today, maxEndDate);
            // The BO-to-copy id mapping lets attachments follow the new version.
            HisModelAttachmentService.getInstance().recordCopyDataIdMap(boData, newVersionDy, attachRelationInfo);
            timelineDys.add(newVersionDy);
            saveList.add(newVersionDy);
            newVersions.add(newVersionDy);
        } else {
            // firstVersion as first version
            HisModelGeneralService.getInstance().initNewEffectVersion(firstVersion, boId, true, today, maxEndDate);
            timelineDys.add(firstVersion);
            saveList.add(firstVersion);
            newVersions.add(firstVersion);
        }
    }

    /**
     * handle front data
     *
     * @param front     front of data
     * @param behind    behind of data
     * @param data      current data
     * @param saveList  save list
     * @return the effected data
     */
    private DynamicObject handleFrontData(DynamicObject front, DynamicObject behind, DynamicObject data,
                                          List<DynamicObject> saveList, List<DynamicObject> timeLineDys) {
        // With no front, the new data starts before every remaining version, so there is nothing
        // to trim or split on the left.
        if (front == null) {
            return null;
        }
        Date startDate = data.getDate("bsed");
        Date endDate = data.getDate("bsled");
        // whether partition
        boolean partition = false;
        DynamicObject copyNewDy = null;
        // Split only when front strictly wraps data, starting before it and ending after it; equal
        // start or end dates fall to the trims below.
        if (front.getDate("bsled").compareTo(data.getDate("bsled")) > 0 && front.getDate("bsed").compareTo(data.getDate("bsed")) < 0) {
            // data:09-08~09-12;front:09-01~09-30,create '09-13~09-30' version using front copy
            partition = true;
            copyNewDy = HisModelGeneralService.getInstance().hisCopy(front, helper);
            // The copy keeps front's bsled and starts the day after data ends. For data ending
            // 09-12 the copy is 09-13~09-30.
            Date afterDate = HRDateTimeUtils.addDay(endDate, 1L);
            copyNewDy.set("bsed", HisModelCommonUtil.removeDateHMS(afterDate));
            copyNewDy.set("creator", front.get("creator"));
            copyNewDy.set("createtime", front.get("createtime"));
            // The copy belongs to the same BO as front, read from front's boid rather than from
            // the BO row.
            HisModelGeneralService.getInstance().initNewEffectVersion(copyNewDy, front.getLong("boid"), false, today, maxEndDate);
            saveList.add(copyNewDy);
            HisModelAttachmentService.getInstance().recordCopyDataIdMap(front, copyNewDy, attachRelationInfo);
        }
        // change effected version
        if (front.getDate("bsed").compareTo(data.getDate("bsed")) == 0 && behind == null) {
            // front starts with data: front.bsed = data.bsled + 1
            Date afterDate = HRDateTimeUtils.addDay(endDate, 1L);
            // Reached only when front starts on the same day as data and reaches past its end
            // (behind is null). Front is moved right: front 09-01~09-30 with data 09-01~09-12
            // becomes 09-13~09-30.
            front.set("bsed", HisModelCommonUtil.removeDateHMS(afterDate));
            HisModelGeneralService.getInstance().updateDataStatus(front, today);
            TimeLineServiceUtil.addListNoRepeat(front, saveList);
            TimeLineServiceUtil.addListNoRepeat(front, returnData.getVersionChangeInfo().getUpdateVersions());
        } else {
            // front.bsled = data.bsed - 1
            Date afterDate = HRDateTimeUtils.addDay(startDate, -1L);
            // Otherwise front ends the day before data starts: front 09-01~09-30 with data
            // 09-08~09-12 becomes 09-01~09-07, and the split copy holds 09-13~09-30.
            front.set("bsled", afterDate);
            HisModelGeneralService.getInstance().updateDataStatus(front, today);
            TimeLineServiceUtil.addListNoRepeat(front, saveList);
            TimeLineServiceUtil.addListNoRepeat(front, returnData.getVersionChangeInfo().getUpdateVersions());
        }
        // Without a split, if the latest-starting version on the timeline begins before data, data
        // becomes open-ended. Example: last version 09-01~09-10 and data 09-08~09-12 give front
        // 09-01~09-07 and data 09-08 to maxEndDate.
        if (!partition && timeLineDys.get(timeLineDys.size() - 1).getDate("bsed").before(data.getDate("bsed"))) {
            data.set("bsled", maxEndDate);
        }
        return copyNewDy;
    }

    /**
     * implement behind effect logic
     *
     * @param behind    behind data
     * @param endDate   end date of current version
     * @param saveList  save list
     */
    private void handleBehindData(DynamicObject behind, Date endDate, List<DynamicObject> saveList) {
        // No behind means no remaining version overlaps the new end date, and nothing is shifted.
        if (behind != null) {
            // change effected version: set behind.BSED =data.BSLED+1
            Date afterDate = HRDateTimeUtils.addDay(endDate, 1L);
            // Example: data ending 09-12 and behind 09-10~09-20 make behind 09-13~09-20.
            behind.set("bsed", HisModelCommonUtil.removeDateHMS(afterDate));
            HisModelGeneralService.getInstance().updateDataStatus(behind, today);
            TimeLineServiceUtil.addListNoRepeat(behind, saveList);
            TimeLineServiceUtil.addListNoRepeat(behind, returnData.getVersionChangeInfo().getUpdateVersions());
        }
    }

    /**
     * rewrite boData and current version
     *
     * @param boData          boData
     * @param timelineDys     all versionDys sorted by bsed order by asc
     * @param saveList        save list
     */
    private void reWriteCurrentVersion(DynamicObject boData, List<DynamicObject> timelineDys,
                                       List<DynamicObject> saveList) {
        // Nothing to rewrite without a BO row or when no version remains.
        if (boData == null || timelineDys.isEmpty()) {
            return;
        }
        // update first bsed of bo data
        Date firstBSED = boData.getDate("firstbsed");
        // The list is sorted by bsed, so index 0 holds the earliest start, which becomes the BO's
        // firstbsed.
        Date startDate = timelineDys.get(0).getDate("bsed");
        // Times are compared as epoch values, and the BO is added to saveList only when firstbsed
        // is missing or changed.
        if (firstBSED == null || firstBSED.getTime() != startDate.getTime()) {
            boData.set("firstbsed", startDate);
            TimeLineServiceUtil.addListNoRepeat(boData, saveList);
        }
        Date today = HisModelCommonUtil.getToday();
        // update current version
        DynamicObject currentVersionDy = null;
        for (DynamicObject data : timelineDys) {
            // first version not ended before today
            Date bsled = data.getDate("bsled");
            // Picks the first version, in bsed order, that has not ended before today. Example:
            // with 01-01~06-30 and 07-01~max on 08-15, the second is chosen.
            if (bsled.getTime() >= today.getTime()) {
                currentVersionDy = data;
                break;
            }
        }
        // Every version ends before today, so the BO keeps its current values.
        if (currentVersionDy == null) {
            // shouldn't go to here
            return;
        }
        if (currentVersionDy.getDataEntityState().getFromDatabase() && !currentVersionDy.getDataEntityState().getDataEntityDirty()) {
            // current version is stored and unchanged, nothing to rewrite
            return;
        }
        // rewrite current version to BO data
        HisVersionBackWriteService.getInstance().backWrite(boData, currentVersionDy, attachRelationInfo, hisModelEntityConfig);
        TimeLineServiceUtil.addListNoRepeat(boData, saveList);
    }
}
