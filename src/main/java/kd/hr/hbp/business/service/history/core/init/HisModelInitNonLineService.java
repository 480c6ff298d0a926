/*
 * Deletes versions of history models that are not a single timeline: after validating the request,
 * it hands the whole list to HisDeleteVersionHandler, which performs the deletion and fills the
 * returned result.
 */
package kd.hr.hbp.business.service.history.core.init;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.history.core.handler.HisDeleteVersionHandler;
import kd.hr.hbp.business.service.history.validate.HisModelInitValidatorService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.common.model.history.param.HisDeleteParam;
import kd.hr.hbp.common.model.history.param.HisDeleteReturnData;
import kd.sdk.annotation.SdkInternal;

/**
 * @Description 历史业务模型初始化服务-非单线业务
 */
@SdkInternal
public class HisModelInitNonLineService implements IHisModelInitService, HisModelConstants {

    private final String entityNumber;

    private final HisModelInitValidatorService validator = new HisModelInitValidatorService();

    public HisModelInitNonLineService(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    @Override
    public HisDeleteReturnData deleteDataVersions(HisDeleteParam param) {
        HisDeleteReturnData returnData = new HisDeleteReturnData();
        List<DynamicObject> dataList = param.getDataList();
        // A null or empty list returns an empty result without running validation.
        if (dataList == null || dataList.isEmpty()) {
            return returnData;
        }
        validator.validateDeleteVersions(dataList, returnData);
        HisDeleteVersionHandler.getInstance().deleteVersionsForNonLine(entityNumber, dataList, returnData);
        return returnData;
    }

    /**
     * 查询主数据
     *
     * @param versions 版本数据
     * @return 主数据列表
     */
    private List<DynamicObject> queryBoData(List<DynamicObject> versions) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        List<Long> boIds = versions.stream().map(version -> version.getLong("boid")).collect(Collectors.toList());
        return helper.queryOriginalCollection("id, sourcevid", new QFilter[]{new QFilter("id", "in", boIds)});
    }
}
