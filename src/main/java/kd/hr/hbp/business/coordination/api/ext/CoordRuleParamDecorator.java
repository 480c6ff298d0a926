package kd.hr.hbp.business.coordination.api.ext;

import com.google.common.collect.HashBasedTable;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.coordination.model.EmployeeCoordContext;

/**
 * 准备规则数据适配器
 *
 */
public interface CoordRuleParamDecorator {

    /**
     * 对规则数据进行包装
     */
    void decorate(HashBasedTable<Long, String, Map<String, Object>> dataTable, Map<Long, DynamicObject> empMap, EmployeeCoordContext context);
}
