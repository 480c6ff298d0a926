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

    /** Saves one object of the entity from name/value pairs. */
    public static DynamicObject save(String entity, Object... nameValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject object = helper.generateEmptyDynamicObject();
        for (int i = 0; i < nameValues.length; i += 2) {
            object.set((String) nameValues[i], nameValues[i + 1]);
        }
        helper.saveOne(object);
        return object;
    }

    /** Saves a department and persons (number, name, age) in it, each with one work entry row. */
    public static DynamicObject[] savePersons(Object[]... persons) {
        DynamicObject dept = save("test_dept", "number", "D01", "name", "Finance");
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
