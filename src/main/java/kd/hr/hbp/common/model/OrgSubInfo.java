/*
 * An immutable record of one permitted org: a boxed id, the long structure number string and
 * whether sub-orgs are included, all set once in the constructor.
 */
package kd.hr.hbp.common.model;

import java.io.Serializable;

/**
 * 一个有权限的组织：组织id、结构长编码、是否包含下级。
 */
public class OrgSubInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long orgId;

    private final String longStructNumber;

    private final boolean containsSub;

    public OrgSubInfo(Long orgId, String longStructNumber, boolean containsSub) {
        this.orgId = orgId;
        this.longStructNumber = longStructNumber;
        this.containsSub = containsSub;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getLongStructNumber() {
        return longStructNumber;
    }

    public boolean isContainsSub() {
        return containsSub;
    }
}
