/* Stand-in for the host's org-unit service: every org view has the host's one root org, the context's org. */
package kd.bos.servicehelper.org;

import kd.bos.context.RequestContext;

public class OrgUnitServiceHelper {
    public static long getRootOrgId(long viewId) {
        return RequestContext.get().getOrgId();
    }
}
