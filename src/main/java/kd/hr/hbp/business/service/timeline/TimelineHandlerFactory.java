/*
 * Chooses the timeline handler class from the model type in the entity config. The three public
 * entry points differ only in the flags they pass: plain passes neither flag, the SDK entry sets
 * fromSDK, and the operation entry sets fromOp and carries a log event id. The handler for the
 * gap-and-overlap model receives only fromOp and ignores the other two. Any other model type,
 * including null, ends in a KDBizException that names the type.
 */
package kd.hr.hbp.business.service.timeline;

import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.hr.hbp.common.constants.timeline.TimelineModelTypeEnum;
import kd.sdk.annotation.SdkInternal;

/**
 * Description: 时间轴处理器工厂
 */
@SdkInternal
public class TimelineHandlerFactory {

    public static ITimelineHandler getTimelineHandler(String entityNumber, TimelineEntityConf entityConfig) {
        return getTimelineHandler(entityNumber, entityConfig,false, false, null);
    }
    public static ITimelineHandler getTimelineHandlerForSDK(String entityNumber, TimelineEntityConf entityConfig) {
        return getTimelineHandler(entityNumber, entityConfig,false, true, null);
    }
    public static ITimelineHandler getTimelineHandlerForOp(String entityNumber, TimelineEntityConf entityConfig,Long logEventId) {
        return getTimelineHandler(entityNumber, entityConfig,true, false, logEventId);
    }

    private static ITimelineHandler getTimelineHandler(String entityNumber, TimelineEntityConf entityConfig,boolean fromOp,boolean fromSDK,Long logEventId) {
        if (entityConfig.getModelTypeEnum() == TimelineModelTypeEnum.NOINTERRUPTION_NOOVERLAP) {
            return new NoIntervalNoOverlapHandler(entityNumber, entityConfig,fromOp,fromSDK,logEventId);
        } else if (entityConfig.getModelTypeEnum() == TimelineModelTypeEnum.INTERRUPTION_NOOVERLAP) {
            return new IntervalAndNoOverlapHandler(entityNumber, entityConfig,fromOp,fromSDK,logEventId);
        } else if (entityConfig.getModelTypeEnum() == TimelineModelTypeEnum.INTERRUPTION_OVERLAP) {
            return new IntervalAndOverlapHandler(entityNumber, entityConfig,fromOp);
        }
        throw new KDBizException("Have no TimeLineHandler: " + entityConfig.getModelTypeEnum());
    }

}
