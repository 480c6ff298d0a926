/*
 * Stand-in for the host's ORM utility: every route runs on the H2 database here.
 */
package kd.bos.orm.impl;

import kd.bos.orm.sequence.DBType;

public class ORMUtil {
    public static DBType getDBType(String routeKey) {
        return DBType.H2;
    }
}
