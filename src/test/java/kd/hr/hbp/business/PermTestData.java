package kd.hr.hbp.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Saves sample data of the apps the permission and org jobs read. */
public final class PermTestData {
    private PermTestData() {
    }

    /** Saves one object from name/value pairs; a long[] value fills a multi-select base data field. */
    public static long save(String entity, Object... nameValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            String name = (String) nameValues[i];
            if (nameValues[i + 1] instanceof long[]) {
                for (long id : (long[]) nameValues[i + 1]) {
                    obj.getDynamicObjectCollection(name).addNew().set("fbasedataid", id);
                }
            } else {
                obj.set(name, nameValues[i + 1]);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return Long.parseLong(String.valueOf(obj.getPkValue()));
    }

    /** Grants the user values of one dimension on an entity of an app for the permission item. */
    public static void grant(String app, String entity, String permItem, String dim, boolean all, long value, boolean containSub) {
        save("hrcs_dimperm", "user", 1L, "app", app, "entity", entity, "permitem", permItem, "dim", dim,
                "allvalue", all, "value", value, "containsub", containSub, "otclassify", 1010L);
    }

    /** Empties the given SQL tables. */
    public static void clearTables(String... tables) {
        for (String table : tables) {
            DB.execute(new DBRoute("hr"), "DELETE FROM " + table);
        }
    }
}
