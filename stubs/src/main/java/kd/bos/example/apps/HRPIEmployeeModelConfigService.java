/*
 * Stand-in for the hrpi app's IHRPIEmployeeModelConfigService: the employee model configuration of
 * each person entity is a row of hrpi_empmodelconfig in the store.
 */
package kd.bos.example.apps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class HRPIEmployeeModelConfigService {
    public List<Map<String, Object>> queryConfigByEntityNumberList(List<String> entityNumbers) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("hrpi_empmodelconfig",
                "entitynumber,entityname,employeemodel,modeltype,employeefield,assignmentfield,issingle,isdelete",
                new QFilter[]{new QFilter("entitynumber", "in", entityNumbers)})) {
            Map<String, Object> config = new HashMap<>();
            config.put("entityNumber", row.getString("entitynumber"));
            config.put("entityName", row.getString("entityname"));
            config.put("employeeModel", row.getString("employeemodel"));
            config.put("modelType", row.getString("modeltype"));
            config.put("employeeField", row.getString("employeefield"));
            config.put("assignmentField", row.getString("assignmentfield"));
            config.put("isSingle", row.getBoolean("issingle"));
            config.put("isDelete", row.getBoolean("isdelete"));
            result.add(config);
        }
        return result;
    }
}
