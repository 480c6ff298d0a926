/*
 * Position-dimension hook for data-permission filters. On an import call it rewrites the given
 * filter in place through PositionDimFilterService so that standard positions are handled.
 * Otherwise it stores the custom parameters as JSON in the distributed cache, keyed by entity
 * number. Either way the same filter object is returned.
 */
package kd.hr.hbp.business.service.perm.dimhandler;

import java.util.Collections;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 岗位维度的数据权限过滤条件扩展处理
 */
public class PositionDimFilterHandler implements IDimExtraHandler {

    private static final Log LOG = LogFactory.getLog(PositionDimFilterHandler.class);

    /**
     * 处理岗位维度的数据权限 QFilter
     * 导入时直接改写过滤条件，其他情况下把自定义参数按实体编码写入缓存
     *
     * @param oriQFilter 维度值过滤条件
     * @param customParam 自定义参数
     * @return 处理后的过滤条件，oriQFilter 为空时返回 null
     */
    @Override
    public QFilter handleQFilter(QFilter oriQFilter, Map<String, Object> customParam) {
        // customParam must not be null, since its toString runs before any check.
        LOG.info("PositionDimFilterHandler_handleQFilter, customParam:{},oriQFilter:{}", customParam.toString(), oriQFilter == null ? null : oriQFilter.toString());
        // A missing caller tag defaults to an empty string, so the call takes the caching branch.
        String callerfunc = (String) customParam.getOrDefault("hr_dataperm_caller_func", "");
        if (oriQFilter == null) {
            return null;
        }
        if (HRStringUtils.equals(callerfunc, "import")) {
            // 导入时直接在原过滤条件上加入标准岗位的处理

            PositionDimFilterService.dealQFilter(Collections.singletonList(oriQFilter), null, customParam);
        } else {
            // 按实体编码缓存自定义参数
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
            cache.put((String) customParam.get("hr_dataperm_entity_number"), SerializationUtils.toJsonString(customParam));
        }
        return oriQFilter;
    }
}
