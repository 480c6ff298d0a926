/*
 * Looks up root organization ids through the platform organization service, with a shortcut for
 * view id 1, the view the constant marks as administrative.
 */
package kd.hr.hbp.common.util;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组织根节点：取平台组织服务中各视图的根组织。
 */
public class HROrgServiceUtil {
    /** 行政组织视图 */
    private static final long ADMIN_VIEW_ID = 1L;

    public static long getRootOrgIdByViewId(long viewId) {
        return OrgUnitServiceHelper.getRootOrgId(viewId);
    }

    public static long getAdminRootOrgId() {
        return getRootOrgIdByViewId(ADMIN_VIEW_ID);
    }
}
