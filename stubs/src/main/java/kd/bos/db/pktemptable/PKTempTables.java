/*
 * Stand-in for the host's factory of temporary key tables: each call makes a new uniquely named table.
 */
package kd.bos.db.pktemptable;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.db.DBRoute;

public class PKTempTables {
    private static final AtomicLong SEQ = new AtomicLong();

    public static PKTempTable createPKLong(DBRoute route) {
        return new PKTempTable(route, "TK_PK_LONG_" + SEQ.incrementAndGet(), "BIGINT");
    }

    public static PKTempTable createPKBigString(DBRoute route) {
        return new PKTempTable(route, "TK_PK_STR_" + SEQ.incrementAndGet(), "VARCHAR(255)");
    }
}
