/*
 * Turns mirror-entity records back into source-entity records ready to save. build first reads the
 * source entity's timeline settings to decide whether a changed start date calls for a fresh id.
 * It then gathers every referenced source id from the mirror records or their entry rows and loads
 * them in one query. Each row is walked in order: a loaded record gets the mapped field values
 * copied in, and a missing one is created with a new id that is written back into the mirror row.
 * Results go into one list, along with a map from each result id to the index of the mirror record
 * it came from.
 */
package kd.hr.hbp.business.service.mirror;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.timeline.TimelineModelTypeEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.sdk.hr.hbp.business.helper.timeline.TimelineServiceHelper;

/**
 * 回写数据构建器
 *
 * <p>负责将镜像实体的业务数据回写到原实体：</p>
 * <ul>
 *   <li>批量加载原实体数据</li>
 *   <li>处理镜像实体分录</li>
 *   <li>重置数据ID（时间轴场景）</li>
 *   <li>创建新源数据</li>
 * </ul>
 */
class WritebackDataBuilder {

    private static final Log LOG = LogFactory.getLog(WritebackDataBuilder.class);

    /**
     * 镜像实体的业务数据
     */
    private final List<DynamicObject> targetDataList;

    /**
     * 镜像字段配置
     */
    private final MirrorFieldConfig config;

    /**
     * 时间轴配置
     */
    private TimelineConfig timelineConfig;

    /**
     * 以id为key，业务数据为value的map
     * key是源数据的主键id，value是源数据，用于临时存储加载到的源数据
     */
    private Map<Object, DynamicObject> id2SrcEntityData;

    /**
     * 回写镜像实体数据对应的原实体数据
     */
    private final List<DynamicObject> writebackData;

    /**
     * key是回写对应的原数据的id，value是业务数据的索引
     */
    private final Map<Object, Integer> sourceIdToTargetIndexMap;

    /**
     * Capacities are only hints: with entries enabled one mirror record can yield several results,
     * so the list may grow past targetDataList.size().
     */
    WritebackDataBuilder(List<DynamicObject> targetDataList, MirrorFieldConfig config) {
        this.targetDataList = targetDataList;
        this.config = config;
        this.writebackData = new ArrayList<>(targetDataList.size());
        this.sourceIdToTargetIndexMap = new HashMap<>(targetDataList.size());
    }

    /**
     * 构建回写数据
     *
     * @return 回写数据
     */
    MirrorWritebackData build() {
        // The steps must run in this order because processTargetData reads both timelineConfig and
        // id2SrcEntityData. writebackData and sourceIdToTargetIndexMap are never cleared, so a
        // second call to build would add every result again.
        LOG.info("writebackDataBuild start, srcEntity: {}, targetCount: {}",
                config.getSrcEntityNumber(), targetDataList.size());

        // 1. 初始化时间轴配置
        this.timelineConfig = initTimelineConfig();

        // 2. 收集所有需要加载的源数据ID
        Set<Object> mirDataIdSet = collectMirDataIds();

        // 3. 批量加载源数据
        this.id2SrcEntityData = loadSourceEntityData(mirDataIdSet);

        // 4. 处理每条业务数据
        for (int i = 0; i < targetDataList.size(); i++) {
            processTargetData(targetDataList.get(i), i);
        }

        LOG.info("writebackDataBuild finish, srcEntity: {}, writebackCount: {}",
                config.getSrcEntityNumber(), writebackData.size());

        // If two mirror rows name the same source id, they share one loaded object. The later copy
        // overwrites the earlier one, the object is listed twice, and the index map keeps the
        // later index.
        return new MirrorWritebackData(writebackData, sourceIdToTargetIndexMap);
    }

    // ==================== 初始化方法 ====================

    /**
     * 初始化时间轴配置
     */
    private TimelineConfig initTimelineConfig() {
        TimelineConfig tc = new TimelineConfig();
        // isResetDataIdRequired starts false. It becomes true only when the entity inherits the
        // timeline template, has a timeline configuration whose model is not INTERRUPTION_OVERLAP,
        // and some mirror field maps to the source field startdate.
        tc.isInheritTpl = TimelineServiceHelper.isInheritTpl(config.getSrcEntityNumber());
        tc.isResetDataIdRequired = false;

        if (tc.isInheritTpl) {
            tc.timelineEntityConf = TimelineServiceHelper.queryTimelineEntityConf(config.getSrcEntityNumber());
            if (tc.timelineEntityConf != null
                && tc.timelineEntityConf.getModelTypeEnum() != TimelineModelTypeEnum.INTERRUPTION_OVERLAP) {

                // 查找开始日期字段映射
                tc.mirStartDateKey = findMirStartDateKey();
                if (tc.mirStartDateKey != null) {
                    tc.isResetDataIdRequired = true;
                    LOG.debug("writebackInitTimeline resetDataIdRequired, srcEntity: {}, mirStartDateKey: {}",
                            config.getSrcEntityNumber(), tc.mirStartDateKey);
                }
            }
        } else {
            LOG.debug("writebackInitTimeline notTimeLineInheritTpl, srcEntity: {}", config.getSrcEntityNumber());
        }
        return tc;
    }

    /**
     * 查找镜像字段的开始日期key
     *
     * @return 镜像开始日期字段key，未找到返回null
     */
    private String findMirStartDateKey() {
        // Returns the first mirror key whose mapped source key is startdate. If several mirror
        // fields map to it, which one wins depends on the iteration order of the map from
        // getMirKey2SrcKey.
        for (Map.Entry<String, String> entry : config.getMirKey2SrcKey().entrySet()) {
            if ("startdate".equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    // ==================== 数据收集和加载 ====================

    /**
     * 收集需要加载的源数据ID
     */
    private Set<Object> collectMirDataIds() {
        // The set drops repeated ids, so each source record is requested once. Null ids are
        // skipped because their rows go down the create branch anyway.
        Set<Object> mirDataIdSet = new HashSet<>();

        for (DynamicObject targetData : targetDataList) {
            collectDataIdsFromEntity(targetData, mirDataIdSet);
        }

        return mirDataIdSet;
    }

    /**
     * 从实体中收集数据ID
     */
    private void collectDataIdsFromEntity(DynamicObject dataEntity, Set<Object> idSet) {
        if (config.isMirrorEntry()) {
            // 镜像实体有分录，从分录中收集
            DynamicObjectCollection mirEntry = dataEntity.getDynamicObjectCollection(config.getMirEntryKey());
            // A record without entry rows adds no ids, and processEntryData later skips it the
            // same way, so it yields no results.
            if (mirEntry == null || mirEntry.isEmpty()) {
                return;
            }
            for (DynamicObject mirEntryRow : mirEntry) {
                Object mirDataId = mirEntryRow.get(config.getMirPkFieldKey());
                if (mirDataId != null) {
                    idSet.add(mirDataId);
                }
            }
        } else {
            // 镜像实体无分录，直接获取主实体数据ID
            Object mirDataId = dataEntity.get(config.getMirPkFieldKey());
            if (mirDataId != null) {
                idSet.add(mirDataId);
            }
        }
    }

    /**
     * 批量加载原实体数据
     *
     * @param mirDataIdSet 数据ID集合
     * @return Map<数据id, 动态对象>
     */
    private Map<Object, DynamicObject> loadSourceEntityData(Set<Object> mirDataIdSet) {
        // An empty id set skips the query and returns an immutable empty map, so every row is then
        // handled as new.
        if (mirDataIdSet.isEmpty()) {
            LOG.debug("writebackLoadSrc emptyIds, srcEntity: {}", config.getSrcEntityNumber());
            return Collections.emptyMap();
        }

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(config.getSrcEntityNumber());
        // Any requested id without a loaded record gets no map entry, so its row is treated as new
        // data rather than failing.
        DynamicObject[] loadedDataArr = BusinessDataServiceHelper.load(mirDataIdSet.toArray(), dataEntityType);

        Map<Object, DynamicObject> id2SrcData = new HashMap<>(loadedDataArr.length);
        for (DynamicObject loadedData : loadedDataArr) {
            // Keys are the loaded primary key values and lookups use equals, so the mirror pk
            // field must hold a value of the same type (a Long against a Long key) for a row to
            // find its record.
            id2SrcData.put(loadedData.getPkValue(), loadedData);
        }

        LOG.info("writebackLoadSrc queryResult, srcEntity: {}, reqCount: {}, loadedCount: {}",
                config.getSrcEntityNumber(), mirDataIdSet.size(), loadedDataArr.length);

        return id2SrcData;
    }

    // ==================== 业务数据处理 ====================

    /**
     * 处理单条业务数据
     *
     * @param targetData  业务数据
     * @param targetIndex 业务数据索引
     */
    private void processTargetData(DynamicObject targetData, int targetIndex) {
        if (config.isMirrorEntry()) {
            // 处理镜像实体分录
            processEntryData(targetData, targetIndex);
        } else {
            // 处理镜像实体单据
            processSingleData(targetData, targetIndex);
        }
    }

    /**
     * 处理镜像实体分录数据
     */
    private void processEntryData(DynamicObject targetData, int targetIndex) {
        DynamicObjectCollection mirEntry = targetData.getDynamicObjectCollection(config.getMirEntryKey());
        if (mirEntry == null || mirEntry.isEmpty()) {
            return;
        }

        for (DynamicObject mirEntryRow : mirEntry) {
            Object mirDataId = mirEntryRow.get(config.getMirPkFieldKey());
            // A null id and an id not found among the loaded records both lead to creating a new
            // record.
            DynamicObject srcData = (mirDataId != null) ? id2SrcEntityData.get(mirDataId) : null;

            if (srcData != null) {
                // 存在源数据，更新已有数据
                boolean isResetDataId = timelineConfig.shouldResetDataId(mirEntryRow, srcData);
                copyMirrorDataToSource(mirEntryRow, srcData);
                if (isResetDataId) {
                    LOG.debug("writebackProcess resetId entry, srcEntity: {}, srcId: {}",
                            config.getSrcEntityNumber(), srcData.getPkValue());
                    // The updated record is cloned under a new id. The loaded record keeps its old
                    // id and is not added, and unlike the create branch, the mirror row's pk field
                    // still holds the old id.
                    srcData = copyAndResetId(srcData);
                }
                writebackData.add(srcData);
                sourceIdToTargetIndexMap.put(srcData.getPkValue(), targetIndex);
            } else {
                // 不存在源数据，创建新数据
                LOG.debug("writebackProcess createNew entry, srcEntity: {}, mirDataId: {}",
                        config.getSrcEntityNumber(), mirDataId);
                // The header record is passed as parent, so the join value comes from the header
                // and not from the entry row.
                DynamicObject newSrcDyn = createNewSourceData(mirEntryRow, targetData);

                // 回写原数据主键
                Object newId = newSrcDyn.getPkValue();
                // Writing the generated id into the mirror row makes the row reference the record
                // that will be saved, so a later writeback finds it instead of creating another.
                mirEntryRow.set(config.getMirPkFieldKey(), newId);
                writebackData.add(newSrcDyn);
                sourceIdToTargetIndexMap.put(newId, targetIndex);
            }
        }
    }

    /**
     * 处理镜像实体单据数据
     */
    private void processSingleData(DynamicObject targetData, int targetIndex) {
        Object mirDataId = targetData.get(config.getMirPkFieldKey());
        DynamicObject srcData = (mirDataId != null) ? id2SrcEntityData.get(mirDataId) : null;

        if (srcData != null) {
            // 存在源数据，更新已有数据
            boolean isResetDataId = timelineConfig.shouldResetDataId(targetData, srcData);
            copyMirrorDataToSource(targetData, srcData);
            if (isResetDataId) {
                LOG.debug("writebackProcess resetId single, srcEntity: {}, srcId: {}",
                        config.getSrcEntityNumber(), srcData.getPkValue());
                srcData = copyAndResetId(srcData);
            }
            writebackData.add(srcData);
            sourceIdToTargetIndexMap.put(srcData.getPkValue(), targetIndex);
        } else {
            // 不存在源数据，创建新数据
            LOG.debug("writebackProcess createNew single, srcEntity: {}, mirDataId: {}",
                    config.getSrcEntityNumber(), mirDataId);
            // Without entries the record is its own parent, so the join field is read from the
            // same object whose fields are copied.
            DynamicObject newSrcDyn = createNewSourceData(targetData, targetData);

            // 回写原数据主键
            Object newId = newSrcDyn.getPkValue();
            targetData.set(config.getMirPkFieldKey(), newId);
            writebackData.add(newSrcDyn);
            sourceIdToTargetIndexMap.put(newId, targetIndex);
        }
    }

    // ==================== 数据复制 ====================

    /**
     * 将镜像数据复制到源数据
     *
     * @param mirrorData 镜像数据
     * @param sourceData 源数据
     */
    private void copyMirrorDataToSource(DynamicObject mirrorData, DynamicObject sourceData) {
        // Every mapped field is copied, including null values, which then clear the corresponding
        // source field.
        for (Map.Entry<String, String> entry : config.getMirKey2SrcKey().entrySet()) {
            Object mirFieldData = mirrorData.get(entry.getKey());
            setValue(sourceData, entry.getValue(), mirFieldData);
        }
    }

    /**
     * 设置字段值
     *
     * @param targetDy        目标动态对象
     * @param targetField     目标字段key
     * @param sourceFieldValue 待设置的值
     */
    private void setValue(DynamicObject targetDy, String targetField, Object sourceFieldValue) {
        // When both sides are multi-select basedata, the target collection is emptied and refilled
        // with one new row per source item, each set to that item's fbasedataid object. For
        // example, a source with two items and a target with three leaves exactly two rows. If the
        // target field holds anything else, the source collection is assigned as is.
        if (sourceFieldValue instanceof MulBasedataDynamicObjectCollection) {
            // 处理多选基础资料字段
            MulBasedataDynamicObjectCollection sourceMulBaseFieldValues =
                    (MulBasedataDynamicObjectCollection) sourceFieldValue;
            Object targetFieldValue = targetDy.get(targetField);

            if (targetFieldValue instanceof MulBasedataDynamicObjectCollection) {
                MulBasedataDynamicObjectCollection targetMulBaseFieldValues =
                        (MulBasedataDynamicObjectCollection) targetFieldValue;
                LOG.debug("writebackSetValue clearMulBasedata, field: {}", targetField);
                targetMulBaseFieldValues.clear();

                sourceMulBaseFieldValues.forEach(item -> {
                    DynamicObject targetBaseDataDy = targetMulBaseFieldValues.addNew();
                    targetBaseDataDy.set("fbasedataid", item.getDynamicObject("fbasedataid"));
                });
            } else {
                targetDy.set(targetField, sourceFieldValue);
            }
        } else {
            // 普通字段直接设置
            targetDy.set(targetField, sourceFieldValue);
        }
    }

    /**
     * 创建新的源数据
     *
     * @param mirrorData   镜像数据
     * @param parentEntity 父级实体（用于获取关联字段值）
     * @return 新创建的源数据
     */
    private DynamicObject createNewSourceData(DynamicObject mirrorData, DynamicObject parentEntity) {
        // Mapped fields are copied before the id is set, so a mapping that targets id cannot
        // override the generated value.
        DynamicObject newSrcDyn = BusinessDataServiceHelper.newDynamicObject(config.getSrcEntityNumber());
        copyMirrorDataToSource(mirrorData, newSrcDyn);

        // 生成新ID
        Object newId = ID.genLongId();
        newSrcDyn.set("id", newId);

        // 设置关联字段值
        Object leftJoinFieldValue = parentEntity.get(config.getLeftJoinField());
        // The parent's leftJoinField value is stored in the new record's rightJoinField. A null
        // parent value is stored as null.
        newSrcDyn.set(config.getRightJoinField(), leftJoinFieldValue);

        LOG.debug("writebackCreateNew, srcEntity: {}, newId: {}, leftJoinField: {}, leftJoinValue: {}",
                config.getSrcEntityNumber(), newId, config.getLeftJoinField(), leftJoinFieldValue);

        return newSrcDyn;
    }

    // ==================== 时间轴处理 ====================

    /**
     * 复制原数据，重置主键id
     *
     * @param srcData 源数据
     * @return 重置ID后的新数据
     */
    private DynamicObject copyAndResetId(DynamicObject srcData) {
        // Starts from an empty object of the source entity and copies srcData's data into it, then
        // replaces the id. srcData itself keeps its old id.
        DynamicObject newSrcData = new HRBaseServiceHelper(config.getSrcEntityNumber()).generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(srcData, newSrcData);

        Object oldId = srcData.getPkValue();
        Object newResetId = ID.genLongId();
        newSrcData.set("id", newResetId);

        LOG.debug("writebackCopyResetId, srcEntity: {}, oldId: {}, newId: {}",
                config.getSrcEntityNumber(), oldId, newResetId);

        return newSrcData;
    }

    // ==================== 内部类 ====================

    /**
     * 时间轴配置
     */
    private static class TimelineConfig {
        /**
         * 是否继承时间轴
         */
        boolean isInheritTpl;

        /**
         * 时间轴配置模型
         */
        TimelineEntityConf timelineEntityConf;

        /**
         * 镜像实体-开始日期字段key
         */
        String mirStartDateKey;

        /**
         * 是否需要重置数据ID
         */
        boolean isResetDataIdRequired;

        /**
         * 判断是否需要重置数据ID
         *
         * @param mirData  镜像数据
         * @param srcData  源数据
         * @return true表示需要重置ID
         */
        boolean shouldResetDataId(DynamicObject mirData, DynamicObject srcData) {
            // Returns true only when both dates are present and fall on different days. A null on
            // either side keeps the old id, and two times on the same day count as equal, so a
            // change of hour alone never triggers a reset.
            if (!isResetDataIdRequired) {
                return false;
            }
            Date mirStartDate = mirData.getDate(mirStartDateKey);
            Date srcDataDate = srcData.getDate("startdate");
            return mirStartDate != null && srcDataDate != null
                && !HRDateTimeUtils.dayEquals(mirStartDate, srcDataDate);
        }
    }
}
