/*
 * Runs the origin-status upgrade against scratch tables and a standard-data JSON stored under id
 * 901. Every row starts with status "9". After the run, a preset row whose name, localized name
 * and org list all equal the standard data gets "0", and a preset row that differs gets "1". Rows
 * with no standard entry, and rows not marked preset, keep "9". A table named in the JSON that
 * does not exist is reported at the end of the returned log.
 */
package kd.hr.hbp.business.service.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.HostSupport;

class BaseDataOriStatusUpgradeServiceTest {
    private static final DBRoute HR = DBRoute.of("hr");

    /**
     * Executes one statement on the hr route with positional parameters.
     */
    private static void sql(String sql, Object... params) {
        DB.execute(HR, sql, params);
    }

    /**
     * Reads one row's status, or null when the id is absent.
     */
    private static String oriStatus(long fid) {
        return DB.query(HR, "SELECT FORISTATUS FROM T_TEST_BDUP WHERE FID = ?", new Object[]{fid},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    @Test
    void marksPresetRowsByComparingWithStandardData() {
        HostSupport.start();
        // Drops and recreates the scratch tables so every run starts from the same rows.
        sql("DROP TABLE IF EXISTS T_TEST_BDUP");
        sql("DROP TABLE IF EXISTS T_TEST_BDUP_L");
        sql("DROP TABLE IF EXISTS T_TEST_BDUP_ORG");
        sql("CREATE TABLE T_TEST_BDUP (FID BIGINT, FNUMBER VARCHAR(50), FNAME VARCHAR(50), FISSYSPRESET CHAR(1), FORISTATUS CHAR(1))");
        sql("CREATE TABLE T_TEST_BDUP_L (FID BIGINT, FLOCALEID VARCHAR(10), FNAME VARCHAR(50))");
        sql("CREATE TABLE T_TEST_BDUP_ORG (FID BIGINT, FBASEDATAID BIGINT)");
        // Columns are id, number, name and preset flag; every row starts at status "9" so that
        // rows left untouched stay visible.
        Object[][] rows = {{1, "A", "old", "1"}, {2, "B", "Bee", "1"}, {3, "C", "Cee", "1"}, {4, "D", "Dee", "1"}, {5, "E", "Eee", "0"}};
        for (Object[] row : rows) {
            sql("INSERT INTO T_TEST_BDUP VALUES (?, ?, ?, ?, '9')", row);
        }
        // Row 1's base-table name is "old", but its zh_CN name equals the standard value "Ay".
        sql("INSERT INTO T_TEST_BDUP_L VALUES (1, 'zh_CN', 'Ay'), (1, 'en_US', 'other')");
        // Row 1 has orgs 20 and 10, which match the standard "10,20" in a different order; row 3
        // has 10 and 30 against the standard "10,40".
        sql("INSERT INTO T_TEST_BDUP_ORG VALUES (1, 20), (1, 10), (3, 10), (3, 30)");
        String json = "[{\"TABLE_NAME\":\"T_TEST_BDUP\",\"TABLE_FIELDS\":\"FID,FNUMBER,FNAME\","
                + "\"MULLANG_TABLE_FIELDS\":\"FNAME\",\"DATALIST\":[\"1,A,Ay\",\"2,B,Changed\",\"3,C,Cee\",\"5,E,Eee\"],"
                + "\"MUL_TABLE_DATA\":[\"T_TEST_BDUP_ORG\"],\"T_TEST_BDUP_ORG\":{\"1\":\"10,20\",\"3\":\"10,40\"}},"
                + "{\"TABLE_NAME\":\"T_TEST_MISSING\",\"TABLE_FIELDS\":\"FID\",\"DATALIST\":[]}]";
        // Replaces any earlier standard data stored under id 901.
        sql("DELETE FROM T_HBSS_ORIUPCOMPDATA WHERE FID = 901");
        sql("INSERT INTO T_HBSS_ORIUPCOMPDATA VALUES (901, ?)", json);

        String log = new BaseDataOriStatusUpgradeService().upgrade("hr", 901L);

        // Row 1 matches on every field, row 2 differs in name and row 3 in orgs; row 4 has no
        // standard entry, and row 5 is not preset.
        assertEquals("0", oriStatus(1));
        assertEquals("1", oriStatus(2));
        assertEquals("1", oriStatus(3));
        assertEquals("9", oriStatus(4));
        assertEquals("9", oriStatus(5));
        assertTrue(log.contains("foristatus->1"), log);
        assertTrue(log.endsWith("table T_TEST_MISSING not exists"), log);
    }

    @Test
    void refusesAnUnknownStandardDataId() {
        HostSupport.start();
        // No standard data is stored under 404, so the upgrade refuses with KDBizException.
        assertThrows(KDBizException.class, () -> new BaseDataOriStatusUpgradeService().upgrade("hr", 404L));
    }
}
