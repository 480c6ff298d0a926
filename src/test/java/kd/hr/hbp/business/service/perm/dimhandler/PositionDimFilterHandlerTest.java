/*
 * Tests how PositionDimFilterHandler widens an admin-org data-permission filter on positions. On
 * import, standard positions whose applicable org falls within the permitted orgs pass the filter
 * too. Any other caller only stores its parameters in the cache and leaves the filter untouched.
 * setUp empties the two tables the helpers fill with direct SQL, then creates orgs A and B as
 * siblings under "000001". Each org and standard position is saved both as an entity and as a row
 * in its table.
 */
package kd.hr.hbp.business.service.perm.dimhandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.PermTestData;

class PositionDimFilterHandlerTest {
    private long orgA;
    private long orgB;

    @BeforeEach
    void setUp() {
        HostSupport.start();
        PermTestData.clearTables("t_hbpm_standposentry", "t_haos_adminorg");
        orgA = adminOrg("A", "000001!000002");
        orgB = adminOrg("B", "000001!000003");
    }

    /**
     * Saves the org entity, then inserts a row with the same id, struct long number and
     * current-version flag "1" into t_haos_adminorg.
     */
    private static long adminOrg(String number, String structLongNumber) {
        long org = PermTestData.save("haos_adminorg", "number", number, "structlongnumber", structLongNumber, "iscurrentversion", "1");
        DB.update(new DBRoute("hr"), "INSERT INTO t_haos_adminorg (fid, fstructlongnumber, fiscurrentversion) VALUES (?, ?, '1')",
                new Object[]{org, structLongNumber});
        return org;
    }

    private long standardPosition(String number, long applicableOrg) {
        return standardPosition(number, applicableOrg, "0");
    }

    /**
     * Saves a standard position with one applicable-org entry, then mirrors that entry into
     * t_hbpm_standposentry with the entry id, position id, org and include-sub flag. The
     * two-argument form passes "0", meaning the org alone.
     */
    private long standardPosition(String number, long applicableOrg, String includeSubOrg) {
        DynamicObject position = BusinessDataServiceHelper.newDynamicObject("hbpm_positionhrf7");
        position.set("number", number);
        position.set("isstandardpos", true);
        DynamicObject entry = position.getDynamicObjectCollection("applicableorgentity").addNew();
        entry.set("applicableorg", applicableOrg);
        SaveServiceHelper.save(new DynamicObject[]{position});
        DB.update(new DBRoute("hr"), "INSERT INTO t_hbpm_standposentry (fentryid, fid, fadminorgid, fisincludesuborg) VALUES (?, ?, ?, ?)",
                new Object[]{entry.getPkValue(), position.getPkValue(), applicableOrg, includeSubOrg});
        return (Long) position.getPkValue();
    }

    /**
     * The caller function decides the behaviour; the other three keys name the entity, the
     * dimension and the app.
     */
    private static Map<String, Object> customParam(String callerFunc) {
        Map<String, Object> param = new HashMap<>();
        param.put("hr_dataperm_caller_func", callerFunc);
        param.put("hr_dataperm_entity_number", "hbpm_positionhrf7");
        param.put("hr_dataperm_dimmap_key", "adminorg");
        param.put("hr_dataperm_app_id", "hbpm");
        return param;
    }

    @Test
    void onImportStandardPositionsOfPermittedOrgsPassTheAdminOrgCondition() {
        // P1 and P2 are ordinary positions in A and B; S1 and S2 are standard positions for A and
        // B. Only org A is granted.
        long inOrgA = PermTestData.save("hbpm_positionhrf7", "number", "P1", "adminorg", orgA, "isstandardpos", false);
        PermTestData.save("hbpm_positionhrf7", "number", "P2", "adminorg", orgB, "isstandardpos", false);
        long stdOfA = standardPosition("S1", orgA);
        standardPosition("S2", orgB);
        PermTestData.grant("hbpm", "hbpm_positionhrf7", "47150e89000000ac", "adminorg", false, orgA, false);

        QFilter filter = new QFilter("adminorg", "in", Arrays.asList(orgA));
        QFilter handled = new PositionDimFilterHandler().handleQFilter(filter, customParam("import"));

        // The handler returns the same filter object it was given.
        assertSame(filter, handled);
        Set<Long> visible = Arrays.stream(BusinessDataServiceHelper.load("hbpm_positionhrf7", "id", new QFilter[]{handled}))
                .map(p -> (Long) p.getPkValue()).collect(Collectors.toSet());
        // P1 passes by its admin org and S1 through its applicable org A. P2 and S2, both tied to
        // B, are left out.
        assertEquals(new HashSet<>(Arrays.asList(inOrgA, stdOfA)), visible);
    }

    @Test
    void aStandardPositionForAnOrgWithItsSubOrgsReachesItsDescendantsOnly() {
        // D ("000002!000001!000002") lies under E ("000002!000001"). S3 applies to E with its
        // sub-orgs, so it reaches D. S4 applies to A ("000001!000002") with sub-orgs, but that
        // string only ends D's number and does not start it, so S4 is left out.
        long permitted = adminOrg("D", "000002!000001!000002");
        long ofParent = standardPosition("S3", adminOrg("E", "000002!000001"), "1");
        standardPosition("S4", orgA, "1");
        PermTestData.grant("hbpm", "hbpm_positionhrf7", "47150e89000000ac", "adminorg", false, permitted, false);

        QFilter filter = new QFilter("adminorg", "in", Arrays.asList(permitted));
        QFilter handled = new PositionDimFilterHandler().handleQFilter(filter, customParam("import"));

        Set<Long> visible = Arrays.stream(BusinessDataServiceHelper.load("hbpm_positionhrf7", "id", new QFilter[]{handled}))
                .map(p -> (Long) p.getPkValue()).collect(Collectors.toSet());
        assertEquals(new HashSet<>(Arrays.asList(ofParent)), visible);
    }

    @Test
    void anotherCallerOnlyCachesItsParametersAndKeepsTheFilter() {
        // The filter's text is captured before the call so any change to it would show.
        QFilter filter = new QFilter("adminorg", "in", Arrays.asList(orgA));
        String before = filter.toString();

        QFilter handled = new PositionDimFilterHandler().handleQFilter(filter, customParam("list"));

        assertEquals(before, handled.toString());
        // The parameters are stored as JSON under the entity number as key.
        String cached = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache().get("hbpm_positionhrf7");
        assertEquals("list", com.alibaba.fastjson.JSON.parseObject(cached).getString("hr_dataperm_caller_func"));
    }
}
