/*
 * Stand-in for the host's org-unit service: the org tree is bos_org in the store, each org pointing
 * to its parent, and every view's root is the org without a parent (0 while there is none).
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    public static long getRootOrgId(long viewId) {
        DynamicObject root = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{new QFilter("parent", "=", 0L)});
        return root == null ? 0L : root.getLong("id");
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
