/*
 * Decides whether the current request user is an HR administrator: it takes the first enabled
 * admin scheme, then loads the user's admin-group memberships that match that scheme and a fixed
 * domain, or a fixed user group, and returns true when any membership row comes back.
 */
package kd.hr.hbp.business.service.perm;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class HRAdminService {

    public HRAdminService() {
    }

    public static boolean isHrAdmin() {
        Long userId = RequestContext.get().getCurrUserId();
        QFilter[] filters = new QFilter[]{new QFilter("enable", "=", "1")};
        DynamicObjectCollection adminSchemes = QueryServiceHelper.query("perm_adminscheme", "id", filters);
        if (adminSchemes == null || adminSchemes.isEmpty()) {
            // Without an enabled scheme only the membership of the fixed group is checked.
            filters = new QFilter[]{new QFilter("usergroup.id", "=", 1393280986623636480L).and("user.id", "=", userId)};
            DynamicObject[] fixedGroup = BusinessDataServiceHelper.load("perm_useradmingroup", "user,usergroup", filters);
            return fixedGroup != null && fixedGroup.length != 0;
        }
        // Only the first enabled scheme's id is used in the membership filter below.
        Long adminScheme = (Long)((DynamicObject)adminSchemes.get(0)).get("id");
        filters = new QFilter[]{(new QFilter("user.id", "=", userId)).and("usergroup.adminscheme.id", "=", adminScheme).and("usergroup.isdomain", "=", "1").and("usergroup.domain", "=", 1386267129346523136L).or("usergroup.id", "=", 1393280986623636480L).and("user.id", "=", userId)};
        DynamicObject[] userAdminGroup = BusinessDataServiceHelper.load("perm_useradmingroup", "user,usergroup", filters);
        return userAdminGroup != null && userAdminGroup.length != 0;
    }
}
