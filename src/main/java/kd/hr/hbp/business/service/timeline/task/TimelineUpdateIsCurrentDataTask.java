/*
 * Scheduled task that recomputes the current-data flag of time-line rows from today's date. It
 * lists entity numbers in bos_devpn_entitymeta whose inherit path starts with a fixed prefix. It
 * skips entities whose metadata fails to load, that have no table alias, that have no time-line
 * configuration or that have timer handling turned off, and updates each remaining entity
 * separately. Failures are logged per entity, so one broken entity does not stop the rest.
 */
package kd.hr.hbp.business.service.timeline.task;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.service.timeline.TimelineService;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.hr.hbp.business.service.timeline.util.TimelineDataLogUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 用于定时刷新时间轴iscurrentdata字段
 */
@SdkInternal
public class TimelineUpdateIsCurrentDataTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(TimelineUpdateIsCurrentDataTask.class);
    /**
     * Matched with like and a trailing "%", so entities whose inherit path extends this value are
     * included as well.
     */
    private static final String inheritPath = "0NKB12K4VH2O,4P3X7D6IF4T1";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        HRBaseServiceHelper metaHelper = new HRBaseServiceHelper("bos_devpn_entitymeta");
        QFilter inheritQFilter = new QFilter("inheritpath", QCP.like, inheritPath + "%");
        QFilter typeQFilter = new QFilter("type", QCP.not_equals, "2");
        DynamicObjectCollection metaDataCol = metaHelper.queryOriginalCollection("number", new QFilter[]{inheritQFilter, typeQFilter});
        // Truncated to the day, so the comparisons below use midnight of the current day rather
        // than the moment the task runs.
        Date now = HRDateTimeUtils.truncateDate(new Date());
        for(DynamicObject metaDy : metaDataCol) {
            String entityNumber = metaDy.getString("number");
            MainEntityType dataEntityType = null;
            try {
                // An entity number whose metadata cannot be loaded is logged and skipped.
                dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            } catch (Exception e) {
                LOGGER.error("TimelineUpdateIsCurrentDataTask entity number: {} get entityType error: ", entityNumber, e);
                continue;
            }
            //无 alias 的实体跳过
            if (dataEntityType.getAlias() == null) {
                continue;
            }
            try {
                //判断需要处理
                TimelineEntityConf entityConfig = TimelineService.getInstance().getEntityConfig(entityNumber);
                // Entities with no usable time-line configuration, or with needTimerDealCurrent
                // turned off, are skipped.
                if (entityConfig == null || !entityConfig.getNeedTimerDealCurrent()) {
                    continue;
                }
                //开始处理
                updateIsCurrentData(entityNumber, now, entityConfig);
            } catch (Exception ex) {
                LOGGER.error("TimelineUpdateIsCurrentDataTask update error: ", ex);
            }

        }


    }

    /**
     * 处理当前实体指定为当前数据的数据，以及需要设置非当前数据的数据
     */
    private void updateIsCurrentData(String entityNumber, Date now, TimelineEntityConf entityConfig) {
        // Two passes collect rows whose flag disagrees with today's date and then save them
        // together in one call. The first finds rows marked not current whose span contains today;
        // the second finds rows marked current whose span lies wholly before or after today.
        // Example: a row spanning the first to the tenth and flagged false becomes true on a run
        // on the fifth, and a run on the eleventh sets it back to false because its enddate is
        // then before today.
        LOGGER.info("TimelineUpdateIsCurrentDataTask updateIsCurrentData number: {} start.", entityNumber);
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        DynamicObjectCollection saveCol = new DynamicObjectCollection();
        //处理当前数据
        QFilter currentDataQFilter = new QFilter("iscurrentdata", QCP.equals, false);
        // Both bounds are inclusive, so a span that starts or ends today counts as current.
        QFilter startQFilter = new QFilter("startdate", QCP.less_equals,now);
        QFilter endQFilter = new QFilter("enddate", QCP.large_equals,now);
        // Loads only rows whose flag has to change, so rows that are already correct are never
        // rewritten.
        DynamicObject[] currentDataCol = helper.load("iscurrentdata", new QFilter[]{currentDataQFilter, startQFilter, endQFilter});
        LOGGER.info("TimelineUpdateIsCurrentDataTask updateIsCurrentData currentData count: {}", currentDataCol.length);
        if(currentDataCol.length > 0) {
            LOGGER.debug("TimelineUpdateIsCurrentDataTask updateIsCurrentData currentData: {}", TimelineDataLogUtil.getTimelineDyLogStr(Arrays.asList(currentDataCol), entityConfig.getLogicKey()));
        }
        if(currentDataCol.length > 0) {
            for(DynamicObject data : currentDataCol) {
                data.set("iscurrentdata", true);
            }
            saveCol.addAll(Arrays.asList(currentDataCol));
        }
        //处理非当前数据
        currentDataQFilter = new QFilter("iscurrentdata", QCP.equals, true);
        // Opposite of the span test above: a span that starts after today or ends before today,
        // nested as one OR condition next to the flag filter.
        QFilter dateQFilter = new QFilter("startdate", QCP.large_than,now);
        dateQFilter.or(new QFilter("enddate", QCP.less_than,now));
        DynamicObject[] notCurrentDataCol = helper.load("iscurrentdata", new QFilter[]{currentDataQFilter, dateQFilter});
        LOGGER.info("TimelineUpdateIsCurrentDataTask updateIsCurrentData notCurrentData count: {}", notCurrentDataCol.length);
        if(notCurrentDataCol.length > 0) {
            LOGGER.debug("TimelineUpdateIsCurrentDataTask updateIsCurrentData notCurrentData: {}", TimelineDataLogUtil.getTimelineDyLogStr(Arrays.asList(notCurrentDataCol), entityConfig.getLogicKey()));
        }
        if(notCurrentDataCol.length > 0) {
            for(DynamicObject data : notCurrentDataCol) {
                data.set("iscurrentdata", false);
            }
            saveCol.addAll(Arrays.asList(notCurrentDataCol));
        }
        //保存更新
        LOGGER.info("TimelineUpdateIsCurrentDataTask updateIsCurrentData saveData count: {}", saveCol.size());
        // Nothing is saved when neither pass found rows; otherwise one save writes both groups.
        if(!saveCol.isEmpty()) {
            LOGGER.debug("TimelineUpdateIsCurrentDataTask updateIsCurrentData saveData: {}", TimelineDataLogUtil.getTimelineDyLogStr(saveCol, entityConfig.getLogicKey()));
            helper.save(saveCol);
        }
    }
}
