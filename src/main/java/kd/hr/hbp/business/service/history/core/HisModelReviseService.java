/*
 * Applies corrections to rows of a history-model entity, whose versions carry a start date bsed
 * and an end date bsled and are linked to current-version rows through sourcevid. The public
 * methods split the input into batches of 500 and run reviseVersion on each batch. reviseVersion
 * separates current-version rows from history rows and copies revised values across that link.
 * When a timeline entity has a bsed or bsled edit, handlerDateChangedDys reshapes each business
 * object's versions through doVersionEffect, handleDateShorten and handleModifyTimelineContinuous
 * so the timeline stays gapless and free of overlaps, then reWriteCurrentVersion updates the
 * business row. Every touched row goes into one save list and one modify-log map, which
 * reviseVersion saves and logs at the end, and results go into the shared HisReviseReturnData.
 */
package kd.hr.hbp.business.service.history.core;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.trace.util.TraceIdUtil;
import kd.hr.hbp.business.log.AttachmentLogInfo;
import kd.hr.hbp.business.log.LogEntityModifyInfo;
import kd.hr.hbp.business.log.utils.LogHandlerUtil;
import kd.hr.hbp.business.service.history.HisModelCommonService;
import kd.hr.hbp.business.service.history.util.HisModelCommonUtil;
import kd.hr.hbp.business.service.history.validate.HisModelReviseValidateService;
import kd.hr.hbp.business.service.timeline.util.TimeLineServiceUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.model.history.HisBoIdDataGroup;
import kd.hr.hbp.common.model.history.HisModelAttachInfo;
import kd.hr.hbp.common.model.history.HisModelAttachRelationInfo;
import kd.hr.hbp.common.model.history.HisModelEntityConfig;
import kd.hr.hbp.common.model.history.param.HisReviseParam;
import kd.hr.hbp.common.model.history.param.HisReviseReturnData;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * @Desc : 历史数据模型 修客户订正服务类
 */
@SdkInternal
public class HisModelReviseService implements HisModelConstants {
    private static final Log LOG = LogFactory.getLog(HisModelReviseService.class);

    /**
     * Private so the only instance is the one the holder class creates for getInstance.
     */
    private HisModelReviseService() {

    }

    /**
     * The holder idiom: the JVM initialises this nested class, and so builds the single instance,
     * only on the first getInstance call, with thread-safe class initialisation.
     */
    private static class SingletonInstance {
        private static final HisModelReviseService singleton = new HisModelReviseService();
    }

    public static HisModelReviseService getInstance() {
        return SingletonInstance.singleton;
    }

    /**
     * Revises rows of a timeline entity, passing isTimeline TRUE so that edited bsed or bsled
     * values switch a batch to the date-reshaping path. A null or empty data list returns an empty
     * result without any database access.
     */
    public HisReviseReturnData reviseVersionOfShunt(HisReviseParam hisReviseParam, boolean fromAPI) {
        HisReviseReturnData hisReviseReturnData = new HisReviseReturnData();
        List<DynamicObject> reviseDys = hisReviseParam.getDataList();
        Map<String, Object> cusParams = hisReviseParam.getCusParams();
        if (reviseDys == null || reviseDys.isEmpty()) {
            return hisReviseReturnData;
        }
        String entityNumber = hisReviseParam.getEntityNumber();
        reviseDys.remove(null);
        // Batches of at most 500 rows run in order, e.g. 1200 rows run as 500, 500 and 200. All
        // batches write into the same hisReviseReturnData, and a batch that throws marks only its
        // own rows as failed.
        Lists.partition(reviseDys, 500).stream().map(ArrayList::new).forEach(dys -> reviseVersion(entityNumber, dys, Boolean.TRUE, fromAPI, cusParams, hisReviseReturnData));
        return hisReviseReturnData;
    }

    /**
     * Same flow as reviseVersionOfShunt but with isTimeline FALSE, so date edits are never
     * detected and every batch takes the back-write-only path.
     */
    public HisReviseReturnData reviseNoLineVersionOfShunt(HisReviseParam hisReviseParam, boolean fromAPI) {
        HisReviseReturnData hisReviseReturnData = new HisReviseReturnData();
        List<DynamicObject> reviseDys = hisReviseParam.getDataList();
        Map<String, Object> cusParams = hisReviseParam.getCusParams();
        if (reviseDys == null || reviseDys.isEmpty()) {
            return hisReviseReturnData;
        }
        String entityNumber = hisReviseParam.getEntityNumber();
        reviseDys.remove(null);
        Lists.partition(reviseDys, 500).stream().map(ArrayList::new).forEach(dys -> reviseVersion(entityNumber, dys, Boolean.FALSE, fromAPI, cusParams, hisReviseReturnData));
        return hisReviseReturnData;
    }

    /**
     * 历史数据模型修订日志查询
     *
     * @param entityNumber 实体编码
     * @param ids          单据ID
     * @return DynamicObjectCollection
     */
    public DynamicObjectCollection queryReviseLogs(String entityNumber, List<Long> ids) {
        // 参数校验
        if (HRStringUtils.isBlank(entityNumber) || HRStringUtils.isBlank(ids)) {
            // A blank entity number or id list short-circuits to an empty collection, so no log
            // query runs without both filters.
            return new DynamicObjectCollection();
        }
        // 定义查询字段
        String selectProperties = "id,modifycontent,entitynumber,username,opname,opdate,userid,opobjid";

        // 定义条件
        QFilter[] filter = new QFilter[]{
                new QFilter("opobjid", "in", ids),
                new QFilter("entitynumber", "=", entityNumber)
        };
        // 执行查询
        return LogHandlerUtil.queryLog("hbp_hismodellog", selectProperties, filter, -1, 0);
    }


    /**
     * 修订版本
     *
     * @param entityNumber        实体标识
     * @param reviseDys           订正的数据
     * @param isTimeline          是否启用时间轴
     */
    private void reviseVersion(String entityNumber, List<DynamicObject> reviseDys, Boolean isTimeline, boolean fromAPI, Map<String, Object> cusParams, HisReviseReturnData hisReviseReturnData) {
        // Saving happens near the end of this block, so an exception in any earlier step leaves
        // this batch's rows unsaved and the catch below reports the whole batch as failed.
        try {
            //查询模型配置
            HisModelEntityConfig config = HisModelCommonService.getInstance().getEntityConfigWithException(entityNumber);
            // The attachment panel log info arrives as a JSON string in cusParams and is passed to
            // every buildModifyContent call below, so attachment changes become part of the revise
            // log.
            List<AttachmentLogInfo> attachmentLogInfoList = JSON.parseArray((String) cusParams.get("attachmentPanelLogInfo"), AttachmentLogInfo.class);
            // Validation records failures in hisReviseReturnData without removing rows from
            // reviseDys; the failures are reconciled with the current-version rows after the
            // version work below.
            HisModelReviseValidateService.getInstance().validateData(config, reviseDys, hisReviseReturnData);
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
            Map<Long, DynamicObject> historyIdMap = Maps.newHashMapWithExpectedSize(reviseDys.size());
            Map<Long, DynamicObject> boIdMap = Maps.newHashMapWithExpectedSize(reviseDys.size());
            HisModelAttachRelationInfo attachRelationInfo = new HisModelAttachRelationInfo();
            // One date edit anywhere in the batch sends the whole batch down the date path; the
            // AtomicBoolean only serves as a mutable flag.
            AtomicBoolean isDateChanged = new AtomicBoolean(false);
            List<DynamicObject> dataChangedList = Lists.newArrayListWithCapacity(reviseDys.size());
            Map<String, LogEntityModifyInfo> modifyInfoMap = Maps.newHashMapWithExpectedSize(reviseDys.size());
            List<DynamicObject> saveOrNewList = Lists.newArrayListWithCapacity(reviseDys.size());
            // Loads the database copies of the revised rows by primary key, loading each distinct
            // id once. They supply the pre-revision values for date-change detection and the old
            // side of every modify log. On duplicate ids the map keeps the last row.
            DynamicObject[] oldReviseDys = new HRBaseServiceHelper(entityNumber).
                    loadDynamicObjectArray(reviseDys.stream().map(DataEntityBase::getPkValue).distinct().toArray());
            Map<Object, DynamicObject> oldReviseDysMap = Arrays.stream(oldReviseDys)
                    .collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(), (x1, x2) -> x2));
            for (DynamicObject reviseDy : reviseDys) {
                // Current-version rows are keyed by sourcevid, the id of the version row they
                // point to; history rows are keyed by their own id.
                if (reviseDy.getBoolean("iscurrentversion")) {
                    boIdMap.put(reviseDy.getLong("sourcevid"), reviseDy);
                } else {
                    historyIdMap.put(reviseDy.getLong("id"), reviseDy);
                }
                if (!isTimeline) {
                    continue;
                }
                //检测生效日期是否被订正者修改了
                for (IDataEntityProperty property : reviseDy.getDataEntityState().getBizChangedProperties()) {
                    if (("bsed".equals(property.getName()) || "bsled".equals(property.getName())) &&
                            reviseDy.getDate(property.getName()).compareTo(oldReviseDysMap.get(reviseDy.get("id")).getDate(property.getName())) != 0) {
                        isDateChanged.set(true);
                        break;
                    }
                }

            }
            if (boIdMap.size() > 0) {
                // Loads the version rows that the revised current-version rows point to.
                // backWriteFromBo copies each revised row into its version row, and the version
                // row joins dataChangedList so it is saved and, on the date path, reshaped with
                // the history rows.
                DynamicObject[] hisVersionDys = serviceHelper.loadDynamicObjectArray(boIdMap.keySet().toArray());
                Arrays.stream(hisVersionDys)
                        .forEach(hisVersionDy -> {
                            //回写最新版本
                            HisVersionBackWriteService.getInstance().backWriteFromBo(hisVersionDy,
                                    boIdMap.get(hisVersionDy.getLong("id")), attachRelationInfo, config);
                            dataChangedList.add(hisVersionDy);
                        });
            }
            // Date path: the history rows join the back-written version rows, and
            // handlerDateChangedDys reshapes each business object's timeline, filling
            // saveOrNewList with changed rows and coverList with discarded ones.
            if (isDateChanged.get()) {
                //重算生效失效日期，更新版本号
                Boolean reviseCover = config.isReviseCover();
                List<DynamicObject> coverList = Lists.newArrayListWithCapacity(reviseDys.size());
                dataChangedList.addAll(historyIdMap.values());
                handlerDateChangedDys(entityNumber, saveOrNewList, coverList, dataChangedList, modifyInfoMap, attachRelationInfo, reviseCover, hisReviseReturnData, config);
                //重排版本号
                HisModelVersionNumberService.getInstance().setVersionNumbers(saveOrNewList);
                if (reviseCover) {
                    saveOrNewList.addAll(coverList);
                }

                if (boIdMap.size() > 0) {
                    // Removing the history rows leaves only the version rows written from
                    // current-version rows; these go into the save list without duplicates and are
                    // logged as modifications.
                    dataChangedList.removeAll(historyIdMap.values());
                    dataChangedList.forEach(dy -> TimeLineServiceUtil.addListNoRepeat(dy, saveOrNewList));
                    modifyInfoMap.putAll(LogHandlerUtil.buildModifyContent("modify", dataChangedList.toArray(new DynamicObject[]{}), oldReviseDys, attachmentLogInfoList));
                }
            } else {
                // No date edit: this loads the current-version rows whose sourcevid points to a
                // revised history row. Each revised history row is then copied into that
                // current-version row, which is queued for saving.
                QFilter historyQFilter = new QFilter("sourcevid", "in", historyIdMap.keySet());
                historyQFilter.and("iscurrentversion", "=", "1");
                DynamicObject[] dys = serviceHelper.loadDynamicObjectArray(historyQFilter.toArray());
                for (DynamicObject dy : dys) {
                    DynamicObject fromDy = historyIdMap.get(dy.getLong("sourcevid"));
                    // 历史数据备份回写
                    HisVersionBackWriteService.getInstance().backWrite(dy, fromDy, attachRelationInfo, config);
                    TimeLineServiceUtil.addListNoRepeat(dy, saveOrNewList);
                }
                modifyInfoMap.putAll(LogHandlerUtil.buildModifyContent("modify", new ArrayList<>(historyIdMap.values()).toArray(new DynamicObject[]{}), oldReviseDys, attachmentLogInfoList));
                dataChangedList.forEach(dy -> TimeLineServiceUtil.addListNoRepeat(dy, saveOrNewList));
                modifyInfoMap.putAll(LogHandlerUtil.buildModifyContent("modify", dataChangedList.toArray(new DynamicObject[]{}), oldReviseDys, attachmentLogInfoList));
            }
            // Only API calls add the revised rows themselves to the save list; on other calls a
            // revised row is saved only if an earlier step already put it into saveOrNewList.
            if (fromAPI) {
                saveOrNewList.addAll(reviseDys);
            }

            if (boIdMap.size() > 0 && !hisReviseReturnData.getFailMsg().isEmpty()) {
                // Failures are reported against version rows, keyed by sourcevid, and are
                // translated back to the revised current-version rows. failIds holds revised row
                // ids, this batch's successes are added to the success list, each failed version
                // row in the fail list is replaced by its revised row, and failMsg entries
                // are re-keyed. Example: revised row 7 with sourcevid 3 fails as row 3 and is
                // reported as failure 7.
                List<Long> failIds = hisReviseReturnData.getFailDataList().stream().map(failDy -> boIdMap.containsKey(failDy.getLong("id")) ? boIdMap.get(failDy.getLong("id")).getLong("id") : failDy.getLong("id")).collect(Collectors.toList());
                List<DynamicObject> successDataList = reviseDys.stream().filter(dy -> !failIds.contains(dy.getLong("id"))).collect(Collectors.toList());
                List<DynamicObject> failDataList = hisReviseReturnData.getFailDataList().stream().filter(failDy -> !boIdMap.containsKey(failDy.getLong("id"))).collect(Collectors.toList());
                reviseDys.stream().filter(dy -> failIds.contains(dy.getLong("id")) && !failDataList.contains(dy)).forEach(failDataList::add);
                hisReviseReturnData.setSuccessDataList(mergeRows(hisReviseReturnData.getSuccessDataList(), successDataList, true));
                hisReviseReturnData.setFailDataList(failDataList);
                Map<Long, List<String>> failMsg = hisReviseReturnData.getFailMsg();
                boIdMap.forEach((id, dy) -> {
                    List<String> remove = failMsg.remove(id);
                    if (remove != null) {
                        failMsg.put(dy.getLong("id"), remove);
                    }
                });
                // Entries keyed by a failed id are dropped from the attachment clear list and the
                // copy map, so copyAttachments below does no attachment work for failed rows.
                attachRelationInfo.getClearAttachmentDataIds().removeIf(id -> failIds.contains(id));
                Iterator<Map.Entry<Long, Set<Long>>> iterator = attachRelationInfo.getCopyDataIdMap().entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Long, Set<Long>> entry = iterator.next();
                    if (failIds.contains(entry.getKey())) {
                        iterator.remove();
                    }
                }
                modifyInfoMap.putAll(LogHandlerUtil.buildModifyContent("modify", successDataList.toArray(new DynamicObject[]{}), oldReviseDys, attachmentLogInfoList));

            } else {
                // Otherwise every row of this batch is reported as a success and logged as a
                // modification.
                hisReviseReturnData.setSuccessDataList(mergeRows(hisReviseReturnData.getSuccessDataList(), reviseDys, true));
                modifyInfoMap.putAll(LogHandlerUtil.buildModifyContent("modify", reviseDys.toArray(new DynamicObject[]{}), oldReviseDys, attachmentLogInfoList));

            }

            //附件复制
            List<HisModelAttachInfo> attachments = HisModelAttachmentService.getInstance().copyAttachments(entityNumber, null, attachRelationInfo);
            hisReviseReturnData.setAttachInfoList(attachments);
            // A single save covers every row gathered for the batch, followed by a single
            // revise-log write for all collected modify entries.
            serviceHelper.save(saveOrNewList.toArray(new DynamicObject[0]));
            HisModelCommonUtil.writeReviseLog("revise", entityNumber, modifyInfoMap);
        } catch (Exception exception) {
            // Each row of the failed batch gets a message carrying the current trace id, so the
            // logged exception can be matched to the rows it affected.
            LOG.error(exception);
            hisReviseReturnData.setFailDataList(mergeRows(hisReviseReturnData.getFailDataList(), reviseDys, true));
            hisReviseReturnData.setSuccessDataList(mergeRows(hisReviseReturnData.getSuccessDataList(), reviseDys, false));
            for (DynamicObject reviseDy : reviseDys) {
                hisReviseReturnData.addFailMsg(reviseDy.getLong("id"), "reviseVersion fail, please view log : " + TraceIdUtil.getCurrentTraceId());
            }
        }
    }

    /**
     * A copy of the rows of earlier batches without the given rows, which are appended when add is true.
     */
    private static List<DynamicObject> mergeRows(List<DynamicObject> rows, List<DynamicObject> dys, boolean add) {
        List<DynamicObject> merged = rows == null ? new ArrayList<>() : new ArrayList<>(rows);
        merged.removeAll(dys);
        if (add) {
            merged.addAll(dys);
        }
        return merged;
    }

    /**
     * 处理订正时，生效日期被修改的数据
     *
     * @param entityNumber     实体标识
     * @param saveOrNewList    批量保存集合
     * @param coverList        删除数据集合
     * @param dateChangedDys   主线集合
     * @param modifyInfoMap    日志集合
     * @param attachRelationInfo    附件关系
     * @param config     模型配置
     */
    private void handlerDateChangedDys(String entityNumber, List<DynamicObject> saveOrNewList, List<DynamicObject> coverList, List<DynamicObject> dateChangedDys,
                                       Map<String, LogEntityModifyInfo> modifyInfoMap, HisModelAttachRelationInfo attachRelationInfo,
                                       Boolean reviseCover, HisReviseReturnData hisReviseReturnData, HisModelEntityConfig config) {
        // Each group carries one business row, the changed rows that belong to it and its full
        // version timeline.
        List<HisBoIdDataGroup> hisBoIdDataGroups = HisModelGeneralService.getInstance().buildHisBoIdDataGroup(entityNumber, dateChangedDys);
        for (HisBoIdDataGroup hisBoIdDataGroup : hisBoIdDataGroups) {
            DynamicObject boData = hisBoIdDataGroup.getBoData();
            List<DynamicObject> batchData = hisBoIdDataGroup.getDataList();
            List<DynamicObject> timelineDys = hisBoIdDataGroup.getTimeLineList();
            // Both lists pass through removeDateHMS before doVersionEffect compares dates and
            // shifts them by whole days.
            HisModelCommonUtil.removeDateHMS(batchData);
            HisModelCommonUtil.removeDateHMS(timelineDys);
            doVersionEffect(entityNumber, batchData, timelineDys, saveOrNewList, coverList, modifyInfoMap, attachRelationInfo, reviseCover, hisReviseReturnData);

            //当前版本回写
            reWriteCurrentVersion(boData, timelineDys, saveOrNewList, attachRelationInfo, config);
        }
    }

    /**
     * 订正特殊生效
     *
     * @param entityNumber     实体标识
     * @param batchData        变更数据集合
     * @param timelineDys      按boId分组后的时间轴数据
     * @param saveOrNewList         待保存集合
     * @param coverList        完全覆盖的数据，缓存删除
     * @param modifyInfoMap    日志变更集合
     * @param attachRelationInfo     附件关系集合
     * @param reviseCover       是否完全覆盖
     */
    private void doVersionEffect(String entityNumber, List<DynamicObject> batchData, List<DynamicObject> timelineDys, List<DynamicObject> saveOrNewList, List<DynamicObject> coverList,
                                 Map<String, LogEntityModifyInfo> modifyInfoMap, HisModelAttachRelationInfo attachRelationInfo,
                                 Boolean reviseCover, HisReviseReturnData hisReviseReturnData) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        // Today, compared with start dates below to choose between the to-be-effective and
        // effective statuses.
        Date currentDate = HRDateTimeUtils.dateFormatDate(new Date());
        for (DynamicObject data : batchData) {
            DynamicObject front = null;
            DynamicObject behind = null;
            Date startDate = data.getDate("bsed");
            Date endDate = data.getDate("bsled");
            // A row that an earlier row of this batch has already discarded is not processed
            // again.
            if (coverList.stream().anyMatch(removeDy -> removeDy.getLong("id") == data.getLong("id"))) {
                continue;
            }
            // Scans the other versions. With reviseCover, fully covered versions are discarded.
            // front becomes the first version containing the new start date, and behind the first
            // containing the new end date.
            for (DynamicObject timeLineDy : timelineDys) {
                if (timeLineDy.getLong("id") == data.getLong("id")) {
                    continue;
                }
                Date currentStartDate = timeLineDy.getDate("bsed");
                Date currentEndDate = timeLineDy.getDate("bsled");
                // With reviseCover, a version lying wholly inside the new range, e.g. day 12–15
                // inside day 10–20, is marked discarded, queued in coverList and logged as going
                // from effecting to discarded. It is then not considered as front or behind.
                if (currentStartDate.compareTo(startDate) >= 0 && currentEndDate.compareTo(endDate) <= 0 && reviseCover) {
                    timeLineDy.set("datastatus", HisModelDataStatusEnum.DISCARDED.getStatus());
                    TimeLineServiceUtil.addListNoRepeat(timeLineDy, coverList);
                    modifyInfoMap.putAll(LogHandlerUtil.buildModifyContentOfMainField("modify", timeLineDy.getLong("id"), Collections.singletonMap(timeLineDy.getDynamicObjectType().getProperty("datastatus"), new AbstractMap.SimpleEntry<>(HisModelDataStatusEnum.EFFECTING.getStatus(), HisModelDataStatusEnum.DISCARDED.getStatus()))));
                    continue;
                }
                // For a new range of day 10–20, a version covering day 1–12 becomes front because
                // it holds day 10, and one covering day 18–31 becomes behind because it holds day
                // 20.
                if (front == null && currentStartDate.compareTo(startDate) <= 0 && currentEndDate.getTime() >= startDate.getTime()) {
                    front = timeLineDy;
                }
                if (behind == null && currentStartDate.getTime() <= endDate.getTime() && currentEndDate.compareTo(endDate) >= 0) {
                    behind = timeLineDy;
                }
                if (front != null && behind != null) {
                    break;
                }
            }
            // Without reviseCover the row must pass validateDataForModify first; a row that fails
            // leaves the timeline untouched, and its failure stays in hisReviseReturnData.
            if (reviseCover || HisModelReviseValidateService.getInstance().validateDataForModify(data, timelineDys, entityNumber, hisReviseReturnData)) {
                handleDateShorten(data, timelineDys, saveOrNewList, modifyInfoMap);
                // Both ends fall inside one version. If that version reaches beyond the new range
                // on both sides, it is split. Example: version day 1–30 and new range day 10–20: a
                // copy starting day 21 keeps the end day 30, and the original is cut to end day 9.
                if (front != null && behind != null && front.getLong("id") == behind.getLong("id")) {
                    if (front.getDate("bsled").compareTo(data.getDate("bsled")) > 0 && front.getDate("bsed").compareTo(data.getDate("bsed")) < 0) {
                        DynamicObject copyNewDy = HisModelGeneralService.getInstance().hisCopy(front, serviceHelper);
                        // The copy gets a fresh id and an empty hisversion before numbering, so it
                        // is saved as a new version instead of overwriting the original.
                        copyNewDy.set("id", ORM.create().genLongId(entityNumber));
                        //复制的话，需要把历史版本code清空
                        copyNewDy.set("hisversion", null);
                        //更新版本号
                        HisModelVersionNumberService.getInstance().setVersionNumbers(Lists.newArrayList(copyNewDy));
                        Date date = HisModelCommonUtil.removeDateHMS(HRDateTimeUtils.addDay(endDate, 1));
                        copyNewDy.set("bsed", date);
                        setDyStatus(currentDate, copyNewDy, date);
                        saveOrNewList.add(copyNewDy);
                        timelineDys.add(copyNewDy);
                        HisModelAttachmentService.getInstance().recordCopyDataIdMap(front, copyNewDy, attachRelationInfo);
                        modifyInfoMap.putAll(LogHandlerUtil.buildModifyContent("new", new DynamicObject[]{copyNewDy}, new DynamicObject[]{}));
                    }
                    // If the shared version starts on the same day as the new range, it is moved
                    // to start the day after the new end rather than cut. Example: version day
                    // 10–30 and range day 10–20 gives a version day 21–30.
                    if (front.getDate("bsed").compareTo(data.getDate("bsed")) == 0) {
                        Date date = HisModelCommonUtil.removeDateHMS(HRDateTimeUtils.addDay(endDate, 1));
                        front.set("bsed", date);
                        setDyStatus(currentDate, front, date);
                    } else {
                        front.set("bsled", HRDateTimeUtils.addDay(startDate, -1));
                    }
                    TimeLineServiceUtil.addListNoRepeat(front, saveOrNewList);
                } else {
                    // Separate or missing neighbours: front is cut to end the day before the new
                    // start, and behind is moved to start the day after the new end. Each change
                    // is logged with its old and new dates as yyyy-MM-dd text. Example: range day
                    // 10–20 turns front day 1–12 into day 1–9 and behind day 18–31 into day 21–31.
                    if (front != null) {
                        Date date = HRDateTimeUtils.addDay(startDate, -1);
                        modifyInfoMap.putAll(LogHandlerUtil.buildModifyContentOfMainField("modify", front.getLong("id"), Collections.singletonMap(front.getDynamicObjectType().getProperty("bsled"), new AbstractMap.SimpleEntry<>(HRDateTimeUtils.format(front.getDate("bsled"), "yyyy-MM-dd"), HRDateTimeUtils.format(date, "yyyy-MM-dd")))));
                        front.set("bsled", date);
                        TimeLineServiceUtil.addListNoRepeat(front, saveOrNewList);
                    }
                    if (behind != null) {
                        Date date = HisModelCommonUtil.removeDateHMS(HRDateTimeUtils.addDay(endDate, 1));
                        modifyInfoMap.putAll(LogHandlerUtil.buildModifyContentOfMainField("modify", behind.getLong("id"), Collections.singletonMap(behind.getDynamicObjectType().getProperty("bsed"), new AbstractMap.SimpleEntry<>(HRDateTimeUtils.format(behind.getDate("bsed"), "yyyy-MM-dd"), HRDateTimeUtils.format(date, "yyyy-MM-dd")))));
                        behind.set("bsed", date);
                        setDyStatus(currentDate, behind, date);
                        TimeLineServiceUtil.addListNoRepeat(behind, saveOrNewList);
                    }
                    if (front == null && behind == null && timelineDys.get(timelineDys.size() - 1).getLong("id") == data.getLong("id")) {
                        //前后数据都为空且当前数据为时间轴最后一条，失效日期设为最大失效日期
                        modifyInfoMap.putAll(LogHandlerUtil.buildModifyContentOfMainField("modify", data.getLong("id"), Collections.singletonMap(data.getDynamicObjectType().getProperty("bsled"), new AbstractMap.SimpleEntry<>(HRDateTimeUtils.format(data.getDate("bsled"), "yyyy-MM-dd"), HRDateTimeUtils.format(TimeLineServiceUtil.getMaxEffEndDate(), "yyyy-MM-dd")))));
                        data.set("bsled", TimeLineServiceUtil.getMaxEffEndDate());
                        LOG.info("front and behind is null , current data:{}", data.getLong("id"));

                    }
                }
                //设置生效状态
                if (currentDate.compareTo(data.getDate("bsed")) < 0) {
                    // The status follows the corrected start: a future start means to be
                    // effective, and today or earlier means effecting.
                    data.set("datastatus", HisModelDataStatusEnum.TO_BE_EFFECT.getStatus());
                }
                if (currentDate.compareTo(data.getDate("bsed")) >= 0) {
                    data.set("datastatus", HisModelDataStatusEnum.EFFECTING.getStatus());
                }
                // The revised row is added to the timeline if absent and covered versions are
                // removed. The list is then re-sorted by start date, because
                // handleModifyTimelineContinuous compares neighbours by position. The sorted list
                // replaces the local variable, so later rows of this batch work on it.
                TimeLineServiceUtil.addListNoRepeat(data, timelineDys);
                timelineDys.removeIf(dy -> coverList.stream().anyMatch(removeDy -> removeDy.getLong("id") == dy.getLong("id")));
                //重新排个序
                timelineDys = timelineDys.stream().sorted(Comparator.comparing(dy -> dy.getDate("bsed"))).collect(Collectors.toList());
                handleModifyTimelineContinuous(timelineDys, saveOrNewList, modifyInfoMap, batchData);
            }
        }
    }

    /**
     * 订正时检测前后时间轴缩短
     */
    private void handleDateShorten(DynamicObject data, List<DynamicObject> timeLineDys, List<DynamicObject> saveList, Map<String, LogEntityModifyInfo> modifyInfoMap) {
        // Runs only when the timeline has at least two versions and the revised row was loaded
        // from the database.
        if (timeLineDys.size() < 2 || !data.getDataEntityState().getFromDatabase()) {
            return;
        }
        // Finds the revised row's position by id; currentDy is the timeline's own entry for it.
        int index = 0;
        DynamicObject currentDy = null;
        for (; index < timeLineDys.size(); index++) {
            currentDy = timeLineDys.get(index);
            if (currentDy.getLong("id") == data.getLong("id")) {
                break;
            }
        }
        if (currentDy == null) {
            return;
        }
        //处理前面的数据
        if (index > 0) {
            // If the new start leaves a gap after the previous version, that version is extended
            // to end the day before. Example: previous version ends day 9 and the new start is day
            // 15, so it now ends day 14. This applies only while the start stays before the row's
            // end.
            DynamicObject before = timeLineDys.get(index - 1);
            Date startDate = data.getDate("bsed");
            Date newEndDate = HRDateTimeUtils.addDay(startDate, -1);
            Date beforeEndDate = before.getDate("bsled");
            if (beforeEndDate.getTime() < newEndDate.getTime() && startDate.getTime() < currentDy.getDate("bsled").getTime()) {
                before.set("bsled", newEndDate);
                TimeLineServiceUtil.addListNoRepeat(before, saveList);
                modifyInfoMap.putAll(LogHandlerUtil.buildModifyContentOfMainField("modify", before.getLong("id"), Collections.singletonMap(before.getDynamicObjectType().getProperty("bsled"), new AbstractMap.SimpleEntry<>(HRDateTimeUtils.format(beforeEndDate, "yyyy-MM-dd"), HRDateTimeUtils.format(newEndDate, "yyyy-MM-dd")))));
            }
        }

        //处理后面的数据
        if (index < timeLineDys.size() - 1) {
            // Mirror case for the next version: a gap after the new end pulls the next start back
            // to the day after that end. Example: new end day 25 and next start day 31 gives a
            // next start of day 26, with the time of day removed only after comparing.
            DynamicObject after = timeLineDys.get(index + 1);
            Date endDate = data.getDate("bsled");
            Date newStartDate = HRDateTimeUtils.addDay(endDate, 1);
            Date beforeStartDate = after.getDate("bsed");
            if (beforeStartDate.getTime() > newStartDate.getTime() && endDate.getTime() >= currentDy.getDate("bsed").getTime()) {
                //比较完去掉时分秒
                after.set("bsed", HisModelCommonUtil.removeDateHMS(newStartDate));
                TimeLineServiceUtil.addListNoRepeat(after, saveList);
                modifyInfoMap.putAll(LogHandlerUtil.buildModifyContentOfMainField("modify", after.getLong("id"), Collections.singletonMap(after.getDynamicObjectType().getProperty("bsed"), new AbstractMap.SimpleEntry<>(HRDateTimeUtils.format(beforeStartDate, "yyyy-MM-dd"), HRDateTimeUtils.format(newStartDate, "yyyy-MM-dd")))));
            }
        } else if (index == timeLineDys.size() - 1) {
            // When the revised row is the last version and ends no earlier than the previous one,
            // its end is opened to the maximum end date.
            DynamicObject before = timeLineDys.get(index - 1);
            if (data.getDate("bsled").getTime() >= before.getDate("bsled").getTime()) {
                data.set("bsled", TimeLineServiceUtil.getMaxEffEndDate());
            }
        }
    }

    /**
     * Switches to to be effective only for a start after today; any other existing status is left
     * unchanged.
     */
    private void setDyStatus(Date currentDate, DynamicObject copyNewDy, Date date) {
        //判断生效状态
        if (currentDate.compareTo(date) < 0) {
            copyNewDy.set("datastatus", HisModelDataStatusEnum.TO_BE_EFFECT.getStatus());
        }
    }

    /**
     * 处理时间轴连续,并且开始结束日期更新的数据将其加入到日志集群中
     *
     * @param timelineDys   时间轴
     * @param saveOrNewList         待保存/更新的数据集合
     * @param modifyInfoMap 日志缓存，
     * @param batchData     更新的数据
     */
    private void handleModifyTimelineContinuous(List<DynamicObject> timelineDys, List<DynamicObject> saveOrNewList, Map<String, LogEntityModifyInfo> modifyInfoMap,
                                                List<DynamicObject> batchData) {
        // Expects a non-empty list sorted by start date. The last version first gets the maximum
        // end date. Then each version's end is set to the day before the next start, which closes
        // gaps and removes overlaps alike. Example: an end of day 20 followed by a start of day 16
        // becomes an end of day 15.
        DynamicObject beforeData = timelineDys.get(0);
        DynamicObject lastData = timelineDys.get(timelineDys.size() - 1);
        if (lastData.getDate("bsled").compareTo(TimeLineServiceUtil.getMaxEffEndDate()) != 0) {
            lastData.set("bsled", TimeLineServiceUtil.getMaxEffEndDate());
            TimeLineServiceUtil.addListNoRepeat(lastData, saveOrNewList);
            // Rows being revised are left out here because reviseVersion logs them; only
            // neighbours changed by this method get their own log entry.
            if (!batchData.contains(lastData)) {
                modifyInfoMap.putAll(LogHandlerUtil.buildModifyContent("modify", new DynamicObject[]{lastData}, null));
            }
        }
        for (int i = 1; i < timelineDys.size(); i++) {
            DynamicObject afterData = timelineDys.get(i);
            Date beforeEndDate = beforeData.getDate("bsled");
            Date afterStartDate = afterData.getDate("bsed");
            // 向前推一天
            Date continuousDate = HRDateTimeUtils.addDays(-1, afterStartDate);
            //不连续时补齐
            if (beforeEndDate.getTime() != continuousDate.getTime()) {
                beforeData.set("bsled", continuousDate);
                TimeLineServiceUtil.addListNoRepeat(beforeData, saveOrNewList);
                if (!batchData.contains(beforeData)) {
                    modifyInfoMap.putAll(LogHandlerUtil.buildModifyContent("modify", new DynamicObject[]{beforeData}, null));
                }
            }
            beforeData = afterData;
        }
    }

    /**
     * 回写当前版本
     *
     * @param boData        业务主键信息
     * @param timelineDys    时间轴
     * @param saveOrNewList          待保存/更新的数据集合
     * @param attachRelationInfo    附件关系
     * @param config      模型配置
     */
    private void reWriteCurrentVersion(DynamicObject boData, List<DynamicObject> timelineDys, List<DynamicObject> saveOrNewList, HisModelAttachRelationInfo attachRelationInfo,
                                       HisModelEntityConfig config) {
        // 今天
        Date today = HisModelCommonUtil.getToday();
        // 首次生效日期
        Date firstBSED = boData.getDate("firstbsed");
        // firstbsed on the business row follows the start of the first timeline entry; a null or
        // different value is replaced and the row is queued for saving.
        Date startDate = timelineDys.get(0).getDate("bsed");
        if (firstBSED == null || firstBSED.getTime() != startDate.getTime()) {
            boData.set("firstbsed", startDate);
            TimeLineServiceUtil.addListNoRepeat(boData, saveOrNewList);
        }

        // Sorting by start date lets the scan find the earliest version ending today or later,
        // which is the one in effect today when the timeline reaches today.
        timelineDys = timelineDys.stream().sorted(Comparator.comparing(dy -> dy.getDate("bsed"))).collect(Collectors.toList());

        DynamicObject currentVersionDy = null;
        for (DynamicObject data : timelineDys) {
            if (data.getDate("bsled").getTime() >= today.getTime()) {
                currentVersionDy = data;
                break;
            }
        }

        // When every version ended before today, the business row is left as it is.
        if (currentVersionDy == null) {
            return;
        }

        // A version loaded from the database with no changes has nothing new to copy, so the
        // back-write and save are skipped.
        if (currentVersionDy.getDataEntityState().getFromDatabase() && !currentVersionDy.getDataEntityState().getDataEntityDirty()) {
            return;
        }
        //回写到业务数据
        HisVersionBackWriteService.getInstance().backWrite(boData, currentVersionDy, attachRelationInfo, config);
        TimeLineServiceUtil.addListNoRepeat(boData, saveOrNewList);
    }

}
