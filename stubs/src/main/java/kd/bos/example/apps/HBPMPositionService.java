/*
 * Stand-in for the hbpm app's position service (IPositionService): positions are
 * hbpm_positionhrf7 in the store; a standard position lists the admin orgs it applies to in its
 * applicableorgentity rows, each maybe including the org's sub-orgs.
 */
package kd.bos.example.apps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;

public class HBPMPositionService {

    public static void register() {
        DispatchServiceHelper.registerService("hbpm", "IPositionService", new HBPMPositionService());
    }

    private static DynamicObject[] positions(QFilter filter) {
        return BusinessDataServiceHelper.load("hbpm_positionhrf7", "id", new QFilter[]{filter});
    }

    private static List<DynamicObject> refs(DynamicObject position, String mulBasedata) {
        return position.getDynamicObjectCollection(mulBasedata).stream()
                .map(row -> row.getDynamicObject("fbasedataid")).collect(Collectors.toList());
    }

    public HrApiResponse<List<DynamicObject>> queryPositionByIds(List<Long> ids, Object options) {
        return HrApiResponse.success(Arrays.asList(positions(new QFilter("id", "in", ids))));
    }

    /** Position id (as text) to its job levels, job grades and job. */
    public HrApiResponse<Map<String, Object>> queryJobLevelGradeRangeAndScmByPositionIds(List<Long> ids) {
        Map<String, Object> result = new HashMap<>();
        for (DynamicObject position : positions(new QFilter("id", "in", ids))) {
            Map<String, Object> info = new HashMap<>();
            info.put("jobLevelData", refs(position, "joblevels"));
            info.put("jobGradeData", refs(position, "jobgrades"));
            info.put("job", position.getLong("job_id"));
            result.put(String.valueOf(position.getPkValue()), info);
        }
        return HrApiResponse.success(result);
    }

    /**
     * The standard positions that apply to each admin org: listed for the org itself, or, when
     * includeSuperior, for an org above it whose row includes sub-orgs.
     */
    public HrApiResponse<List<Map<String, Object>>> queryStandardPositionByOrg(List<Long> orgIds, Date queryDate, Boolean includeSuperior) {
        DynamicObject[] standardPositions = positions(new QFilter("isstandardpos", "=", true));
        List<Map<String, Object>> result = new ArrayList<>();
        for (Long orgId : orgIds) {
            DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "haos_adminorg");
            List<DynamicObject> applicable = new ArrayList<>();
            for (DynamicObject position : standardPositions) {
                for (DynamicObject row : position.getDynamicObjectCollection("applicableorgentity")) {
                    DynamicObject applicableOrg = row.getDynamicObject("applicableorg");
                    boolean matches = applicableOrg != null && (orgId.equals(applicableOrg.getPkValue())
                            || includeSuperior && row.getBoolean("isincludesuborg") && org != null
                            && org.getString("structlongnumber").startsWith(applicableOrg.getString("structlongnumber") + "!"));
                    if (matches) {
                        applicable.add(position);
                        break;
                    }
                }
            }
            Map<String, Object> data = new HashMap<>();
            data.put("orgId", orgId);
            data.put("exist", org != null);
            data.put("standardPositions", applicable);
            result.add(data);
        }
        return HrApiResponse.success(result);
    }
}
