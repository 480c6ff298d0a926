/*
 * Forwards label value completion requests to the remote IHRSSLabelCompService in the hrss app and
 * wraps the returned list in an HrApiResponse. Both the request and the outcome are logged, and
 * failures become error responses rather than thrown exceptions.
 */
package kd.hr.hbp.business.service.smartsearch;

import java.util.List;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.enums.smartsearch.SearchRespCodeEnum;
import kd.hr.hbp.common.model.smartsearch.search.LabelValCompParam;
import kd.hr.hbp.common.model.smartsearch.search.LabelValCompResp;
import kd.sdk.annotation.SdkPublic;

/**
 * 标签值自动补全服务
 */
@SdkPublic(scriptName = "标签值自动补全服务类")
public class LabelValCompletionService {

    private static final Log LOGGER = LogFactory.getLog(LabelValCompletionService.class);

    /**
     * 标签值补全
     * @return 补全结果
     */
    public static HrApiResponse<List<LabelValCompResp>> completion(LabelValCompParam compParam){
        LOGGER.info("completion param[compParam:{}]"
                ,compParam);
        HrApiResponse<List<LabelValCompResp>> response = null;
        try {
            // The cast is unchecked; a null list is reported as NOT_FOUND, while an empty list
            // counts as success.
            List<LabelValCompResp> compRespList = (List<LabelValCompResp>)HRMServiceHelper
                    .invokeBizService("hrmp", "hrss", "IHRSSLabelCompService", "completion", compParam);
            if (compRespList == null) {
                response = HrApiResponse.fail(SearchRespCodeEnum.NOT_FOUND.getCode(),SearchRespCodeEnum.NOT_FOUND.getLocalMsg());
            } else {
                response = HrApiResponse.success(compRespList);
            }
        } catch (Exception exp){
            LOGGER.error(exp);
            if (exp instanceof KDBizException) {
                KDBizException kdBizException = (KDBizException) exp;
                // Only a param-error KDBizException keeps its own message, as PARAM_ERROR.
                if (BosErrorCode.paramError.getCode().equals(kdBizException.getErrorCode().getCode())) {
                    response = HrApiResponse.fail(SearchRespCodeEnum.PARAM_ERROR.getCode(), exp.getMessage());
                }
            }
            // Any other exception is also reported as NOT_FOUND rather than FAIL. It returns at
            // once, so the result log line below is skipped for it.
            if (response == null) {
                return  HrApiResponse.fail(SearchRespCodeEnum.NOT_FOUND.getCode(),SearchRespCodeEnum.NOT_FOUND.getLocalMsg());
            }
        }
        LOGGER.info("completion result:{}, data:{}",response.isSuccess(),response.getData());
        return response;
    }

}
