/*
 * Stand-in for the cost centre service of app lcs (ILCSCostCenterService): saves the cost
 * centres of param "costCenters" (number, name, orgId) to the store (lcs_costcenter), refusing
 * one without number or name, with a number already taken, or with an unknown org.
 */
package kd.bos.example.apps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LCSCostCenterService {
    @SuppressWarnings("unchecked")
    public Map<String, Object> saveCostCenters(Map<String, Object> param) {
        List<Object> ids = new ArrayList<>();
        List<Map<String, Object>> errors = new ArrayList<>();
        for (Map<String, Object> costCenter : (List<Map<String, Object>>) param.get("costCenters")) {
            String number = (String) costCenter.get("number");
            Object orgId = costCenter.get("orgId");
            String error = number == null || costCenter.get("name") == null ? "number and name are required"
                    : QueryServiceHelper.exists("lcs_costcenter", new QFilter[]{new QFilter("number", "=", number)})
                    ? "number " + number + " already exists"
                    : orgId != null && !QueryServiceHelper.exists("bos_org", orgId) ? "org " + orgId + " does not exist" : null;
            if (error != null) {
                Map<String, Object> failure = new HashMap<>();
                failure.put("number", number);
                failure.put("message", error);
                errors.add(failure);
                continue;
            }
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("lcs_costcenter");
            obj.set("number", number);
            obj.set("name", costCenter.get("name"));
            obj.set("org", orgId);
            obj.set("enable", true);
            SaveServiceHelper.save(new DynamicObject[]{obj});
            ids.add(obj.getPkValue());
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", errors.isEmpty());
        result.put("ids", ids);
        result.put("errors", errors);
        return result;
    }
}
