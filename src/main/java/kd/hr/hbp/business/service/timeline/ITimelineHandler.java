/*
 * Declares the write operations on timeline data: add, modify, save and delete. Each comes in a
 * single form taking one data object with its own timeline rows, and a batch form taking a list of
 * TimelineDataGroup. Add, modify and delete also have an InSameTimeline form for many objects.
 * Every method has a twin that takes an extra isSplitYearTimeline flag, and all of them return a
 * TimelineHandlerResult.
 */
package kd.hr.hbp.business.service.timeline;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.domain.model.timeline.TimelineDataGroup;
import kd.hr.hbp.business.domain.model.timeline.TimelineHandlerResult;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public interface ITimelineHandler {

    TimelineHandlerResult add(DynamicObject dataObj, List<DynamicObject> timelineRows);

    /**
     * The two-argument overload takes no flag, so the split-year behaviour it uses is left to the
     * implementation.
     */
    TimelineHandlerResult add(DynamicObject dataObj, List<DynamicObject> timelineRows, boolean isSplitYearTimeline);

    TimelineHandlerResult addBatch(List<TimelineDataGroup> dataGroups);

    TimelineHandlerResult addBatch(List<TimelineDataGroup> dataGroups, boolean isSplitYearTimeline);

    /**
     * Unlike addBatch, every object in dataObjs is paired with the one shared timelineRows list
     * rather than a group of its own.
     */
    TimelineHandlerResult addBatchInSameTimeline(List<DynamicObject> dataObjs, List<DynamicObject> timelineRows);

    TimelineHandlerResult addBatchInSameTimeline(List<DynamicObject> dataObjs, List<DynamicObject> timelineRows, boolean isSplitYearTimeline);

    TimelineHandlerResult modify(DynamicObject dataObj, List<DynamicObject> timelineRows);

    TimelineHandlerResult modify(DynamicObject dataObj, List<DynamicObject> timelineRows, boolean isSplitYearTimeline);

    TimelineHandlerResult modifyBatch(List<TimelineDataGroup> dataGroups);

    TimelineHandlerResult modifyBatch(List<TimelineDataGroup> dataGroups, boolean isSplitYearTimeline);

    TimelineHandlerResult modifyBatchInSameTimeline(List<DynamicObject> dataObjs, List<DynamicObject> timelineRows);

    TimelineHandlerResult modifyBatchInSameTimeline(List<DynamicObject> dataObjs, List<DynamicObject> timelineRows, boolean isSplitYearTimeline);

    /**
     * Save has only single and batch forms, with no InSameTimeline variant.
     */
    TimelineHandlerResult save(DynamicObject dataObj, List<DynamicObject> timelineRows);

    TimelineHandlerResult save(DynamicObject dataObj, List<DynamicObject> timelineRows, boolean isSplitYearTimeline);

    TimelineHandlerResult saveBatch(List<TimelineDataGroup> dataGroups);

    TimelineHandlerResult saveBatch(List<TimelineDataGroup> dataGroups, boolean isSplitYearTimeline);

    /**
     * Delete identifies the record by its Long baseLineId, not by a DynamicObject, so callers need
     * only the id.
     */
    TimelineHandlerResult delete(Long baseLineId, List<DynamicObject> timelineRows);

    TimelineHandlerResult delete(Long baseLineId, List<DynamicObject> timelineRows, boolean isSplitYearTimeline);

    TimelineHandlerResult deleteBatch(List<TimelineDataGroup> dataGroups);

    TimelineHandlerResult deleteBatch(List<TimelineDataGroup> dataGroups, boolean isSplitYearTimeline);

    TimelineHandlerResult deleteBatchInSameTimeline(List<Long> baseLineIds, List<DynamicObject> timelineRows);

    TimelineHandlerResult deleteBatchInSameTimeline(List<Long> baseLineIds, List<DynamicObject> timelineRows, boolean isSplitYearTimeline);
}
