/*
 * Checks the data-fix utility that writes form metadata rows in the "sys" database route. It
 * covers adding the data-fix operations to an entity, checking for and deleting a single
 * operation, and replacing the import template with its locale and field rows. Results are read
 * back with raw SQL through the count helper.
 */
package kd.hr.hbp.business.util.hdtc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.util.hdtc.hrbm.datafix.DataFixFormPageDealUtil;
import kd.hr.hbp.business.util.hdtc.hrbm.datafix.DataFixFormPageDealUtil.DfImportTemplateField;

class DataFixFormPageDealUtilTest {
    /**
     * Returns the first column of the first row as an int, or 0 when there is no row; a NULL
     * aggregate also reads as 0 through getInt.
     */
    private static int count(String sql, Object... params) {
        return DB.query(DBRoute.of("sys"), sql, params, rs -> rs.next() ? rs.getInt(1) : 0);
    }

    @Test
    void addsChecksAndDeletesDataFixOperationsOnceEach() {
        HostSupport.start();
        // Removes earlier rows for test_person so the counts below begin from nothing.
        DB.execute(DBRoute.of("sys"), "DELETE FROM T_META_ENTITY WHERE FNUMBER = ?", new Object[]{"test_person"});

        DataFixFormPageDealUtil.checkAndAddDfOp("test_person");
        // The second call must not add more rows, because the count of type-13 rows is expected to
        // be exactly two afterwards.
        DataFixFormPageDealUtil.checkAndAddDfOp("test_person");

        assertEquals(2, count("SELECT COUNT(1) FROM T_META_ENTITY WHERE FNUMBER = ? AND FTYPE = 13", "test_person"));
        assertTrue(DataFixFormPageDealUtil.checkDfOpSingle("test_person", "importdata_df"));
        // FDATA is returned only when a row with a non-null FID exists, so a missing operation
        // ends up as null and fails the next assertion.
        String data = DB.query(DBRoute.of("sys"), "SELECT FDATA, FID FROM T_META_ENTITY WHERE FKEY = ?",
                new Object[]{"importdata_df"}, rs -> rs.next() && rs.getString(2) != null ? rs.getString(1) : null);
        assertNotNull(data);
        assertTrue(data.contains("DataFixBatchImportCommonPlugin"));

        // Deleting one operation must leave the other one in place.
        DataFixFormPageDealUtil.deleteDfOpInfoSingle("test_person", "batch_df");
        assertFalse(DataFixFormPageDealUtil.checkDfOpSingle("test_person", "batch_df"));
        assertTrue(DataFixFormPageDealUtil.checkDfOpSingle("test_person", "importdata_df"));
    }

    @Test
    void replacesTheImportTemplateWithItsLocaleAndFieldRows() {
        HostSupport.start();
        LocaleString name = new LocaleString("订正模板");
        // A default text plus the en_US text give the two locale rows counted below.
        name.put("en_US", "Fix template");
        List<DfImportTemplateField> fields = new ArrayList<>();
        for (String key : new String[]{"number", "name", "age"}) {
            DfImportTemplateField field = new DfImportTemplateField();
            field.setfFieldKey(key);
            field.setfIsImport("1");
            fields.add(field);
        }

        DataFixFormPageDealUtil.addDfImportTemplate("test_person", name, fields);
        // The second call with two fields replaces the template, so every count below reflects
        // that call only.
        DataFixFormPageDealUtil.addDfImportTemplate("test_person", name, fields.subList(0, 2));

        String where = " WHERE FID IN (SELECT FID FROM T_BAS_IMPORTTEMPLATE WHERE FNUMBER = ?)";
        // The template number is the entity number followed by "_df_IMPT_S", and only one header
        // row may exist for it.
        assertEquals(1, count("SELECT COUNT(1) FROM T_BAS_IMPORTTEMPLATE WHERE FNUMBER = ?", "test_person_df_IMPT_S"));
        assertEquals(2, count("SELECT COUNT(1) FROM T_BAS_IMPORTTEMPLATE_L" + where, "test_person_df_IMPT_S"));
        assertEquals(2, count("SELECT COUNT(1) FROM T_BAS_IMPORTTEMPLATEENTRY" + where, "test_person_df_IMPT_S"));
        // Across the whole entry table only two rows remain, so the three rows written by the
        // first call were removed.
        assertEquals(2, count("SELECT COUNT(1) FROM T_BAS_IMPORTTEMPLATEENTRY"));
        // The highest sequence number is 2 for the two remaining field rows.
        assertEquals(2, count("SELECT MAX(FSEQ) FROM T_BAS_IMPORTTEMPLATEENTRY"));
    }
}
