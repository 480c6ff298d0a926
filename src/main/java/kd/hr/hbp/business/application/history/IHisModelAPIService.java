package kd.hr.hbp.business.application.history;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.common.constants.history.EntityInheritTypeEnum;
import kd.hr.hbp.common.model.history.HisModelEntityConfig;
import kd.hr.hbp.common.model.history.param.HisCreateVersionParam;
import kd.hr.hbp.common.model.history.param.HisCreateVersionReturnData;
import kd.hr.hbp.common.model.history.param.HisDeleteParam;
import kd.hr.hbp.common.model.history.param.HisDeleteReturnData;
import kd.hr.hbp.common.model.history.param.HisEnableDisableParam;
import kd.hr.hbp.common.model.history.param.HisEnableDisableReturnData;
import kd.hr.hbp.common.model.history.param.HisReviseParam;
import kd.hr.hbp.common.model.history.param.HisReviseReturnData;
import kd.sdk.annotation.SdkInternal;

/**
 * description: 历史版本模型外部调用service
 */
@SdkInternal
public interface IHisModelAPIService {

    /**
     * 根据参数值变更信息生成临时版本
     *
     * @param param 接口参数
     * @return HisCreateVersionReturnData
     */
    HisCreateVersionReturnData createTempVersions(HisCreateVersionParam param);

    /**
     * 生成正式有效日期行
     */
    HisCreateVersionReturnData createDataVersions(HisCreateVersionParam param);

    /**
     * 启用方法
     */
    HisEnableDisableReturnData enableBo(HisEnableDisableParam param);

    /**
     * 禁用方法
     */
    HisEnableDisableReturnData disableBo(HisEnableDisableParam param);

    /**
     * 删除方法
     */
    HisDeleteReturnData deleteBo(HisDeleteParam param);

    /**
     * description: 根据实体名称获取继承类型
     *
     * @return EntityInheritTypeEnum
     */
    EntityInheritTypeEnum queryEntityModelType(String entityNumber);

    /**
     * description: 根据实体编码获取配置信息
     *
     * @return HisModelEntityConfig
     */
    HisModelEntityConfig queryHisModelEntityConfig(String entityNumber);

    /**
     * description: 根据单据id和实体编码进行版本修正
     */
    HisReviseReturnData reviseVersions(HisReviseParam hisReviseParam);

    /**
     * description: 根据单据id和实体编码查询版本修正日志
     */
    DynamicObjectCollection queryReviseLogs(String entityNumber, List<Long> billIds);

}
