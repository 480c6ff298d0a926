/*
 * Deletes data versions of a history-model entity through the init service that the factory picks
 * for the entity number. The response is successful only when the returned fail list is empty, and
 * the return data is attached either way. On failure the code is set to FAIL and the message is
 * built from that same return data.
 */
package kd.sdk.hr.hbp.business.helper.history;

import kd.hr.hbp.business.service.history.core.HisModelGeneralService;
import kd.hr.hbp.business.service.history.core.init.HisModelInitServiceFactory;
import kd.hr.hbp.business.service.history.core.init.IHisModelInitService;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.history.param.HisDeleteParam;
import kd.hr.hbp.common.model.history.param.HisDeleteReturnData;
import kd.sdk.annotation.SdkService;

/**
 * 历史模型初始化相关服务类
 */
@SdkService(name = "HR历史模型初始化服务")
public class HisModelInitServiceHelper {

    /**
     * 删除多版本数据
     */
    public static HrApiResponse<HisDeleteReturnData> deleteDataVersions(HisDeleteParam param) {
        HrApiResponse<HisDeleteReturnData> response = new HrApiResponse<>();
        IHisModelInitService service = HisModelInitServiceFactory.getService(param.getEntityNumber());
        HisDeleteReturnData returnData = service.deleteDataVersions(param);
        response.setSuccess(returnData.getFailDataList().isEmpty());
        response.setData(returnData);
        if (!response.isSuccess()) {
            response.setCode(EnumResponseCode.FAIL.getCode());
            response.setErrorMessage(HisModelGeneralService.getInstance().buildErrorMsgForSDK(returnData));
        }
        return response;
    }
}
