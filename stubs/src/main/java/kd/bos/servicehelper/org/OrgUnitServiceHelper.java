/*
 * Stand-in for the host's org-unit service: every org view has the host's one root org, the
 * context's org; the org tree is bos_org in the store, each org pointing to its parent.
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    public static long getRootOrgId(long viewId) {
        return RequestContext.get().getOrgId();
    }

    /** All orgs below the given ones, level by level; the given ones first when includeSelf. */
    public static List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf, boolean onlyEnabled) {
        Set<Long> result = new LinkedHashSet<>();
        if (includeSelf) {
            result.addAll(orgIds);
        }
        List<Long> level = new ArrayList<>(orgIds);
        while (!level.isEmpty()) {
            QFilter filter = new QFilter("parent", "in", level);
            if (onlyEnabled) {
                filter.and("enable", "=", "1");
            }
            level = new ArrayList<>();
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[]{filter})) {
                if (result.add(org.getLong("id"))) {
                    level.add(org.getLong("id"));
                }
            }
        }
        return new ArrayList<>(result);
    }
}
