/*
 * Stand-in for the hrcs app's IHRCSStrategyService: which HR business unit serves an admin org for
 * a business type under a strategy type is a row of hrcs_hrbustrategy in the store.
 */
package kd.bos.example.apps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class HRCSStrategyService {
    public List<Map<String, Long>> getHrBuByBusinessType(Map<Long, Set<Long>> businessTypesOfOrg, Long strategyType) {
        List<Map<String, Long>> result = new ArrayList<>();
        for (Map.Entry<Long, Set<Long>> entry : businessTypesOfOrg.entrySet()) {
            for (DynamicObject row : BusinessDataServiceHelper.load("hrcs_hrbustrategy", "adminorg,businesstype,hrbu",
                    new QFilter[]{new QFilter("adminorg.id", "=", entry.getKey()), new QFilter("businesstype", "in", entry.getValue()),
                            new QFilter("strategytype", "=", strategyType)})) {
                Map<String, Long> bu = new HashMap<>();
                bu.put("adminOrgId", entry.getKey());
                bu.put("businessTypeId", row.getLong("businesstype"));
                bu.put("hrBuId", row.getLong("hrbu.id"));
                result.add(bu);
            }
        }
        return result;
    }
}
