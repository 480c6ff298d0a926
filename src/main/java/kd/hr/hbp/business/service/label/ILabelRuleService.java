package kd.hr.hbp.business.service.label;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 标签规则服务：判断哪些数据命中标签。
 */
public interface ILabelRuleService {
    /**
     * 规则命中效果（通过指定pks集合来判断命中情况）
     *
     * @param mainEntityNumber 标签绑定的实体编码
     * @param labelObject      标签对象信息
     * @param labelValue       标签值
     * @param pkList           待判断的数据id集合
     * @return 命中的数据id集合
     */
    List<Object> findMatchPks(String mainEntityNumber, DynamicObject labelObject, DynamicObject labelValue, List<Object> pkList);
}
