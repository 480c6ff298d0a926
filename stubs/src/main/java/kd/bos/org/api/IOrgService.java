/* Stand-in for the host's org service interface. */
package kd.bos.org.api;

import java.util.List;
import java.util.Map;

public interface IOrgService {
    Map<Long, List<Long>> getAllSuperiorOrgs(String viewNumber, List<Long> orgIds);
}
