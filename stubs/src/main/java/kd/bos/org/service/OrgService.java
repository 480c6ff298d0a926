/* Stand-in for the host's org service over the org tree in the store (bos_org, each org pointing to its parent). */
package kd.bos.org.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgService implements IOrgService {
    public long getRootOrgId() {
        return RequestContext.get().getOrgId();
    }

    /** The parents of each org, nearest first, up to the root; orgs with none are left out. */
    public Map<Long, List<Long>> getAllSuperiorOrgs(String viewNumber, List<Long> orgIds) {
        Map<Long, List<Long>> result = new HashMap<>();
        for (Long orgId : orgIds) {
            List<Long> parents = new ArrayList<>();
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "parent", new QFilter[]{new QFilter("id", "=", orgId)});
            while (org != null && org.getLong("parent") != 0L && !parents.contains(org.getLong("parent"))) {
                parents.add(org.getLong("parent"));
                org = QueryServiceHelper.queryOne("bos_org", "parent", new QFilter[]{new QFilter("id", "=", org.getLong("parent"))});
            }
            if (!parents.isEmpty()) {
                result.put(orgId, parents);
            }
        }
        return result;
    }
}
