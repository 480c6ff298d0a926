package kd.hr.hbp.business.service.label;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 标签值服务：渲染数据上的标签值。
 */
public interface ILabelValueService {
    /**
     * 渲染标签值（通过指定pks集合来定义标签显示的结果）
     *
     * @param mainEntityNumber 标签绑定的实体编码
     * @param labelObject      标签对象信息
     * @param labelValue       标签值
     * @param pkList           待渲染的数据id集合
     * @return 数据id与标签值的映射
     */
    Map<Object, String> getLabelValues(String mainEntityNumber, DynamicObject labelObject, DynamicObject labelValue, List<Object> pkList);
}
