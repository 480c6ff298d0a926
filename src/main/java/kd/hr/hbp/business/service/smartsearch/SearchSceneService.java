/*
 * Gives callers a static entry point for smart-search scene lookups, permission filters and label
 * fields. Each method checks its own arguments first. Bad input returns a failed HrApiResponse
 * with the PARAM_ERROR code plus the name of the offending parameter, so no remote call is made.
 * Valid calls go through HRMServiceHelper.invokeBizService to the matching operation of
 * IHRSSService, and the untyped result is cast and wrapped in a response. The class keeps no state
 * besides its logger, so the methods can be called in any order.
 */
package kd.hr.hbp.business.service.smartsearch;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.enums.smartsearch.SearchRespCodeEnum;
import kd.hr.hbp.common.model.smartsearch.scene.SearchFieldBo;
import kd.hr.hbp.common.model.smartsearch.scene.SearchSceneBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 搜索场景相关服务
 */
@SdkPublic(scriptName = "搜索场景查询服务")
public class SearchSceneService {

    private static final Log LOGGER = LogFactory.getLog(SearchSceneService.class);

    /**
     * 根据界面标识、应用查询搜索场景
     * @param searchEntityNumber 检索对象标识
     * @param appNumber 应用标识
     * @return 场景相关信息
     */
    public static HrApiResponse<SearchSceneBo> querySearchScene(String searchEntityNumber, String appNumber){
        LOGGER.info("querySearchScene param:{}, appid:{}", searchEntityNumber, appNumber);

        // Only the entity number is checked. A null or empty appNumber is passed on unchanged,
        // which is what the one-argument overload relies on.
        if (HRStringUtils.isEmpty(searchEntityNumber)){
            return HrApiResponse.fail(SearchRespCodeEnum.PARAM_ERROR.getCode(), SearchRespCodeEnum.PARAM_ERROR.getLocalMsg() + "searchEntityNumber");
        }

        // The cast expects the remote operation to return a SearchSceneBo or null. A null result
        // becomes a NOT_FOUND failure below, not a success with empty data.
        SearchSceneBo searchScene = (SearchSceneBo) HRMServiceHelper.invokeBizService("hrmp", "hrss",
                "IHRSSService", "querySceneConfByPageNum", searchEntityNumber, appNumber);

        if (searchScene == null) {
            return HrApiResponse.fail(SearchRespCodeEnum.NOT_FOUND.getCode(), SearchRespCodeEnum.NOT_FOUND.getLocalMsg());
        }

        HrApiResponse<SearchSceneBo> success = HrApiResponse.success(searchScene);
        LOGGER.info("querySearchScene resp:{}, data:{}", success.isSuccess(), success.getData());
        return success;
    }

    @SdkInternal
    public static HrApiResponse<SearchSceneBo> querySearchScene(String searchEntityNumber){
       // Delegates with a null application, so the lookup uses the search entity number alone and
       // still goes through the empty check above.
       return querySearchScene(searchEntityNumber, null);
    }

    /**
     * 根据主键查询搜索场景
     * @return 场景相关信息
     */
    @SdkInternal
    public static HrApiResponse<SearchSceneBo> querySearchScene(Long sceneId){
        LOGGER.info("querySearchScene param:{}", sceneId);

        // Zero is treated like null, so an unset id such as 0L fails with PARAM_ERROR and never
        // reaches the remote service.
        if (sceneId == null || sceneId == 0){
            return HrApiResponse.fail(SearchRespCodeEnum.PARAM_ERROR.getCode(), SearchRespCodeEnum.PARAM_ERROR.getLocalMsg() + "sceneId");
        }

        SearchSceneBo searchScene = (SearchSceneBo) HRMServiceHelper.invokeBizService("hrmp", "hrss", "IHRSSService", "querySceneConfByPk",
                sceneId);

        if (searchScene == null) {
            return HrApiResponse.fail(SearchRespCodeEnum.NOT_FOUND.getCode(), SearchRespCodeEnum.NOT_FOUND.getLocalMsg());
        }

        HrApiResponse<SearchSceneBo> success = HrApiResponse.success(searchScene);
        LOGGER.info("querySearchScene resp:{}, data:{}", success.isSuccess(), success.getData());
        return success;
    }

    /**
     * 根据搜索场景获取查询权限QFilter
     * @param sceneId 场景Id
     * @param fieldAlias 字段标识
     * @param searchEntityNumber 检索对象标识
     * @return 权限qfilter
     */
    @SdkInternal
    public static HrApiResponse<QFilter> getPermQFilters(Long sceneId, String fieldAlias, String searchEntityNumber){
       return getPermQFilters(sceneId, fieldAlias, searchEntityNumber, null);
    }


    /**
     * 根据搜索场景获取查询权限QFilter
     * @param sceneId 场景Id
     * @param fieldAlias 字段标识
     * @param searchEntityNumber 检索对象标识
     * @param appNumber 应用标识
     * @return 权限qfilter
     */
    public static HrApiResponse<QFilter> getPermQFilters(Long sceneId, String fieldAlias, String searchEntityNumber, String appNumber){

        // sceneId, fieldAlias and searchEntityNumber are all required and are checked in this
        // order, so the first missing one is named in the error. appNumber is optional.
        if (sceneId == null || sceneId == 0){
            return HrApiResponse.fail(SearchRespCodeEnum.PARAM_ERROR.getCode(), SearchRespCodeEnum.PARAM_ERROR.getLocalMsg() + "sceneId");
        }

        if (HRStringUtils.isEmpty(fieldAlias)){
            return HrApiResponse.fail(SearchRespCodeEnum.PARAM_ERROR.getCode(), SearchRespCodeEnum.PARAM_ERROR.getLocalMsg() + "fieldAlias");
        }

        if (HRStringUtils.isEmpty(searchEntityNumber)){
            return HrApiResponse.fail(SearchRespCodeEnum.PARAM_ERROR.getCode(), SearchRespCodeEnum.PARAM_ERROR.getLocalMsg() + "searchEntityNumber");
        }

        // The remote operation receives all four arguments in this order, including the null
        // appNumber passed by the three-argument overload.
        QFilter qFilter = (QFilter) HRMServiceHelper.invokeBizService("hrmp", "hrss", "IHRSSService",
                "getPermQFilters", sceneId, fieldAlias, searchEntityNumber, appNumber);
        return HrApiResponse.success(qFilter);

    }


    /**
     * 根据搜索对象分录Id获取其下所有标签类字段
     * @param searchObjId 搜索对象分录Id
     * @return 字段信息
     */
    public static HrApiResponse<List<SearchFieldBo>> queryAllLabelFields(Long searchObjId){
        LOGGER.info("queryAllLabelFields param:{}", searchObjId);
        HrApiResponse<List<SearchFieldBo>> response = null;
        // This is the only method here that catches exceptions from the remote call. Any failure
        // is logged and returned as a FAIL response carrying the exception message, so nothing
        // propagates to the caller. searchObjId is forwarded without a null check.
        try {
            List<SearchFieldBo> allLabelFieldList = (List<SearchFieldBo>) HRMServiceHelper.invokeBizService("hrmp", "hrss",
                    "IHRSSService", "queryAllLabelFields", searchObjId);

            response = HrApiResponse.success(allLabelFieldList);
        }catch (Exception exp){
            LOGGER.error(exp);
            response = HrApiResponse.fail(SearchRespCodeEnum.FAIL.getCode(), exp.getMessage());
        }

        return response;
    }

}
