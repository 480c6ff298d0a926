/* Stand-in for the HR rule engine helper: the structure long numbers of administrative organizations. */
package kd.bos.ext.hr.ruleengine.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RuleEngineHelper {
    /** Organization id (as text) to its structure long number. */
    public static Map<String, String> getStructNumber(List<Long> adminOrgIds) {
        Map<String, String> map = new HashMap<>();
        for (DynamicObject org : QueryServiceHelper.query("haos_adminorg", "id,structlongnumber",
                new QFilter[]{new QFilter("id", "in", adminOrgIds)})) {
            map.put(org.getString("id"), org.getString("structlongnumber"));
        }
        return map;
    }
}
