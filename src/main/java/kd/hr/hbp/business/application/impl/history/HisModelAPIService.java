/*
 * Serves as the external entry point for the history-version model, logging each request and its
 * result at info level and delegating the work. Version creation, enable, disable and delete pick
 * a per-entity IHisModelService from HisModelServiceFactory by the parameter's entity number, so
 * that number decides which implementation runs. Entity type and config lookups go to the
 * HisModelCommonService singleton. Revision and revision-log queries go to the
 * HisModelReviseService singleton. The class holds no state beyond the logger and the lazily
 * created shared instance.
 */
package kd.hr.hbp.business.application.impl.history;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.application.history.IHisModelAPIService;
import kd.hr.hbp.business.service.history.HisModelCommonService;
import kd.hr.hbp.business.service.history.core.HisModelReviseService;
import kd.hr.hbp.business.service.history.core.HisModelServiceFactory;
import kd.hr.hbp.business.service.history.core.IHisModelService;
import kd.hr.hbp.common.constants.history.EntityInheritTypeEnum;
import kd.hr.hbp.common.constants.history.HisModelTypeEnum;
import kd.hr.hbp.common.model.history.HisModelEntityConfig;
import kd.hr.hbp.common.model.history.param.HisCreateVersionParam;
import kd.hr.hbp.common.model.history.param.HisCreateVersionReturnData;
import kd.hr.hbp.common.model.history.param.HisDeleteParam;
import kd.hr.hbp.common.model.history.param.HisDeleteReturnData;
import kd.hr.hbp.common.model.history.param.HisEnableDisableParam;
import kd.hr.hbp.common.model.history.param.HisEnableDisableReturnData;
import kd.hr.hbp.common.model.history.param.HisReviseParam;
import kd.hr.hbp.common.model.history.param.HisReviseReturnData;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * description: 历史版本模型外部调用service实现类
 */
@SdkInternal
public class HisModelAPIService implements IHisModelAPIService {

    private static final Log LOGGER = LogFactory.getLog(HisModelAPIService.class);

    /**
     * Marked volatile so that a thread passing the unsynchronized first check in getInstance sees
     * a fully constructed object rather than a partly published reference.
     */
    private static volatile HisModelAPIService service = null;

    /**
     * Double-checked lazy creation: the outer null check avoids taking the class lock once the
     * instance exists, and the inner check under the lock stops two threads that both saw null
     * from each creating an instance.
     */
    public static HisModelAPIService getInstance() {
        if (service == null) {
            synchronized(HisModelAPIService.class) {
                if (service == null) {
                    service = new HisModelAPIService();
                }
            }
        }
        return service;
    }

    @Override
    public HisCreateVersionReturnData createTempVersions(HisCreateVersionParam param) {
        LOGGER.info("HisModelAPIService createTempVersions HisCreateVersionParam:{}", param);
        // The concrete service is chosen on every call from the entity number; a null param fails
        // here with a NullPointerException before anything is delegated.
        IHisModelService service = HisModelServiceFactory.getServiceForAPI(param.getEntityNumber());
        HisCreateVersionReturnData returnData = service.createTempVersions(param);
        LOGGER.info("HisModelAPIService createTempVersions result:{}", returnData);
        return returnData;
    }

    @Override
    public HisCreateVersionReturnData createDataVersions(HisCreateVersionParam param) {
        LOGGER.info("HisModelAPIService createDataVersions HisCreateVersionParam:{}", param);
        IHisModelService service = HisModelServiceFactory.getServiceForAPI(param.getEntityNumber());
        HisCreateVersionReturnData returnData = service.createDataVersions(param);
        LOGGER.info("HisModelAPIService createDataVersions result:{}", returnData);
        return returnData;
    }

    @Override
    public HisEnableDisableReturnData enableBo(HisEnableDisableParam param) {
        LOGGER.info("HisModelAPIService enableBo HisEnableDisableParam:{}", param);
        // Enable and disable take the same parameter type and route through the same factory
        // lookup, differing only in the delegated method.
        IHisModelService service = HisModelServiceFactory.getServiceForAPI(param.getEntityNumber());
        HisEnableDisableReturnData returnData = service.enableBo(param);
        LOGGER.info("HisModelAPIService enableBo result:{}", returnData);
        return returnData;
    }

    @Override
    public HisEnableDisableReturnData disableBo(HisEnableDisableParam param) {
        LOGGER.info("HisModelAPIService disableBo HisEnableDisableParam:{}", param);
        IHisModelService service = HisModelServiceFactory.getServiceForAPI(param.getEntityNumber());
        HisEnableDisableReturnData returnData = service.disableBo(param);
        LOGGER.info("HisModelAPIService disableBo result:{}", returnData);
        return returnData;
    }

    @Override
    public HisDeleteReturnData deleteBo(HisDeleteParam param) {
        LOGGER.info("HisModelAPIService deleteBo HisDeleteParam:{}", param);
        // Delete follows the same route, so an entity number mapped to a different service changes
        // the delete behaviour along with creation and enabling.
        IHisModelService service = HisModelServiceFactory.getServiceForAPI(param.getEntityNumber());
        HisDeleteReturnData returnData = service.deleteBo(param);
        LOGGER.info("HisModelAPIService deleteBo result:{}", returnData);
        return returnData;
    }

    @Override
    public EntityInheritTypeEnum queryEntityModelType(String entityNumber) {
        LOGGER.info("HisModelAPIService queryEntityModelType entityNumber:{}", entityNumber);
        // The entity number is passed on unchanged; this method only adds logging around the
        // shared common service.
        EntityInheritTypeEnum entityInheritTypeEnum = HisModelCommonService.getInstance().queryEntityModelType(entityNumber);
        LOGGER.info("HisModelAPIService queryEntityModelType result:{}", entityInheritTypeEnum);
        return entityInheritTypeEnum;
    }

    @Override
    public HisModelEntityConfig queryHisModelEntityConfig(String entityNumber) {
        LOGGER.info("HisModelAPIService queryHisModelEntityConfig entityNumber:{}", entityNumber);
        // This lookup uses getHisModelEntityConfig, not the getEntityConfigWithException variant
        // used in reviseVersions, so the outcome for an unconfigured entity is decided by that
        // method.
        HisModelEntityConfig hisModelEntityConfig = HisModelCommonService.getInstance().getHisModelEntityConfig(entityNumber);
        LOGGER.info("HisModelAPIService queryHisModelEntityConfig result:{}", hisModelEntityConfig);
        return hisModelEntityConfig;
    }

    @Override
    public HisReviseReturnData reviseVersions(HisReviseParam hisReviseParam) {
        LOGGER.info("HisModelAPIService reviseVersions HisReviseParam:{}", hisReviseParam);
        // A new empty result, never null, is returned when there is nothing to revise; that early
        // return also skips the result log.
        HisReviseReturnData returnData = new HisReviseReturnData();
        List<DynamicObject> dataList = hisReviseParam.getDataList();
        if (dataList == null || dataList.isEmpty()) {
            return returnData;
        }
        // A blank entity number is filled from the first data object's entity type name and
        // written back into the caller's param. For example, with rows of entity X and no number
        // given, every row is then revised under X's config.
        if (HRStringUtils.isBlank(hisReviseParam.getEntityNumber())) {
            hisReviseParam.setEntityNumber(hisReviseParam.getDataList().get(0).getDataEntityType().getName());
        }
        HisModelEntityConfig hisModelEntityConfig = HisModelCommonService.getInstance().getEntityConfigWithException(hisReviseParam.getEntityNumber());
        // The configured model type picks the revision path: NO_INTERRUPTION_NO_OVERLAP goes to
        // reviseVersionOfShunt, and every other type goes to reviseNoLineVersionOfShunt. Both
        // calls pass true as the second argument.
        if (hisModelEntityConfig.getModelType() == HisModelTypeEnum.NO_INTERRUPTION_NO_OVERLAP) {
            returnData = HisModelReviseService.getInstance().reviseVersionOfShunt(hisReviseParam,true);
        }else{
            returnData= HisModelReviseService.getInstance().reviseNoLineVersionOfShunt(hisReviseParam,true);
        }
        LOGGER.info("HisModelAPIService reviseVersions result:{}", returnData);
        return returnData;
    }

    /**
     * description: 根据单据id和实体编码查询版本修正日志
     */
    @Override
    public DynamicObjectCollection queryReviseLogs(String entityNumber, List<Long> billIds) {
        // Delegates directly to the revise service, passing the entity number and bill ids
        // unchanged.
        LOGGER.info("HisModelAPIService queryReviseLogs entityNumber:{}, ids:{}", entityNumber, billIds);
        return HisModelReviseService.getInstance().queryReviseLogs(entityNumber, billIds);
    }
}
