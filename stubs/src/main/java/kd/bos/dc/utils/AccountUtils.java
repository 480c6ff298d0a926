/* Stand-in for the host's account helper: the local environment has the context's one tenant. */
package kd.bos.dc.utils;

import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.tenant.TenantInfo;

public class AccountUtils {
    public static List<TenantInfo> getAllTenantsByCurrentEnv() {
        return Collections.singletonList(new TenantInfo(RequestContext.get().getTenantId()));
    }
}
