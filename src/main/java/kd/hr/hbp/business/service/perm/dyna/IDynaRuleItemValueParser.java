package kd.hr.hbp.business.service.perm.dyna;

import java.util.List;
import java.util.Map;

import kd.sdk.annotation.SdkPlugin;

/**
 * 动态条件规则解析器（组装方案匹配引擎时用）
 */
@SdkPlugin(name = "动态授权对象解析器")
public interface IDynaRuleItemValueParser {

    /**
     * 将规则解释到具体的条件值维度
     *
     * @param permItemId
     *            权限项id
     * @param schemaId
     *            权限方案id
     * @param entityId
     *            实体id
     * @param userId
     *            用户id
     * @param params
     *            自定义参数
     * @return 规则维度具体的值
     */
    List<Object> parseRuleItemValue(Long permItemId, Long schemaId, Long entityId, Long userId,
        Map<String, Object> params);

}
