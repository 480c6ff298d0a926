/*
 * Stand-in for the host's tenant properties: read from the system properties.
 */
package kd.bos.session;

public class SystemPropertyUtils {
    public static String getProptyByTenant(String key, String tenantId) {
        return System.getProperty(key);
    }
}
