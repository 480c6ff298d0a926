/*
 * Tests HRAdminService.isHrAdmin for the current user, user 1, built from saved admin schemes,
 * admin groups and user-to-group memberships. A membership counts when its group belongs to an
 * enabled scheme and carries HR_DOMAIN, or when the group is the one saved with the fixed id
 * 1393280986623636480.
 */
package kd.hr.hbp.business.service.perm;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.PermTestData;

class HRAdminServiceTest {
    /**
     * The domain id the HR group is saved with. The finance group's domain 77 must not count.
     */
    private static final long HR_DOMAIN = 1386267129346523136L;

    @BeforeEach
    void setUp() {
        HostSupport.start();
    }

    @Test
    void aUserIsHrAdminThroughAnHrDomainGroupOfTheEnabledSchemeOrTheFixedGroup() {
        // S1 is enabled and S0 is disabled; groups are attached to S1.
        long scheme = PermTestData.save("perm_adminscheme", "number", "S1", "enable", "1");
        PermTestData.save("perm_adminscheme", "number", "S0", "enable", "0");
        long financeGroup = PermTestData.save("perm_admingroup", "number", "FI", "adminscheme", scheme, "isdomain", true, "domain", 77L);
        long hrGroup = PermTestData.save("perm_admingroup", "number", "HR", "adminscheme", scheme, "isdomain", true, "domain", HR_DOMAIN);
        // The group with the fixed id, saved without a domain.
        PermTestData.save("perm_admingroup", "id", 1393280986623636480L, "number", "SUPER", "adminscheme", scheme);
        // User 2's membership must not make user 1 an admin.
        PermTestData.save("perm_useradmingroup", "user", 2L, "usergroup", hrGroup);

        // the current user (1) only administers a finance domain: refused
        PermTestData.save("perm_useradmingroup", "user", 1L, "usergroup", financeGroup);
        assertFalse(HRAdminService.isHrAdmin());

        long membership = PermTestData.save("perm_useradmingroup", "user", 1L, "usergroup", hrGroup);
        assertTrue(HRAdminService.isHrAdmin());

        // With the HR membership deleted, the fixed group alone must still grant admin.
        DeleteServiceHelper.delete("perm_useradmingroup", new QFilter[]{new QFilter("id", "=", membership)});
        PermTestData.save("perm_useradmingroup", "user", 1L, "usergroup", 1393280986623636480L);
        assertTrue(HRAdminService.isHrAdmin());
    }

    @Test
    void withoutAnEnabledSchemeOnlyTheFixedGroupMakesAnHrAdmin() {
        // With only a disabled scheme and no groups, the user is not an admin.
        PermTestData.save("perm_adminscheme", "number", "S0", "enable", "0");
        assertFalse(HRAdminService.isHrAdmin());

        // Here the fixed group has no scheme at all and still grants admin.
        PermTestData.save("perm_admingroup", "id", 1393280986623636480L, "number", "SUPER");
        PermTestData.save("perm_useradmingroup", "user", 1L, "usergroup", 1393280986623636480L);
        assertTrue(HRAdminService.isHrAdmin());
    }
}
