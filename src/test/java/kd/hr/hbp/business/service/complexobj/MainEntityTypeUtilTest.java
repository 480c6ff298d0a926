/*
 * Checks that MainEntityTypeUtil resolves entity numbers against the test host started before each
 * test: a display name comes back for a known number, a repeated lookup returns the same instance,
 * an empty number gives null, and an unknown number raises a KDBizException with a fixed message.
 */
package kd.hr.hbp.business.service.complexobj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;

class MainEntityTypeUtilTest {

    @BeforeEach
    void setUp() {
        HostSupport.start();
    }

    @Test
    void loadsAndKeepsEntityTypes() {
        MainEntityTypeUtil util = new MainEntityTypeUtil();
        assertEquals("Employee", util.getEntityDisplayName("test_anobjemp"));
        // assertSame requires the second lookup to hand back the very object of the first, not an
        // equal copy.
        assertSame(util.getMainEntityType("test_anobjemp"), util.getMainEntityType("test_anobjemp"));
        assertEquals("t_test_dept", util.getMainEntityType("test_dept").getAlias());
        assertNull(util.getMainEntityType(""));

        KDBizException e = assertThrows(KDBizException.class, () -> util.getMainEntityType("test_nosuch"));
        assertEquals("test_nosuch entity type error.", e.getErrorCode().getMessage());
    }
}
