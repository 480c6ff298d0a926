package kd.hr.hbp.business.workbench.engine.carddataset;

import kd.hr.hbp.common.workbench.engine.carddataset.model.CardDataSetApiResult;
import kd.hr.hbp.common.workbench.engine.carddataset.model.CardDataSetReq;
import kd.sdk.annotation.SdkPublic;

/**
 * 数据集微服务接口
 */
@SdkPublic(scriptName = "数据集微服务接口")
public interface ICardDataSetAPIService {
    /**
     * 获取数据集配置接口
     **/
    CardDataSetApiResult getDesignConfig(Long appId, CardDataSetReq req);

    /**
     * 获取数据集数据（预览）
     **/
    CardDataSetApiResult getPreviewData(Long appId, CardDataSetReq req);

    /**
     * 获取数据集数据
     **/
    CardDataSetApiResult getData(Long appId, CardDataSetReq req);

}
