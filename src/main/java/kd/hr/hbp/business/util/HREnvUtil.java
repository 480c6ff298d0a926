/*
 * Tells which HR data schema is present by checking the "hr" database route for a marker table,
 * and logs every answer. The two checks are independent, so both can return true.
 */
package kd.hr.hbp.business.util;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class HREnvUtil {

    private static final Log LOGGER = LogFactory.getLog(HREnvUtil.class);

    public HREnvUtil() {
    }

    public static boolean isHrOldEnv() {
        String tableName = "t_hrpi_ermanfile";
        // Each call queries the database again, and the result is not cached.
        if (DB.exitsTable(new DBRoute("hr"), tableName)) {
            LOGGER.info("HREnvUtil isHrOldEnv() return true.");
            return true;
        }
        LOGGER.info("HREnvUtil isHrOldEnv() return false.");
        return false;
    }

    public static boolean isHrProEnv() {
        if (DB.exitsTable(new DBRoute("hr"), "t_hrpi_assignment")) {
            LOGGER.info("HREnvUtil isHrProEnv() return true.");
            return true;
        }
        LOGGER.info("HREnvUtil isHrProEnv() return false.");
        return false;
    }
}
