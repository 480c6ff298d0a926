/*
 * Stand-in for the hrcs app's permission services (IHRCSDataPermissionService,
 * IHRCSBizDataPermissionService, IHRCSPermManageService). A user's data permission is the rows of
 * hrcs_dimperm in the store: per app, entity, permission item and dimension (a dimension number
 * or the entity's property key), either all values or the listed values, each maybe with its
 * sub-orgs and with its org-team classify. Roles are hrcs_role, assignments hrcs_userrole.
 */
package kd.bos.example.apps;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.model.DimValueResult;
import kd.hr.hbp.common.model.DimValueResultWithSub;
import kd.hr.hbp.common.model.DimValueSubInfo;

public class HRCSPermissionServices {

    /** Registers the three services of the hrcs app. */
    public static void register() {
        HRCSPermissionServices services = new HRCSPermissionServices();
        DispatchServiceHelper.registerService("hrcs", "IHRCSDataPermissionService", services);
        DispatchServiceHelper.registerService("hrcs", "IHRCSBizDataPermissionService", services);
        DispatchServiceHelper.registerService("hrcs", "IHRCSPermManageService", services);
    }

    private static DynamicObjectCollection rows(Long userId, String appId, String entityNumber, String permItemId, String dim) {
        QFilter filter = new QFilter("user", "=", userId).and("app", "=", appId).and("entity", "=", entityNumber)
                .and("permitem", "=", permItemId);
        if (dim != null) {
            filter.and("dim", "=", dim);
        }
        return QueryServiceHelper.query("hrcs_dimperm", "dim,allvalue,value,containsub,otclassify", new QFilter[]{filter});
    }

    private static boolean isAll(DynamicObjectCollection rows) {
        return rows.stream().anyMatch(row -> row.getBoolean("allvalue"));
    }

    /** Each permitted dimension (a property key) becomes "key in values"; all values set no condition; no rows, no data. */
    public QFilter getDataRule(Long userId, String appId, String entityNumber, String permItemId, Map<String, Object> customParam) {
        DynamicObjectCollection rows = rows(userId, appId, entityNumber, permItemId, null);
        if (rows.isEmpty()) {
            return new QFilter("1", "!=", 1);
        }
        Set<String> dims = new LinkedHashSet<>();
        rows.forEach(row -> dims.add(row.getString("dim")));
        QFilter rule = null;
        for (String dim : dims) {
            DynamicObjectCollection dimRows = rows(userId, appId, entityNumber, permItemId, dim);
            if (isAll(dimRows)) {
                continue;
            }
            List<Long> values = new ArrayList<>();
            dimRows.forEach(row -> values.add(row.getLong("value")));
            QFilter dimFilter = new QFilter(dim, "in", values);
            rule = rule == null ? dimFilter : rule.and(dimFilter);
        }
        return rule;
    }

    /** For each object the filters select, whether the user's data rule admits it. */
    public Map<Object, Boolean> matchDataRule(Long userId, String appId, String entityNumber, String permItemId,
                                              QFilter[] qFilters, Map<String, Object> customParam) {
        Map<Object, Boolean> result = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entityNumber, "id", qFilters)) {
            result.put(row.get("id"), false);
        }
        QFilter rule = getDataRule(userId, appId, entityNumber, permItemId, customParam);
        List<QFilter> filters = new ArrayList<>();
        if (qFilters != null) {
            for (QFilter filter : qFilters) {
                filters.add(filter);
            }
        }
        filters.add(rule);
        for (DynamicObject row : QueryServiceHelper.query(entityNumber, "id", filters.toArray(new QFilter[0]))) {
            result.put(row.get("id"), true);
        }
        return result;
    }

    /** Permitted org teams of a property: all, or the values grouped by org-team classify. */
    public AuthorizedOrgTeamResult getAuthorizedOrgTeamsF7(Long userId, String appId, String entityNumber, String permItemId, String propKey) {
        DynamicObjectCollection rows = rows(userId, appId, entityNumber, permItemId, propKey);
        AuthorizedOrgTeamResult result = new AuthorizedOrgTeamResult(isAll(rows));
        Map<Long, List<Long>> teams = new HashMap<>();
        if (!result.isHasAllOrgPerm()) {
            rows.forEach(row -> teams.computeIfAbsent(row.getLong("otclassify"), k -> new ArrayList<>()).add(row.getLong("value")));
        }
        result.setHasPermOrgTeamMap(teams);
        return result;
    }

    public AuthorizedOrgResult getUserAdminOrgs(Long userId, String appId, String entityNumber, String permItemId,
                                                String propKey, Map<String, Object> customParam) {
        DynamicObjectCollection rows = rows(userId, appId, entityNumber, permItemId, propKey);
        List<Long> orgIds = new ArrayList<>();
        rows.forEach(row -> orgIds.add(row.getLong("value")));
        return isAll(rows) ? new AuthorizedOrgResult(true, new ArrayList<>()) : new AuthorizedOrgResult(false, orgIds);
    }

    public DimValueResult getEntityDimValue(Long userId, String appId, String entityNumber, String permItemId, String dimNumber) {
        DynamicObjectCollection rows = rows(userId, appId, entityNumber, permItemId, dimNumber);
        List<Object> values = new ArrayList<>();
        if (!isAll(rows)) {
            rows.forEach(row -> values.add(row.getLong("value")));
        }
        return new DimValueResult(isAll(rows), values);
    }

    public DimValueResultWithSub getEntityDimValueWithSub(Long userId, String appId, String entityNumber, String permItemId, String dimNumber) {
        DynamicObjectCollection rows = rows(userId, appId, entityNumber, permItemId, dimNumber);
        List<DimValueSubInfo> values = new ArrayList<>();
        if (!isAll(rows)) {
            rows.forEach(row -> values.add(new DimValueSubInfo(row.getString("value"), row.getBoolean("containsub"))));
        }
        return new DimValueResultWithSub(isAll(rows), values);
    }

    /** True when every given property value is permitted on that property's dimension. */
    public boolean hasDataPermByPropValues(Long userId, String appId, String entityNumber, String permItemId, Map<String, Object> propValueMap) {
        for (Map.Entry<String, Object> entry : propValueMap.entrySet()) {
            DynamicObjectCollection rows = rows(userId, appId, entityNumber, permItemId, entry.getKey());
            boolean permitted = isAll(rows) || rows.stream()
                    .anyMatch(row -> String.valueOf(row.getLong("value")).equals(String.valueOf(entry.getValue())));
            if (!permitted) {
                return false;
            }
        }
        return true;
    }

    /** Assigns an existing role to a user for the given period. */
    public HrApiResponse<Object> userAssignRole(Long userId, String roleNumber, Date validStart, Date validEnd, Boolean isCustomData,
                                                Map<Long, Object> bucaPermData, Long creatorId) {
        DynamicObject role = BusinessDataServiceHelper.loadSingle("hrcs_role", "id", new QFilter[]{new QFilter("number", "=", roleNumber)});
        if (role == null) {
            return HrApiResponse.fail("404", "role " + roleNumber + " does not exist");
        }
        DynamicObject assignment = BusinessDataServiceHelper.newDynamicObject("hrcs_userrole");
        assignment.set("user", userId);
        assignment.set("role", role.getPkValue());
        assignment.set("validstart", validStart);
        assignment.set("validend", validEnd);
        assignment.set("customdata", isCustomData);
        assignment.set("creator", creatorId);
        SaveServiceHelper.save(new DynamicObject[]{assignment});
        return HrApiResponse.success(assignment.getPkValue());
    }

    /** Removes the user's assignments of the role; fails when there is none. */
    public HrApiResponse<Object> deleteUserRole(Long userId, String roleNumber) {
        QFilter filter = new QFilter("user", "=", userId).and("role.number", "=", roleNumber);
        List<Object> ids = new ArrayList<>();
        QueryServiceHelper.query("hrcs_userrole", "id", new QFilter[]{filter}).forEach(row -> ids.add(row.get("id")));
        if (ids.isEmpty()) {
            return HrApiResponse.fail("404", "user " + userId + " has no role " + roleNumber);
        }
        DeleteServiceHelper.delete("hrcs_userrole", new QFilter[]{new QFilter("id", "in", ids)});
        return HrApiResponse.success(ids.size());
    }
}
