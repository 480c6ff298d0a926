/*
 * Stand-in for the host's temporary key table: a table of one FID column on the route's database,
 * filled with keys and dropped on close.
 */
package kd.bos.db.pktemptable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PKTempTable {
    private final DBRoute route;
    private final String name;

    PKTempTable(DBRoute route, String name, String columnType) {
        this.route = route;
        this.name = name;
        DB.execute(route, "CREATE TABLE " + name + " (FID " + columnType + ")");
    }

    public String getName() {
        return name;
    }

    /** Inserts each key as one row. */
    public void insert(Collection<?> keys) {
        List<Object[]> rows = new ArrayList<>();
        for (Object key : keys) {
            rows.add(new Object[]{key});
        }
        DB.executeBatch(route, "INSERT INTO " + name + " (FID) VALUES (?)", rows);
    }

    public void close() {
        DB.execute(route, "DROP TABLE IF EXISTS " + name);
    }
}
