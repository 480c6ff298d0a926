/*
 * Stores and removes records for a timeline model where gaps and overlaps between records are both
 * allowed, so neighbouring records are never cut, stretched or checked against new dates. Every
 * add, modify and save overload wraps its input into TimelineDataGroup objects and ends in
 * saveBatch, and every delete overload ends in deleteBatch, loading rows by id first when only ids
 * are given. Both batch methods first reshape the rows in memory: saveBatch strips the time of day
 * and resets the current-data flag, while deleteBatch filters out referenced rows or sets the
 * deleted flag. Only when noDB is false and the handler was not built for an operation do they
 * then write a log entry and persist through the shared helper.
 */
package kd.hr.hbp.business.service.timeline;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.timeline.TimelineDataGroup;
import kd.hr.hbp.business.domain.model.timeline.TimelineHandlerResult;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.hr.hbp.business.service.timeline.util.TimeLineServiceUtil;
import kd.hr.hbp.business.service.timeline.validator.TimelineCommonValidator;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.timeline.TimelineConstants;
import kd.sdk.annotation.SdkInternal;

/**
 * Description: 间断重叠
 */
@SdkInternal
public class IntervalAndOverlapHandler implements ITimelineHandler, TimelineConstants {

    private static final Log LOGGER = LogFactory.getLog(IntervalAndOverlapHandler.class);

    /**
     * Bound to entityNumber at construction and used for every load, save and delete this handler
     * performs.
     */
    private final HRBaseServiceHelper helper;

    /**
     * When true, both batch methods still change the rows in memory but skip the log entry and the
     * database write, whatever noDB says.
     */
    private final boolean fromOp;

    /**
     * Only used on the physical-delete path, to find rows that other data still references.
     */
    private final TimelineCommonValidator validator;

    private final TimelineEntityConf entityConfig;

    private final String entityNumber;

    public IntervalAndOverlapHandler(String entityNumber, TimelineEntityConf entityConfig, boolean fromOp) {
        this.helper = new HRBaseServiceHelper(entityNumber);
        this.entityConfig = entityConfig;
        this.entityNumber = entityNumber;
        this.fromOp = fromOp;
        // The display names come from the entity metadata under the keys "startdate" and
        // "enddate", so validator messages show the field names as configured for this entity.
        Map<String, String> dateDisplayNameMap = TimeLineServiceUtil.getStartDateAndEndDateDisplayName(EntityMetadataCache.getDataEntityType(entityNumber));
        this.validator = new TimelineCommonValidator(dateDisplayNameMap.get("startdate"),dateDisplayNameMap.get("enddate"),null);

    }


    @Override
    public TimelineHandlerResult add(DynamicObject data, List<DynamicObject> timelineDys) {
        // Add and modify take the same path, because saveBatch persists through helper.save
        // whether the row is new or existing.
        return this.save(data, timelineDys,false);
    }

    @Override
    public TimelineHandlerResult add(DynamicObject data, List<DynamicObject> timelineDys,boolean noDB) {
        return this.save(data, timelineDys,noDB);
    }


    @Override
    public TimelineHandlerResult addBatch(List<TimelineDataGroup> timelineDataGroups) {
        return this.saveBatch(timelineDataGroups,false);
    }

    @Override
    public TimelineHandlerResult addBatch(List<TimelineDataGroup> timelineDataGroups,boolean noDB) {
        return this.saveBatch(timelineDataGroups,noDB);
    }

    @Override
    public TimelineHandlerResult addBatchInSameTimeline(List<DynamicObject> dataList, List<DynamicObject> timelineDys) {
        return this.addBatchInSameTimeline(dataList, timelineDys,false);
    }

    @Override
    public TimelineHandlerResult addBatchInSameTimeline(List<DynamicObject> dataList, List<DynamicObject> timelineDys,boolean noDB) {
        // All rows go into a single group that shares one timeline list, so saveBatch processes
        // them together.
        List<TimelineDataGroup> timelineDataGroups = Lists.newArrayListWithExpectedSize(1);
        TimelineDataGroup timeLineDataGroup = new TimelineDataGroup(dataList, timelineDys);
        timelineDataGroups.add(timeLineDataGroup);
        return this.saveBatch(timelineDataGroups, noDB);
    }

    @Override
    public TimelineHandlerResult modify(DynamicObject data, List<DynamicObject> timelineDys) {
        return this.save(data, timelineDys,false);
    }

    @Override
    public TimelineHandlerResult modify(DynamicObject data, List<DynamicObject> timelineDys,boolean noDB) {
        return this.save(data, timelineDys,noDB);
    }

    @Override
    public TimelineHandlerResult modifyBatch(List<TimelineDataGroup> timelineDataGroups) {
        return this.saveBatch(timelineDataGroups,false);
    }

    @Override
    public TimelineHandlerResult modifyBatch(List<TimelineDataGroup> timelineDataGroups,boolean noDB) {
        return this.saveBatch(timelineDataGroups,noDB);
    }

    @Override
    public TimelineHandlerResult modifyBatchInSameTimeline(List<DynamicObject> dataList, List<DynamicObject> timelineDys) {
        return this.modifyBatchInSameTimeline(dataList, timelineDys,false);
    }

    @Override
    public TimelineHandlerResult modifyBatchInSameTimeline(List<DynamicObject> dataList, List<DynamicObject> timelineDys,boolean noDB) {
        List<TimelineDataGroup> timelineDataGroups = Lists.newArrayListWithExpectedSize(1);
        TimelineDataGroup timeLineDataGroup = new TimelineDataGroup(dataList, timelineDys);
        timelineDataGroups.add(timeLineDataGroup);
        return this.saveBatch(timelineDataGroups, noDB);
    }

    @Override
    public TimelineHandlerResult save(DynamicObject data, List<DynamicObject> timelineDys) {
        return this.save(data, timelineDys,false);
    }

    @Override
    public TimelineHandlerResult save(DynamicObject data, List<DynamicObject> timelineDys,boolean noDB) {
        List<TimelineDataGroup> timelineDataGroups = Lists.newArrayListWithExpectedSize(1);
        // The single row becomes an immutable one-element list; saveBatch only reads and iterates
        // it, so that is enough.
        List<DynamicObject> dataList = Collections.singletonList(data);
        TimelineDataGroup timeLineDataGroup = new TimelineDataGroup(dataList, timelineDys);
        timelineDataGroups.add(timeLineDataGroup);
        return this.saveBatch(timelineDataGroups,noDB);
    }

    @Override
    public TimelineHandlerResult saveBatch(List<TimelineDataGroup> timelineDataGroups) {
        return this.saveBatch(timelineDataGroups,false);
    }

    @Override
    public TimelineHandlerResult saveBatch(List<TimelineDataGroup> timelineDataGroups,boolean noDB) {
        LOGGER.info("TimelineEntityConfig: {}, entityNumber: {}.", entityConfig, entityNumber);
        TimelineHandlerResult result = new TimelineHandlerResult();
        // Collects the rows of every group, so the whole batch gets one log entry and one save
        // call.
        DynamicObjectCollection saveList = new DynamicObjectCollection();
        if (!noDB) {
            TimeLineServiceUtil.setNewDataIds(timelineDataGroups);
        }
        for (TimelineDataGroup timelineDataGroup : timelineDataGroups) {
            LOGGER.debug("Timeline IntervalAndOverlapHandler saveBatch, entityNumber: {}, noDB: {}, timeLineDataGroup: {}.", entityNumber, noDB, timelineDataGroup);
            List<DynamicObject> timeLineDys = timelineDataGroup.getTimeLineDys();
            // The time of day is stripped from both the existing timeline rows and the incoming
            // rows, so dates are compared by day only.
            TimeLineServiceUtil.removeDateHMS(timeLineDys);
            TimeLineServiceUtil.removeDateHMS(timelineDataGroup.getDataList());
            // The existing rows get their current-data flag updated with an empty second list,
            // since nothing is removed from the timeline on save. The shared saveList is passed in
            // as well.
            TimeLineServiceUtil.updateIsCurrentDataVal(timeLineDys, Collections.emptyList(),saveList);
            timelineDataGroup.getDataList().forEach(data -> TimeLineServiceUtil.setIsCurrentData(data, null,saveList));
            // Incoming rows are added after their flag is set, so they are saved with that flag.
            timelineDataGroup.getDataList().forEach(data -> TimeLineServiceUtil.addListNoRepeat(data, saveList));
        }
        result.getNewOrModifyDataList().addAll(saveList);
        // The log entry is written before the save and gets a fresh event id for each call.
        if(!noDB && !fromOp){
            TimelineService.getInstance().writeLog("new", saveList, ID.genLongId());
            helper.save(saveList);
        }
        return result;

    }

    @Override
    public TimelineHandlerResult delete(Long deleteId, List<DynamicObject> timelineDys) {
        return this.delete(deleteId, timelineDys,false);
    }

    @Override
    public TimelineHandlerResult delete(Long deleteId, List<DynamicObject> timelineDys,boolean noDB) {
        List<Long> deleteIds = Lists.newArrayListWithExpectedSize(1);
        deleteIds.add(deleteId);
        // A single id is wrapped in a list and loaded from the database before deletion.
        return this.deleteBatchInSameTimeline(deleteIds, timelineDys,noDB);
    }

    @Override
    public TimelineHandlerResult deleteBatch(List<TimelineDataGroup> timelineDataGroups) {
        return this.deleteBatch(timelineDataGroups,false);
    }

    @Override
    public TimelineHandlerResult deleteBatch(List<TimelineDataGroup> timelineDataGroups,boolean noDB) {
        LOGGER.info("TimelineEntityConfig: {}, entityNumber: {}.", entityConfig, entityNumber);
        for (TimelineDataGroup timelineDataGroup : timelineDataGroups) {
            LOGGER.debug("Timeline IntervalAndOverlapHandler deleteBatch, entityNumber: {}, noDB: {}, timelineDataGroup: {}.", entityNumber, noDB, timelineDataGroup);
        }
        TimelineHandlerResult result = new TimelineHandlerResult();
        // Collects the rows of every group into one list; the reference check below shrinks that
        // list in place with removeIf.
        List<DynamicObject> deleteList = timelineDataGroups.stream()
                .flatMap(dataGroup -> dataGroup.getDataList().stream())
                .collect(Collectors.toList());
        // For a physical delete, the reference check runs only if other metadata refers to this
        // entity. Ids still in use are reported into result and their rows dropped, so they are
        // neither logged nor deleted. A logical delete skips the check and only marks every row as
        // deleted.
        if (!entityConfig.getLogicDelete()) {
            boolean beReferenced = TimeLineServiceUtil.entityMetaBeReferenced(entityNumber);
            if(beReferenced){
                List<Long> failIds = this.validator.validateDeleteDataRef(null, deleteList,result);
                deleteList.removeIf(deleteDy -> failIds.contains(deleteDy.getLong("id")));
            }
        }else{
            deleteList.forEach(deleteDy -> {deleteDy.set("isdeleted", Boolean.TRUE);});
        }


        // For example, if all three requested rows are still referenced, the list is empty and the
        // call returns with only the failures recorded, with no log entry and no write.
        if(deleteList.isEmpty()){
            return result;
        }
        if(!noDB && !fromOp){
            TimelineService.getInstance().writeLog("delete", deleteList,ID.genLongId());
            // A logical delete saves the flagged rows back, while a physical delete removes the
            // rows by their ids.
            if(entityConfig.getLogicDelete()){
                helper.save(deleteList.toArray(new DynamicObject[0]));
            }else{
                helper.delete(deleteList.stream().map(data -> data.getLong("id")).collect(Collectors.toList()).toArray(new Object[0]));
            }
        }
        return result;
    }

    @Override
    public TimelineHandlerResult deleteBatchInSameTimeline(List<Long> deleteIds, List<DynamicObject> timelineDys) {
        // Ids that match no row are dropped silently here; this overload always passes noDB as
        // false.
        DynamicObject[] deleteDataList = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", deleteIds)});
        List<TimelineDataGroup> timelineDataGroups = Lists.newArrayListWithExpectedSize(1);
        TimelineDataGroup timeLineDataGroup = new TimelineDataGroup(Arrays.asList(deleteDataList), timelineDys);
        timelineDataGroups.add(timeLineDataGroup);
        return this.deleteBatch(timelineDataGroups,false);
    }

    @Override
    public TimelineHandlerResult deleteBatchInSameTimeline(List<Long> deleteIds, List<DynamicObject> timelineDys,boolean noDB) {
        // Same as the overload above, except that the caller's noDB flag is passed through.
        DynamicObject[] deleteDataList = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", deleteIds)});
        List<TimelineDataGroup> timelineDataGroups = Lists.newArrayListWithExpectedSize(1);
        TimelineDataGroup timeLineDataGroup = new TimelineDataGroup(Arrays.asList(deleteDataList), timelineDys);
        timelineDataGroups.add(timeLineDataGroup);
        return this.deleteBatch(timelineDataGroups,noDB);
    }

}
