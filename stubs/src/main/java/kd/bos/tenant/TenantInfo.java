/* Stand-in for the host's tenant description. */
package kd.bos.tenant;

public class TenantInfo {
    private final String id;

    public TenantInfo(String id) {
        this.id = id;
    }
}
