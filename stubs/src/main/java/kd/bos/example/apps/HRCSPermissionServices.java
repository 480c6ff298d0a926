/*
 * Stand-in for the hrcs app's permission services (IHRCSDataPermissionService,
 * IHRCSBizDataPermissionService, IHRCSPermManageService). A user's data permission is the rows of
 * hrcs_dimperm in the store: per app, entity, permission item and dimension (a dimension number
 * or the entity's property key), either all values or the listed values, each maybe with its
 * sub-orgs and with its org-team classify. Roles are hrcs_role, assignments hrcs_userrole, perm
 * files hrcs_permfile; admin orgs' structure long numbers come from haos_adminorg. Pages count from 1.
 * Plain (the stand-in keeps no rows for them: no condition, an empty result of the declared type,
 * a write reports success): getDataRuleForBdProp, getFieldControlRules, getMulBdPropKeysByHasSetDataRule,
 * getUserStructProjects(F7), getUserListByAdminOrg, getUserListByDim, getOrgTreePermPropCfg,
 * isIgnoreEntityDataRule, batchUserAssignRole (its bean carries nothing), getEntityProps,
 * getPermConfigFields, syncPermFiles, getRoleDims, getCtrlDimensionByEntity,
 * getPropDimensionMappingByEntity, getRoleDimsByRoleNumber, addNoCtrlPermEntitysToCache,
 * batchDelForBidPerm and batchDelRelPerm (ids alone name no entity). The forbid and related
 * permission and entity control writes save the rows they are given.
 */
package kd.bos.example.apps;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.model.AuthorizedStructResult;
import kd.hr.hbp.common.model.DimValueResult;
import kd.hr.hbp.common.model.DimValueResultWithSub;
import kd.hr.hbp.common.model.DimValueSubInfo;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.model.perm.UserRoleBatchAssignBean;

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

    private static OperationResult saved(List<DynamicObject> rows) {
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }

    /** The data rule as text ("" without a condition). */
    public String getDataRuleScript(Long userId, String appId, String entityNum, String permItemId, Map<String, Object> customParam) {
        QFilter rule = getDataRule(userId, appId, entityNum, permItemId, customParam);
        return rule == null ? "" : rule.toString();
    }

    public QFilter getDataRuleForBdProp(Long userId, String appId, String parentEntityNumber, String propFullKey, String permItemId,
                                        Map<String, Object> customParam) {
        return null;
    }

    public FieldControlRules getFieldControlRules(Long userId, String appId, String entityNum, Map<String, Object> customParam) {
        return new FieldControlRules();
    }

    public Set<String> getMulBdPropKeysByHasSetDataRule(Long userId, String appId, String entityNum, Map<String, Object> customParam) {
        return new HashSet<>();
    }

    public AuthorizedOrgResult getUserAdminOrgsF7(Long userId, String appId, String entityNumber, String permItemId,
                                                  String propKey, Map<String, Object> customParam) {
        return getUserAdminOrgs(userId, appId, entityNumber, permItemId, propKey, customParam);
    }

    /** The permitted orgs, each with its structure long number and whether its sub-orgs are included. */
    public AuthorizedOrgResultWithSub getUserAdminOrgsWithSub(Long userId, String appId, String entityNumber, String permItemId,
                                                              String propKey, Map<String, Object> customParam) {
        DynamicObjectCollection rows = rows(userId, appId, entityNumber, permItemId, propKey);
        List<OrgSubInfo> orgs = new ArrayList<>();
        for (DynamicObject row : isAll(rows) ? new DynamicObjectCollection() : rows) {
            DynamicObject org = QueryServiceHelper.queryOne("haos_adminorg", "structlongnumber", new QFilter[]{new QFilter("id", "=", row.getLong("value"))});
            orgs.add(new OrgSubInfo(row.getLong("value"), org == null ? null : org.getString("structlongnumber"), row.getBoolean("containsub")));
        }
        return new AuthorizedOrgResultWithSub(isAll(rows), orgs);
    }

    public AuthorizedOrgResultWithSub getUserAdminOrgsF7WithSub(Long userId, String appId, String entityNumber, String permItemId,
                                                                String propKey, Map<String, Object> customParam) {
        return getUserAdminOrgsWithSub(userId, appId, entityNumber, permItemId, propKey, customParam);
    }

    public AuthorizedOrgTeamResult getUserOrgTeams(Long userId, String appId, String entityNumber, String permItemId,
                                                   String propKey, Map<String, Object> customParam) {
        return getAuthorizedOrgTeamsF7(userId, appId, entityNumber, permItemId, propKey);
    }

    public AuthorizedOrgTeamResult getUserOrgTeamsF7(Long userId, String appId, String entityNumber, String permItemId,
                                                     String propKey, Map<String, Object> customParam) {
        return getAuthorizedOrgTeamsF7(userId, appId, entityNumber, permItemId, propKey);
    }

    public AuthorizedStructResult getUserStructProjects(Long userId, String appId, String entityNumber, String permItemId,
                                                        String propKey, Map<String, Object> customParam) {
        return new AuthorizedStructResult();
    }

    public AuthorizedStructResult getUserStructProjectsF7(Long userId, String appId, String entityNumber, String permItemId,
                                                          String propKey, Map<String, Object> customParam) {
        return new AuthorizedStructResult();
    }

    /** The users with data permission rows on the entity's permission item, by id. */
    private static Set<Long> users(String appId, String entityNumber, String permItemId, String dim) {
        QFilter filter = new QFilter("app", "=", appId).and("entity", "=", entityNumber).and("permitem", "=", permItemId);
        if (dim != null) {
            filter.and("dim", "=", dim);
        }
        Set<Long> users = new TreeSet<>();
        QueryServiceHelper.query("hrcs_dimperm", "user", new QFilter[]{filter}).forEach(row -> users.add(row.getLong("user")));
        return users;
    }

    public int getUserCount(String appId, String entityNumber, String permItemId) {
        return users(appId, entityNumber, permItemId, null).size();
    }

    /** One page of the users with values of the dimension, each with them. */
    public Map<Long, DimValueResult> getUserDimValue(String appId, String entityNumber, String permItemId, String dimNumber, int page, int pageSize) {
        Map<Long, DimValueResult> result = new LinkedHashMap<>();
        users(appId, entityNumber, permItemId, dimNumber).stream().skip((long) Math.max(page - 1, 0) * pageSize).limit(pageSize)
                .forEach(user -> result.put(user, getEntityDimValue(user, appId, entityNumber, permItemId, dimNumber)));
        return result;
    }

    public HrApiResponse<Map<String, Object>> getUserListByAdminOrg(String appId, String entityNumber, String roleNumber, Long adminOrgId) {
        return HrApiResponse.success(new HashMap<>());
    }

    public Map<String, Object> getUserListByDim(String roleNumber, String appId, String entityNumber, Map<String, List<Object>> dimValList) {
        return new HashMap<>();
    }

    public String getOrgTreePermPropCfg(String entityNumber) {
        return "";
    }

    public boolean isIgnoreEntityDataRule(String appId, String entityNumber) {
        return false;
    }

    /** Removes every assignment of the listed roles to the listed users. */
    public HrApiResponse<Object> batchDeleteUserRole(List<Long> userList, List<String> roleList) {
        return HrApiResponse.success(DeleteServiceHelper.delete("hrcs_userrole",
                new QFilter[]{new QFilter("user", "in", userList), new QFilter("role.number", "in", roleList)}));
    }

    public HrApiResponse<Object> batchUserAssignRole(List<UserRoleBatchAssignBean> assignList) {
        return HrApiResponse.success(null);
    }

    public Map<String, String> getEntityProps(String entityNumber) {
        return new HashMap<>();
    }

    public List<String> getPermConfigFields(String entityNum) {
        return new ArrayList<>();
    }

    public HrApiResponse<Object> syncPermFiles(List<Long> laborrelStatusIds) {
        return HrApiResponse.success(null);
    }

    /** Gives the second user each role assignment of the first, for the given period. */
    public Map<String, Object> copyUserRole(long fromUserId, long fromOrgId, long toUserId, long toOrgId, Date startDate, Date endDate) {
        for (DynamicObject assignment : QueryServiceHelper.query("hrcs_userrole", "role.number", new QFilter[]{new QFilter("user", "=", fromUserId)})) {
            userAssignRole(toUserId, assignment.getString("role.number"), startDate, endDate, false, null, RequestContext.get().getCurrUserId());
        }
        return new HashMap<>();
    }

    public Map<String, Object> getRoleDims(String roleNumber, String appId, String entityNumber) {
        return new HashMap<>();
    }

    public List<Map<String, Object>> getCtrlDimensionByEntity(String entityNumber, String propKey) {
        return new ArrayList<>();
    }

    public Map<String, Map<String, Object>> getPropDimensionMappingByEntity(String entityNumber) {
        return new HashMap<>();
    }

    /** One page of the roles (id, number, name, enable), only those of the given enable status when it is set. */
    public HrApiResponse<Object> getRoleList(String pageIndex, String pageSize, String enable) {
        QFilter filter = enable == null || enable.isEmpty() ? null : new QFilter("enable", "=", enable);
        int size = Integer.parseInt(pageSize);
        int from = Math.max(Integer.parseInt(pageIndex) - 1, 0) * size;
        List<DynamicObject> roles = QueryServiceHelper.query("hrcs_role", "id,number,name,enable", new QFilter[]{filter}, "number");
        return HrApiResponse.success(new ArrayList<>(roles.subList(Math.min(from, roles.size()), Math.min(from + size, roles.size()))));
    }

    public HrApiResponse<Object> getRoleDimsByRoleNumber(String roleNumber) {
        return HrApiResponse.success(new HashMap<>());
    }

    public HrApiResponse<Object> createPermFile(Long userId, Long orgId, LocaleString description) {
        DynamicObject file = BusinessDataServiceHelper.newDynamicObject("hrcs_permfile");
        file.set("user", userId);
        file.set("org", orgId);
        file.set("description", description);
        SaveServiceHelper.save(new DynamicObject[]{file});
        return HrApiResponse.success(file.getPkValue());
    }

    /** Sets the period of a user's role assignment; fails when there is none. */
    public HrApiResponse<Object> delayUserRoleByRelatId(Long relatId, Date validStart, Date validEnd) {
        DynamicObject assignment = BusinessDataServiceHelper.loadSingle(relatId, "hrcs_userrole");
        if (assignment == null) {
            return HrApiResponse.fail("404", "user role " + relatId + " does not exist");
        }
        assignment.set("validstart", validStart);
        assignment.set("validend", validEnd);
        SaveServiceHelper.save(new DynamicObject[]{assignment});
        return HrApiResponse.success(relatId);
    }

    /** Removes a user's role assignment; fails when there is none. */
    public HrApiResponse<Object> deleteUserRoleByRelatId(Long relatId) {
        int deleted = DeleteServiceHelper.delete("hrcs_userrole", new QFilter[]{new QFilter("id", "=", relatId)});
        return deleted == 0 ? HrApiResponse.fail("404", "user role " + relatId + " does not exist") : HrApiResponse.success(relatId);
    }

    public boolean addNoCtrlPermEntitysToCache(List<String> toAddNoCtrlPermEntitys) {
        return true;
    }

    public boolean createEntityCtrl(List<DynamicObject> entityCtrlList) {
        return saved(entityCtrlList).isSuccess();
    }

    public OperationResult batchCreateForBidPerm(DynamicObjectCollection rows) {
        return saved(rows);
    }

    public OperationResult batchModifyForBidPerm(DynamicObjectCollection rows) {
        return saved(rows);
    }

    public void batchDelForBidPerm(List<Long> permForBidIdList) {
    }

    public OperationResult batchCreateRelPerm(DynamicObjectCollection rows) {
        return saved(rows);
    }

    public OperationResult batchModifyRelPerm(DynamicObjectCollection rows) {
        return saved(rows);
    }

    public void batchDelRelPerm(List<Long> relPermIdList) {
    }
}
