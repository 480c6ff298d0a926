/*
 * Exposes three open-API endpoints over the platform license service. getCert reports the total
 * license count for each RightEnum group, keyed by its right code. syncCert writes assignment
 * counts back for the right codes it recognises. getProductInfos passes the product list through
 * unchanged. The first two endpoints use RightEnum as their only mapping between right codes and
 * license group ids, and no state is kept between calls.
 */
package kd.hr.hbp.business.cert;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

@ApiController(value = "CertController", desc = "许可同步接口")
public class CertController {
    private final static Log LOG = LogFactory.getLog(CertController.class);

    @ApiGetMapping("/cert/getCert")
    public CustomApiResult<@ApiResponseBody("响应结果") Map<String,Integer>> getCert(){

        LOG.info("start to getCert ");

        // Gets one entry per RightEnum constant, keyed by that constant's right code, with the
        // group's total count as the value.
        Map<String,Integer> groupNumMap = new HashMap<>(16);
        RightEnum[] values = RightEnum.values();
        Arrays.stream(values).forEach(rightEnum -> {
            String groupNumber = rightEnum.getRight();
            long groupId = rightEnum.getGroupId();
            int total = LicenseServiceHelper.getTotalNumber(groupId);//数量信息
            groupNumMap.put(groupNumber, total);
        });

        LOG.info("getCert  success by {}",groupNumMap);

        return CustomApiResult.success(groupNumMap);
    }

    @ApiPostMapping("/cert/syncCert")
    public CustomApiResult<@ApiResponseBody("响应结果") String> syncCert(
            @ApiRequestBody(value = "许可") Map<String,Integer> groupNumberToNumMap){
        LOG.info("start to syncCert ");

        // A null or empty body is logged as an error, but the caller still gets an empty success
        // result and no license is updated.
        if (groupNumberToNumMap == null || groupNumberToNumMap.isEmpty()){

            LOG.error("syncCert param is empty ");
            return CustomApiResult.success("");
        }

        // Unknown right codes are skipped without error while the other entries are still applied.
        // Each known code gets its own update call with a one-entry map, so a body with two known
        // codes makes two calls.
        groupNumberToNumMap.forEach((groupNumber,num) -> {
            RightEnum rightEnum = RightEnum.getByRight(groupNumber);
            if (null == rightEnum){
                return;
            }
            long groupId = rightEnum.getGroupId();
            Map<Long, Integer> groupAssignCount = new HashMap<>(2);
            groupAssignCount.put(groupId,num);
            LicenseServiceHelper.updateLicGroupAssignCount(groupAssignCount);
        });

        LOG.info("syncCert  success");
        return CustomApiResult.success("");
    }

    @ApiGetMapping("/cert/getProductInfos")
    public CustomApiResult<@ApiResponseBody("响应结果") List<Map<String, String>>> getProductInfos(){

        LOG.info("start to getProductInfo ");
        List<Map<String, String>> productInfos = LicenseServiceHelper.getProductInfos();

        LOG.info("productInfos  success by {}",productInfos);
        return CustomApiResult.success(productInfos);
    }

}
