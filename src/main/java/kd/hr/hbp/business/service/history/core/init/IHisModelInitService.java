package kd.hr.hbp.business.service.history.core.init;

import kd.hr.hbp.common.model.history.param.HisDeleteParam;
import kd.hr.hbp.common.model.history.param.HisDeleteReturnData;
import kd.sdk.annotation.SdkInternal;

/**
 * @Description 历史业务模型初始化
 */
@SdkInternal
public interface IHisModelInitService {


    /**
     * 删除数据-版本
     *
     * @param param 删除参数
     * @return 删除结果
     */
    HisDeleteReturnData deleteDataVersions(HisDeleteParam param);
}
