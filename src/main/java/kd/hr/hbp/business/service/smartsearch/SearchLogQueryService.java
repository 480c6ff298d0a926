/*
 * Static wrappers over the remote IHRSSSearchLogService in the hrss app. They read the top
 * keywords for a scene and time window, read a user's recent keywords, and remove a user's
 * keywords. The two queries share one pattern: a null list becomes NOT_FOUND, a param-error
 * KDBizException becomes PARAM_ERROR, and any other exception becomes FAIL with its message. The
 * removal methods return nothing and let remote exceptions reach the caller.
 */
package kd.hr.hbp.business.service.smartsearch;

import java.util.Date;
import java.util.List;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.enums.smartsearch.SearchRespCodeEnum;
import kd.hr.hbp.common.model.smartsearch.searchlog.SearchKeywordCountBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * 搜索统计数据服务
 *
 */
@SdkPublic(scriptName = "搜索日志查询服务类")
public class SearchLogQueryService {

    private static final Log LOGGER = LogFactory.getLog(SearchLogQueryService.class);


    /**
     * 获取搜索量活跃关键词
     * @param sceneId 场景id
     * @param searchPageNumber 搜索页编码
     * @param startTime 开始时间
     * @param endTime 截止时间
     * @return 搜索结果
     */
    public static HrApiResponse<List<SearchKeywordCountBo>> queryTopKeywords(Long sceneId, String searchPageNumber, Date startTime, Date endTime){
        LOGGER.info("queryTopKeywords param[sceneId:{},searchPageNumber:{},startTime:{},endTime:{}]"
                ,sceneId,searchPageNumber,startTime,endTime);
        HrApiResponse<List<SearchKeywordCountBo>> response = null;
        try {
            // Arguments go by position and must match the remote method; the cast to the list type
            // is unchecked.
            List<SearchKeywordCountBo> searchKeywordCountList = (List<SearchKeywordCountBo>)HRMServiceHelper
                    .invokeBizService("hrmp", "hrss", "IHRSSSearchLogService", "queryTopKeywords", sceneId, searchPageNumber,startTime,endTime);
            if (searchKeywordCountList == null) {
                response = HrApiResponse.fail(SearchRespCodeEnum.NOT_FOUND.getCode(),SearchRespCodeEnum.NOT_FOUND.getLocalMsg());
            } else {
                response = HrApiResponse.success(searchKeywordCountList);
            }
        } catch (Exception exp){
            LOGGER.error(exp);
            if (exp instanceof KDBizException) {
                KDBizException kdBizException = (KDBizException) exp;
                if (BosErrorCode.paramError.getCode().equals(kdBizException.getErrorCode().getCode())) {
                    response = HrApiResponse.fail(SearchRespCodeEnum.PARAM_ERROR.getCode(), exp.getMessage());
                }
            }
            // Reached for every exception except a param-error KDBizException, so the response is
            // never null at the log line below.
            if (response == null) {
                response = HrApiResponse.fail(SearchRespCodeEnum.FAIL.getCode(),exp.getMessage());
            }
        }
        LOGGER.info("queryTopKeywords result:{}, data:{}",response.isSuccess(),response.getData());
        return response;
    }


    /**
     * 获取人员搜索最近使用的关键字
     * @param sceneId 场景id
     * @param searchPageNumber 搜索页编码
     * @param userId  用户id
     * @return 搜索关键字
     */
    public static HrApiResponse<List<String>> queryUserTopKeywords(Long sceneId, String searchPageNumber, Long userId){
        LOGGER.info("queryUserTopKeywords param[sceneId:{},searchPageNumber:{},userId:{}]"
                ,sceneId,searchPageNumber,userId);
        HrApiResponse<List<String>> response = null;
        try {
            // A null list means NOT_FOUND, while an empty list is still a success.
            List<String> userSearchKeywordList = (List<String>)HRMServiceHelper
                    .invokeBizService("hrmp", "hrss", "IHRSSSearchLogService", "queryUserTopKeywords", sceneId, searchPageNumber,userId);
            if (userSearchKeywordList == null) {
                response = HrApiResponse.fail(SearchRespCodeEnum.NOT_FOUND.getCode(),SearchRespCodeEnum.NOT_FOUND.getLocalMsg());
            } else {
                response = HrApiResponse.success(userSearchKeywordList);
            }
        } catch (Exception exp){
            LOGGER.error(exp);
            if (exp instanceof KDBizException) {
                KDBizException kdBizException = (KDBizException) exp;
                if (BosErrorCode.paramError.getCode().equals(kdBizException.getErrorCode().getCode())) {
                    response = HrApiResponse.fail(SearchRespCodeEnum.PARAM_ERROR.getCode(), exp.getMessage());
                }
            }
            // Same fallback as in queryTopKeywords: any unmatched exception becomes FAIL with its
            // message.
            if (response == null) {
                response = HrApiResponse.fail(SearchRespCodeEnum.FAIL.getCode(),exp.getMessage());
            }
        }
        LOGGER.info("queryUserTopKeywords result:{}, data:{}",response.isSuccess(),response.getData());
        return response;
    }


    /**
     * 移除用户的搜索关键字全部
     * @param sceneId
     * @param searchPageNumber
     * @param userId
     */
    public static void removeUserKeywords(Long sceneId, String searchPageNumber, Long userId) {
        LOGGER.info("removeUserKeywords param[sceneId:{},searchPageNumber:{},userId:{}]"
                ,sceneId,searchPageNumber,userId);
        // Calls the same remote method as the keyword overload, with null in the keyword slot.
        HRMServiceHelper.invokeBizService("hrmp", "hrss", "IHRSSSearchLogService", "removeUserKeywords", sceneId, searchPageNumber,userId,null);
    }

    /**
     * 移除用户的搜索关键字
     * @param sceneId
     * @param searchPageNumber
     * @param userId
     * @param keyword
     */
    public static void removeUserKeywords(Long sceneId, String searchPageNumber, Long userId,String keyword) {
        LOGGER.info("removeUserKeywords param[sceneId:{},searchPageNumber:{},userId:{},keyword:{}]"
                ,sceneId,searchPageNumber,userId,keyword);
        // A null or empty keyword returns without any remote call, so this overload never sends a
        // null keyword; sending null is left to the three-argument overload.
        if (HRStringUtils.isEmpty(keyword)) {
            return;
        }
        HRMServiceHelper.invokeBizService("hrmp", "hrss", "IHRSSSearchLogService", "removeUserKeywords", sceneId, searchPageNumber,userId,keyword);
    }



}
