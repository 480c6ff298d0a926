/*
 * Copies field values between a business object's current record and one of its history versions,
 * in either direction. backWrite and its overloads copy a history version onto the current record,
 * keep the current record's identity and point its sourcevid at that version. backWriteFromBo
 * copies the current record back onto the version it was sourced from. Both also skip fields the
 * entity config marks as not updatable. Both record, in a shared HisModelAttachRelationInfo, which
 * record was copied from which and which copies need their attachments cleared.
 */
package kd.hr.hbp.business.service.history.core;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.common.model.history.HisModelAttachRelationInfo;
import kd.hr.hbp.common.model.history.HisModelEntityConfig;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 回写数据
 */
@SdkInternal
public class HisVersionBackWriteService implements HisModelConstants {

    private static final Log LOGGER = LogFactory.getLog(HisVersionBackWriteService.class);

    private static volatile HisVersionBackWriteService service = null;

    public static HisVersionBackWriteService getInstance() {
        if (service == null) {
            synchronized (HisVersionBackWriteService.class) {
                if (service == null) {
                    service = new HisVersionBackWriteService();
                }
            }
        }
        return service;
    }

    /**
     * 将历史数据回写到现行数据上
     * 回写字段：除masterid、sourcevid、firstbsed、hisversion、iscurrentversion、创建人、创建时间及不更新字段外的全部字段
     *
     * @param boData           现行数据
     * @param backWriteVersion 历史数据
     * @param entityConfig     实体配置
     */
    public void backWrite(DynamicObject boData, DynamicObject backWriteVersion, HisModelEntityConfig entityConfig) {
        // A fresh HisModelAttachRelationInfo is used, so the relations recorded during this call
        // are not returned to the caller.
        backWrite(boData, backWriteVersion, new HisModelAttachRelationInfo(), entityConfig);
    }

    /**
     * 回写一组历史数据到现行版本，并记录需清除附件的数据id
     *
     * @param boDataList           现行版本数据
     * @param backWriteVersionList 历史数据
     */
    public void backWriteBatch(List<DynamicObject> boDataList, List<DynamicObject> backWriteVersionList, HisModelAttachRelationInfo attachRelationInfo, HisModelEntityConfig entityConfig) {
        backWriteBatch(boDataList, backWriteVersionList, attachRelationInfo, Collections.emptyList(), entityConfig);
    }

    public void backWriteBatch(List<DynamicObject> boDataList, List<DynamicObject> backWriteVersionList, HisModelAttachRelationInfo attachRelationInfo, Collection<String> ignoreFields, HisModelEntityConfig entityConfig) {
        // Current records are indexed by their own id, which each version's boid is matched
        // against. Duplicate ids in boDataList make toMap throw IllegalStateException.
        Map<Long, DynamicObject> boDataMap = boDataList.stream().collect(Collectors.toMap(bo -> bo.getLong("id"), Function.identity()));
        for (DynamicObject versionData : backWriteVersionList) {
            long boId = versionData.getLong("boid");
            // A version whose boid matches no current record yields null here, and backWrite then
            // fails with NullPointerException on its first line.
            DynamicObject boData = boDataMap.get(boId);
            backWrite(boData, versionData, attachRelationInfo, ignoreFields, entityConfig);
        }
    }

    /**
     * 将历史数据回写到现行数据上
     * 回写字段：除masterid、sourcevid、firstbsed、hisversion、iscurrentversion、创建人、创建时间及不更新字段外的全部字段
     *
     * @param boData           现行数据
     * @param backWriteVersion 历史数据
     * @param attachRelationInfo 清除附件id
     */
    public void backWrite(DynamicObject boData, DynamicObject backWriteVersion, HisModelAttachRelationInfo attachRelationInfo, HisModelEntityConfig entityConfig) {
        backWrite(boData, backWriteVersion, attachRelationInfo, Collections.emptyList(), entityConfig);
    }

    /**
     * 将历史数据回写到现行数据上，除默认忽略字段、ignoreFields的忽略字段及不更新字段外，其余字段全部回写
     *
     * @param boData           现行数据
     * @param backWriteVersion 历史数据
     * @param attachRelationInfo 清除附件id
     * @param ignoreFields     忽略字段
     */
    public void backWrite(DynamicObject boData, DynamicObject backWriteVersion, HisModelAttachRelationInfo attachRelationInfo, Collection<String> ignoreFields, HisModelEntityConfig entityConfig) {
        // The id is read before copying because the copy can overwrite it. It is restored below as
        // both id and boid.
        long boId = boData.getLong("id");
        // Identity, version bookkeeping and creation audit fields of the current record are
        // excluded from the copy.
        Set<String> ignoreKeys = Stream.of("masterid", "sourcevid", "firstbsed", "hisversion", "iscurrentversion",
            "creator", "creator_id", "createtime").collect(Collectors.toSet());
        if (ignoreFields != null && !ignoreFields.isEmpty()) {
            ignoreKeys.addAll(ignoreFields);
        }
        // 获取设置的不回写的字段
        List<String> noUpdateFields = entityConfig.getNoUpdateFields();
        if (noUpdateFields != null && !noUpdateFields.isEmpty()) {
            LOGGER.info("HisVersionBackWriteService backWrite entityNumber: {}, noUpdateFields: {}", entityConfig, noUpdateFields);
            ignoreKeys.addAll(noUpdateFields);
        }

        HRDynamicObjectUtils.copy(backWriteVersion, boData, ignoreKeys, true);
        // 回写到现行数据，标记为现行版本
        boData.set("iscurrentversion", Boolean.TRUE);
        // id and boid both become the current record's own id, undoing whatever the copy wrote
        // into them.
        boData.set("id", boId);
        boData.set("boid", boId);
        // 需要回写，sourcevid为历史数据的id
        boData.set("sourcevid", backWriteVersion.getLong("id"));

        // Recording is skipped when the set stored under the current record's id already holds the
        // version id. Otherwise the version id is mapped to the current record's id, and the
        // current record is listed for attachment clearing.
        Set<Long> newCopyIds = attachRelationInfo.getCopyDataIdMap().get(boId);
        if (newCopyIds == null || !newCopyIds.contains(backWriteVersion.getLong("id"))) {
            recordCopyDataIdMap(backWriteVersion, boData, attachRelationInfo);
        }

    }

    /**
     * 将现行数据回写到历史数据上，除masterid、sourcevid、firstbsed、hisversion、iscurrentversion及不更新字段外，其余字段全部回写
     *
     * @param versionData      历史数据
     * @param boData           现行数据
     * @param attachRelationInfo 清除附件id
     */
    public void backWriteFromBo(DynamicObject versionData, DynamicObject boData, HisModelAttachRelationInfo attachRelationInfo, HisModelEntityConfig entityConfig) {
        long sourceId = boData.getLong("sourcevid");
        // Unlike backWrite, creator and createtime are not skipped here, so they are copied from
        // the current record.
        Set<String> ignoreKeys = Stream.of("masterid", "sourcevid", "firstbsed", "hisversion", "iscurrentversion").collect(Collectors.toSet());

        // 获取设置的不回写的字段
        List<String> noUpdateFields = entityConfig.getNoUpdateFields();
        if (noUpdateFields != null && !noUpdateFields.isEmpty()) {
            LOGGER.info("HisVersionBackWriteService backWriteFromBo entityNumber: {}, noUpdateFields: {}", entityConfig, noUpdateFields);
            ignoreKeys.addAll(noUpdateFields);
        }

        HRDynamicObjectUtils.copy(boData, versionData, ignoreKeys, true);
        // The copied id is replaced by the current record's sourcevid, so versionData must be the
        // version the current record was written from.
        versionData.set("id", sourceId);

        // Checks under the version id for the current record's id. Recording maps the current
        // record's id to the version and lists the version for attachment clearing.
        Set<Long> newCopyIds = attachRelationInfo.getCopyDataIdMap().get(versionData.getLong("id"));
        if (newCopyIds == null || !newCopyIds.contains(boData.getLong("id"))) {
            recordCopyDataIdMap(boData, versionData, attachRelationInfo);
        }

    }

    /**
     * Maps an origin id to the set of ids copied from it and adds the copy to the ids whose
     * attachments are cleared. For an absent origin a new set is taken and stored by putIfAbsent
     * only after the id is added.
     */
    private void recordCopyDataIdMap(DynamicObject originData, DynamicObject newCopyData, HisModelAttachRelationInfo attachRelationInfo) {
        long originDataId = originData.getLong("id");
        Set<Long> newCopyIds = attachRelationInfo.getCopyDataIdMap().getOrDefault(originDataId, Sets.newHashSetWithExpectedSize(16));
        newCopyIds.add(newCopyData.getLong("id"));
        attachRelationInfo.getCopyDataIdMap().putIfAbsent(originDataId, newCopyIds);
        attachRelationInfo.getClearAttachmentDataIds().add(newCopyData.getLong("id"));
    }

}
