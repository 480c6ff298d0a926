/*
 * Loads the enabled business rules bound to one entity number from hrcs_bizrule through the
 * cache-backed loader. Only the listed fields are loaded, and the rules come sorted by ascending
 * validateindex, keyed by their ids.
 */
package kd.hr.hbp.business.bizrule.reposity;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ValidateBizRuleService {
    
    public static Map<Object, DynamicObject> getBizRuleList(String entityNumber) {
        QFilter enableQFilter = new QFilter("enable", "=", "1");
        enableQFilter.and(new QFilter("entity.number", "=", entityNumber));
        Map<Object, DynamicObject> bizRuleMap  = BusinessDataServiceHelper.loadFromCache("hrcs_bizrule",
                "number,entity,applyoperation,bizrulelibrary,validateindex", enableQFilter.toArray(), "validateindex asc");
        
        return bizRuleMap;
    }
        
}
