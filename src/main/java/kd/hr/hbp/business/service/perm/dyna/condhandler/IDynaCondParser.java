package kd.hr.hbp.business.service.perm.dyna.condhandler;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.model.FixedDimValue;
import kd.sdk.annotation.SdkPlugin;

/**
 * 动态条件插件
 */
@SdkPlugin(name = "动态条件解析接口")
public interface IDynaCondParser {

    /**
     * 转换动态条件为固定维度
     *
     * @param condNumber
     *            动态条件编码
     * @param objectId
     *            使用权限的关键业务对象ID
     * @param params
     *            动态条件的参数
     * @return 返回的固定维度范围，需满足{@link FixedDimValue}结构
     */
    List<FixedDimValue> parseDynaCond(String condNumber, Long objectId, Map<String, Object> params);
}
