/*
 * Validates history-model records passed in through the API before versions are created or
 * confirmed, or business objects are enabled or disabled. The constructor reads the entity's
 * base-data config once to set needAudit, and that flag then governs the temp-version checks. Each
 * validate method walks its list and records each failing record and its message in the shared
 * return data. The version and disable checks then remove failed records from the caller's list by
 * id, so later steps see only passing data. For the NO_INTERRUPTION_NO_OVERLAP model type, extra
 * date checks go to the held HisModelLineValidateService.
 */
package kd.hr.hbp.business.service.history.validate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.history.util.HisModelDataLogUtil;
import kd.hr.hbp.business.service.history.util.HisModelValidateUtil;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.constants.history.HisModelTypeEnum;
import kd.hr.hbp.common.model.history.HisModelEntityConfig;
import kd.hr.hbp.common.model.history.param.HisBaseReturnData;
import kd.hr.hbp.common.model.history.param.HisCreateVersionReturnData;
import kd.hr.hbp.common.model.history.param.HisEnableDisableReturnData;
import kd.hr.hbp.common.util.HRHisEntryObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * api校验-HisModelApiValidateService.
 *<p>HisModelApiValidateService</p>
 */
@SdkInternal
public class HisModelApiValidateService implements HisModelConstants {

    private static final Log LOGGER = LogFactory.getLog(HisModelApiValidateService.class);
    private final HisModelEntityConfig hisModelEntityConfig;
    /**
     * The default is always replaced by init() in the constructor, so the config value is what the
     * checks use.
     */
    private boolean needAudit = true;

    private final HisModelLineValidateService hisLineValidateService = new HisModelLineValidateService();

    public HisModelApiValidateService(HisModelEntityConfig hisModelEntityConfig) {
        this.hisModelEntityConfig = hisModelEntityConfig;
        // init() must run after the config field is assigned, because it reads the entity number
        // from it.
        init();
    }

    /**
     * 初始化 需不需要提交/审核
     */
    private void init() {
        Map<String, Object> status = HRBaseDataConfigUtil.getStatus(hisModelEntityConfig.getEntityNumber());
        // The status map must hold a Boolean under "auditcheck"; a null value would throw on
        // unboxing.
        needAudit = (Boolean) status.get("auditcheck");
    }

    /**
     * 校验实体各分录的字段
     * @param entityNumber 实体编码
     */
    public void validateEntryBoID(String entityNumber) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // 遍历所有分录
        List<EntityType> entryTypes = dataEntityType.getAllEntities().values().stream()
            .filter(entity -> (entity instanceof EntryType && entity.getClass() == EntryType.class))
            .collect(Collectors.toList());
        // Only entries whose class is exactly EntryType are checked, because the getClass
        // comparison in the filter drops subclasses of EntryType.
        for (EntityType entryType : entryTypes) {
            HRHisEntryObjectUtils.validateEntryForProp(new ArrayList<>(entryType.getFields().values()));
        }
    }


    /**
     * 校验/API参数校验
     */
    public void validateTempVersions(List<DynamicObject> versions, HisCreateVersionReturnData returnData) {
        for (DynamicObject version : versions) {
            long id = version.getLong("id");
            boolean isFail = false;
            // On entities that need audit, a temp version must carry status "A"; any other value,
            // including null, fails.
            if (needAudit) {
                String status = version.getString("status");
                if (!HRStringUtils.equals(status, "A")) {
                    isFail = true;
                    String errorMsg = ResManager.loadKDString("暂存版本的数据状态必须是“暂存”。", "HisModelApiValidateService_1", "hrmp-hbp-business");
                    String dataLogStr = HisModelDataLogUtil.getHisModelDyLogStr(version, hisModelEntityConfig.getModelType());
                    LOGGER.debug("validateTempVersions: " + errorMsg + ", needAudit: {}, data: {}", needAudit, dataLogStr);
                    HisModelValidateUtil.addErrorMsg(returnData, id, errorMsg);
                }
            } else {
                // Without audit, every version fails here whatever its status, so no temp version
                // can pass on such an entity.
                isFail = true;
                String errorMsg = ResManager.loadKDString("无需审核的实体，不能创建暂存的版本。", "HisModelApiValidateService_2", "hrmp-hbp-business");
                String dataLogStr = HisModelDataLogUtil.getHisModelDyLogStr(version, hisModelEntityConfig.getModelType());
                LOGGER.debug("validateTempVersions: " + errorMsg + ", needAudit: {}, data: {}", needAudit, dataLogStr);
                HisModelValidateUtil.addErrorMsg(returnData, id, errorMsg);
            }

            // A boid of 0 counts as missing. Because of the else-if, id and boid are compared only
            // when boid is set: id 5 with boid 5 fails, while id 5 with boid 0 reports only the
            // boid message.
            if (version.getLong("boid") == 0) {
                isFail = true;
                String errorMsg = ResManager.loadKDString("版本数据的boid字段不能为空。", "HisModelApiValidateService_3", "hrmp-hbp-business");
                LOGGER.debug("validateTempVersions: " + errorMsg + " id: {}, boid: {}", version.getLong("id"), version.getLong("boid"));
                HisModelValidateUtil.addErrorMsg(returnData, id, errorMsg);
            } else if (version.getLong("id") == version.getLong("boid")) {
                isFail = true;
                String errorMsg = ResManager.loadKDString("暂存版本的id不能与boid相等。", "HisModelApiValidateService_4", "hrmp-hbp-business");
                LOGGER.debug("validateTempVersions: " + errorMsg + " id: {}, boid: {}", version.getLong("id"), version.getLong("boid"));
                HisModelValidateUtil.addErrorMsg(returnData, id, errorMsg);
            }

            //如果是无中断无重叠，校验
            if (hisModelEntityConfig.getModelType() == HisModelTypeEnum.NO_INTERRUPTION_NO_OVERLAP) {
                // validateDate returns false for a bad date, which fails the version.
                isFail = !hisLineValidateService.validateDate(version, returnData) || isFail;
            }

            // A version that collects several messages is still added to the fail list only once
            // per pass.
            if (isFail) {
                returnData.addFailData(version);
            }
        }

        // The ids come from the whole fail list of returnData, including entries it held before
        // this call. For example, if versions 10 and 11 are passed and 11 failed, only 10 is left
        // in versions.
        List<Long> failDataIds = returnData.getFailDataList().stream().
            map(data -> data.getLong("id")).collect(Collectors.toList());
        versions.removeIf(version -> failDataIds.contains(version.getLong("id")));
    }

    /**
     * 校验/API参数校验
     */
    public void validateCreateDataVersions(List<DynamicObject> versions, HisCreateVersionReturnData returnData) {
        for (DynamicObject version : versions) {
            long id = version.getLong("id");
            boolean isFail = false;

            boolean fromDatabase = version.getDataEntityState().getFromDatabase();
            String dataStatus = version.getString("datastatus");
            boolean isCurrentVersion = version.getBoolean("iscurrentversion");
            // A version fails only when all four conditions hold: it is not current, it was loaded
            // from the database, its datastatus is non-empty, and that status is not TEMP. New or
            // current versions therefore always pass this check.
            if (!isCurrentVersion && fromDatabase &&
                HRStringUtils.isNotEmpty(dataStatus) &&
                !HRStringUtils.equals(dataStatus, HisModelDataStatusEnum.TEMP.getStatus())) {
                isFail = true;
                String errorMsg = ResManager.loadKDString("非暂存的版本，不能确认变更。", "HisModelApiValidateService_5", "hrmp-hbp-business");
                String dataLogStr = HisModelDataLogUtil.getHisModelDyLogStr(version, hisModelEntityConfig.getModelType());
                LOGGER.debug("validateCreateDataVersions: {}, data: {}", errorMsg, dataLogStr);
                HisModelValidateUtil.addErrorMsg(returnData, id, errorMsg);
            }

            //如果是无中断无重叠，校验
            if (hisModelEntityConfig.getModelType() == HisModelTypeEnum.NO_INTERRUPTION_NO_OVERLAP) {
                // As in validateTempVersions, a bad date fails the version.
                isFail = !hisLineValidateService.validateDate(version, returnData) || isFail;
            }

            if (isFail) {
                returnData.addFailData(version);
            }
        }

        List<Long> failDataIds = returnData.getFailDataList().stream().
            map(data -> data.getLong("id")).collect(Collectors.toList());
        // 校验失败的数据剥离出去
        versions.removeIf(version -> failDataIds.contains(version.getLong("id")));
    }

    /**
     * 启用时的校验
     */
    public void validateEnableBo(List<DynamicObject> boDataList, HisEnableDisableReturnData returnData) {
        for (DynamicObject boData : boDataList) {
            String errorMsg = HisModelCommonValidateService.getInstance().validateMustBeBoData(boData);
            // Both checks run on every record, so a record that fails both gets two messages and
            // is added to the fail data twice.
            addErrorMsg(errorMsg, boData, returnData);
            errorMsg = HisModelCommonValidateService.getInstance().validateEnable(boData);
            addErrorMsg(errorMsg, boData, returnData);
        }
        boDataList.removeIf(boData -> returnData.getFailDataList().contains(boData));
    }

    /**
     * 停用时的校验
     */
    public void validateDisableBo(Date disableDate, List<DynamicObject> boDataList, HisEnableDisableReturnData returnData) {
        for (DynamicObject boData : boDataList) {
            String errorMsg = HisModelCommonValidateService.getInstance().validateMustBeBoData(boData);
            addErrorMsg(errorMsg, boData, returnData);

            // Line-model entities check the disable date against the record. Other model types use
            // the common disable check, which does not take the date.
            if (hisModelEntityConfig.getModelType() == HisModelTypeEnum.NO_INTERRUPTION_NO_OVERLAP) {
                errorMsg = hisLineValidateService.validateDisableDate(disableDate, boData);
            } else {
                errorMsg = HisModelCommonValidateService.getInstance().validateDisable(boData);
            }

            addErrorMsg(errorMsg, boData, returnData);
        }

        // Records are matched by id, so every record in boDataList whose id appears in the fail
        // list is removed, including duplicates.
        List<Long> failDataIds = returnData.getFailDataList().stream().
            map(data -> data.getLong("id")).collect(Collectors.toList());
        // 校验失败的数据剥离出去
        boDataList.removeIf(version -> failDataIds.contains(version.getLong("id")));

        // 无中断无重叠，后置校验
        if (hisModelEntityConfig.getModelType() == HisModelTypeEnum.NO_INTERRUPTION_NO_OVERLAP) {
            // This check runs after failed records were removed, so it sees only records that
            // passed the per-record checks and adds its own failures to returnData.
            hisLineValidateService.validateDisable(disableDate, boDataList, returnData);
        }
    }

    /**
     * A null message means the check passed and nothing is recorded. Any non-null message marks
     * the record as failed under its id.
     */
    private void addErrorMsg(String errorMsg, DynamicObject data, HisBaseReturnData returnData) {
        if (errorMsg != null) {
            returnData.addFailData(data);
            HisModelValidateUtil.addErrorMsg(returnData, data.getLong("id"), errorMsg);
        }
    }



}
