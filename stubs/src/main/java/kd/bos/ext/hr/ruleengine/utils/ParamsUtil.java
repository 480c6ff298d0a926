/* Stand-in for the host's rule-engine parameter utility: whether an entity is an administrative organisation. */
package kd.bos.ext.hr.ruleengine.utils;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class ParamsUtil {
    private static final String ADMIN_ORG = "haos_adminorg";

    /** An admin-org entity is the admin-org entity itself, one named after it, or one that inherits it. */
    public static boolean isAdminOrg(String entityNumber) {
        if (entityNumber == null || !EntityMetadataCache.isDefined(entityNumber)) {
            return false;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        return entityNumber.startsWith(ADMIN_ORG) || type.isInheritFrom(ADMIN_ORG);
    }
}
