/*
 * Stand-in for the host's permission helper: a user's permitted orgs for an app, entity and
 * permission item are the rows of perm_userorgperm in the store; a row with allorg grants all.
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNumber,
                                                  String permItemId, boolean includeDisabled) {
        QFilter filter = new QFilter("user", "=", userId).and("app", "=", appId).and("entity", "=", entityNumber)
                .and("permitem", "=", permItemId);
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userorgperm", "allorg,org.id", new QFilter[]{filter})) {
            if (row.getBoolean("allorg")) {
                return new HasPermOrgResult(true, new ArrayList<>());
            }
            orgIds.add(row.getLong("org.id"));
        }
        return new HasPermOrgResult(false, orgIds);
    }
}
