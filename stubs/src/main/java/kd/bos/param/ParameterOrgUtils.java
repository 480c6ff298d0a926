/* Stand-in for the host's parameter org helper: parameters hang on the context's org. */
package kd.bos.param;

import kd.bos.context.RequestContext;

public class ParameterOrgUtils {
    public static Long getParamRootOrgId() {
        return RequestContext.get().getOrgId();
    }
}
