/*
 * Keeps the records of one entity on a timeline with no gaps and no overlaps, where each record
 * covers whole days from startdate to enddate and the last record ends at the maximum end date.
 * Every add, modify and save variant wraps its input into TimelineDataGroup objects and goes
 * through newOrModifyData, which walks each group's records in start-date order. For each record
 * it drops stored records it fully covers, trims the record before it and the record after it, and
 * splits one record into two when the new range falls inside it. Every delete variant goes through
 * deleteData, which stretches the previous record over the deleted range. Both paths fill a
 * TimelineHandlerResult, and unless noDB is set they also write the change log and save or delete
 * through the helper.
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
import kd.bos.id.ID;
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
 * 时间轴 无间隔 无重叠
 */
@SdkInternal
public class NoIntervalNoOverlapHandler implements ITimelineHandler, TimelineConstants {
    private static final Log LOGGER = LogFactory.getLog(NoIntervalNoOverlapHandler.class);

    private final String entityNumber;
    private final HRBaseServiceHelper helper;
    private final TimelineEntityConf entityConfig;
    /**
     * When true, newOrModifyData leaves the records of the current call out of the save list, and
     * deleteData neither logs nor removes the deleted rows itself.
     */
    private final boolean fromOp;
    /**
     * Used only as an argument to validateDataForAdd.
     */
    private final boolean fromSDK;
    /**
     * Passed to writeLog for saved, removed and modified rows; the delete log in deleteData uses a
     * freshly generated id instead.
     */
    private final Long logEventId;
    /**
     * Open end date given to the last record of a timeline and used in end-date validation.
     */
    private final Date maxEndDate;
    /**
     * Read with the keys "startdate" and "enddate" to build the validator and to pass into its add
     * and modify checks.
     */
    private final Map<String, String> dateDisplayNameMap;
    private final TimelineCommonValidator validator;
    /**
     * The only mutable field: recreated at the start of each newOrModifyData call, filled when
     * handleFrontData splits a record, and handed to copyAttachments at the end of the same call.
     */
    private Map<Long, Set<Long>> copyDataIdMap;

    /**
     * Entity metadata, the maximum end date and the display names are read once here and reused by
     * every call on this instance.
     */
    public NoIntervalNoOverlapHandler(String entityNumber, TimelineEntityConf entityConfig, boolean fromOp, boolean fromSDK, Long logEventId) {
        this.entityNumber = entityNumber;
        this.helper = new HRBaseServiceHelper(entityNumber);
        this.entityConfig = entityConfig;
        this.fromOp = fromOp;
        this.fromSDK = fromSDK;
        this.logEventId = logEventId;
        this.maxEndDate = TimeLineServiceUtil.getMaxEffEndDate();
        this.dateDisplayNameMap = TimeLineServiceUtil.getStartDateAndEndDateDisplayName(EntityMetadataCache.getDataEntityType(entityNumber));
        this.validator = new TimelineCommonValidator(this.dateDisplayNameMap.get("startdate"), this.dateDisplayNameMap.get("enddate"), this.maxEndDate);
    }

    @Override
    public TimelineHandlerResult add(DynamicObject data, List<DynamicObject> timelineDys) {
        return this.add(data, timelineDys, false);
    }

    /**
     * Wraps the single record in a one-element list so that single and batch adds share one path.
     */
    @Override
    public TimelineHandlerResult add(DynamicObject data, List<DynamicObject> timelineDys, boolean noDB) {
        List<DynamicObject> dataList = Lists.newArrayListWithExpectedSize(1);
        dataList.add(data);
        return this.addBatchInSameTimeline(dataList, timelineDys, noDB);
    }

    @Override
    public TimelineHandlerResult addBatch(List<TimelineDataGroup> timelineDataGroups) {
        return this.addBatch(timelineDataGroups, false);
    }

    @Override
    public TimelineHandlerResult addBatch(List<TimelineDataGroup> timelineDataGroups, boolean noDB) {
        return this.newOrModifyData(timelineDataGroups, noDB);
    }

    @Override
    public TimelineHandlerResult addBatchInSameTimeline(List<DynamicObject> dataList, List<DynamicObject> timelineDys) {
        return this.addBatchInSameTimeline(dataList, timelineDys, false);
    }

    @Override
    public TimelineHandlerResult addBatchInSameTimeline(List<DynamicObject> dataList, List<DynamicObject> timelineDys, boolean noDB) {
        List<TimelineDataGroup> timelineDataGroups = Lists.newArrayListWithExpectedSize(1);
        TimelineDataGroup timeLineDataGroup = new TimelineDataGroup(dataList, timelineDys);
        timelineDataGroups.add(timeLineDataGroup);
        return this.newOrModifyData(timelineDataGroups, noDB);
    }

    @Override
    public TimelineHandlerResult modify(DynamicObject data, List<DynamicObject> timelineDys) {
        return this.modify(data, timelineDys, false);
    }

    @Override
    public TimelineHandlerResult modify(DynamicObject data, List<DynamicObject> timelineDys, boolean noDB) {
        List<DynamicObject> dataList = Lists.newArrayListWithExpectedSize(1);
        dataList.add(data);
        return this.modifyBatchInSameTimeline(dataList, timelineDys, noDB);
    }

    @Override
    public TimelineHandlerResult modifyBatch(List<TimelineDataGroup> timelineDataGroups) {
        return this.modifyBatch(timelineDataGroups, false);
    }

    @Override
    public TimelineHandlerResult modifyBatch(List<TimelineDataGroup> timelineDataGroups, boolean noDB) {
        return this.newOrModifyData(timelineDataGroups, noDB);
    }

    @Override
    public TimelineHandlerResult modifyBatchInSameTimeline(List<DynamicObject> dataList, List<DynamicObject> timelineDys) {
        return this.modifyBatchInSameTimeline(dataList, timelineDys, false);
    }

    @Override
    public TimelineHandlerResult modifyBatchInSameTimeline(List<DynamicObject> dataList, List<DynamicObject> timelineDys, boolean noDB) {
        List<TimelineDataGroup> timelineDataGroups = Lists.newArrayListWithExpectedSize(1);
        TimelineDataGroup timeLineDataGroup = new TimelineDataGroup(dataList, timelineDys);
        timelineDataGroups.add(timeLineDataGroup);
        return this.newOrModifyData(timelineDataGroups, noDB);
    }

    @Override
    public TimelineHandlerResult save(DynamicObject data, List<DynamicObject> timelineDys) {
        return this.save(data, timelineDys, false);
    }

    @Override
    public TimelineHandlerResult save(DynamicObject data, List<DynamicObject> timelineDys, boolean noDB) {
        List<TimelineDataGroup> timelineDataGroups = Lists.newArrayListWithExpectedSize(1);
        List<DynamicObject> dataList = Lists.newArrayListWithExpectedSize(1);
        dataList.add(data);
        TimelineDataGroup timeLineDataGroup = new TimelineDataGroup(dataList, timelineDys);
        timelineDataGroups.add(timeLineDataGroup);
        return this.newOrModifyData(timelineDataGroups, noDB);
    }

    @Override
    public TimelineHandlerResult saveBatch(List<TimelineDataGroup> timelineDataGroups) {
        return this.newOrModifyData(timelineDataGroups, false);
    }

    @Override
    public TimelineHandlerResult saveBatch(List<TimelineDataGroup> timelineDataGroups, boolean noDB) {
        return this.newOrModifyData(timelineDataGroups, noDB);
    }

    @Override
    public TimelineHandlerResult delete(Long deleteId, List<DynamicObject> timelineDys) {
        return delete(deleteId, timelineDys, false);
    }

    @Override
    public TimelineHandlerResult delete(Long deleteId, List<DynamicObject> timelineDys, boolean noDB) {
        List<Long> deleteIds = Lists.newArrayListWithExpectedSize(1);
        deleteIds.add(deleteId);
        return this.deleteBatchInSameTimeline(deleteIds, timelineDys, noDB);
    }

    @Override
    public TimelineHandlerResult deleteBatch(List<TimelineDataGroup> timelineDataGroups) {
        return this.deleteBatch(timelineDataGroups, false);
    }

    @Override
    public TimelineHandlerResult deleteBatch(List<TimelineDataGroup> timelineDataGroups, boolean noDB) {
        return this.deleteData(timelineDataGroups, noDB);
    }

    @Override
    public TimelineHandlerResult deleteBatchInSameTimeline(List<Long> deleteIds, List<DynamicObject> timelineDys) {
        return this.deleteBatchInSameTimeline(deleteIds, timelineDys, false);
    }

    @Override
    public TimelineHandlerResult deleteBatchInSameTimeline(List<Long> deleteIds, List<DynamicObject> timelineDys, boolean noDB) {
        DynamicObject[] deleteDataList = this.helper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", deleteIds)});
        List<TimelineDataGroup> timelineDataGroups = Lists.newArrayListWithExpectedSize(1);
        TimelineDataGroup timeLineDataGroup = new TimelineDataGroup(Arrays.asList(deleteDataList), timelineDys);
        timelineDataGroups.add(timeLineDataGroup);
        return this.deleteBatch(timelineDataGroups, noDB);

    }

    /**
     * Processes every group, collects saves and removals, fills the result, and persists only when
     * noDB is false. The order matters: removals are reported and filtered from the save list
     * before attachments are copied and before the fromOp filter and the save.
     */
    private TimelineHandlerResult newOrModifyData(List<TimelineDataGroup> timelineDataGroups, boolean noDB) {
        TimelineHandlerResult result = new TimelineHandlerResult();
        DynamicObjectCollection saveList = new DynamicObjectCollection();
        List<DynamicObject> removeList = Lists.newArrayListWithCapacity(10);
        // Runs before currentOpDataIds is collected, so that list holds whatever ids setNewDataIds
        // leaves on the records.
        if (!noDB) {
            TimeLineServiceUtil.setNewDataIds(timelineDataGroups);
        }
        //当前操作的数据 Id
        List<Long> currentOpDataIds = timelineDataGroups.stream().flatMap(group -> group.getDataList().stream()).map(data -> data.getLong("id")).collect(Collectors.toList());
        // Reset before the empty check, so even an empty call clears the copy map left by a
        // previous call.
        this.copyDataIdMap = Maps.newHashMapWithExpectedSize(16);
        // Only the first group's data list is looked at: if it is empty the empty result is
        // returned, whatever the later groups hold.
        if (timelineDataGroups.isEmpty() || timelineDataGroups.get(0).getDataList().isEmpty()) {
            return result;
        }
        // Checked once per call; when true, each record is stopped from covering rows that other
        // data refers to (see coverByRef).
        boolean beReferenced = TimeLineServiceUtil.entityMetaBeReferenced(this.entityNumber);
        LOGGER.info("TimelineEntityConfig: {}, entityNumber: {}.", this.entityConfig, this.entityNumber);
        long count = timelineDataGroups.stream().mapToLong(group -> group.getDataList().size()).sum();
        LOGGER.info("Timeline NoIntervalNoOverlapHandler newOrModifyData data count: {}.", count);
        long startTime = System.currentTimeMillis();
        // 按时间轴遍历数据
        for (TimelineDataGroup timeLineDataGroup : timelineDataGroups) {
            LOGGER.debug("Timeline NoIntervalNoOverlapHandler newOrModifyData, entityNumber: {}, noDB: {}, timeLineDataGroup: {}.", this.entityNumber, noDB, timeLineDataGroup);
            List<DynamicObject> batchData = timeLineDataGroup.getDataList();
            // Time of day is stripped from the new records and the timeline so that comparisons
            // and the one-day shifts work on whole days.
            TimeLineServiceUtil.removeDateHMS(batchData);
            List<DynamicObject> timelineDys = timeLineDataGroup.getTimeLineDys();
            TimeLineServiceUtil.removeDateHMS(timelineDys);
            //timeline按照开始时间排序
            timelineDys = timelineDys.stream().sorted(Comparator.comparing(dy -> dy.getDate("startdate"))).collect(Collectors.toList());
            handleCurTimeLineDataList(batchData, timelineDys, saveList, removeList, beReferenced, result);
        }
        LOGGER.info("NoIntervalNoOverlapHandler.newOrModifyData handle timeline cost: {}ms.", System.currentTimeMillis() - startTime);
        // With logical delete, removed rows are only flagged and are later saved rather than
        // physically deleted.
        if (this.entityConfig.getLogicDelete()) {
            removeList.forEach(removeData -> removeData.set("isdeleted", true));
        }
        // Each removed row is reported as covered, carrying its own start and end dates.
        removeList.forEach(data -> result.getCovers().add(new TimelineHandlerResult.DataChangeInfo(data.getLong("id"), data.getDate("startdate"), data.getDate("enddate"), true)));
        List<Long> removeIds = removeList.stream().map(data -> data.getLong("id")).collect(Collectors.toList());
        result.getRemoveIds().addAll(removeIds);
        // A row can be queued for saving (for example as a trimmed neighbour) and later be fully
        // covered by another record in the batch; it then ends up only in the removed set.
        saveList.removeIf(data -> removeIds.contains(data.getLong("id")));
        result.getNewOrModifyDataList().addAll(saveList);
        // Copies attachments from each split original to its new copy, using the map filled by
        // handleFrontData.
        TimelineAttachmentUtil.copyAttachments(this.entityNumber, this.copyDataIdMap, result);
        if (!noDB) {
            if (this.fromOp) {
                //由操作发起时，当前操作的数据不在此保存，从保存列表中移除（校验失败的已有数据除外）
                List<Long> errorIds = result.getFailDataList().stream().filter(dy -> dy.getDataEntityState().getFromDatabase()).map(data -> data.getLong("id")).collect(Collectors.toList());
                currentOpDataIds.removeIf(errorIds::contains);
                saveList.removeIf(data -> currentOpDataIds.contains(data.getLong("id")));
            }
            startTime = System.currentTimeMillis();
            // The log is written before the save and uses the already filtered save list, so
            // records left to the calling operation are not logged here.
            TimeLineServiceUtil.writeLog(saveList, removeList, this.logEventId);
            LOGGER.info("NoIntervalNoOverlapHandler.newOrModifyData writeLog cost: {}ms.", System.currentTimeMillis() - startTime);
            if (!removeIds.isEmpty()) {
                if (this.entityConfig.getLogicDelete()) {
                    //逻辑删除
                    saveList.addAll(removeList);
                } else {
                    this.helper.delete(removeIds.toArray(new Object[0]));
                }
            }
            // Called even when saveList is empty, unlike in deleteData.
            this.helper.save(saveList);
        }
        return result;
    }

    /**
     * 处理按时间轴分组的具体数据集
     * @param dataList 当前处理的数据
     * @param timelineDys 同一时间轴的数据
     * @param saveList 需要保存的数据集(新数据或被修改的数据)
     * @param removeList 需要删除的数据集
     */
    private void handleCurTimeLineDataList(List<DynamicObject> dataList, List<DynamicObject> timelineDys, DynamicObjectCollection saveList, List<DynamicObject> removeList, boolean beReferenced, TimelineHandlerResult result) {
        for (DynamicObject data : dataList) {

            // A record is skipped when a new record fails the add checks, an existing record fails
            // the modify checks, or an earlier record in the batch has already queued it for
            // removal.
            if ((!data.getDataEntityState().getFromDatabase() && !this.validator.validateDataForAdd(data, dataList, timelineDys, this.entityConfig, this.dateDisplayNameMap, this.maxEndDate, this.fromSDK, result))
                    || (data.getDataEntityState().getFromDatabase() && !this.validator.validateDataForModify(data, timelineDys, this.entityConfig, this.dateDisplayNameMap, this.maxEndDate, result))
                    || removeList.stream().anyMatch(removeDy -> removeDy.getLong("id") == data.getLong("id"))) {
                continue;
            }

            //校验数据是否存在被业务数据引用的情况
            if (beReferenced) {
                //覆盖了被引用的数据则跳过
                if (coverByRef(data, timelineDys, result)) {
                    continue;
                }
            }

            //遍历定位当前处理数据前一条和后一条
            DynamicObject front = null;
            DynamicObject behind = null;
            Date startDate = data.getDate("startdate");
            Date endDate = data.getDate("enddate");
            for (int i = 0; i < timelineDys.size(); i++) {
                DynamicObject timeLineDy = timelineDys.get(i);
                Date currentStartDate = timeLineDy.getDate("startdate");
                Date currentEndDate = timeLineDy.getDate("enddate");

                // When modifying, the record's own stored row is ignored.
                if (timeLineDy.getLong("id") == data.getLong("id")) {
                    continue;
                }
                // A row whose range lies inside the new range, equal ranges included, is removed.
                // Example: row [5,8] inside new [1,10].
                if (currentStartDate.compareTo(startDate) >= 0 && currentEndDate.compareTo(endDate) <= 0) {
                    //旧数据被当前处理数据包含，则删除旧数据
                    TimeLineServiceUtil.addListNoRepeat(timeLineDy, removeList);
                    continue;
                }
                if (front == null && (currentStartDate.compareTo(startDate) <= 0 && currentEndDate.getTime() >= startDate.getTime())) {
                    front = timeLineDy;
                }
                // When the same row is both front and behind, the new range lies inside it; the
                // loop stops with behind still null, and handleFrontData splits that row.
                if (behind == null && (currentStartDate.getTime() <= endDate.getTime() && currentEndDate.compareTo(endDate) >= 0)) {
                    //前后为同一条数据时，由前一条数据切段处理
                    if (front != null && front.getLong("id") == timeLineDy.getLong("id")) {
                        break;
                    }
                    //后一条：开始日期不晚于当前结束日期，结束日期不早于当前结束日期
                    behind = timeLineDy;
                }
                if (front != null && behind != null) {
                    break;
                }
            }
            //修改数据时调整相邻数据的开始、结束日期
            handleDateShorten(data, timelineDys, saveList, result);

            //时间轴为空或只有此数据时，设置数据的结束时间为最大日期
            if (timelineDys.isEmpty() || (timelineDys.size() == 1 && timelineDys.get(0).getLong("id") == data.getLong("id"))) {
                data.set("enddate", this.maxEndDate);
            }
            //重新设置前数据的结束时间
            DynamicObject copyNewDy = handleFrontData(front, behind, data, saveList, timelineDys, result);
            //重新设置后数据的开始时间
            handleBehindData(behind, endDate, saveList, result);
            //生成或更新数据
            TimeLineServiceUtil.addListNoRepeat(data, saveList);
            //将当前数据及切段产生的副本加入时间轴
            TimeLineServiceUtil.addListNoRepeat(data, timelineDys);
            if (copyNewDy != null) {
                // Added directly: the copy has a freshly generated id, so it cannot already be in
                // the list.
                timelineDys.add(copyNewDy);
            }
            //将待删除的数据从时间轴中删除
            timelineDys.removeIf(dy -> removeList.stream().anyMatch(removeDy -> removeDy.getLong("id") == dy.getLong("id")));
            //timeline按照开始时间排序
            timelineDys = timelineDys.stream().sorted(Comparator.comparing(dy -> dy.getDate("startdate"))).collect(Collectors.toList());

            //修改数据情况下也有可能导致不连续需判断并修正
            handleModifyTimelineContinuous(timelineDys, saveList, data.getDataEntityState().getFromDatabase(), result);
        }
        //遍历更新后的时间轴date时间连续校验
        this.validator.validateAddDataContinues(timelineDys, this.entityConfig, saveList, result);
        //更新所有行是否当前数据
        TimeLineServiceUtil.updateIsCurrentDataVal(timelineDys, removeList, saveList);
    }

    /**
     * Returns true when the record must be skipped because it would fully cover a referenced row.
     * With logical delete, covered rows are only flagged, so no check is made and false is
     * returned.
     */
    private boolean coverByRef(DynamicObject data, List<DynamicObject> timelineDys, TimelineHandlerResult result) {
        if (this.entityConfig.getLogicDelete()) {
            return false;
        }
        //被此数据覆盖的时间轴数据（排除已有数据自身）
        List<DynamicObject> coverDys = timelineDys.stream().filter(timelineDy -> {
            if (data.getDataEntityState().getFromDatabase() && timelineDy.getLong("id") == data.getLong("id")) {
                return false;
            }
            Date currentStartDate = timelineDy.getDate("startdate");
            Date currentEndDate = timelineDy.getDate("enddate");
            return (currentStartDate.compareTo(data.getDate("startdate")) >= 0 && currentEndDate.compareTo(data.getDate("enddate")) <= 0);
        }).collect(Collectors.toList());
        // The validator returns false on a failed reference check, so the result is negated.
        return !this.validator.validateCoverDataRef(data, coverDys, result);
    }

    /**
     * For a modified stored record, closes gaps that appear when its range shrinks: the previous
     * row is extended up to the new start and the next row is pulled back to the day after the new
     * end. Does nothing for new records or timelines with fewer than two rows.
     */
    private void handleDateShorten(DynamicObject data, List<DynamicObject> timeLineDys, List<DynamicObject> saveList, TimelineHandlerResult result) {
        if (timeLineDys.size() < 2 || !data.getDataEntityState().getFromDatabase()) {
            return;
        }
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

        // Example: previous row [1,9], stored row [10,30], new start 15: previous end 9 < 14 and
        // 15 < 30, so the previous row becomes [1,14].
        if (index > 0) {
            // 仅处理不是第一条
            DynamicObject before = timeLineDys.get(index - 1);
            Date startDate = data.getDate("startdate");
            Date newEndDate = HRDateTimeUtils.addDay(startDate, -1L);
            Date beforeEndDate = before.getDate("enddate");

            if (beforeEndDate.getTime() < newEndDate.getTime()
                    && startDate.getTime() < currentDy.getDate("enddate").getTime()) {

                before.set("enddate", newEndDate);
                TimeLineServiceUtil.addListNoRepeat(before, saveList);
                result.getEndDateChanges().add(new TimelineHandlerResult.DataChangeInfo(before.getLong("id"), before.getDate("startdate"), before.getDate("startdate"), beforeEndDate, newEndDate));
            }
        }

        if (index < timeLineDys.size() - 1) {
            // 仅处理不是最后一条
            DynamicObject after = timeLineDys.get(index + 1);
            Date endDate = data.getDate("enddate");
            Date newStartDate = HRDateTimeUtils.addDay(endDate, 1L);
            Date beforeStartDate = after.getDate("startdate");

            // Example: stored row [10,30], next row [31,max], new end 25: next start 31 > 26 and
            // 25 >= 10, so the next row becomes [26,max].
            if (beforeStartDate.getTime() > newStartDate.getTime()
                    && endDate.getTime() >= currentDy.getDate("startdate").getTime()) {

                after.set("startdate", HisModelCommonUtil.removeDateHMS(newStartDate));
                TimeLineServiceUtil.addListNoRepeat(after, saveList);
                result.getStartDateChanges().add(new TimelineHandlerResult.DataChangeInfo(after.getLong("id"), beforeStartDate, newStartDate, after.getDate("enddate"), after.getDate("enddate")));
            }
        } else if (index == timeLineDys.size() - 1) {
            // 最后一条特殊处理
            DynamicObject before = timeLineDys.get(index - 1);
            if (data.getDate("enddate").getTime() >= before.getDate("enddate").getTime()) {
                //结束日期置为最大结束时间
                data.set("enddate", this.maxEndDate);
            }
        }
    }

    /**
     * 处理前一条数据：结束日期置为当前数据的开始日期-1；
     * 前一条数据跨过当前数据时自动切段，返回切段产生的副本数据
     * @param front 当前数据前一条数据
     * @param behind 当前数据后一条数据
     * @param data 当前数据
     * @param saveList 需要被更新的数据
     * @param timeLineDys 时间轴数据
     */
    private DynamicObject handleFrontData(DynamicObject front, DynamicObject behind, DynamicObject data, DynamicObjectCollection saveList, List<DynamicObject> timeLineDys, TimelineHandlerResult result) {
        if (front == null) {
            return null;
        }
        Date startDate = data.getDate("startdate");
        Date endDate = data.getDate("enddate");
        boolean partition = false;
        DynamicObject copyNewDy = null;
        if (front.getDate("enddate").compareTo(data.getDate("enddate")) > 0 && front.getDate("startdate").compareTo(data.getDate("startdate")) < 0) {
            //需要切段的情况
            partition = true;
            // The copy takes every field of the front row, a new id generated for the entity, and
            // a link to the front row for attachment copying.
            copyNewDy = helper.generateEmptyDynamicObject();

            HRDynamicObjectUtils.copy(front, copyNewDy);
            copyNewDy.set("id", ORM.create().genLongId(this.helper.getEntityName()));
            TimelineAttachmentUtil.recordCopyDataIdMap(front, copyNewDy, this.copyDataIdMap);

            Date beforeDate = front.getDate("startdate");
            Date afterDate = HRDateTimeUtils.addDay(endDate, 1L);
            copyNewDy.set("startdate", HisModelCommonUtil.removeDateHMS(afterDate));
            saveList.add(copyNewDy);
            result.getPartitionChanges().add(new TimelineHandlerResult.DataChangeInfo(front.getLong("id"), beforeDate, afterDate, front.getDate("enddate"), front.getDate("enddate")));

        }

        // Front starting the same day as the record with no behind row means the record covers the
        // front row's start. Example: front [10,max], new [10,20]: the front row moves to [21,max]
        // instead of being cut to end before the record.
        if (front.getDate("startdate").compareTo(data.getDate("startdate")) == 0 && behind == null) {
            //与当前数据开始日期相同且没有后一条时，前一条数据的开始时间改为当前数据的结束时间+1
            Date beforeDate = front.getDate("startdate");
            Date afterDate = HRDateTimeUtils.addDay(endDate, 1L);
            front.set("startdate", HisModelCommonUtil.removeDateHMS(afterDate));
            TimeLineServiceUtil.addListNoRepeat(front, saveList);
            TimelineHandlerResult.DataChangeInfo dataChangeInfo = new TimelineHandlerResult.DataChangeInfo(front.getLong("id"), beforeDate, afterDate, front.getDate("enddate"), front.getDate("enddate"));
            result.getStartDateChanges().add(dataChangeInfo);
        } else {
            Date beforeDate = front.getDate("enddate");
            Date afterDate = HRDateTimeUtils.addDay(startDate, -1L);
            front.set("enddate", afterDate);
            TimeLineServiceUtil.addListNoRepeat(front, saveList);
            TimelineHandlerResult.DataChangeInfo dataChangeInfo = new TimelineHandlerResult.DataChangeInfo(front.getLong("id"), front.getDate("startdate"), front.getDate("startdate"), beforeDate, afterDate);
            // When a split happened, the front row's cut is reported with the split, not as a
            // plain end-date change.
            if (partition) {
                result.getPartitionChanges().add(dataChangeInfo);
            } else {
                result.getEndDateChanges().add(dataChangeInfo);
            }
        }
        //时间轴最后一条数据的开始时间早于新数据的开始时间,则设置新数据的结束时间为最大结束时间
        if (!partition && timeLineDys.get(timeLineDys.size() - 1).getDate("startdate").before(data.getDate("startdate"))) {
            data.set("enddate", this.maxEndDate);
        }
        return copyNewDy;

    }

    /**
     * Moves behind to start the day after the end that was submitted. Example: end 20 gives a
     * start of 21; the end date of behind stays as it is.
     */
    private void handleBehindData(DynamicObject behind, Date endDate, List<DynamicObject> saveList, TimelineHandlerResult result) {
        if (behind != null) {
            //后一条数据的开始时间改为当前数据的结束时间+1
            Date beforeDate = behind.getDate("startdate");
            Date afterDate = HRDateTimeUtils.addDay(endDate, 1L);
            behind.set("startdate", HisModelCommonUtil.removeDateHMS(afterDate));
            TimeLineServiceUtil.addListNoRepeat(behind, saveList);
            result.getStartDateChanges().add(new TimelineHandlerResult.DataChangeInfo(behind.getLong("id"), beforeDate, afterDate, behind.getDate("enddate"), behind.getDate("enddate")));
        }
    }

    /**
     * 修改情况下保证连续不跳断，且不断段（b开始时间不能在a的区间内）
     * @param timelineDys 时间轴
     * @param saveList 需要被更新的
     * @param isModify 是否为修改数据情况
     */
    private void handleModifyTimelineContinuous(List<DynamicObject> timelineDys, DynamicObjectCollection saveList, boolean isModify, TimelineHandlerResult result) {
        if (!isModify || timelineDys.size() < 2) {
            return;
        }
        DynamicObject beforeData = timelineDys.get(0);
        for (int i = 1; i < timelineDys.size(); i++) {
            DynamicObject afterData = timelineDys.get(i);
            Date beforeEndDate = beforeData.getDate("enddate");
            Date afterStartDate = afterData.getDate("startdate");
            Date continuousDate = HRDateTimeUtils.addDays(-1, afterStartDate);
            if (beforeEndDate.getTime() != continuousDate.getTime() && beforeData.getDataEntityState().getFromDatabase()) {
                beforeData.set("enddate", continuousDate);
                TimeLineServiceUtil.addListNoRepeat(beforeData, saveList);
                result.getEndDateChanges().add(new TimelineHandlerResult.DataChangeInfo(beforeData.getLong("id"), beforeData.getDate("startdate"), beforeData.getDate("startdate"), beforeEndDate, continuousDate));
            }
            beforeData = afterData;
        }
    }

    /**
     * 删除时的数据处理，前一条数据的结束时间延至被删除数据的结束时间，非逻辑删除的数据删除时，需要判断被引用的情况
     */
    private TimelineHandlerResult deleteData(List<TimelineDataGroup> timelineDataGroups, boolean noDB) {
        TimelineHandlerResult result = new TimelineHandlerResult();
        DynamicObjectCollection saveList = new DynamicObjectCollection();
        DynamicObjectCollection modifyList = new DynamicObjectCollection();
        // Flattened across all groups; rows rejected by the reference check are taken out of this
        // list before any timeline work.
        List<DynamicObject> deleteList = timelineDataGroups.stream().flatMap(dataGroup -> dataGroup.getDataList().stream()).collect(Collectors.toList());
        List<Long> failIds = Lists.newArrayListWithExpectedSize(deleteList.size());
        //业务数据引用校验
        if (!this.entityConfig.getLogicDelete()) {
            //非逻辑删除数据删除需要判断是否没有被引用
            boolean beReferenced = TimeLineServiceUtil.entityMetaBeReferenced(this.entityNumber);
            if (beReferenced) {
                failIds.addAll(this.validator.validateDeleteDataRef(null, deleteList, result));
                deleteList.removeIf(deleteDy -> failIds.contains(deleteDy.getLong("id")));
            }
        }
        if (deleteList.isEmpty()) {
            return result;
        }
        LOGGER.info("TimelineEntityConfig: {}, entityNumber: {}.", this.entityConfig, this.entityNumber);
        for (TimelineDataGroup timeLineDataGroup : timelineDataGroups) {
            LOGGER.debug("Timeline NoIntervalNoOverlapHandler delete, entityNumber: {}, noDB: {}, timelineDataGroup: {}.", this.entityNumber, noDB, timeLineDataGroup);
            List<DynamicObject> batchData = timeLineDataGroup.getDataList();
            List<DynamicObject> timeLineDys = timeLineDataGroup.getTimeLineDys();
            //timeline按照开始时间排序
            timeLineDys = timeLineDys.stream().sorted(Comparator.comparing(dy -> dy.getDate("startdate"))).collect(Collectors.toList());
            for (DynamicObject data : batchData) {
                if (failIds.contains(data.getLong("id"))) {
                    continue;
                }
                // Ends as the index of the row just before the deleted one, or -1 when the deleted
                // row is first. Example: A [1,9], B [10,20], C [21,max], delete B: A becomes
                // [1,20].
                int frontIdx = -1;
                //寻找被删除行的前一条进行时间轴的结束时间修正
                for (DynamicObject timeLineDy : timeLineDys) {
                    if (timeLineDy.getLong("id") == data.getLong("id")) {
                        break;
                    }
                    frontIdx++;
                }
                if (frontIdx >= 0) {
                    DynamicObject front = timeLineDys.get(frontIdx);
                    Date beforeDate = front.getDate("enddate");
                    Date afterDate = data.getDate("enddate");
                    front.set("enddate", afterDate);
                    TimeLineServiceUtil.addListNoRepeat(front, modifyList);
                    result.getEndDateChanges().add(new TimelineHandlerResult.DataChangeInfo(front.getLong("id"), front.getDate("startdate"), front.getDate("startdate"), beforeDate, afterDate));
                }
                // Removing the row here lets a later deletion in the same group extend the
                // correct, already updated neighbour.
                timeLineDys.removeIf(dy -> dy.getLong("id") == data.getLong("id"));
            }


            // Refreshes the current-data flags over what is left of the timeline after the
            // deletions.
            TimeLineServiceUtil.updateIsCurrentDataVal(timeLineDys, deleteList, modifyList);
            // When the last remaining row no longer ends at the maximum, for example after the
            // last row was deleted, it is reopened to the maximum end date.
            if (!timeLineDys.isEmpty() && timeLineDys.get(timeLineDys.size() - 1).getDate("enddate").getTime() != this.maxEndDate.getTime()) {
                timeLineDys.get(timeLineDys.size() - 1).set("enddate", this.maxEndDate);
                modifyList.add(timeLineDys.get(timeLineDys.size() - 1));
            }
        }
        if (this.entityConfig.getLogicDelete()) {
            deleteList.forEach(deleteData -> deleteData.set("isdeleted", true));
        }
        List<Long> deleteIds = deleteList.stream().map(data -> data.getLong("id")).collect(Collectors.toList());

        result.getRemoveIds().addAll(deleteIds);
        result.getNewOrModifyDataList().addAll(modifyList);
        if (!noDB) {
            // When called from an operation, removing and logging the deleted rows is left to that
            // operation; only neighbour changes are saved here.
            if (!this.fromOp) {
                // The delete log uses a newly generated event id, while the modify log below uses
                // logEventId.
                TimelineService.getInstance().writeLog("delete", deleteList, ID.genLongId());
                if (this.entityConfig.getLogicDelete()) {
                    saveList.addAll(deleteList);
                } else {
                    this.helper.delete(deleteIds.toArray(new Object[0]));
                }
            }
            if (!modifyList.isEmpty()) {
                TimelineService.getInstance().writeLog("modify", modifyList, this.logEventId);
                saveList.addAll(modifyList);
            }
            // Skipped when nothing changed, for example when deleting the only row of a timeline
            // under physical delete.
            if (!saveList.isEmpty()) {
                this.helper.save(saveList);
            }
        }
        return result;
    }
}
