/*
 * Adds incoming records to a non-line history model in which each business object keeps only one
 * effective version. handle splits the input into current-version bo rows and new version rows.
 * New versions are grouped by boid; the last version in each group is kept, the others are marked
 * discarded, and the kept version is written back onto its bo data after the bo's old source
 * versions are discarded in storage. Each current bo row then gets a copied version with a fresh
 * id. Version numbers are assigned to every new version, and all rows to persist are appended to
 * the caller's saveList.
 */
package kd.hr.hbp.business.service.history.core.handler;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.history.core.HisModelAttachmentService;
import kd.hr.hbp.business.service.history.core.HisModelGeneralService;
import kd.hr.hbp.business.service.history.core.HisModelVersionNumberService;
import kd.hr.hbp.business.service.history.core.HisVersionBackWriteService;
import kd.hr.hbp.business.service.history.validate.HisModelCommonValidateService;
import kd.hr.hbp.business.service.history.validate.HisModelNonLineValidateService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.model.history.HisModelAttachRelationInfo;
import kd.hr.hbp.common.model.history.HisModelEntityConfig;
import kd.hr.hbp.common.model.history.param.HisBaseReturnData;
import kd.sdk.annotation.SdkInternal;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.curator.shaded.com.google.common.collect.Lists;

/**
 * 唯一非重叠-只保留一个生效版本
 */
@SdkInternal
public class HisOnlyOneEffectVersionHandler implements HisModelConstants {
    private static final Log LOGGER = LogFactory.getLog(HisOnlyOneEffectVersionHandler.class);
    private final HisModelEntityConfig hisModelEntityConfig;

    private final HRBaseServiceHelper helper;

    private final String entityNumber;

    private final HisModelAttachRelationInfo attachRelationInfo;

    private final HisModelNonLineValidateService nonLineValidateService = new HisModelNonLineValidateService();

    public HisOnlyOneEffectVersionHandler(HisModelEntityConfig hisModelEntityConfig, HisModelAttachRelationInfo attachRelationInfo, HRBaseServiceHelper helper) {
        this.hisModelEntityConfig = hisModelEntityConfig;
        this.helper = helper;
        this.entityNumber = hisModelEntityConfig.getEntityNumber();
        this.attachRelationInfo = attachRelationInfo;
    }

    /**
     * Mutates dataList entries and appends to saveList; apart from seOtherVersionDiscard, nothing
     * here saves. When boDataMap is null or empty, bo data is loaded by the boids of the new
     * versions.
     */
    public void handle(List<DynamicObject> dataList, Map<Long, DynamicObject> boDataMap, List<DynamicObject> saveList, HisBaseReturnData returnData) {
        // 现任版本数据（主数据）
        List<DynamicObject> boDataList = dataList.stream().filter(data -> data.getBoolean("iscurrentversion")).collect(Collectors.toList());

        // 新增版本
        List<DynamicObject> newVersionList = dataList.stream().filter(data -> !data.getBoolean("iscurrentversion")).collect(Collectors.toList());
        if (boDataMap == null || boDataMap.isEmpty()) {
            boDataMap = queryBoDataMap(newVersionList);
        }
        // 校验主数据是否存在
        nonLineValidateService.validateBoDataExist(boDataMap, newVersionList, returnData);
        // 新增版本按boid分组，每组保留最后一个
        Map<Long, List<DynamicObject>> boVersionMap = newVersionList.stream().collect(Collectors.groupingBy(data -> data.getLong("boid")));
        List<Pair<DynamicObject, DynamicObject>> needWriteBackVersions = Lists.newArrayListWithCapacity(boVersionMap.size());
        // The lambda below needs an effectively final reference because boDataMap may have been
        // reassigned above.
        Map<Long, DynamicObject> finalBoDataMap = boDataMap;
        boVersionMap.forEach((boId, versionList) -> {
            if (versionList.isEmpty()) {
                return;
            }
            DynamicObject boData = finalBoDataMap.get(boId);
            // 挑出最后一个保留
            DynamicObject lastVersion = versionList.get(versionList.size() - 1);
            HisModelGeneralService.getInstance().initNewNonLineVersion(lastVersion, boId);
            // 每组其余版本置为废弃
            for (int i = 0; i < versionList.size() - 1; i++) {
                DynamicObject version = versionList.get(i);
                HisModelGeneralService.getInstance().initNewNonLineVersion(version, boId);
                // 置废弃状态
                version.set("datastatus", HisModelDataStatusEnum.DISCARDED.getStatus());
            }
            // 回写操作
            needWriteBackVersions.add(Pair.of(boData, lastVersion));
            // boData comes from the map and is saved together with the kept version; it holds the
            // result of the write-back done after this loop.
            saveList.add(boData);
        });
        // 主数据原来源版本置为废弃
        seOtherVersionDiscard(boDataMap.values());
        for (Pair<DynamicObject, DynamicObject> needWriteBackVersion : needWriteBackVersions) {
            HisVersionBackWriteService.getInstance().backWrite(needWriteBackVersion.getLeft(), needWriteBackVersion.getRight(), attachRelationInfo, hisModelEntityConfig);
        }

        // 现任版本数据生成新版本
        if (!boDataList.isEmpty()) {
            // 批量生成新版本id
            long[] newIds = ORM.create().genLongIds(entityNumber, boDataList.size());
            for (int i = 0; i < boDataList.size(); i++) {
                DynamicObject boData = boDataList.get(i);
                if (HisModelCommonValidateService.getInstance().validateBoRepeatChange(boData, returnData)) {
                    HisModelGeneralService.getInstance().initNewNonLineBoData(boData);
                    // After hisCopy, the copy's id, creator and createtime are replaced. The new
                    // version gets its own id but keeps the bo data's original author and creation
                    // time.
                    DynamicObject newVersion = HisModelGeneralService.getInstance().hisCopy(boData, helper);
                    newVersion.set("id", newIds[i]);
                    // 拷贝创建者
                    newVersion.set("creator", boData.get("creator"));
                    // 拷贝创建时间
                    newVersion.set("createtime", boData.get("createtime"));
                    HisModelAttachmentService.getInstance().recordCopyDataIdMap(boData, newVersion, attachRelationInfo);
                    // 主数据记录来源版本id
                    boData.set("sourcevid", (Long) newVersion.getLong("id"));
                    HisModelGeneralService.getInstance().initNewNonLineVersion(newVersion, boData.getLong("boid"));
                    newVersionList.add(newVersion);
                    saveList.add(boData);
                }
            }
        }
        // Numbers are set across the kept, discarded and copied versions together, since the
        // copies were appended to newVersionList above.
        HisModelVersionNumberService.getInstance().setVersionNumbers(newVersionList);
        saveList.addAll(newVersionList);
    }

    /**
     * 置主数据的来源版本为废弃
     */
    private void seOtherVersionDiscard(Collection<DynamicObject> boDataList) {
        // 源版本id
        List<Long> sourceVidList = boDataList.stream().map(dy -> dy.getLong("sourcevid"))
                .filter(sourceVid -> sourceVid != 0).collect(Collectors.toList());
        if (sourceVidList.isEmpty()) {
            return;
        }
        // Only id and datastatus are loaded, and only datastatus is changed before saving.
        DynamicObject[] sourceVersions = helper.load("id,datastatus", new QFilter[]{new QFilter("id", "in", sourceVidList)});
        for (DynamicObject sourceVersion : sourceVersions) {
            sourceVersion.set("datastatus", HisModelDataStatusEnum.DISCARDED.getStatus());
        }
        helper.save(sourceVersions);
    }

    /**
     * Returns an empty map without querying when there are no new versions. Otherwise it loads the
     * bo rows by the versions' boids and keys them by id, so a boid with no stored row is absent
     * from the map.
     */
    private Map<Long, DynamicObject> queryBoDataMap(List<DynamicObject> newVersionDList) {
        Map<Long, DynamicObject> boDataMap = Maps.newHashMapWithExpectedSize(16);
        if (newVersionDList.isEmpty()) {
            return boDataMap;
        }
        DynamicObject[] boDys = helper.loadDynamicObjectArray(
                newVersionDList.stream().map(dy -> dy.getLong("boid")).toArray(Object[]::new));
        return Arrays.stream(boDys).collect(Collectors.toMap(bo -> bo.getLong("id"), Function.identity()));
    }

}
