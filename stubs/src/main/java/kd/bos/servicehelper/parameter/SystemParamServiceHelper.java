/* Stand-in for the host's system parameter service: no application parameters are set. */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {
    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        return new HashMap<>();
    }
}
