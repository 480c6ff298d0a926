/*
 * Holds the all-org flag, fixed at construction, and a map from an org team category id to its
 * permitted org ids, which is filled in after construction.
 */
package kd.hr.hbp.common.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户有权限的组织团队：是否拥有全部组织权限，否则按组织团队分类（如 1010 行政组织）分组的组织id。
 */
public class AuthorizedOrgTeamResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean hasAllOrgPerm;

    /**
     * Starts as an empty HashMap, so the getter returns null only if null was set. Callers may add
     * to the returned map directly.
     */
    private Map<Long, List<Long>> hasPermOrgTeamMap = new HashMap<>();

    public AuthorizedOrgTeamResult(boolean hasAllOrgPerm) {
        this.hasAllOrgPerm = hasAllOrgPerm;
    }

    public boolean isHasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    public Map<Long, List<Long>> getHasPermOrgTeamMap() {
        return hasPermOrgTeamMap;
    }

    public void setHasPermOrgTeamMap(Map<Long, List<Long>> hasPermOrgTeamMap) {
        this.hasPermOrgTeamMap = hasPermOrgTeamMap;
    }
}
