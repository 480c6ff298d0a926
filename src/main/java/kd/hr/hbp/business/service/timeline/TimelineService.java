/*
 * Reads an entity's time-line settings from the time-line control in its runtime form metadata and
 * turns them into a TimelineEntityConf. It also loads an entity's time-span rows, either by groups
 * of logic-key values or by a filter the caller supplies. getEntityConfig is the only place that
 * builds the configuration: getEntityConfWithException wraps it for callers that must stop with a
 * message, and the scheduled task calls it through the shared instance. writeLog records changes
 * to saved rows through TimelineLogHandler and never passes a logging failure on to the caller.
 * The service holds no state beyond its single instance.
 */
package kd.hr.hbp.business.service.timeline;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.timeline.control.TimeLineConfigAp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.log.LogEntityModifyInfo;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.timeline.TimelineModelTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 通用时间轴实体操作服务
 * 从表单元数据中的时间轴配置控件读取时间轴配置，配置类定义如下：
 * {@link kd.bos.ext.hr.timeline.control.TimeLineConfigAp kd.bos.ext.hr.timeline.control.TimeLineConfigAp}
 */
@SdkInternal
public class TimelineService implements ITimelineService {

    private static final Log LOG = LogFactory.getLog(TimelineService.class);

    private TimelineService() {
    }

    /**
     * Returns the one shared instance. The holder class is initialized on the first call, so the
     * JVM creates the instance lazily and only once, even when calls arrive concurrently.
     */
    public static TimelineService getInstance() {
        return SingletonInstance.singleton;
    }

    private static class SingletonInstance {
        private static final TimelineService singleton = new TimelineService();
    }

    /**
     * Returns null for a blank number, for missing form metadata, for a form with no time-line
     * control, or for a control that lacks the constraint mode or the logic key. Only the first
     * time-line control found is used. Throws when logical delete is on but the "isdeleted" field
     * has no database column alias.
     */
    @Override
    public TimelineEntityConf getEntityConfig(String entityNumber) {
        if (HRStringUtils.isBlank(entityNumber)) {
            return null;
        }
        FormMetadata formMetadata =
                (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form), MetaCategory.Form);
        if (formMetadata == null) {
            return null;
        }
        List<ControlAp<?>> items = formMetadata.getItems();
        for (ControlAp item : items) {
            if (item instanceof TimeLineConfigAp) {
                if (((TimeLineConfigAp) item).getTimeConstraintMode() == null || ((TimeLineConfigAp) item).getLogicKey() == null) { // 配置了时间轴，但未设置两个必须要的属性
                    return null;
                }
                // Keeps each logic-key map's "key" entry in configuration order and drops
                // duplicates. A map without "key" adds the string "null", through String.valueOf.
                LinkedHashSet<String> linkedHashSet = Sets.newLinkedHashSet();
                ((TimeLineConfigAp) item).getLogicKey().forEach(map -> linkedHashSet.add(String.valueOf(map.get("key"))));
                TimelineEntityConf entityConf = new TimelineEntityConf(TimelineModelTypeEnum.fromTypeName(((TimeLineConfigAp) item).getTimeConstraintMode()), linkedHashSet);
                entityConf.setStartDateLimit(((TimeLineConfigAp) item).getStartDateLimit());
                entityConf.setCover(((TimeLineConfigAp) item).getCover());
                Boolean enableSaveConfirm = ((TimeLineConfigAp) item).getEnableSaveConfirm();
                // Only a non-null flag replaces the default of true held in TimelineEntityConf.
                // The other flags are copied as they are, null included.
                if (enableSaveConfirm != null) {
                    entityConf.setEnableSaveConfirm(enableSaveConfirm);
                }
                entityConf.setNeedTimerDealCurrent(((TimeLineConfigAp) item).getNeedTimerDealCurrent());
                entityConf.setLogicDelete(((TimeLineConfigAp) item).getLogicDelete());
                // Logical delete needs a real column behind "isdeleted", so a missing alias stops
                // loading the configuration, and the message names the entity's display name.
                if(entityConf.getLogicDelete()){
                    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                    String entityName = dataEntityType.getDisplayName().getLocaleValue();
                    IDataEntityProperty property = dataEntityType.getAllFields().get("isdeleted");
                    if(HRStringUtils.isEmpty(property.getAlias())){
                        throw new KDBizException(String.format(ResManager.loadKDString("“%s”已开启时间轴逻辑删除，请配置字段“是否已删除”的数据库字段名。",
                                "TimelineService_1", "hrmp-hbp-business", new Object[0]), entityName));
                    }
                }
                entityConf.setAddCarriedData(((TimeLineConfigAp) item).getAddCarriedData());
                return entityConf;
            }
        }
        return null;
    }


    /**
     * Also rejects a configuration whose model type is null or whose logic-key set is empty, so
     * callers get either a usable configuration or an exception, never null.
     */
    @Override
    public TimelineEntityConf getEntityConfWithException(String entityNumber) { //针对返回错误信息的情况
        TimelineEntityConf entityConfig = getEntityConfig(entityNumber);
        if (entityConfig == null
                || entityConfig.getModelTypeEnum() == null
                || entityConfig.getLogicKey() == null
                || entityConfig.getLogicKey().isEmpty()) {

            // The display name only makes the message clearer, as "Name(number)". If the metadata
            // lookup fails, the error is logged and the message keeps the bare entity number.
            try {
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                String entityName = dataEntityType.getDisplayName().getLocaleValue();
                entityNumber = entityName + "(" + entityNumber + ")";
            }catch (Exception e) {
                LOG.error(e);
            }

            throw new KDBizException(String.format(ResManager.loadKDString("“%s”的时间轴实体配置“时间段约束模式”或“逻辑主键”未配置，请先完成配置。",
                    "TimelineService_2", "hrmp-hbp-business", new Object[0]), entityNumber));
        }
        return entityConfig;
    }

    /**
     * Builds one filter that joins groups with OR and the fields inside a group with AND: [{a:1,
     * b:2}, {a:3}] becomes (a=1 and b=2) or (a=3). A DynamicObject value is replaced by its "id",
     * so reference fields match by primary key. With an empty list, qFilter stays null and is
     * passed as the only array element.
     */
    @Override
    public List<DynamicObject> queryTimespanByLogicKey(String entityNumber, List<Map<String, Object>> logicKeyValsList) {
        // 组装filter：每组逻辑主键值内部用and连接，组与组之间用or连接
        QFilter qFilter = null;
        for (Map<String, Object> logicKeyVals : logicKeyValsList) {
            QFilter qFilterTemp = null;
            for (Map.Entry<String, Object> entry : logicKeyVals.entrySet()) {
                String logicKeyField = entry.getKey();  //如:logicKey1/id
                Object val = (entry.getValue() instanceof DynamicObject) ? ((DynamicObject) entry.getValue()).get("id") : entry.getValue();
                if (qFilterTemp == null) {
                    qFilterTemp = new QFilter(logicKeyField, "=", val);
                } else {
                    qFilterTemp.and(new QFilter(logicKeyField, "=", val));
                }
            }
            if (qFilter == null) {
                qFilter = qFilterTemp;
            } else {
                qFilter.or(qFilterTemp);
            }
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        return Arrays.stream(helper.loadDynamicObjectArray(new QFilter[]{qFilter})).collect(Collectors.toList());
    }

    @Override
    public List<DynamicObject> queryTimespanByQFilter(String entityNumber, QFilter qfilter) {
        return Arrays.stream(new HRBaseServiceHelper(entityNumber).loadDynamicObjectArray(new QFilter[]{qfilter})).collect(Collectors.toList());
    }

    /**
     * Builds per-row modify content for operationKey, then inserts log entries for the rows under
     * eventId. Any exception is only logged, so a failed log neither interrupts nor undoes the
     * caller's operation.
     */
    public void writeLog(String operationKey, List<DynamicObject> newDy, Long eventId) {
        try {
            TimelineLogHandler timelineLogHandler = new TimelineLogHandler();
            Map<String, LogEntityModifyInfo> modifyInfoMap = timelineLogHandler.buildModifyContent(operationKey, newDy.toArray(new DynamicObject[]{}));
            timelineLogHandler.batchInsertLog(newDy, eventId, "", modifyInfoMap);
        } catch (Exception e) {
            LOG.error(e);
        }
    }
}
