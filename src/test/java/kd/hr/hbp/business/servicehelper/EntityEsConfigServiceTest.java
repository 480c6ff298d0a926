/*
 * Exercises EntityEsConfigService, which keeps one release row per query entity with a status
 * string and a sync time. Each test starts the host, release saves rows built from
 * generateEmptyDynamicObject, and the test then reads those rows by entity name, changes their
 * status and checks the fields each update touches. The status strings come from
 * EnumQueryEntityReleaseStatus, and the assertions expect "0", "1" and "2" for NONE,
 * BATCH_IMPORTING and BATCH_IMPORTED.
 */
package kd.hr.hbp.business.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.common.enums.query.EnumQueryEntityReleaseStatus;

class EntityEsConfigServiceTest {

    @BeforeEach
    void setUp() {
        HostSupport.start();
    }

    private static void release(String queryEntity, String status) {
        DynamicObject row = EntityEsConfigService.generateEmptyDynamicObject();
        row.set("queryentity", queryEntity);
        row.set("status", status);
        EntityEsConfigService.saveOne(row);
    }

    @Test
    void readsAndUpdatesReleaseRows() {
        // Two other release rows are saved, so the lookups below must pick the right row by its
        // queryentity.
        release("test_personquery", EnumQueryEntityReleaseStatus.NONE.getStatus());
        release("test_otherquery", EnumQueryEntityReleaseStatus.NONE.getStatus());
        release("test_otherquery2", EnumQueryEntityReleaseStatus.BATCH_IMPORTED.getStatus());

        DynamicObject row = EntityEsConfigService.getEntityReleaseInfoByName("test_personquery");
        assertEquals("test_personquery", row.getString("queryentity"));
        assertTrue(EntityEsConfigService.existEntityRelease("test_personquery"));
        assertFalse(EntityEsConfigService.existEntityRelease("test_person"));

        // A status of "9" is not applied: the row still reads "0", the NONE status it was saved
        // with.
        EntityEsConfigService.updateEsReleaseStatus("test_personquery", "9");
        // getEntityReleaseInfoById is called with the entity name here as well.
        assertEquals("0", EntityEsConfigService.getEntityReleaseInfoById("test_personquery").getString("status"));
        EntityEsConfigService.updateEsReleaseStatus("test_personquery", EnumQueryEntityReleaseStatus.BATCH_IMPORTING.getStatus());
        row = EntityEsConfigService.getEntityReleaseInfoById("test_personquery");
        assertEquals("1", row.getString("status"));
        // The status update sets modifier to 1 and leaves essynctime unset; only esBatchImported
        // stamps a sync time below.
        assertEquals(1L, row.getLong("modifier"));
        assertNull(row.getDate("essynctime"));
        EntityEsConfigService.esBatchImported("test_personquery", EnumQueryEntityReleaseStatus.BATCH_IMPORTED.getStatus());
        row = EntityEsConfigService.getEntityReleaseInfoById("test_personquery");
        assertEquals("2", row.getString("status"));
        assertNotNull(row.getDate("essynctime"));

        // Asking by name for an entity without a release row throws KDBizException rather than
        // returning null.
        assertThrows(KDBizException.class, () -> EntityEsConfigService.getEntityReleaseInfoByName("test_nosuchquery"));
    }
}
