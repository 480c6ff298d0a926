/*
 * Resolves a multi-select base-data filter to owner ids and renders it as SQL. setUp fills a link
 * table on the hbp route that maps owners (FID) to base data (FBASEDATAID). HRMulBaseDataQuery
 * turns an operator and the chosen ids {1,2} into the owner ids. QFilterUtilHR.toQFilterString
 * writes those ids inline, or, once a size threshold is reached, through a temp table that the
 * caller must close.
 */
package kd.hr.hbp.business.service.query.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.PKTempTable;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.service.query.model.mulbasedata.HRMulBaseDataQueryInfo;

/** A multi-select base-data filter of a list query resolved to owner ids and rendered as SQL. */
class MulBaseDataFilterTest {

    private static final DBRoute ROUTE = new DBRoute("hbp");

    @BeforeEach
    void setUp() {
        HostSupport.start();
        DB.execute(ROUTE, "DROP TABLE IF EXISTS t_test_mulbd");
        DB.execute(ROUTE, "CREATE TABLE t_test_mulbd (FPKID BIGINT, FID BIGINT, FBASEDATAID BIGINT)");
        List<Object[]> rows = new ArrayList<>();
        // owner 10 -> {1}, owner 20 -> {1,4}, owner 30 -> {4}, owner 40 -> {2}
        rows.add(new Object[]{1L, 10L, 1L});
        rows.add(new Object[]{2L, 20L, 1L});
        rows.add(new Object[]{3L, 20L, 4L});
        rows.add(new Object[]{4L, 30L, 4L});
        rows.add(new Object[]{5L, 40L, 2L});
        DB.executeBatch(ROUTE, "INSERT INTO t_test_mulbd (FPKID, FID, FBASEDATAID) VALUES (?, ?, ?)", rows);
    }

    @Test
    void mulBaseDataFilterSelectsOwnersAndRendersWithTempTable() {
        // Ids 1 and 2 are the chosen base data. The filters on x below only carry the operator;
        // their value is null.
        HRMulBaseDataQueryInfo info = new HRMulBaseDataQueryInfo("hbp", "t_test_mulbd", "FID", true,
                new ArrayList<>(Arrays.asList(1L, 2L)), true);
        // "in": owners linked to any of {1,2}; "not like": owners whose links all fall in {1,2}
        QFilter in = new QFilter("id", "in", HRMulBaseDataQuery.getHRMulBaseBaseDataFilterInfo(info, new QFilter("x", "in", null)));
        QFilter only = new QFilter("id", "in", HRMulBaseDataQuery.getHRMulBaseBaseDataFilterInfo(info, new QFilter("x", "not like", null)));
        // For "in", owner 10 has 1, 20 has 1 and 40 has 2, while 30 has only 4. For "not like", 20
        // also links to 4, so only 10 and 40 remain.
        assertEquals(Arrays.asList(10L, 20L, 40L), sorted(ids(HRMulBaseDataQuery.reAssembleMulBaseDataQFilter("bos_org", in))));
        assertEquals(Arrays.asList(10L, 40L), sorted(ids(HRMulBaseDataQuery.reAssembleMulBaseDataQFilter("bos_org", only))));

        // At the threshold the owner ids go into a temp table that the caller closes.
        Map<String, PKTempTable> tmpTables = new HashMap<>();
        // The last argument, 3, is the threshold. The three "in" ids reach it, so they go to a
        // temp table, which is recorded in tmpTables.
        String sql = QFilterUtilHR.toQFilterString(in, true, true, tmpTables, ROUTE, 3);
        assertEquals(1, tmpTables.size());
        PKTempTable table = tmpTables.values().iterator().next();
        assertEquals("id in ( (SELECT FID FROM " + table.getName() + ") )", sql);
        // substring(3) drops "id ", so the clause filters the link table. It keeps FIDs 10, 20 and
        // 40: three distinct ids.
        assertEquals(3, (int) DB.query(ROUTE, "SELECT COUNT(DISTINCT FID) FROM t_test_mulbd WHERE FID " + sql.substring(3), rs -> {
            rs.next();
            return rs.getInt(1);
        }));
        // The table is handed back through tmpTables, so closing it is left to the caller.
        table.close();
        // Below it the ids are written inline, each once.
        String inline = QFilterUtilHR.toQFilterString(only, true, true, new HashMap<>(), ROUTE, 3);
        assertTrue(inline.equals("id in (10,40)") || inline.equals("id in (40,10)"), inline);
    }

    private static List<Object> ids(QFilter filter) {
        return ((HRMulBaseDataQueryFilterInfo) filter.getValue()).getIdList();
    }

    private static List<Object> sorted(List<Object> ids) {
        // The TreeSet sorts the ids and drops repeats, so the compare ignores order.
        return new ArrayList<>(new java.util.TreeSet<>(ids));
    }
}
