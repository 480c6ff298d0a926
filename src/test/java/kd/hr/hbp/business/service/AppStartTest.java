/*
 * Starts the host without the old HR table and checks that the hr domain is registered and that
 * the old-environment guard reports false; after the test creates that table, the guard must
 * report true.
 */
package kd.hr.hbp.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.example.ExampleHost;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.util.HREnvUtil;

class AppStartTest {
    @Test
    void startGoesOnWithoutTheOldHrTableAndTheGuardSeesIt() {
        HostSupport.start();
        assertEquals("hr", ExampleHost.DOMAINS.get("hr").domainName());
        assertFalse(HREnvUtil.isHrOldEnv());

        DB.execute(new DBRoute("hr"), "CREATE TABLE t_hrpi_ermanfile (fid BIGINT)");
        try {
            assertTrue(HREnvUtil.isHrOldEnv());
        } finally {
            DB.execute(new DBRoute("hr"), "DROP TABLE t_hrpi_ermanfile");
        }
    }
}
