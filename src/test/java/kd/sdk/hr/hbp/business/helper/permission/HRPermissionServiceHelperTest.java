/*
 * Tests the HR permission helper against permission rows that PermTestData saves. The first test
 * grants user 1 the admin org A on a position entity and checks data rules, record matching,
 * authorised orgs, dimension values and a property check. It also assigns and deletes a user role.
 * The second test covers the org tree, user counts, paged dimension values, the role list, copying
 * and deleting assignments, and creating a permission file. Each test saves its own data after
 * HostSupport starts.
 */
package kd.sdk.hr.hbp.business.helper.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.PermTestData;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.DimValueResult;
import kd.hr.hbp.common.model.OrgSubInfo;

class HRPermissionServiceHelperTest {
    /**
     * Position entity whose adminorg property carries the permission dimension in both tests.
     */
    private static final String ENTITY = "hbpm_positionhrf7";
    /**
     * Permission item passed unchanged to every permission call.
     */
    private static final String ITEM = "47150e89000000ac";

    @BeforeEach
    void setUp() {
        HostSupport.start();
    }

    @Test
    void dataBusinessDataAndManagementCallsReachTheirPermissionServices() {
        // Two admin orgs: A is granted, B is not.
        long orgA = PermTestData.save("haos_adminorg", "number", "A");
        long orgB = PermTestData.save("haos_adminorg", "number", "B");
        long p1 = PermTestData.save(ENTITY, "number", "P1", "adminorg", orgA);
        long p2 = PermTestData.save(ENTITY, "number", "P2", "adminorg", orgB);
        // P3 also sits under A, so two of the three positions fall inside the grant.
        PermTestData.save(ENTITY, "number", "P3", "adminorg", orgA);
        // Grants adminorg A on ENTITY and ITEM; the last flag shows up as isContainsSub in the
        // second test.
        PermTestData.grant("hbpm", ENTITY, ITEM, "adminorg", false, orgA, false);

        // data permission service
        QFilter rule = HRPermissionServiceHelper.getDataRule(1L, "hbpm", ENTITY, ITEM, new HashMap<>());
        // The returned filter limits the query to positions under A: P1 and P3.
        assertEquals(2, QueryServiceHelper.query(ENTITY, "id", new QFilter[]{rule}).size());
        // Matches only the records the given filter selects, P1 and P2, and reports for each
        // whether the rule allows it.
        Map<Object, Boolean> matched = HRPermissionServiceHelper.matchDataRule(1L, "hbpm", ENTITY, ITEM,
                new QFilter[]{new QFilter("number", "in", Arrays.asList("P1", "P2"))}, new HashMap<>());
        Map<Object, Boolean> expected = new LinkedHashMap<>();
        expected.put(p1, true);
        expected.put(p2, false);
        // Map equality ignores order, so the LinkedHashMap only sets the order in which entries
        // are listed.
        assertEquals(expected, matched);

        // business data permission service
        AuthorizedOrgResult orgs = HRPermissionServiceHelper.getUserAdminOrgs(1L, "hbpm", ENTITY, ITEM, "adminorg", null);
        assertFalse(orgs.isHasAllOrgPerm());
        assertEquals(Collections.singletonList(orgA), orgs.getHasPermOrgs());
        DimValueResult dim = HRPermissionServiceHelper.getEntityDimValue(1L, "hbpm", ENTITY, ITEM, "adminorg");
        assertEquals(Collections.singletonList(orgA), dim.getDimValues());
        // True only when the given adminorg value is one that user 1 holds.
        assertTrue(HRPermissionServiceHelper.hasDataPermByPropValues(1L, "hbpm", ENTITY, ITEM, Collections.singletonMap("adminorg", orgA)));
        assertFalse(HRPermissionServiceHelper.hasDataPermByPropValues(1L, "hbpm", ENTITY, ITEM, Collections.singletonMap("adminorg", orgB)));

        // permission management service; a role that does not exist is refused
        PermTestData.save("hrcs_role", "number", "HRBP");
        HrApiResponse assigned = HRPermissionServiceHelper.userAssignRole(7L, "HRBP", null, null, false, null, 1L);
        assertTrue(assigned.isSuccess());
        assertFalse(HRPermissionServiceHelper.userAssignRole(7L, "CEO", null, null, false, null, 1L).isSuccess());
        // The failed CEO assignment added no row, leaving one for user 7.
        assertEquals(1, QueryServiceHelper.query("hrcs_userrole", "id", new QFilter[]{new QFilter("user", "=", 7L)}).size());
        assertTrue(HRPermissionServiceHelper.deleteUserRole(7L, "HRBP").isSuccess());
        // The second delete fails because user 7 no longer holds HRBP.
        assertFalse(HRPermissionServiceHelper.deleteUserRole(7L, "HRBP").isSuccess());
    }

    /** The calls past those above answer from the orgs, dimension rows, roles and assignments the hrcs app keeps. */
    @Test
    void orgsDimensionRowsRolesAndAssignmentsAnswerTheOtherCalls() {
        // The structure number saved here comes back as the org's long struct number.
        long orgA = PermTestData.save("haos_adminorg", "number", "A", "structlongnumber", "01!02");
        // The grant's last flag is true here, which getUserAdminOrgsWithSub reports as
        // isContainsSub.
        PermTestData.grant("hbpm", ENTITY, ITEM, "adminorg", false, orgA, true);

        assertEquals(Collections.singletonList(orgA),
                HRPermissionServiceHelper.getUserAdminOrgsF7(1L, "hbpm", ENTITY, ITEM, "adminorg", null).getHasPermOrgs());
        OrgSubInfo org = HRPermissionServiceHelper.getUserAdminOrgsWithSub(1L, "hbpm", ENTITY, ITEM, "adminorg", null).getHasPermOrgsWithSub().get(0);
        assertEquals("01!02", org.getLongStructNumber());
        assertTrue(org.isContainsSub());
        // Only user 1 holds a grant on this entity and item.
        assertEquals(1, HRPermissionServiceHelper.getUserCount("hbpm", ENTITY, ITEM));
        // Page 1 with page size 10, keyed by user id; user 1's values are org A.
        assertEquals(Collections.singletonList(orgA),
                HRPermissionServiceHelper.getUserDimValue("hbpm", ENTITY, ITEM, "adminorg", 1, 10).get(1L).getDimValues());
        assertFalse(HRPermissionServiceHelper.isIgnoreEntityDataRule("hbpm", ENTITY));

        PermTestData.save("hrcs_role", "number", "HRBP", "enable", "1");
        PermTestData.save("hrcs_role", "number", "OLD", "enable", "0");
        // Of the two saved roles, only HRBP has enable "1", and one role is listed.
        assertEquals(1, ((List<?>) HRPermissionServiceHelper.getRoleList("1", "10", "1").getData()).size());
        // The assignment's data is the relation id, used below to delete by relation.
        Object relation = HRPermissionServiceHelper.userAssignRole(7L, "HRBP", null, null, false, null, 1L).getData();
        // Copies user 7's roles to user 8; the 0L arguments are not exercised further here.
        HRPermissionServiceHelper.copyUserRole(7L, 0L, 8L, 0L, null, null);
        assertEquals(1, QueryServiceHelper.query("hrcs_userrole", "id", new QFilter[]{new QFilter("user", "=", 8L)}).size());
        assertTrue(HRPermissionServiceHelper.deleteUserRoleByRelatId((Long) relation).isSuccess());
        // Deleting the same relation a second time fails, as it is already gone.
        assertFalse(HRPermissionServiceHelper.deleteUserRoleByRelatId((Long) relation).isSuccess());
        // Creates a permission file for user 8 under org A with a localized name, which yields one
        // hrcs_permfile row.
        assertTrue(HRPermissionServiceHelper.createPermFile(8L, orgA, new LocaleString("HR file")).isSuccess());
        assertEquals(1, QueryServiceHelper.query("hrcs_permfile", "id", new QFilter[]{new QFilter("user", "=", 8L)}).size());
    }
}
