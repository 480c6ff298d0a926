/*
 * Like AuthorizedOrgResult, but each permitted org is an OrgSubInfo carrying its long structure
 * number and a sub-org flag. Both fields are final, and the list is kept as it was passed.
 */
package kd.hr.hbp.common.model;

import java.io.Serializable;
import java.util.List;

/**
 * 用户有权限的行政组织，每个组织带结构长编码与是否包含下级。
 */
public class AuthorizedOrgResultWithSub implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean hasAllOrgPerm;

    private final List<OrgSubInfo> hasPermOrgsWithSub;

    public AuthorizedOrgResultWithSub(boolean hasAllOrgPerm, List<OrgSubInfo> hasPermOrgsWithSub) {
        this.hasAllOrgPerm = hasAllOrgPerm;
        this.hasPermOrgsWithSub = hasPermOrgsWithSub;
    }

    public boolean isHasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    public List<OrgSubInfo> getHasPermOrgsWithSub() {
        return hasPermOrgsWithSub;
    }
}
