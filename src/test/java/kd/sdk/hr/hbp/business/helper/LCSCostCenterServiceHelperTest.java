/*
 * Tests batch saving of cost centres through a parameter map. setUp saves one admin org, and every
 * row built by costCenter() points at it. The test sends three rows, two of which share the number
 * CC1. It then checks the per-row result: the batch fails overall, yet the two other rows are
 * saved and linked to the org.
 */
package kd.sdk.hr.hbp.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.hr.hbp.business.helper.lcs.LCSCostCenterServiceHelper;

class LCSCostCenterServiceHelperTest {
    /**
     * Primary key of the saved org; every cost-centre row passes it under "orgId".
     */
    private Object orgId;

    @BeforeEach
    void setUp() {
        HostSupport.start();
        HRBaseServiceHelper orgs = new HRBaseServiceHelper("bos_org");
        DynamicObject org = orgs.generateEmptyDynamicObject();
        org.set("number", "ORG1");
        org.set("name", "Head office");
        orgs.saveOne(org);
        orgId = org.getPkValue();
    }

    /**
     * Builds one row of the costCenters list; only number and name vary between rows.
     */
    private Map<String, Object> costCenter(String number, String name) {
        Map<String, Object> costCenter = new HashMap<>();
        costCenter.put("number", number);
        costCenter.put("name", name);
        costCenter.put("orgId", orgId);
        return costCenter;
    }

    @SuppressWarnings("unchecked")
    @Test
    void savesCostCentersAndRefusesATakenNumber() {
        Map<String, Object> param = new HashMap<>();
        // The third row repeats CC1 from the first row in the same batch.
        param.put("costCenters", Arrays.asList(costCenter("CC1", "Sales"), costCenter("CC2", "R&D"), costCenter("CC1", "Sales again")));
        Map<String, Object> result = LCSCostCenterServiceHelper.saveCostCenters(param);

        // success is false once any row is refused, even though the other rows are saved.
        assertEquals(false, result.get("success"));
        // ids lists only the rows that were saved: 3 sent minus 1 refused gives 2.
        assertEquals(2, ((List<Object>) result.get("ids")).size());
        List<Map<String, Object>> errors = (List<Map<String, Object>>) result.get("errors");
        assertEquals(1, errors.size());
        // Each error entry carries the number of the refused row.
        assertEquals("CC1", errors.get(0).get("number"));
        // Reloads the saved rows by the returned ids to check what was stored.
        DynamicObject[] saved = new HRBaseServiceHelper("lcs_costcenter").loadDynamicObjectArray(
                ((List<Object>) result.get("ids")).toArray());
        assertEquals(2, saved.length);
        // The orgId given as a plain value is stored as the base-data reference "org", so the
        // org's name can be read through it.
        assertEquals("Head office", saved[0].getDynamicObject("org").getString("name"));
    }
}
