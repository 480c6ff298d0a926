/* Stand-in for the haos app's admin-org query service: admin orgs are haos_adminorg in the store. */
package kd.bos.example.apps;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class HAOSAdminOrgService {

    public static void register() {
        DispatchServiceHelper.registerService("haos", "IHAOSBatchAdminOrgInfoQueryService", new HAOSAdminOrgService());
    }

    /** The business ids (boid) of the given admin org versions. */
    public List<Long> queryAdminBoIdByIdToList(List<Long> ids) {
        return QueryServiceHelper.query("haos_adminorg", "boid", new QFilter[]{new QFilter("id", "in", ids)})
                .stream().map(row -> row.getLong("boid")).collect(Collectors.toList());
    }
}
