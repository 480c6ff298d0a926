/*
 * Provides shared helpers for versioned ("his") entity data, where a record keeps a boid that
 * links every version of one business object. Only the current version (iscurrentversion true) has
 * id equal to boid. Each dated version carries bsed and bsled, and datastatus is set by comparing
 * bsed with a given date. The helpers stamp new rows with ids, boid, masterid and status flags.
 * They group loaded rows by boid into HisBoIdDataGroup timelines, link entry rows through an
 * entryboid-style field, and format SDK error text. They also read form designer metadata to build
 * HisBaseDataInfoBo settings for F7 fields.
 */
package kd.hr.hbp.business.service.history.core;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.history.util.HisModelCommonUtil;
import kd.hr.hbp.business.service.timeline.util.TimeLineServiceUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.model.history.HisBaseDataInfoBo;
import kd.hr.hbp.common.model.history.HisBoIdDataGroup;
import kd.hr.hbp.common.model.history.param.HisBaseReturnData;
import kd.hr.hbp.common.util.DynamicObjectJsonSerializer;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkInternal;

import org.apache.commons.lang3.StringUtils;

/**
 * 序时模型基础数据服务
 */
@SdkInternal
public class HisModelGeneralService implements HisModelConstants {

    private static final Log LOGGER = LogFactory.getLog(HisModelGeneralService.class);

    /**
     * Lazily created shared instance; volatile so that the double-checked locking in getInstance
     * never publishes a half-built object to another thread.
     */
    private static volatile HisModelGeneralService service = null;

    /**
     * Double-checked locking: the unsynchronized null check avoids taking the class lock after the
     * first call, and the second check inside the lock stops two racing threads from each creating
     * an instance.
     */
    public static HisModelGeneralService getInstance() {
        if (service == null) {
            synchronized (HisModelGeneralService.class) {
                if (service == null) {
                    service = new HisModelGeneralService();
                }
            }
        }
        return service;
    }

    /**
     * 获取需要进行启用或禁用操作的数据
     */
    public DynamicObject getEnableOrDisableData(DynamicObject boData, Map<Long, String> boEnableMap, Date now,
                                                DynamicObject currentUser, HRBaseServiceHelper helper) {
        // The result is either the input object itself (enable flag "10"), a fresh non-current
        // copy (any other flag, including a boid missing from boEnableMap), or null when a status
        // field exists but status is not "C". Callers must handle the null case.
        boolean hasStatusField = HisModelCommonUtil.hasStatusField(boData);
        // 启用或禁用标识
        String enable = boEnableMap.get(boData.getLong("id"));
        if (hasStatusField) {
            String status = boData.getString("status");
            // When the status field exists, only records whose status is "C" go on to the enable
            // or disable path; every other status yields null.
            if (HRStringUtils.equals(status, "C")) {
                // 启用操作直接返回当前数据
                if (HRStringUtils.equals(enable, "10")) {
                    LOGGER.info("his getEnableOrDisableData: enabling");
                    return boData;
                } else {
                    // 禁用操作需要复制出历史版本
                    DynamicObject newCopyDy = getInstance().hisCopy(boData, helper);
                    newCopyDy.set("iscurrentversion", Boolean.FALSE);
                    newCopyDy.set("creator", currentUser);
                    newCopyDy.set("createtime", now);
                    LOGGER.info("his getEnableOrDisableData newCopyDy: {}", DynamicObjectJsonSerializer.convertDynamicObjectToJson(newCopyDy));
                    return newCopyDy;
                }
            } else {
                LOGGER.info("his getEnableOrDisableData: null");
                return null;
            }
        } else {
            // With no status field the decision rests only on the enable flag, so every record
            // reaches either the enable path or the copy path and null is never returned.
            if (HRStringUtils.equals(enable, "10")) {
                LOGGER.info("his getEnableOrDisableData: enabling");
                return boData;
            } else {
                DynamicObject newCopyDy = getInstance().hisCopy(boData, helper);
                newCopyDy.set("iscurrentversion", Boolean.FALSE);
                newCopyDy.set("creator", currentUser);
                newCopyDy.set("createtime", now);
                LOGGER.info("his getEnableOrDisableData newCopyDy: {}", DynamicObjectJsonSerializer.convertDynamicObjectToJson(newCopyDy));
                return newCopyDy;
            }
        }
    }

    /**
     * 根据开始日期将dataStatus设置为生效中/待生效
     */
    public void updateDataStatus(DynamicObject data, Date today) {
        // bsed must be non-null, or getTime throws NullPointerException. The comparison is strict
        // and uses full millisecond timestamps, so a bsed equal to today counts as effective. For
        // example, a bsed at midnight of the same day is earlier than a today carrying 10:00 and
        // gives EFFECTING.
        Date startDate = data.getDate("bsed");
        if (startDate.getTime() > today.getTime()) {
            data.set("datastatus", HisModelDataStatusEnum.TO_BE_EFFECT.getStatus());
        } else {
            data.set("datastatus", HisModelDataStatusEnum.EFFECTING.getStatus());
        }
    }

    /**
     * 生成以boId为key的分组数据
     */
    public List<HisBoIdDataGroup> buildHisBoIdDataGroup(String entityNumber, List<DynamicObject> dataList) {
        // Every boid present in dataList produces exactly one group. Iteration follows the HashMap
        // built by groupingBy, so group order does not follow input order.
        List<HisBoIdDataGroup> hisBoIdDataGroupList = Lists.newArrayListWithCapacity(10);
        // 获取需要进行处理的数据ID
        Set<Long> boIds = dataList.stream().map(data -> data.getLong("boid")).collect(Collectors.toSet());
        // 需要进行处理的数据
        Map<Long, List<DynamicObject>> boDataMap = dataList.stream().collect(Collectors.groupingBy(data -> data.getLong("boid")));
        // 查询boId的有效版本
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        // One query loads every stored row of these boids whose datastatus is effective or
        // to-be-effective, using getEffectQFilter. Both current and non-current rows come back
        // here.
        DynamicObject[] dataArray = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("boid", "in", boIds), getEffectQFilter()});
        // Only non-current rows are kept as timeline candidates, grouped per boid. A boid with no
        // such row is missing from the map.
        Map<Long, List<DynamicObject>> boVersionsMap = Arrays.stream(dataArray)
                .filter(data -> !data.getBoolean("iscurrentversion"))
                .collect(Collectors.groupingBy(data -> data.getLong("boid")));
        boDataMap.forEach((boId, dataCol) -> {
            // 生成以boId为key的分组数据
            HisBoIdDataGroup hisBoIdDataGroup = new HisBoIdDataGroup();
            hisBoIdDataGroup.setBoId(boId);
            hisBoIdDataGroup.setDataList(dataCol);
            // 填充当前有效版本和历史版本
            List<DynamicObject> versions = boVersionsMap.get(boId);
            // No stored timeline rows: boData falls back to the incoming row whose id equals its
            // boid, which is how initNewBoData marks a current version. If there is no such row,
            // boData stays unset.
            if (versions == null || versions.isEmpty()) {
                // boId没有历史版本
                dataCol.stream().filter(dy -> dy.getLong("id") == dy.getLong("boid")).findFirst().ifPresent(hisBoIdDataGroup::setBoData);
                hisBoIdDataGroupList.add(hisBoIdDataGroup);
                return;
            }

            // 拆分出当前版本和历史版本的数据
            versions.stream().filter(dy -> dy.getBoolean("iscurrentversion")).findFirst().ifPresent(hisBoIdDataGroup::setBoData);
            versions.removeIf(dy -> dy.getBoolean("iscurrentversion"));
            // 生效中版本按照开始日期排序
            versions = versions.stream().sorted(Comparator.comparing(dy -> dy.getDate("bsed"))).collect(Collectors.toList());
            hisBoIdDataGroup.setTimeLineList(versions);

            // 填充当前版本的原始数据
            Arrays.stream(dataArray).filter(dy -> dy.getLong("id") == boId).findFirst().ifPresent(hisBoIdDataGroup::setBoData);

            hisBoIdDataGroupList.add(hisBoIdDataGroup);
        });

        return hisBoIdDataGroupList;
    }

    /**
     * 生成以boId为key的分组数据(仅设置时间轴数据)
     */
    public void queryTimeLineDataAndSetHisBoIdDataGroup(String entityNumber, List<HisBoIdDataGroup> hisBoIdDataGroups) {
        // Unlike buildHisBoIdDataGroup, the query itself keeps only non-current effective and
        // to-be-effective rows, and the lists are not sorted. Groups with no stored versions keep
        // whatever timeline list they already had.
        List<Long> boIds = hisBoIdDataGroups.stream().map(HisBoIdDataGroup::getBoId).collect(Collectors.toList());
        // 查询boId的有效版本
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        DynamicObject[] versions = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("boid", "in", boIds),
                new QFilter("iscurrentversion", "=", Boolean.FALSE),
                new QFilter("datastatus", "in", Stream.of(HisModelDataStatusEnum.EFFECTING.getStatus(),
                        HisModelDataStatusEnum.TO_BE_EFFECT.getStatus()).collect(Collectors.toList()))});
        // Versions are grouped per boid, so each group gets only its own rows in the order the
        // query returned them.
        Map<Long, List<DynamicObject>> boVersionsMap = Arrays.stream(versions).collect(Collectors.groupingBy(data -> data.getLong("boid")));
        for (HisBoIdDataGroup hisBoIdDataGroup : hisBoIdDataGroups) {
            long boId = hisBoIdDataGroup.getBoId();
            List<DynamicObject> versionDyList = boVersionsMap.get(boId);
            if (versionDyList != null) {
                hisBoIdDataGroup.setTimeLineList(versionDyList);
            }
        }
    }

    /**
     * 初始化数据，初始化当前版本
     */
    public void initNewBoData(DynamicObject boData, Date today) {
        // 数据标记为当前版本
        boData.set("iscurrentversion", Boolean.TRUE);
        // boId与数据id保持一致
        boData.set("boid", boData.getLong("id"));
        // 初始化最早生效日期
        Date startDate = boData.getDate("bsed");
        // Preconditions: id must already be assigned, because boid is copied from it, and bsed
        // must be non-null. firstbsed records the earliest start date and is set only here for the
        // current version.
        boData.set("firstbsed", startDate);
        // Same rule as updateDataStatus: only a start strictly later than today gives
        // TO_BE_EFFECT.
        if (startDate.getTime() > today.getTime()) {
            boData.set("datastatus", HisModelDataStatusEnum.TO_BE_EFFECT.getStatus());
        } else {
            boData.set("datastatus", HisModelDataStatusEnum.EFFECTING.getStatus());
        }
    }

    /**
     * 初始化数据，初始化生效版本
     *
     * @param effectVersion 生效版本（可以是新增、更新的版本）
     * @param boId          改动的boId
     * @param firstEffect   是否首次生效（只有首次生效才需要处理结束日期）
     * @param today         今日日期
     * @param maxEndDate    配置的最大结束日期（可为空，为空代表使用默认的）
     */
    public void initNewEffectVersion(DynamicObject effectVersion, long boId, boolean firstEffect, Date today,
                                     Date maxEndDate) {
        // An id of 0 means not yet assigned. A new id is generated from the entity name so that
        // masterid and later links can use it.
        if (effectVersion.getLong("id") == 0L) {
            long newVersionId = ORM.create().genLongId(effectVersion.getDataEntityType().getName());
            effectVersion.set("id", newVersionId);
        }
        // 生成masterid
        HisModelCommonUtil.safeSetMasterId(effectVersion, effectVersion.getLong("id"));
        // 关联boId
        effectVersion.set("boid", boId);
        // 生效数据不算是当前版本
        effectVersion.set("iscurrentversion", Boolean.FALSE);
        // With a null bsed the datastatus is left untouched, unlike initNewBoData, which would
        // throw.
        Date startDate = effectVersion.getDate("bsed");
        // 根据开始日期设置数据状态
        if (startDate != null) {
            if (startDate.getTime() > today.getTime()) {
                effectVersion.set("datastatus", HisModelDataStatusEnum.TO_BE_EFFECT.getStatus());
            } else {
                effectVersion.set("datastatus", HisModelDataStatusEnum.EFFECTING.getStatus());
            }
        }

        // 初始化sourceVid和hisVersion
        effectVersion.set("sourcevid", null);
        // Version rows never keep hisversion or firstbsed; firstbsed lives only on the current
        // version set by initNewBoData.
        effectVersion.set("hisversion", null);
        effectVersion.set("firstbsed", null);
        // Only the first effective version gets an end date. Later versions keep whatever bsled
        // they already hold.
        if (firstEffect) {
            Date endDate;
            // For example, with maxEndDate null the end date is
            // TimeLineServiceUtil.getMaxEffEndDate(); with a configured date that date is used as
            // is.
            if (maxEndDate == null) {
                // 如果未配置最大结束日期，首次生效结束日期取默认值
                endDate = TimeLineServiceUtil.getMaxEffEndDate();
            } else {
                endDate = maxEndDate;
            }
            effectVersion.set("bsled", endDate);
        }
        // 生效版本的数据状态应为已审核
        if (HisModelCommonUtil.hasStatusField(effectVersion)) {
            // Versions are always written with status "C", so a copied draft status is not carried
            // into the timeline.
            effectVersion.set("status", "C");
        }
    }

    /**
     * 初始化非序时数据，不涉及流程状态数据、日期数据、历史状态数据
     */
    public void initNewNonLineBoData(DynamicObject boData) {
        // 非序时数据的当前版本标识始终为true
        boData.set("iscurrentversion", Boolean.TRUE);
        // boId与数据id保持一致
        boData.set("boid", boData.getLong("id"));
        // 数据都是生效中
        boData.set("datastatus", HisModelDataStatusEnum.EFFECTING.getStatus());
    }

    /**
     * 初始化非序时生效版本，不涉及日期数据
     *
     * @param effectVersion 生效版本（可以是新增、更新的版本）
     * @param boId          改动的boId
     */
    public void initNewNonLineVersion(DynamicObject effectVersion, long boId) {
        // Same steps as initNewEffectVersion, minus the date handling: datastatus is always
        // EFFECTING whatever bsed holds, and firstbsed and bsled are left as they are.
        if (effectVersion.getLong("id") == 0L) {
            long newVersionId = ORM.create().genLongId(effectVersion.getDataEntityType().getName());
            effectVersion.set("id", newVersionId);
        }
        // 生成masterid
        HisModelCommonUtil.safeSetMasterId(effectVersion, effectVersion.getLong("id"));
        // 关联boId
        effectVersion.set("boid", boId);
        // 生效数据都不算是当前版本
        effectVersion.set("iscurrentversion", Boolean.FALSE);
        // 数据都是生效中
        effectVersion.set("datastatus", HisModelDataStatusEnum.EFFECTING.getStatus());

        // 初始化sourceVid和hisVersion
        effectVersion.set("sourcevid", null);
        effectVersion.set("hisversion", null);

        // 生效版本的数据状态应为已审核
        if (HisModelCommonUtil.hasStatusField(effectVersion)) {
            effectVersion.set("status", "C");
        }
    }

    /**
     * 为没有id的数据统一批量分配id
     */
    public void setNewDataIds(List<DynamicObject> dataList) {
        // An empty list returns at once, which also protects the dataList.get(0) call below.
        if (dataList.isEmpty()) {
            return;
        }
        // id为空的当前版本使用boid作为id
        dataList.stream()
                .filter(data -> data.getBoolean("iscurrentversion") && data.getLong("id") == 0L)
                .forEach(data -> data.set("id", data.getLong("boid")));
        // 剩余的按照空缺数量取ID
        int noIdCount = (int) dataList.stream().filter(data -> data.getLong("id") == 0L).count();
        // Counted after current versions take their boid as id. For example, with 5 rows, 2
        // current rows without id and 1 other row already holding an id, the 2 current rows take
        // their boid and 2 ids are generated. A current row whose boid is also 0 still counts
        // here.
        long[] ids = new long[noIdCount];
        if (noIdCount > 0) {
            // Ids are generated for the entity type of the first row, so all rows are expected to
            // share one entity type.
            ids = ORM.create().genLongIds(dataList.get(0).getDataEntityType(), noIdCount);
        }
        int idIndex = 0;
        // Ids are filled before boids so that a row with boid 0 links to its newly assigned id.
        // Such a row becomes a current version with id equal to boid.
        for (DynamicObject data : dataList) {
            if (data.getLong("id") == 0L) {
                data.set("id", ids[idIndex++]);
            }
            if (data.getLong("boid") == 0L) {
                data.set("boid", data.getLong("id"));
                // boid为空的数据视为当前版本
                data.set("iscurrentversion", Boolean.TRUE);
            }
        }
    }

    /**
     * 复制数据
     *
     * @param fromDy 被复制数据
     * @return 复制产生的新数据
     */
    public DynamicObject hisCopy(DynamicObject fromDy, HRBaseServiceHelper helper) {
        // Masterid and the creator and modifier fields are not copied, so the new object gets
        // those from the caller or from later init steps. All other fields are copied from fromDy.
        DynamicObject newVersionDy = helper.generateEmptyDynamicObject();
        Set<String> ignoreKeys = Stream.of("masterid", "createtime", "creator", "creator_id", "modifytime", "modifier",
                "modifier_id").collect(Collectors.toSet());
        HRDynamicObjectUtils.copy(fromDy, newVersionDy, ignoreKeys, true);
        return newVersionDy;
    }

    /**
     * 初始化entryBoId字段
     */
    public void initEntryBoId(List<DynamicObject> dataList) {
        // An empty list returns at once. Otherwise the entity type of the first row gives the
        // entry list used for all rows.
        if (dataList.isEmpty()) {
            return;
        }
        String entityNumber = dataList.get(0).getDataEntityType().getName();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        List<String> entryNumList = Lists.newArrayListWithCapacity(5);
        // Only top-level entries are collected. Rows of sub-entries get neither an id nor an entry
        // link here.
        dataEntityType.getAllEntities().forEach((key, entityType) -> {
            if (entityType instanceof SubEntryType) {
                // 子分录不进行处理
                return;
            }
            if (entityType instanceof EntryType) {
                entryNumList.add(entityType.getName());
            }
        });
        if (entryNumList.isEmpty()) {
            return;
        }
        // 所有未分配id的分录的行都需要进行统一分配
        List<DynamicObject> notIdEntryDyList = Lists.newArrayListWithCapacity(10);
        for (String entryNumber : entryNumList) {
            // Rows lacking an id are gathered across every data object and every entry, so a
            // single ID.genLongIds call covers them all.
            notIdEntryDyList.addAll(dataList.stream()
                    .flatMap(data -> data.getDynamicObjectCollection(entryNumber).stream())
                    .filter(dy -> dy.getLong("id") == 0L)
                    .collect(Collectors.toList()));
        }
        // 为未分配id的分录统一分配id
        if (!notIdEntryDyList.isEmpty()) {
            long[] newIds = ID.genLongIds(notIdEntryDyList.size());
            for (int i = 0; i < notIdEntryDyList.size(); i++) {
                DynamicObject entryDy = notIdEntryDyList.get(i);
                entryDy.set("id", newIds[i]);
            }
        }
        // 为所有数据的分录行进行关联
        for (DynamicObject data : dataList) {
            for (String entryNumber : entryNumList) {
                // A current version resets every row's link to the row's own id. A non-current
                // version fills only rows whose link is 0 and keeps any nonzero link it already
                // carries, which lets a version row point at a row of another version.
                if (data.getBoolean("iscurrentversion")) {
                    // 当前版本的所有分录行都需要关联
                    DynamicObjectCollection entryCol = data.getDynamicObjectCollection(entryNumber);
                    // The link field name comes from the first row of each collection. For an
                    // empty collection it is "entryboid", but then the loop has nothing to set.
                    String entryBoIdField = getEntryBoIdFieldNumber(entryCol);
                    for (DynamicObject entryDy : entryCol) {
                        // 当前版本的分录行关联自身id
                        entryDy.set(entryBoIdField, entryDy.getLong("id"));
                    }
                } else {
                    // 非当前版本只为未关联的行关联自身id
                    DynamicObjectCollection entryCol = data.getDynamicObjectCollection(entryNumber);
                    String entryBoIdField = getEntryBoIdFieldNumber(entryCol);
                    for (DynamicObject entryDy : entryCol) {
                        if (entryDy.getLong(entryBoIdField) == 0L) {
                            entryDy.set(entryBoIdField, entryDy.getLong("id"));
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取分录关联字段标识，未找到时默认为entryboid
     */
    private String getEntryBoIdFieldNumber(DynamicObjectCollection entryCol) {
        // With no rows there is no entity type to inspect, so the default name is returned.
        if (entryCol.isEmpty()) {
            return "entryboid";
        }
        // The first property in declaration order wins if its name equals "entryboid", starts with
        // "entryboid", or contains "_entryboid". For example, a property named "kd_entryboid"
        // matches through the last test.
        Optional<IDataEntityProperty> first = entryCol.get(0).getDataEntityType().getProperties().stream()
                .filter(field -> ("entryboid".equals(field.getName()) || field.getName().startsWith("entryboid") || field.getName().contains("_entryboid")))
                .findFirst();
        if (first.isPresent()) {
            return first.get().getName();
        }
        return "entryboid";
    }

    /**
     * 获取有效版本过滤条件
     *
     * @return QFilter
     */
    public QFilter getEffectQFilter() {
        // Only EFFECTING and TO_BE_EFFECT rows pass; any other datastatus is excluded.
        List<String> dataStatusList =
                Stream.of(
                        HisModelDataStatusEnum.EFFECTING.getStatus(),
                        HisModelDataStatusEnum.TO_BE_EFFECT.getStatus()).collect(Collectors.toList());
        return new QFilter("datastatus", "in", dataStatusList);
    }

    /**
     * 构建错误消息，用于SDK接口返回执行结果
     */
    public String buildErrorMsgForSDK(HisBaseReturnData returnData) {
        // Returns null when there are no failed rows. Otherwise it returns a string, which is
        // empty when none of the failed rows has messages.
        if (returnData.getFailDataList().isEmpty()) {
            return null;
        }
        // The entity type is taken from the first failed row and cast to BasedataEntityType, so a
        // non-basedata entity throws ClassCastException. All failed rows are assumed to share that
        // type.
        BasedataEntityType dataEntityType = (BasedataEntityType) returnData.getFailDataList().get(0).getDataEntityType();
        String nameProperty = dataEntityType.getNameProperty();
        String numberProperty = dataEntityType.getNumberProperty();
        boolean hasNumberProp = HRStringUtils.isNotEmpty(numberProperty);
        boolean hasNameProp = HRStringUtils.isNotEmpty(nameProperty);

        Map<Long, List<String>> failMsg = returnData.getFailMsg();
        StringBuilder errorMsgBuilder = new StringBuilder();
        for (DynamicObject failData : returnData.getFailDataList()) {
            // 优先使用编码，其次名称，都没有时使用id作为数据标识
            long id = failData.getLong("id");
            String dataKey = String.valueOf(id);
            if (hasNumberProp) {
                dataKey = failData.getString(numberProperty);
            } else {
                if (hasNameProp) {
                    dataKey = failData.getString(nameProperty);
                }
            }

            // Messages are looked up by the row id, not by the display key, so two rows sharing a
            // number still get their own messages.
            List<String> errors = failMsg.get(id);
            if (errors == null || errors.isEmpty()) {
                // 没有错误信息的数据不进行统计
                continue;
            }
            String errorStr = String.join(" ", errors);
            // Each line reads key, colon, the row's messages joined by spaces, then CRLF, for
            // example "A01:msg1 msg2".
            errorMsgBuilder.append(dataKey).append(":").append(errorStr).append("\r\n");
        }
        return errorMsgBuilder.toString();
    }

    /**
     * 是否有数据状态字段（未配置别名时视为没有）
     */
    public boolean hasStatus(DataEntityPropertyCollection properties) {
        // A status property with a blank alias counts as absent, so a field with no stored column
        // is ignored.
        boolean status = properties.containsKey("status");
        if (status) {
            status = StringUtils.isNotBlank(properties.get("status").getAlias());
        }
        return status;
    }

    /**
     * 是否有数据状态字段（未配置别名时视为没有）
     */
    public boolean hasStatus(Map<String, IDataEntityProperty> allFields) {
        // Same rule as the collection version, applied to a name-to-property map.
        boolean status = allFields.containsKey("status");
        if (status) {
            status = StringUtils.isNotBlank(allFields.get("status").getAlias());
        }
        return status;
    }

    /**
     * 是否有使用状态字段（未配置别名时视为没有）
     */
    public boolean hasEnable(DataEntityPropertyCollection properties) {
        // An enable property counts only when it has a non-blank alias.
        boolean enable = properties.containsKey("enable");
        if (enable) {
            enable = StringUtils.isNotBlank(properties.get("enable").getAlias());
        }
        return enable;
    }

    /**
     * 是否有使用状态字段（未配置别名时视为没有）
     */
    public boolean hasEnable(Map<String, IDataEntityProperty> allFields) {
        // Same rule as the collection version, applied to a name-to-property map.
        boolean enable = allFields.containsKey("enable");
        if (enable) {
            enable = StringUtils.isNotBlank(allFields.get("enable").getAlias());
        }
        return enable;
    }

    /**
     * 获取是否需要进行审核
     */
    public boolean getNeedAuditForOp(IDataEntityType dataEntityType) {
        // Audit is needed only when the entity has a property named exactly "status" and
        // HRBaseDataConfigUtil.getAudit returns true for the entity name. Unlike hasStatus, the
        // alias is not checked here.
        if (dataEntityType.getProperties().stream().map(IMetadata::getName).anyMatch(prop -> HRStringUtils.equals(prop, "status"))) {
            return HRBaseDataConfigUtil.getAudit(dataEntityType.getName());
        }
        return false;
    }

    /**
     * 是否继承自原始模板
     */
    public boolean isOriginalTpl(String entityId) {
        // Resolves the entity from the metadata cache and checks whether it inherits from the
        // fixed template id passed to isInheritFrom.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
        return dataEntityType.isInheritFrom("2/TXG194/JP1");
    }

    /**
     * 获取f7控件查看有效状态数据控制属性
     *
     * @param billFormId   标识
     * @param f7FieldNames 有效版本显示属性控件name集
     */
    public List<HisBaseDataInfoBo> getHisControlAttributeBatch(String billFormId, Set<String> f7FieldNames) {

        // Returns an empty list when the form metadata or its entity items are missing. Otherwise
        // there is one entry per designer item whose Key matches a requested field name.
        List<HisBaseDataInfoBo> boList = Lists.newArrayListWithExpectedSize(f7FieldNames.size());

        // Each element of the list is one designer control's property map, read by keys such as
        // "Key", "Id" and "_Type_".
        List<HashMap<String, Object>> list = findFormMeta(billFormId);
        if (list == null) {
            return boList;
        }

        // A field name appearing in several items produces one entry per match, and requested
        // names with no matching item give no entry.
        for (Map<String, Object> map : list) {
            for (String f7Field : f7FieldNames) {
                if (map.containsKey("Key") && map.get("Key").equals(f7Field)) {
                    HisBaseDataInfoBo bo = new HisBaseDataInfoBo();
                    bo.setFieldName(f7Field);
                    setHisBaseDataInfo(map, bo);
                    boList.add(bo);
                }
            }
        }

        // Second pass: bsedField filled in the first pass holds a control Id. It is replaced by
        // the Key of the item with that Id, so callers get a field key. Values with no matching
        // item stay unchanged.
        for (HashMap<String, Object> map : list) {
            for (HisBaseDataInfoBo hisBaseDataInfoBo : boList) {
                if (map.get("Id").equals(hisBaseDataInfoBo.getBsedField())) {
                    hisBaseDataInfoBo.setBsedField((String) map.get("Key"));
                }
            }
        }

        return boList;
    }

    private void setHisBaseDataInfo(Map<String, Object> map, HisBaseDataInfoBo bo) {
        // Position and admin-org controls always get selData false and a return type. Every other
        // control type reads the SelData and display flags. Flags absent from the map leave the
        // object's defaults in place.
        String type = (String) map.get("_Type_");
        if (HRStringUtils.equals(type, "HRPositionField") || HRStringUtils.equals(type, "HRAdminOrgField")) {
            bo.setPositionOrAdminOrgControl(true);
            bo.setSelData(false);
            bo.setReturnType((String) map.get("returnType"));
            String queryDate = (String) map.get("queryDate");
            // The date field is taken only when queryDate is "1"; otherwise bsedField stays unset
            // for these controls.
            if(HRStringUtils.equals(queryDate,"1")){
            	bo.setBsedField((String) map.get("dateField"));
            }
        } else {
            String selData = (String) map.get("SelData");
            // A missing SelData or the value "bd" gives true; any other value gives false.
            boolean flag = selData == null || "bd".equals(selData);
            bo.setSelData(flag);
            Object isShowUsed = map.get("isShowUsed");
            if (isShowUsed != null) {
                bo.setShowUsed((Boolean) isShowUsed);
            }
            Object isShowDisableData = map.get("isShowDisableData");
            if (isShowDisableData != null) {
                bo.setShowDisableData((Boolean) isShowDisableData);
            }
            String bsedField = (String) map.get("bsedField");
            bo.setBsedField(bsedField);
            String effDateFieldType = (String) map.get("effDateFieldType");
            bo.setEffDateFieldType(effDateFieldType);
            Object isShowEffDateControl = map.get("isShowEffDateControl");
            if (isShowEffDateControl != null) {
                bo.setShowEffDateControl((Boolean) isShowEffDateControl);
            }
            Object isShowCurrentNumAndName = map.get("isShowCurrentNumAndName");
            if (isShowCurrentNumAndName != null) {
                bo.setShowCurrentNumAndName((Boolean) isShowCurrentNumAndName);
            }
        }
    }

    /**
     * 获取基础数据模型配置信息
     */
    private List<HashMap<String, Object>> findFormMeta(String billFormId) {

        // A query entity is swapped for its main entity, so the form metadata is looked up under
        // the main entity's number.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billFormId);
        if (dataEntityType instanceof QueryEntityType) {
            MainEntityType mainEntityType = ((QueryEntityType) dataEntityType).getMainEntityType();
            billFormId = mainEntityType.getName();
        }

        String formId = MetadataDao.getIdByNumber(billFormId, MetaCategory.Form);

        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_formmeta");
        // If a bos_formmeta record has masterid equal to the resolved form id, that record's own
        // id is used instead, so its designer metadata is the one loaded.
        DynamicObject extMeta = helper.queryOriginalOne("id", new QFilter[]{new QFilter("masterid", "=", formId)});

        if (extMeta != null) {
            formId = extMeta.getString("id");
        }

        // 按当前语种加载设计时元数据
        Map<String, Object> designMeta = MetadataDao.loadDesignerMetadata(formId, RequestContext.get().getLang().toString());

        // Missing design metadata or entity metadata gives null, which getHisControlAttributeBatch
        // turns into an empty list.
        if (designMeta == null) {
            return null;
        }
        Map<String, Object> entitymeta = (Map) designMeta.get("entitymeta");
        if (entitymeta == null) {
            return null;
        }
        // The Items value is cast to ArrayList, so the caller works directly on the designer's
        // item maps.
        return (ArrayList) entitymeta.get("Items");
    }
}
