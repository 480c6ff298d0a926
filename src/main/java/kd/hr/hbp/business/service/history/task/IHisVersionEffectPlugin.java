/*
 * Defines the hook interface for version-effect plugins. All five hooks are default methods: four
 * are empty and doEffect holds the standard effect logic, so a plugin overrides only the phases it
 * needs. doEffect pairs business records with pending versions by id and boid, marks versions as
 * effecting, writes versions back onto the records, copies related attachments onto the task
 * param, and saves both record sets together.
 */
package kd.hr.hbp.business.service.history.task;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.service.history.core.HisModelAttachmentService;
import kd.hr.hbp.business.service.history.core.HisVersionBackWriteService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.model.history.HisModelAttachInfo;
import kd.hr.hbp.common.model.history.HisModelAttachRelationInfo;
import kd.hr.hbp.common.model.history.HisModelEntityConfig;
import kd.hr.hbp.common.model.history.task.HisEffectAfterDoEffectArgs;
import kd.hr.hbp.common.model.history.task.HisEffectAfterTransactionArgs;
import kd.hr.hbp.common.model.history.task.HisEffectBeforeDoEffectArgs;
import kd.hr.hbp.common.model.history.task.HisEffectBeforeTransactionArgs;
import kd.hr.hbp.common.model.history.task.HisEffectDoEffectArgs;
import kd.hr.hbp.common.model.history.task.HisVersionEffectTaskParam;
import kd.sdk.annotation.SdkPublic;

/**
 * 生效插件的定时任务处理默认逻辑
 *
 */
@SdkPublic(scriptName = "历史模型版本生效定时任务业务插件接口")
public interface IHisVersionEffectPlugin extends HisModelConstants {

    /**
     * 开启事务前执行步骤
     * @param args 参数
     */
    default void beforeTransaction(HisEffectBeforeTransactionArgs args) {

    }

    /**
     * 生效前执行步骤
     * @param args 参数
     */
    default void beforeDoEffect(HisEffectBeforeDoEffectArgs args) {

    }

    /**
     * 生效执行步骤
     *
     * @param args 参数
     */
    default void doEffect(HisEffectDoEffectArgs args) {
        HisVersionEffectTaskParam param = args.getTaskParam();
        HisModelEntityConfig hisModelEntityConfig = args.getHisModelEntityConfig();

        List<DynamicObject> boDataList = param.getBoDataList();
        List<DynamicObject> toBeEffectVersions = param.getToBeEffectVersions();
        if (boDataList == null || toBeEffectVersions == null) {
            return;
        }
        // 保留有待生效版本的业务数据
        List<Long> versionBoIds = toBeEffectVersions.stream()
                .map(version -> version.getLong("boid")).collect(Collectors.toList());
        // These two filters leave both lists holding matching ids. For business ids {1,2,3} and
        // version boids {2,3,4}, this pass keeps records 2 and 3.
        boDataList.removeIf(bo -> !versionBoIds.contains(bo.getLong("id")));
        // 保留有业务数据的待生效版本
        List<Long> boIds = boDataList.stream().map(bo -> bo.getLong("id")).collect(Collectors.toList());
        // Continuing the example, only the versions with boid 2 or 3 remain; the version for 4 is
        // dropped.
        toBeEffectVersions.removeIf(version -> !boIds.contains(version.getLong("boid")));
        // check
        if (param.getBoDataList() == null || param.getBoDataList().isEmpty() ||
                param.getToBeEffectVersions() == null || param.getToBeEffectVersions().isEmpty()) {
            // Returns before any status change, write-back or save, so param's attachments stay
            // untouched.
            return;
        }
        // 版本记录标记为生效中
        for (DynamicObject version : toBeEffectVersions) {
            // Set in memory only; the save below persists it together with the records.
            version.set("datastatus", HisModelDataStatusEnum.EFFECTING.getStatus());
        }
        // 回写业务数据，并收集附件关联信息
        HisModelAttachRelationInfo attachRelationInfo = new HisModelAttachRelationInfo();
        // Fills attachRelationInfo, which copyAttachments reads next, so this call must come
        // first.
        HisVersionBackWriteService.getInstance().backWriteBatch(boDataList, toBeEffectVersions, attachRelationInfo,
                hisModelEntityConfig);
        // Stored on param so the runner can save the attachments after the transaction closes.
        List<HisModelAttachInfo> attachments = HisModelAttachmentService.getInstance()
                    .copyAttachments(param.getEntityNumber(), Collections.emptyList(), attachRelationInfo);
        // 记录业务数据、版本关联的附件
        param.setAttachments(attachments);
        // 保存业务数据、版本数据
        DynamicObjectCollection saveCol = new DynamicObjectCollection();
        saveCol.addAll(boDataList);
        saveCol.addAll(toBeEffectVersions);
        // Records and versions are saved in one call through a helper bound to the task's entity
        // number.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(param.getEntityNumber());
        helper.save(saveCol);
        // Writes the filtered record list back so later hooks see only the records that were
        // effected.
        param.setBoDataList(boDataList);
    }

    /**
     * doEffect之后执行步骤
     */
    default void afterDoEffect(HisEffectAfterDoEffectArgs args) {

    }

    /**
     * transaction结束后执行步骤
     */
    default void afterTransaction(HisEffectAfterTransactionArgs args) {

    }
}
