/*
 * Checks CertController against the licence service the test host starts: getCert gives one zero
 * total per RightEnum value, syncCert answers success with empty data for any map, and
 * getProductInfos is empty.
 */
package kd.hr.hbp.business.cert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.hr.hbp.business.HostSupport;

class CertControllerTest {
    @Test
    void answersFromTheRefusingLicenceService() {
        HostSupport.start();
        CertController controller = new CertController();

        Map<String, Integer> totals = controller.getCert().getData();
        assertEquals(RightEnum.values().length, totals.size());
        assertTrue(totals.values().stream().allMatch(total -> total == 0));

        Map<String, Integer> counts = new HashMap<>();
        // One right name and one that names no right; the answer stays the same.
        counts.put("AI_INTERVIEW_PK_STD", 5);
        counts.put("NO_SUCH_RIGHT", 3);
        CustomApiResult<String> synced = controller.syncCert(counts);
        assertTrue(synced.getStatus());
        assertEquals("", synced.getData());
        assertEquals("", controller.syncCert(new HashMap<>()).getData());

        assertTrue(controller.getProductInfos().getData().isEmpty());
    }
}
