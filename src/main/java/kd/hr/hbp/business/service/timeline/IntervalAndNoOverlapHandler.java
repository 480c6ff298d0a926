/*
 * Keeps one record's effective-date intervals from overlapping. Every add, modify and save entry
 * point wraps its rows into TimelineDataGroup objects and calls newOrModifyData, and the delete
 * entry points call deleteData. newOrModifyData sorts each group's existing intervals by start
 * date and hands them to handleCurTimeLineDataList. For each incoming row, that method drops the
 * intervals the row fully covers, trims the interval overlapping the row's start through
 * handleFrontData (splitting it in two when the row sits strictly inside), and moves the interval
 * overlapping the row's end through handleBehindData. Changed and removed rows build up in shared
 * lists and every change is recorded in a TimelineHandlerResult; unless noDB is set, the rows are
 * then logged, deleted or flagged, and saved through the entity's HRBaseServiceHelper.
 */
package kd.hr.hbp.business.service.timeline;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.timeline.TimelineDataGroup;
import kd.hr.hbp.business.domain.model.timeline.TimelineHandlerResult;
import kd.hr.hbp.business.service.history.util.HisModelCommonUtil;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.hr.hbp.business.service.timeline.util.TimeLineServiceUtil;
import kd.hr.hbp.business.service.timeline.util.TimelineAttachmentUtil;
import kd.hr.hbp.business.service.timeline.validator.TimelineCommonValidator;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.timeline.TimelineConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * @Description：时间轴区间不重叠的处理类
 */
@SdkInternal
public class IntervalAndNoOverlapHandler implements ITimelineHandler, TimelineConstants {
    private static final Log LOGGER = LogFactory.getLog(IntervalAndNoOverlapHandler.class);
    /**
     * Bound to entityNumber; every load, save, delete and empty-object creation in this class goes
     * through this helper.
     */
    private final HRBaseServiceHelper helper;
    private final String entityNumber;
    private final TimelineEntityConf entityConfig;
    /**
     * When true, newOrModifyData leaves the current operation's own rows out of its save, and
     * deleteData writes nothing to the database.
     */
    private final boolean fromOp;
    /**
     * Only passed on to validateDataForAdd; it plays no other part here.
     */
    private final boolean fromSDK;
    /**
     * Event id given to the audit log in newOrModifyData; deleteData generates its own id instead.
     */
    private final Long logEventId;
    /**
     * Display names of the start and end date fields under the keys "startdate" and "enddate",
     * used to build the validator and passed to each validation call.
     */
    private final Map<String, String> dateDisplayNameMap;
    private final TimelineCommonValidator validator;
    /**
     * 分区时被拆分数据id与拷贝出的新数据id的映射，用于拷贝附件
     */
    private Map<Long, Set<Long>> copyDataIdMap;


    public IntervalAndNoOverlapHandler(String entityNumber, TimelineEntityConf entityConfig,
                                       boolean fromOp,
                                       boolean fromSDK,
                                       Long logEventId) {
        this.entityNumber = entityNumber;
        this.helper = new HRBaseServiceHelper(entityNumber);
        this.entityConfig = entityConfig;
        this.fromOp = fromOp;
        this.fromSDK = fromSDK;
        this.logEventId = logEventId;
        // Resolved once from the entity's metadata in the constructor, so a handler instance
        // serves a single entity type.
        this.dateDisplayNameMap = TimeLineServiceUtil.getStartDateAndEndDateDisplayName(EntityMetadataCache.getDataEntityType(entityNumber));
        this.validator = new TimelineCommonValidator(dateDisplayNameMap.get("startdate"), dateDisplayNameMap.get("enddate"), null);
    }

    /**
     * 添加单条数据
     *
     * @param data        单条数据
     * @param timelineDys 同一条主记录的时间轴区间
     * @return 时间轴区间改变影响结果
     */
    @Override
    public TimelineHandlerResult add(DynamicObject data, List<DynamicObject> timelineDys) {
        // Delegates with noDB false, so the resulting changes are written to the database.
        return add(data, timelineDys, false);
    }

    /**
     * 添加单条数据
     *
     * @param data        单条数据
     * @param timelineDys 同一条主记录的时间轴区间
     * @param noDB        不直接保存到数据库
     * @return 时间轴区间改变影响结果
     */
    @Override
    public TimelineHandlerResult add(DynamicObject data, List<DynamicObject> timelineDys, boolean noDB) {
        List<DynamicObject> dataList = Lists.newArrayListWithExpectedSize(1);
        dataList.add(data);
        // A single row takes the same path as a one-element batch on one timeline.
        return addBatchInSameTimeline(dataList, timelineDys, noDB);
    }

    /**
     * 添加列表数据
     *
     * @param timelineDataGroups 多个主记录的相关的时间轴数据或单个主记录多条时间轴数据
     * @return 时间轴区间改变影响结果
     */
    @Override
    public TimelineHandlerResult addBatch(List<TimelineDataGroup> timelineDataGroups) {
        return addBatch(timelineDataGroups, false);
    }

    /**
     * 添加列表数据
     *
     * @param timelineDataGroups 多个主记录的相关的时间轴数据或单个主记录多条时间轴数据
     * @param noDB               不直接保存到数据库
     * @return 时间轴区间改变影响结果
     */
    @Override
    public TimelineHandlerResult addBatch(List<TimelineDataGroup> timelineDataGroups, boolean noDB) {
        // Add and modify share newOrModifyData. Whether a row counts as new or existing is decided
        // later, per row, from its fromDatabase state, not from which entry point was called.
        return newOrModifyData(timelineDataGroups, noDB);
    }

    /**
     * @param dataList    同一条主记录的多条数据
     * @param timelineDys 同一条主记录的时间轴区间
     */
    @Override
    public TimelineHandlerResult addBatchInSameTimeline(List<DynamicObject> dataList, List<DynamicObject> timelineDys) {
        return addBatchInSameTimeline(dataList, timelineDys, false);
    }

    /**
     * @param dataList    同一条主记录的多条数据
     * @param timelineDys 同一条主记录的时间轴区间
     * @param noDB        不直接保存到数据库
     */
    @Override
    public TimelineHandlerResult addBatchInSameTimeline(List<DynamicObject> dataList, List<DynamicObject> timelineDys, boolean noDB) {
        List<TimelineDataGroup> timelineDataGroups = Lists.newArrayListWithExpectedSize(1);
        // 生成一个数据和有效时间轴集合的对象
        TimelineDataGroup timeLineDataGroup = new TimelineDataGroup(dataList, timelineDys);
        timelineDataGroups.add(timeLineDataGroup);
        // Same path as the add variant; nothing here separates a modification from an addition.
        return newOrModifyData(timelineDataGroups, noDB);
    }

    /**
     * 修改单条时间轴数据
     *
     * @param data        单条数据
     * @param timelineDys 同一条主记录的时间轴区间
     * @return 时间轴区间改变影响结果
     */
    @Override
    public TimelineHandlerResult modify(DynamicObject data, List<DynamicObject> timelineDys) {
        return modify(data, timelineDys, false);
    }

    /**
     * 修改单条时间轴数据
     *
     * @param data        单条数据
     * @param timelineDys 同一条主记录的时间轴区间
     * @param noDB        不直接保存到数据库
     * @return 时间轴区间改变影响结果
     */
    @Override
    public TimelineHandlerResult modify(DynamicObject data, List<DynamicObject> timelineDys, boolean noDB) {
        List<DynamicObject> dataList = Lists.newArrayListWithExpectedSize(1);
        dataList.add(data);
        return modifyBatchInSameTimeline(dataList, timelineDys, noDB);
    }

    /**
     * 修改列表数据
     *
     * @param timelineDataGroups 多个主记录的相关的时间轴数据或单个主记录多条时间轴数据
     * @return 时间轴区间改变影响结果
     */
    @Override
    public TimelineHandlerResult modifyBatch(List<TimelineDataGroup> timelineDataGroups) {
        return modifyBatch(timelineDataGroups, false);
    }

    /**
     * 修改列表数据
     *
     * @param timelineDataGroups 多个主记录的相关的时间轴数据或单个主记录多条时间轴数据
     * @param noDB               不直接保存到数据库
     * @return 时间轴区间改变影响结果
     */
    @Override
    public TimelineHandlerResult modifyBatch(List<TimelineDataGroup> timelineDataGroups, boolean noDB) {
        return newOrModifyData(timelineDataGroups, noDB);
    }

    /**
     * @param dataList    同一条主记录的多条数据
     * @param timelineDys 同一条主记录的时间轴区间
     */
    @Override
    public TimelineHandlerResult modifyBatchInSameTimeline(List<DynamicObject> dataList, List<DynamicObject> timelineDys) {
        return modifyBatchInSameTimeline(dataList, timelineDys, false);
    }

    /**
     * @param dataList    同一条主记录的多条数据
     * @param timelineDys 同一条主记录的时间轴区间
     * @param noDB        不直接保存到数据库
     */
    @Override
    public TimelineHandlerResult modifyBatchInSameTimeline(List<DynamicObject> dataList, List<DynamicObject> timelineDys, boolean noDB) {
        List<TimelineDataGroup> timelineDataGroups = Lists.newArrayListWithExpectedSize(1);
        // 生成一个数据和有效时间轴集合的对象
        TimelineDataGroup timeLineDataGroup = new TimelineDataGroup(dataList, timelineDys);
        timelineDataGroups.add(timeLineDataGroup);
        return newOrModifyData(timelineDataGroups, noDB);
    }

    /**
     * 保存单条时间轴数据
     *
     * @param data        单条数据
     * @param timelineDys 同一条主记录的时间轴区间
     * @return 时间轴区间改变影响结果
     */
    @Override
    public TimelineHandlerResult save(DynamicObject data, List<DynamicObject> timelineDys) {
        return save(data, timelineDys, false);
    }

    /**
     * 保存单条时间轴数据
     *
     * @param data        单条数据
     * @param timelineDys 同一条主记录的时间轴区间
     * @param noDB        不直接保存到数据库
     * @return 时间轴区间改变影响结果
     */
    @Override
    public TimelineHandlerResult save(DynamicObject data, List<DynamicObject> timelineDys, boolean noDB) {
        // Save needs no separate logic, because handleCurTimeLineDataList picks add or modify
        // validation per row.
        List<TimelineDataGroup> timelineDataGroups = Lists.newArrayListWithExpectedSize(1);
        // 适配新增和修改的数据包
        List<DynamicObject> dataList = Lists.newArrayListWithExpectedSize(1);
        dataList.add(data);
        // 生成一个数据和有效时间轴集合的对象
        TimelineDataGroup timeLineDataGroup = new TimelineDataGroup(dataList, timelineDys);
        timelineDataGroups.add(timeLineDataGroup);
        return newOrModifyData(timelineDataGroups, noDB);
    }

    /**
     * 保存列表时间轴数据
     *
     * @param timelineDataGroups 多个主记录的相关的时间轴数据或单个主记录多条时间轴数据
     * @return 时间轴区间改变影响结果
     */
    @Override
    public TimelineHandlerResult saveBatch(List<TimelineDataGroup> timelineDataGroups) {
        // Equivalent to saveBatch(timelineDataGroups, false).
        return newOrModifyData(timelineDataGroups, false);
    }

    /**
     * 保存列表时间轴数据
     *
     * @param timelineDataGroups 多个主记录的相关的时间轴数据或单个主记录多条时间轴数据
     * @param noDB               不直接保存到数据库
     * @return 时间轴区间改变影响结果
     */
    @Override
    public TimelineHandlerResult saveBatch(List<TimelineDataGroup> timelineDataGroups, boolean noDB) {
        return newOrModifyData(timelineDataGroups, noDB);
    }

    /**
     * 删除单个条时间轴数据
     *
     * @param deleteId    单条数据主键
     * @param timelineDys 删除的数据同一条主记录的全部时间轴区间
     */
    @Override
    public TimelineHandlerResult delete(Long deleteId, List<DynamicObject> timelineDys) {
        List<Long> dataIdList = Lists.newArrayListWithExpectedSize(1);
        dataIdList.add(deleteId);
        // Uses noDB false, so the deletion reaches the database unless fromOp is set.
        return deleteBatchInSameTimeline(dataIdList, timelineDys, false);
    }

    /**
     * 删除单个条时间轴数据
     *
     * @param deleteId    单条数据主键
     * @param timelineDys 删除的数据同一条主记录的全部时间轴区间
     * @param noDB        不直接保存到数据库
     */
    @Override
    public TimelineHandlerResult delete(Long deleteId, List<DynamicObject> timelineDys, boolean noDB) {
        List<Long> dataIdList = Lists.newArrayListWithExpectedSize(1);
        dataIdList.add(deleteId);
        return deleteBatchInSameTimeline(dataIdList, timelineDys, noDB);
    }

    /**
     * 删除列表时间轴数据
     *
     * @param timelineDataGroups 需要删除的数据及其同一条主记录的全部时间轴区间
     */
    @Override
    public TimelineHandlerResult deleteBatch(List<TimelineDataGroup> timelineDataGroups) {
        return deleteData(timelineDataGroups, false);
    }

    /**
     * 删除列表时间轴数据
     *
     * @param timelineDataGroups 需要删除的数据及其同一条主记录的全部时间轴区间
     * @param noDB               不直接保存到数据库
     */
    @Override
    public TimelineHandlerResult deleteBatch(List<TimelineDataGroup> timelineDataGroups, boolean noDB) {
        return deleteData(timelineDataGroups, noDB);
    }

    /**
     * 同一条主记录的多条数据删除
     *
     * @param deleteIds   同一条主记录需要删除的数据id
     * @param timelineDys 同一条主记录的时间轴区间
     */
    @Override
    public TimelineHandlerResult deleteBatchInSameTimeline(List<Long> deleteIds,
                                                           List<DynamicObject> timelineDys) {
        // Loads the rows to delete by id. An id with no stored row is simply absent from the
        // group. The call then goes through deleteBatch, which ends in deleteData with noDB false.
        DynamicObject[] deleteDataList = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", deleteIds)});
        List<TimelineDataGroup> timelineDataGroups = Lists.newArrayListWithExpectedSize(1);
        TimelineDataGroup timeLineDataGroup = new TimelineDataGroup(Arrays.asList(deleteDataList), timelineDys);
        timelineDataGroups.add(timeLineDataGroup);
        return deleteBatch(timelineDataGroups, false);
    }

    /**
     * 同一条主记录的多条数据删除
     *
     * @param deleteIds   同一条主记录需要删除的数据id
     * @param timelineDys 同一条主记录的时间轴区间
     * @param noDB        不直接保存到数据库
     */
    @Override
    public TimelineHandlerResult deleteBatchInSameTimeline(List<Long> deleteIds,
                                                           List<DynamicObject> timelineDys,
                                                           boolean noDB) {
        // The noDB variant calls deleteData directly instead of going through deleteBatch.
        DynamicObject[] deleteDataList = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", deleteIds)});
        List<TimelineDataGroup> timelineDataGroups = Lists.newArrayListWithExpectedSize(1);
        TimelineDataGroup timeLineDataGroup = new TimelineDataGroup(Arrays.asList(deleteDataList), timelineDys);
        timelineDataGroups.add(timeLineDataGroup);
        return deleteData(timelineDataGroups, noDB);
    }

    /**
     * Runs all groups against one shared save list and one shared remove list, so a row trimmed
     * for one row and then covered by another ends up only removed. It returns an empty result
     * without touching the database when there are no groups or the first group has no rows; the
     * id setting and the reset of copyDataIdMap happen before that check.
     */
    private TimelineHandlerResult newOrModifyData(List<TimelineDataGroup> timelineDataGroups, boolean noDB) {
        TimelineHandlerResult result = new TimelineHandlerResult();
        // 待保存的变更记录
        DynamicObjectCollection saveList = new DynamicObjectCollection();
        // 待删除的数据
        List<DynamicObject> removeList = Lists.newArrayListWithCapacity(10);
        // 新增数据预先设值id
        if (!noDB) {
            // currentOpDataIds is collected after this call, so it reflects whatever ids are set
            // here.
            TimeLineServiceUtil.setNewDataIds(timelineDataGroups);
        }
        // 当前操作数据id列表
        List<Long> currentOpDataIds = timelineDataGroups.stream()
                .flatMap(group -> group.getDataList().stream())
                .map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // 处理当前集合的所有时间轴区间数据
        copyDataIdMap = Maps.newHashMapWithExpectedSize(16);
        if (!timelineDataGroups.isEmpty() && !timelineDataGroups.get(0).getDataList().isEmpty()) {
            // Queried once per call, not per group. When true, each row must pass coverByRef
            // before it may cover other intervals.
            boolean beReferenced = TimeLineServiceUtil.entityMetaBeReferenced(entityNumber);
            LOGGER.info("TimelineEntityConfig: {}, entityNumber: {}.", entityConfig, entityNumber);
            for (TimelineDataGroup timeLineDataGroup : timelineDataGroups) {
                LOGGER.debug("Timeline IntervalAndNoOverlapHandler newOrModifyData, entityNumber: {}, noDB: {}, "
                        + "timeLineDataGroup: {}.", entityNumber, noDB, timeLineDataGroup);
                // 当前主记录待处理的数据
                List<DynamicObject> batchData = timeLineDataGroup.getDataList();
                // The incoming rows and the existing intervals both go through removeDateHMS
                // before any comparison, since the overlap tests compare whole Date values and
                // neighbours are moved by exactly one day.
                TimeLineServiceUtil.removeDateHMS(batchData);
                // 当前主记录的时间轴集合
                List<DynamicObject> timelineDys = timeLineDataGroup.getTimeLineDys();
                TimeLineServiceUtil.removeDateHMS(timelineDys);
                // 保证时间轴按照开始时间排好了顺序
                timelineDys = timelineDys.stream()
                        .sorted(Comparator.comparing(dy -> dy.getDate("startdate")))
                        .collect(Collectors.toList());
                // The sorted copy is passed on, not the group's own list, so additions and
                // removals made while the group is handled do not reach the TimelineDataGroup.
                handleCurTimeLineDataList(batchData, timelineDys, saveList, removeList, beReferenced, result);
            }
            // Under logical delete the covered rows are only flagged here; they are saved later
            // instead of being deleted.
            if (entityConfig.getLogicDelete()) {
                removeList.forEach(removeData -> removeData.set("isdeleted", Boolean.TRUE));
            }
            // Each removed row is reported as a cover, with the start and end dates it had when it
            // was removed.
            removeList.forEach(data -> result.getCovers().add(new TimelineHandlerResult.DataChangeInfo(data.getLong("id"),
                    data.getDate("startdate"), data.getDate("enddate"), true)));
            // 删除的数据不用保存，直接删除
            List<Long> removeIds = removeList.stream().map(data -> data.getLong("id")).collect(Collectors.toList());
            result.getRemoveIds().addAll(removeIds);
            // A row can be trimmed by one incoming row and later fully covered by another, and
            // then sits in both lists; removal wins, so it is not saved as a modification.
            saveList.removeIf(data -> removeIds.contains(data.getLong("id")));

            // The result receives the save list before the fromOp filtering and before logically
            // deleted rows are appended. Callers therefore see every new or modified row,
            // including the current operation's own.
            result.getNewOrModifyDataList().addAll(saveList);
            // 为分区拷贝出的数据拷贝附件
            TimelineAttachmentUtil.copyAttachments(entityNumber, copyDataIdMap, result);
            if (!noDB) {
                if (fromOp) {
                    // 操作发起时，当前操作的数据不在此保存，已存在于数据库的失败数据除外
                    List<Long> errorIds = result.getFailDataList().stream()
                            .filter(dy -> dy.getDataEntityState().getFromDatabase()).map(data -> data.getLong("id"))
                            .collect(Collectors.toList());
                    // Taking failed rows that already exist in the database out of
                    // currentOpDataIds keeps them in saveList, so they are still written here when
                    // fromOp is set.
                    currentOpDataIds.removeIf(errorIds::contains);
                    saveList.removeIf(data -> currentOpDataIds.contains(data.getLong("id")));
                }
                // 写审计日志
                TimeLineServiceUtil.writeLog(saveList, removeList, logEventId);
                // The log is written before removed rows are appended to saveList, so logically
                // deleted rows are recorded only as removals, not as saves.
                if (!removeIds.isEmpty()) {
                    if (entityConfig.getLogicDelete()) {
                        // 加入到保存集合中
                        saveList.addAll(removeList);
                    } else {
                        helper.delete(removeIds.toArray());
                    }
                }
                // One save covers the trimmed neighbours, the split copies, the incoming rows left
                // after the fromOp filter and, under logical delete, the flagged removals.
                helper.save(saveList);
            }
            return result;
        }
        return result;
    }

    /**
     * 处理该条生效记录下的时间轴区间
     *
     * @param dataList     当前记录的全部待操作的有效的数据
     * @param timelineDys  当前记录的全部有效的时间轴
     * @param saveList     待保存的数据
     * @param removeList   待删除的数据
     * @param beReferenced 判断这个实体是否被其他对象引用
     * @param result       返回的结果
     */
    private void handleCurTimeLineDataList(List<DynamicObject> dataList, List<DynamicObject> timelineDys,
                                           DynamicObjectCollection saveList, List<DynamicObject> removeList,
                                           boolean beReferenced, TimelineHandlerResult result) {
        // Rows are handled in list order, and each handled row is added to timelineDys, so later
        // rows in the same batch are fitted around earlier ones.
        for (DynamicObject data : dataList) {
            // 校验不通过、已被删除或因被引用不能覆盖的数据跳过
            if ((!data.getDataEntityState().getFromDatabase()
                    && !validator.validateDataForAdd(data, dataList, timelineDys, entityConfig,
                    dateDisplayNameMap, null, fromSDK, result))
                    || (data.getDataEntityState().getFromDatabase() && (!validator.validateDataForModify(data,
                    timelineDys, entityConfig, dateDisplayNameMap, null, result)))
                    || removeList.stream().anyMatch(removeDy -> removeDy.getLong("id") == data.getLong("id"))
                    || (beReferenced && coverByRef(data, timelineDys, result))) {
                continue;
            }
            // front is the first interval, in start-date order, that overlaps the new start date.
            // behind is the first interval that overlaps the new end date. Because timelineDys is
            // sorted by start, the first match in each case is the one kept.
            DynamicObject front = null;
            DynamicObject behind = null;
            Date startDate = data.getDate("startdate");
            Date endDate = data.getDate("enddate");
            // 寻找新数据在原集合中的前后时间轴
            for (DynamicObject timeLineDy : timelineDys) {
                Date currentStartDate = timeLineDy.getDate("startdate");
                Date currentEndDate = timeLineDy.getDate("enddate");
                // A modified row's own stored interval is skipped, so its new dates neither remove
                // nor trim it.
                if (timeLineDy.getLong("id") == data.getLong("id")) {
                    continue;
                }
                // 新数据的时间区间包含原时间轴，需要删除原时间轴数据
                if (currentStartDate.compareTo(startDate) >= 0 && currentEndDate.compareTo(endDate) <= 0) {
                    TimeLineServiceUtil.addListNoRepeat(timeLineDy, removeList);
                    continue;
                }
                // 寻找前一条时间轴
                if (front == null && currentStartDate.compareTo(startDate) <= 0 && currentEndDate.getTime() >= startDate.getTime()) {
                    front = timeLineDy;
                }
                // 寻找后一条时间轴
                if (behind == null && currentStartDate.getTime() <= endDate.getTime() && currentEndDate.compareTo(endDate) >= 0) {
                    // 前后为同一条时间轴时，不再设置后一条时间轴
                    if (front != null && front.getLong("id") == timeLineDy.getLong("id")) {
                        // When one interval spans both ends it is kept only as front, and behind
                        // stays null; handleFrontData treats that as the split case. Example:
                        // existing [Jan 1, Jan 31] and new [Jan 10, Jan 20] give front = that
                        // interval and behind = null.
                        break;
                    }
                    behind = timeLineDy;
                }
                if (front != null && behind != null) {
                    break;
                }
            }
            // 更新前一条时间轴
            DynamicObject copyNewDy = handleFrontData(front, behind, data, saveList, result);
            // 更新后一条时间轴
            handleBehindData(behind, endDate, saveList, result);
            // 需要将新数据添加保存到待保存结果集合中
            TimeLineServiceUtil.addListNoRepeat(data, saveList);
            // 需要将新数据加进时间轴集合，为下一条数据提供参考
            TimeLineServiceUtil.addListNoRepeat(data, timelineDys);
            // 分区拷贝出的时间轴也需要加到集合中
            if (copyNewDy != null) {
                // The split copy joins the timeline so that later rows in the batch can trim or
                // remove it like any stored interval.
                timelineDys.add(copyNewDy);
            }
            // 已被删除的时间轴需要移除，并重新排序
            timelineDys.removeIf(dy -> removeList.stream().anyMatch(removeDy -> removeDy.getLong("id") == dy.getLong("id")));
            // Reassignment builds a new sorted list, so from the second row on, the additions and
            // removals above act on this copy. The isCurrentData update after the loop also uses
            // the last copy.
            timelineDys = timelineDys.stream()
                    .sorted(Comparator.comparing(dy -> dy.getDate("startdate")))
                    .collect(Collectors.toList());
        }
        // 处理完一组时间轴后，更新isCurrentData字段
        TimeLineServiceUtil.updateIsCurrentDataVal(timelineDys, removeList, saveList);
    }

    /**
     * 校验被当前数据覆盖的时间轴是否被引用
     *
     * @param data        当前数据
     * @param timelineDys 同一条主记录的时间轴区间
     * @param result      返回的结果
     * @return 被引用而不能覆盖时返回true
     */
    private boolean coverByRef(DynamicObject data, List<DynamicObject> timelineDys, TimelineHandlerResult result) {
        // Under logical delete nothing is physically removed, so covering a referenced row is
        // never blocked.
        if (entityConfig.getLogicDelete()) {
            return false;
        }
        // 找出被当前数据覆盖的时间轴
        List<DynamicObject> coverDys = timelineDys.stream().filter(timelineDy -> {
                    // 不考虑已存在的自身数据
                    if (data.getDataEntityState().getFromDatabase() && timelineDy.getLong("id") == data.getLong("id")) {
                        // When a stored row is modified, its own old interval is not counted as
                        // covered.
                        return false;
                    }
                    // Same inclusive containment test as in handleCurTimeLineDataList, so the
                    // intervals checked here are the ones that would be put into removeList.
                    Date currentStartDate = timelineDy.getDate("startdate");
                    Date currentEndDate = timelineDy.getDate("enddate");
                    return currentStartDate.compareTo(data.getDate("startdate")) >= 0
                            && currentEndDate.compareTo(data.getDate("enddate")) <= 0;
                }
        ).collect(Collectors.toList());
        // The validator returns false when a covered interval is referenced; this method then
        // returns true and the incoming row is skipped.
        return !validator.validateCoverDataRef(data, coverDys, result);
    }

    /**
     * 处理前一条时间轴
     *
     * @param front    前一条时间轴
     * @param behind   后一条天时间轴
     * @param data     最新数据
     * @param saveList 更新的数据
     * @param result   修改生效区间的返回结果数据
     * @return 分区时拷贝出的新时间轴，否则为null
     */
    private DynamicObject handleFrontData(DynamicObject front, DynamicObject behind,
                                          DynamicObject data, List<DynamicObject> saveList, TimelineHandlerResult result) {
        // No front means no interval overlaps the new start date; nothing is trimmed and no copy
        // is made.
        if (front == null) {
            return null;
        }
        Date startDate = data.getDate("startdate");
        Date endDate = data.getDate("enddate");
        boolean partition = false;
        DynamicObject copyNewDy = null;
        // 前一条时间轴包含新数据区间时需要拆分，拷贝一条作为新数据之后的时间轴
        if (front.getDate("enddate").compareTo(data.getDate("enddate")) > 0
                && front.getDate("startdate").compareTo(data.getDate("startdate")) < 0) {
            // Split example: front [Jan 1, Jan 31] and new [Jan 10, Jan 20]. The copy gets a fresh
            // id, keeps front's end of Jan 31 and starts on Jan 21. front then takes the else
            // branch below and ends on Jan 9. Both steps are recorded in partitionChanges under
            // front's id.
            partition = true;
            copyNewDy = helper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(front, copyNewDy);
            // A new id is needed because the copy starts as a field-by-field duplicate of front,
            // id included.
            copyNewDy.set("id", ORM.create().genLongId(helper.getEntityName()));
            // 记录拷贝关系，用于拷贝附件
            TimelineAttachmentUtil.recordCopyDataIdMap(front, copyNewDy, copyDataIdMap);
            Date beforeDate = front.getDate("startdate");
            Date afterDate = HRDateTimeUtils.addDay(endDate, 1);
            copyNewDy.set("startdate", HisModelCommonUtil.removeDateHMS(afterDate));
            // The copy is saved here and also returned, so the caller can add it to the timeline
            // for later rows.
            saveList.add(copyNewDy);
            result.getPartitionChanges().add(new TimelineHandlerResult.DataChangeInfo(front.getLong("id"),
                    beforeDate,
                    afterDate,
                    front.getDate("enddate"),
                    front.getDate("enddate")));
        }
        // 开始时间重合，且后面不存在时间轴的话则只更新前一条时间轴的开始日期
        if (front.getDate("startdate").compareTo(data.getDate("startdate")) == 0 && behind == null) {
            // Reached when front starts on the same day as the new row and runs past it. Example:
            // front [Jan 1, Jan 31] and new [Jan 1, Jan 10] make front [Jan 11, Jan 31], reported
            // as a start-date change.
            Date beforeDate = front.getDate("startdate");
            Date afterDate = HRDateTimeUtils.addDay(endDate, 1);
            front.set("startdate", HisModelCommonUtil.removeDateHMS(afterDate));
            TimeLineServiceUtil.addListNoRepeat(front, saveList);
            TimelineHandlerResult.DataChangeInfo dataChangeInfo = new TimelineHandlerResult.DataChangeInfo(front.getLong("id"),
                    beforeDate,
                    afterDate,
                    front.getDate("enddate"),
                    front.getDate("enddate"));
            result.getStartDateChanges().add(dataChangeInfo);
        } else {
            // Otherwise front keeps its start and ends the day before the new row. Example: front
            // [Jan 1, Jan 31] and new [Jan 15, Feb 10] make front [Jan 1, Jan 14].
            Date beforeDate = front.getDate("enddate");
            Date afterDate = HRDateTimeUtils.addDay(startDate, -1);
            front.set("enddate", afterDate);
            TimeLineServiceUtil.addListNoRepeat(front, saveList);
            TimelineHandlerResult.DataChangeInfo dataChangeInfo = new TimelineHandlerResult.DataChangeInfo(front.getLong("id"),
                    front.getDate("startdate"),
                    front.getDate("startdate"),
                    beforeDate,
                    afterDate
            );
            // The end change of a split front is reported with the copy's entry in
            // partitionChanges; a plain trim goes to endDateChanges.
            if (partition) {
                result.getPartitionChanges().add(dataChangeInfo);
            } else {
                result.getEndDateChanges().add(dataChangeInfo);
            }
        }
        return copyNewDy;
    }

    /**
     * 处理后一条天时间轴
     *
     * @param behind   后一条天时间轴
     * @param endDate  新数据的结束日期
     * @param saveList 返回需要保存数据
     * @param result   修改生效区间的返回结果数据
     */
    private void handleBehindData(DynamicObject behind, Date endDate, List<DynamicObject> saveList, TimelineHandlerResult result) {
        // behind keeps its end and starts the day after the new row ends. Example: behind [Feb 1,
        // Feb 28] and a new row ending Feb 10 make behind [Feb 11, Feb 28], reported as a
        // start-date change.
        if (behind != null) {
            Date beforeDate = behind.getDate("startdate");
            Date afterDate = HRDateTimeUtils.addDay(endDate, 1);
            behind.set("startdate", HisModelCommonUtil.removeDateHMS(afterDate));
            TimeLineServiceUtil.addListNoRepeat(behind, saveList);
            result.getStartDateChanges().add(new TimelineHandlerResult.DataChangeInfo(behind.getLong("id"),
                    beforeDate,
                    afterDate,
                    behind.getDate("enddate"),
                    behind.getDate("enddate")));
        }
    }

    /**
     * Deletion never trims or extends neighbouring intervals; it only removes or flags the given
     * rows and reports their ids.
     */
    private TimelineHandlerResult deleteData(List<TimelineDataGroup> timelineDataGroups, boolean noDB) {
        LOGGER.info("TimelineEntityConfig: {}, entityNumber: {}.", entityConfig, entityNumber);
        for (TimelineDataGroup timelineDataGroup : timelineDataGroups) {
            LOGGER.debug("Timeline IntervalAndNoOverlapHandler deleteData, entityNumber: {}, noDB: {}, "
                    + "timelineDataGroup: {}.", entityNumber, noDB, timelineDataGroup);
        }
        TimelineHandlerResult result = new TimelineHandlerResult();
        List<DynamicObject> deleteList = timelineDataGroups.stream()
                .flatMap(group -> group.getDataList().stream())
                .collect(Collectors.toList());
        // References are checked only for physical deletion. Rows the validator reports as
        // referenced are dropped from deleteList and are neither logged, deleted nor reported.
        if (!entityConfig.getLogicDelete()) {
            // 判断这个实体是否被其他对象引用
            boolean beReferenced = TimeLineServiceUtil.entityMetaBeReferenced(entityNumber);
            if (beReferenced) {
                // 被引用的数据不能删除
                List<Long> failIds = validator.validateDeleteDataRef(null, deleteList, result);
                deleteList.removeIf(deleteDy -> failIds.contains(deleteDy.getLong("id")));
            }
        } else {
            // Under logical delete every row is flagged without a reference check, and the rows
            // are later saved, not deleted.
            deleteList.forEach(data -> data.set("isdeleted", true));
        }
        // When every row was rejected, the result is returned without touching the database and
        // with no removeIds.
        if (deleteList.isEmpty()) {
            return result;
        }
        List<Long> dataIdList = deleteList.stream().map(data -> data.getLong("id")).collect(Collectors.toList());
        // Database work happens only when noDB and fromOp are both false; otherwise the caller
        // gets the result with nothing written.
        if (!noDB && !fromOp) {
            // 写审计日志
            TimelineService.getInstance().writeLog("delete", deleteList, kd.bos.id.ID.genLongId());
            if (entityConfig.getLogicDelete()) {
                helper.save(deleteList.toArray(new DynamicObject[0]));
            } else {
                helper.delete(dataIdList.toArray());
            }
        }
        result.getRemoveIds().addAll(dataIdList);
        return result;
    }
}
