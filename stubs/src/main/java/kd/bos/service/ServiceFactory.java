/* Stand-in for the host's local service factory: the host's implementation of a service interface. */
package kd.bos.service;

import kd.bos.org.api.IOrgService;
import kd.bos.org.service.OrgService;

public class ServiceFactory {
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == IOrgService.class) {
            return (T) new OrgService();
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }
}
