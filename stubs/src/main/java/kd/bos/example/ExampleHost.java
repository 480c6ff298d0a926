/*
 * Example host: does the host's part of loading the module and no more. It starts the module's
 * AppStarter, registers its ServiceDomain, then runs one SDK helper job (the entity CRUD facade)
 * on a sample entity of a calling app (metadata/example_employee.json) and prints the result.
 */
package kd.bos.example;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.ServiceDomain;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.CheckHrEnvAppStarter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.config.HRServiceDomain;

public class ExampleHost {
    /** Service domains registered by the loaded modules, by domain name. */
    public static final Map<String, ServiceDomain> DOMAINS = new LinkedHashMap<>();

    /** Loads the module as the host does. */
    public static void start() {
        new CheckHrEnvAppStarter().start();
        ServiceDomain domain = new HRServiceDomain();
        DOMAINS.put(domain.domainName(), domain);
        EsStandInServer.start();
    }

    public static void main(String[] args) {
        start();
        System.out.println("service domains: " + DOMAINS.keySet());
        HRBaseServiceHelper helper = new HRBaseServiceHelper("example_employee");
        String[][] people = {{"E001", "Li Lei", "8000"}, {"E002", "Han Meimei", "9500"}, {"E003", "Wang Fang", "7000"}};
        for (String[] person : people) {
            DynamicObject employee = helper.generateEmptyDynamicObject();
            employee.set("number", person[0]);
            employee.set("name", person[1]);
            employee.set("salary", person[2]);
            helper.saveOne(employee);
        }
        DynamicObjectCollection rows = helper.queryOriginalCollection("number,name,salary",
                new QFilter[]{new QFilter("salary", ">=", 7500)}, "salary desc");
        System.out.println("employees earning 7500 or more: " + rows.size());
        for (DynamicObject row : rows) {
            System.out.println(row.getString("number") + " " + row.getString("name") + " " + row.getBigDecimal("salary"));
        }
    }
}
