/*
 * Static entry points for HR smart search that forward to the remote IHRSSSearchService in the
 * hrss app and wrap its outcome in an HrApiResponse. The search overloads chain downward and fill
 * in defaults before the full overload makes the call: no search fields or filters, offset 0,
 * limit 10000, and em highlight tags. Failures are logged and turned into error responses by
 * exceptionResp instead of being thrown, so callers must check isSuccess. searchAfter takes an
 * array of sort values in place of a start offset.
 */
package kd.hr.hbp.business.service.smartsearch;

import java.util.List;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.constants.smartsearch.HRSmartSearchConstants;
import kd.hr.hbp.common.enums.smartsearch.SearchRespCodeEnum;
import kd.hr.hbp.common.model.smartsearch.search.SearchParam;
import kd.hr.hbp.common.model.smartsearch.search.SmartSearchResp;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * HR智能搜索接口类
 *
 */
@SdkPublic(scriptName = "HR智能搜索数据搜索服务类")
public class HRSmartSearchService {

    private static final Log LOGGER = LogFactory.getLog(HRSmartSearchService.class);

    /**
     * Default highlight tags wrap matched text in em elements.
     */
    private static final String DEF_PRETAG = "<em>";
    private static final String DEF_POSTTAG = "</em>";

    /**
     * 搜索
     * @param searchParam 搜索参数
     * @return 搜索结果
     */
    public static HrApiResponse<SmartSearchResp> search(SearchParam searchParam){
        return search(searchParam,null,null);
    }

    /**
     * 搜索
     * @param searchParam 搜索参数
     * @param searchField 检索字段
     * @param qFilters  查询条件
     * @return 搜索结果
     */
    public static HrApiResponse<SmartSearchResp> search(SearchParam searchParam, List<String> searchField,
                                                  QFilter[] qFilters){
        // For example search(param) ends up as search(param, null, null, "<em>", "</em>", 0,
        // 10000).
        return search(searchParam,searchField,qFilters,0,10000);
    }

    /**
     * 搜索
     * @param searchParam 搜索参数
     * @param searchField 检索字段
     * @param qFilters  查询条件
     * @return 搜索结果
     */
    public static HrApiResponse<SmartSearchResp> search(SearchParam searchParam, List<String> searchField,
                                                  QFilter[] qFilters, int start, int limit){
        return search(searchParam,searchField, qFilters,DEF_PRETAG,DEF_POSTTAG,start,limit);
    }


    /**
     * 搜索
     * @param searchParam 搜索参数
     * @param searchField 检索字段
     * @param qFilters  查询条件
     * @param highLightPreTag 高亮标签
     * @param highLightPostTag  高亮标签
     * @return 搜索结果
     */
    public static HrApiResponse<SmartSearchResp> search(SearchParam searchParam, List<String> searchField,
                                                  QFilter[] qFilters, String highLightPreTag, String highLightPostTag, int start, int limit){
        LOGGER.info("search param[searchParam:{},searchField:{},start:{},limit:{},qFilters:{}]"
                ,searchParam,searchField,start,limit,qFilters);
        HrApiResponse<SmartSearchResp> response;
        try {
            // The arguments are passed by position, so their order must match the remote method's
            // parameters. A null result is reported as NOT_FOUND, not as success.
            SmartSearchResp smartSearchResp = (SmartSearchResp) HRMServiceHelper
                    .invokeBizService("hrmp", "hrss", "IHRSSSearchService", "search", searchParam, searchField,
                            qFilters,highLightPreTag,highLightPostTag,start,limit);
            if (smartSearchResp == null) {
                response = HrApiResponse.fail(SearchRespCodeEnum.NOT_FOUND.getCode(),SearchRespCodeEnum.NOT_FOUND.getLocalMsg());
            } else {
                response = HrApiResponse.success(smartSearchResp);
            }
        } catch (Exception exp){
            LOGGER.error(exp);
            response = exceptionResp(exp);
        }
        // Logs the whole response payload, so large limits produce large log lines.
        LOGGER.info("search result:{},data:{}",response.isSuccess(),response.getData());
        return response;
    }


    /**
     * 分段获取结果集
     * @param searchParam
     * @param searchField
     * @param qFilters
     * @param highLightPreTag
     * @param highLightPostTag
     * @param objSortValues
     * @param limit
     * @return
     */
    @SdkInternal
    public static HrApiResponse<SmartSearchResp> searchAfter(SearchParam searchParam, List<String> searchField,
                                                             QFilter[] qFilters, String highLightPreTag, String highLightPostTag, Object[] objSortValues, int limit){
        // The "start" slot of this log message receives the sort-value array.
        LOGGER.info("search param[searchParam:{},searchField:{},start:{},limit:{},qFilters:{}]"
                ,searchParam,searchField,objSortValues,limit,qFilters);
        HrApiResponse<SmartSearchResp> response;
        try {
            SmartSearchResp smartSearchResp = (SmartSearchResp) HRMServiceHelper
                    .invokeBizService("hrmp", "hrss", "IHRSSSearchService", "searchAfter", searchParam, searchField,
                            qFilters,highLightPreTag,highLightPostTag,objSortValues,limit);
            // Unlike search, a null result here is still reported as success, with null data.
            response = HrApiResponse.success(smartSearchResp);
        } catch (Exception exp){
            LOGGER.error(exp);
            response = exceptionResp(exp);
        }
        LOGGER.info("search result:{},data:{}",response.isSuccess(),response.getData());
        return response;
    }


    /**
     * Never returns null. A KDBizException with the param-error code maps to PARAM_ERROR and keeps
     * its message. One with the scene-config-modify code maps to SCENE_CONFIG_MODIFY with the
     * localized message. Every other exception falls through to FAIL with the exception message.
     */
    private static HrApiResponse<SmartSearchResp> exceptionResp(Exception exp) {
        HrApiResponse<SmartSearchResp> response = null;
        if (exp instanceof KDBizException) {
            KDBizException kdBizException = (KDBizException) exp;
            // Assumes every KDBizException carries a non-null error code.
            if (BosErrorCode.paramError.getCode().equals(kdBizException.getErrorCode().getCode())) {
                response = HrApiResponse.fail(SearchRespCodeEnum.PARAM_ERROR.getCode(), exp.getMessage());
            } else if (HRSmartSearchConstants.SCENE_CONFIG_MODIFY.getCode()
                    .equals(kdBizException.getErrorCode().getCode())) {
                response = HrApiResponse.fail(SearchRespCodeEnum.SCENE_CONFIG_MODIFY.getCode(),
                        SearchRespCodeEnum.SCENE_CONFIG_MODIFY.getLocalMsg());
            }
        }
        if (response == null) {
            response = HrApiResponse.fail(SearchRespCodeEnum.FAIL.getCode(), exp.getMessage());
        }
        return response;
    }


}
