/* Stand-in for the host's application parameter key: application and org. */
package kd.bos.entity.param;

public class AppParam {
    public AppParam(String appId, Long orgId) {
    }
}
