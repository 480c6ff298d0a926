/*
 * Permission result for organization design. When all is true every organization is allowed;
 * otherwise orgIds lists the allowed ones. all starts false and orgIds starts null.
 */
package kd.hr.hbp.common.odc;

import java.io.Serializable;
import java.util.List;

/**
 * 组织设计权限的结果：是否全部组织，否则为有权限的组织id。
 */
public class DimValueResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean all;

    private List<Long> orgIds;

    public boolean isAll() {
        return all;
    }

    public void setAll(boolean all) {
        this.all = all;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }
}
