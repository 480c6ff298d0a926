/* Stand-in for the host's licence service. It always refuses: no licences, no products, every update refused. */
package kd.bos.servicehelper.license;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LicenseServiceHelper {
    public static int getTotalNumber(long groupId) {
        return 0;
    }

    public static boolean updateLicGroupAssignCount(Map<Long, Integer> groupAssignCount) {
        return false;
    }

    public static List<Map<String, String>> getProductInfos() {
        return new ArrayList<>();
    }
}
