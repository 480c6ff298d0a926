package kd.hr.hbp.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.example.ExampleHost;
import kd.bos.orm.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Starts the host stand-in as the example host does, with an empty store, and saves sample data of the test app. */
public final class HostSupport {
    private HostSupport() {
    }

    public static void start() {
        MemoryStore.clear();
        ExampleHost.start();
    }

    /** Saves a department and persons (number, name, age) in it, each with one work entry row. */
    public static DynamicObject[] savePersons(Object[]... persons) {
        HRBaseServiceHelper depts = new HRBaseServiceHelper("test_dept");
        DynamicObject dept = depts.generateEmptyDynamicObject();
        dept.set("number", "D01");
        dept.set("name", "Finance");
        depts.saveOne(dept);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("test_person");
        DynamicObject[] objs = new DynamicObject[persons.length];
        for (int i = 0; i < persons.length; i++) {
            objs[i] = helper.generateEmptyDynamicObject();
            objs[i].set("number", persons[i][0]);
            objs[i].set("name", persons[i][1]);
            objs[i].set("age", persons[i][2]);
            objs[i].set("dept", dept);
            objs[i].getDynamicObjectCollection("workentry").addNew().set("company", "C" + persons[i][0]);
        }
        helper.save(objs);
        return objs;
    }
}
