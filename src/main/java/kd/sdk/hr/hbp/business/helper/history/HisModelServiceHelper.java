/*
 * SDK facade over the history-model services. The create, enable, disable, delete and revise
 * methods all go through HisModelAPIService and follow one pattern. The service returns a result
 * that carries a fail list, and the response is successful only when that list is empty. The
 * result is always attached, and on failure the code becomes FAIL with a message built from the
 * result. Query methods return the service value with no wrapper. effectToBeEffectVersions
 * differs: it picks a service by entity number and works only for line-type entities.
 */
package kd.sdk.hr.hbp.business.helper.history;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.application.impl.history.HisModelAPIService;
import kd.hr.hbp.business.service.history.HisModelCommonService;
import kd.hr.hbp.business.service.history.core.HisModelGeneralService;
import kd.hr.hbp.business.service.history.core.HisModelLineService;
import kd.hr.hbp.business.service.history.core.HisModelServiceFactory;
import kd.hr.hbp.business.service.history.core.IHisModelService;
import kd.hr.hbp.business.service.timeline.util.TimeLineServiceUtil;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.constants.history.EntityInheritTypeEnum;
import kd.hr.hbp.common.model.history.HisModelEntityConfig;
import kd.hr.hbp.common.model.history.param.HisCreateVersionParam;
import kd.hr.hbp.common.model.history.param.HisCreateVersionReturnData;
import kd.hr.hbp.common.model.history.param.HisDeleteParam;
import kd.hr.hbp.common.model.history.param.HisDeleteReturnData;
import kd.hr.hbp.common.model.history.param.HisEffectVersionParam;
import kd.hr.hbp.common.model.history.param.HisEffectVersionReturnData;
import kd.hr.hbp.common.model.history.param.HisEnableDisableParam;
import kd.hr.hbp.common.model.history.param.HisEnableDisableReturnData;
import kd.hr.hbp.common.model.history.param.HisReviseParam;
import kd.hr.hbp.common.model.history.param.HisReviseReturnData;
import kd.sdk.annotation.SdkService;

/**
 * 历史模型相关服务类
 */
@SdkService(name = "HR历史模型服务")
public class HisModelServiceHelper {


    /**
     * 创建临时版本
     */
    public static HrApiResponse<HisCreateVersionReturnData> createTempVersions(HisCreateVersionParam param) {
        HrApiResponse<HisCreateVersionReturnData> response = new HrApiResponse<>();
        HisCreateVersionReturnData returnData = HisModelAPIService.getInstance().createTempVersions(param);
        response.setData(returnData);
        // One failed entry among many makes the whole response unsuccessful, while the full return
        // data is still attached for the caller to inspect.
        response.setSuccess(returnData.getFailDataList().isEmpty());
        if (!response.isSuccess()) {
            response.setCode(EnumResponseCode.FAIL.getCode());
            response.setErrorMessage(HisModelGeneralService.getInstance().buildErrorMsgForSDK(returnData));
        }
        return response;
    }


    /**
     * 生成数据版本
     */
    public static HrApiResponse<HisCreateVersionReturnData> createDataVersions(HisCreateVersionParam param) {
        HrApiResponse<HisCreateVersionReturnData> response = new HrApiResponse<>();
        HisCreateVersionReturnData returnData = HisModelAPIService.getInstance().createDataVersions(param);
        // The same rule as createTempVersions applies: success means an empty fail list.
        response.setSuccess(returnData.getFailDataList().isEmpty());
        response.setData(returnData);
        if (!response.isSuccess()) {
            response.setCode(EnumResponseCode.FAIL.getCode());
            response.setErrorMessage(HisModelGeneralService.getInstance().buildErrorMsgForSDK(returnData));
        }
        return response;
    }

    /**
     * 启用
     */
    public static HrApiResponse<HisEnableDisableReturnData> enableBo(HisEnableDisableParam param) {
        HrApiResponse<HisEnableDisableReturnData> response = new HrApiResponse<>();
        HisEnableDisableReturnData returnData = HisModelAPIService.getInstance().enableBo(param);
        response.setSuccess(returnData.getFailDataList().isEmpty());
        response.setData(returnData);
        if (!response.isSuccess()) {
            response.setCode(EnumResponseCode.FAIL.getCode());
            response.setErrorMessage(HisModelGeneralService.getInstance().buildErrorMsgForSDK(returnData));
        }
        return response;
    }

    /**
     * 停用
     */
    public static HrApiResponse<HisEnableDisableReturnData> disableBo(HisEnableDisableParam param) {
        HrApiResponse<HisEnableDisableReturnData> response = new HrApiResponse<>();
        HisEnableDisableReturnData returnData = HisModelAPIService.getInstance().disableBo(param);
        response.setSuccess(returnData.getFailDataList().isEmpty());
        response.setData(returnData);
        if (!response.isSuccess()) {
            response.setCode(EnumResponseCode.FAIL.getCode());
            response.setErrorMessage(HisModelGeneralService.getInstance().buildErrorMsgForSDK(returnData));
        }
        return response;
    }

    /**
     * 删除数据
     */
    public static HrApiResponse<HisDeleteReturnData> deleteBo(HisDeleteParam param) {
        HrApiResponse<HisDeleteReturnData> response = new HrApiResponse<>();
        HisDeleteReturnData returnData = HisModelAPIService.getInstance().deleteBo(param);
        response.setSuccess(returnData.getFailDataList().isEmpty());
        response.setData(returnData);
        if (!response.isSuccess()) {
            response.setCode(EnumResponseCode.FAIL.getCode());
            response.setErrorMessage(HisModelGeneralService.getInstance().buildErrorMsgForSDK(returnData));
        }
        return response;
    }

    /**
     * The inherit type is returned with no response wrapper, so any exception from the service
     * reaches the caller directly.
     */
    public static EntityInheritTypeEnum queryEntityModelType(String entityNumber) {
        return HisModelAPIService.getInstance().queryEntityModelType(entityNumber);
    }

    /**
     * 判断是否继承于历史模型模板
     */
    public static boolean isInheritHisModelTemplate(String entityNumber) {
        // This is answered by HisModelCommonService, not by the API service the other queries use.
        return HisModelCommonService.getInstance().isInheritHisModelTemplate(entityNumber);
    }

    /**
     * 查询历史模型实体配置
     */
    public static HisModelEntityConfig queryHisModelEntityConfig(String entityNumber) {
        return HisModelAPIService.getInstance().queryHisModelEntityConfig(entityNumber);
    }

    /**
     * 修订
     */
    public static HrApiResponse<HisReviseReturnData> reviseVersions(HisReviseParam hisReviseParam) {
        HrApiResponse<HisReviseReturnData> response = new HrApiResponse<>();
        HisReviseReturnData returnData = HisModelAPIService.getInstance().reviseVersions(hisReviseParam);
        // A revise with any failed entry is reported as failed as a whole. The return data is
        // attached either way.
        response.setSuccess(returnData.getFailDataList().isEmpty());
        response.setData(returnData);
        if (!response.isSuccess()) {
            response.setCode(EnumResponseCode.FAIL.getCode());
            response.setErrorMessage(HisModelGeneralService.getInstance().buildErrorMsgForSDK(returnData));
        }
        return response;
    }

    /**
     * 查询修订记录表
     */
    public static DynamicObjectCollection queryReviseLogs(String entityNumber, List<Long> ids) {
        // The revise log rows for the given ids of the entity are returned as a plain collection,
        // with no wrapper.
        return HisModelAPIService.getInstance().queryReviseLogs(entityNumber, ids);
    }

    /**
     * 将待生效版本立即生效
     */
    public static HrApiResponse<HisEffectVersionReturnData> effectToBeEffectVersions(HisEffectVersionParam param) {
        HrApiResponse<HisEffectVersionReturnData> response = new HrApiResponse<>();
        // The factory picks the service implementation for the entity number, and only the line
        // implementation offers this operation.
        IHisModelService service = HisModelServiceFactory.getServiceForAPI(param.getEntityNumber());
        // Any other service type gives a failure with a localized message. No service call is made
        // and no code is set on that branch.
        if (service instanceof HisModelLineService) {
            HisEffectVersionReturnData returnData = ((HisModelLineService) service).effectToBeEffectVersions(param);
            response.setData(returnData);
            // Success is set without checking the return data for failed entries, unlike the other
            // write methods here.
            response.setSuccess(true);
        } else {
            response.setSuccess(false);
            // loadKDString returns the text for this resource key and project in the current
            // language.
            response.setErrorMessage(ResManager.loadKDString("仅“不间断不重叠”模式的实体支持该接口。", "HisModelServiceHelper_1", "hrmp-hbp-business"));
        }
        return response;
    }

    /**
     * 获取系统内最大有效期止
     */
    public static Date getSysMaxEffEndDate() {
        // The timeline utility's maximum effective end date is returned unchanged.
        return TimeLineServiceUtil.getMaxEffEndDate();
    }
}
