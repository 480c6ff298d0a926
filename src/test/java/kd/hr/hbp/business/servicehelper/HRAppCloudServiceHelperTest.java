/*
 * Checks how HRAppServiceHelper and HRCloudServiceHelper assemble HR apps and clouds from platform
 * tables. Bizapp rows carry a cloud, deploy status, type, visibility and master id. hbss_cloud_app
 * and hbss_cloud rows give the order, and perm_custompermserv rows name the permission services.
 * T_HRCS_HRCLOUD rows are read straight from the hr database route. The single test fills all
 * these tables and runs every query against the same data.
 */
package kd.hr.hbp.business.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.PermTestData;

class HRAppCloudServiceHelperTest {

    @BeforeEach
    void setUp() {
        HostSupport.start();
        // The table is emptied first, so only the rows inserted below by plain SQL are there.
        PermTestData.clearTables("T_HRCS_HRCLOUD");
    }

    /**
     * Saves a business app and returns its id as a string, the form the helpers return ids in.
     */
    private static String app(String number, long cloud, String deployStatus, String type, boolean visible, String masterId) {
        return String.valueOf(PermTestData.save("bos_devportal_bizapp", "number", number, "bizcloud", cloud,
                "deploystatus", deployStatus, "type", type, "visible", visible, "masterid", masterId));
    }

    @Test
    void hrAppsAndCloudsComeFromTheCloudOrderingAndTheDeployedApps() {
        long hrCloud = PermTestData.save("bos_devportal_bizcloud", "number", "HR");
        long sysCloud = PermTestData.save("bos_devportal_bizcloud", "number", "SYS");
        String core = app("hrcore", hrCloud, "2", "0", true, null);
        // coreExt, with type "1", visible false and core as its master, is the app treated as an
        // extension below.
        String coreExt = app("hrcore_ext", hrCloud, "2", "1", false, core);
        String draft = app("draft", sysCloud, "1", "0", true, null);
        String perm = app("perm", sysCloud, "2", "0", true, null);
        // The hbss_cloud_app indexes put perm (1) before core (2); getSortedHRAppIds follows this
        // order.
        PermTestData.save("hbss_cloud_app", "app", Long.parseLong(core), "index", 2);
        PermTestData.save("hbss_cloud_app", "app", Long.parseLong(perm), "index", 1);
        // Only core's service is the hrcs IHRCSDataPermissionService, so getCustPermServAppIds
        // returns core alone.
        PermTestData.save("perm_custompermserv", "app", core, "servapp", "hrcs", "servname", "IHRCSDataPermissionService");
        PermTestData.save("perm_custompermserv", "app", perm, "servapp", "bos", "servname", "IOtherService");

        // Unordered results are compared as sets; draft never appears, and the extension appears
        // only where extensions are included.
        assertEquals(new HashSet<>(Arrays.asList(core, perm)), HRAppServiceHelper.getAllHRAppIdsExceptExt());
        assertEquals(new HashSet<>(Arrays.asList(core, coreExt, perm)), HRAppServiceHelper.getAllHRAppIds());
        assertEquals(new HashSet<>(Arrays.asList(core, perm)), HRAppServiceHelper.getAllHRAppIds(true));
        assertEquals(new HashSet<>(Arrays.asList(core, coreExt)), HRAppServiceHelper.getAppIdsAndExcId(core));
        // the draft app is not deployed
        assertEquals(Arrays.asList(perm, core, coreExt), HRAppServiceHelper.getAPPByCloudIds(
                Arrays.asList(String.valueOf(sysCloud), String.valueOf(hrCloud))));
        // getAPPByCloudIds lists apps in the order of the cloud ids passed, SYS before HR above;
        // with SYS alone, draft still stays out.
        assertFalse(HRAppServiceHelper.getAPPByCloudIds(Collections.singletonList(String.valueOf(sysCloud))).contains(draft));
        assertEquals(Collections.singletonList(core), HRAppServiceHelper.getAppExceptExtByCloudIds(Collections.singletonList(String.valueOf(hrCloud))));
        assertEquals(Arrays.asList(perm, core), HRAppServiceHelper.getSortedHRAppIds());
        assertEquals(Collections.singleton(core), HRAppServiceHelper.getCustPermServAppIds());

        for (String cloud : new String[]{"HRCLOUD01", "HRCLOUD02"}) {
            // Cloud rows go into T_HRCS_HRCLOUD on the hr route by SQL; getAllHRCloudId returns
            // their FID values.
            DB.update(new DBRoute("hr"), "INSERT INTO T_HRCS_HRCLOUD (FID) VALUES (?)", new Object[]{cloud});
        }
        // The hbss_cloud indexes order HR (1) before SYS (2) for getAllHRCommonCloudIdsSort.
        PermTestData.save("hbss_cloud", "cloud", sysCloud, "index", 2);
        PermTestData.save("hbss_cloud", "cloud", hrCloud, "index", 1);
        assertEquals(new HashSet<>(Arrays.asList("HRCLOUD01", "HRCLOUD02")), HRCloudServiceHelper.getAllHRCloudId());
        assertEquals(Arrays.asList(String.valueOf(hrCloud), String.valueOf(sysCloud)), HRCloudServiceHelper.getAllHRCommonCloudIdsSort());
        assertEquals(2, HRCloudServiceHelper.getAllHRClouds().length);
        assertFalse(HRCloudServiceHelper.isMultiTenants());
        // With T_HRCS_HRCLOUD empty again, the in-string is the quoted, comma-joined list that the
        // assertion spells out.
        PermTestData.clearTables("T_HRCS_HRCLOUD");
        assertEquals("'','0QLCSO6KKZC9'", HRCloudServiceHelper.getAllHRAndSYSCloudIdInStr());
    }
}
