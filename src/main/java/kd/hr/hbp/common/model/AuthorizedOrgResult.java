/*
 * An immutable permission answer: a flag for full org permission plus a list of permitted org ids.
 * The list is stored as it was passed in.
 */
package kd.hr.hbp.common.model;

import java.io.Serializable;
import java.util.List;

/**
 * 用户有权限的行政组织：是否拥有全部组织权限，否则为有权限的组织id。
 */
public class AuthorizedOrgResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean hasAllOrgPerm;

    private final List<Long> hasPermOrgs;

    public AuthorizedOrgResult(boolean hasAllOrgPerm, List<Long> hasPermOrgs) {
        this.hasAllOrgPerm = hasAllOrgPerm;
        this.hasPermOrgs = hasPermOrgs;
    }

    public boolean isHasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
