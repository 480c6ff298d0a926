/*
 * Static shortcuts to organization root ids, all delegated to HROrgServiceUtil. The business and
 * HR roots are looked up by the fixed view ids 15 and 11, while the admin root has its own
 * delegate.
 */
package kd.hr.hbp.business.util;

import kd.hr.hbp.common.util.HROrgServiceUtil;
import kd.sdk.annotation.SdkPublic;

/**
 * 获取组织根节点
 *
 */
@SdkPublic(scriptName = "组织根节点工具类")
public class OrgServiceUtil {

    /**
     * 获取业务组织根节点ID
     */
    @Deprecated
    public static long getBuRootOrgId() {
        return getRootOrgIdByViewId(15l);
    }

    /**
     * 获取HR组织根节点ID
     */
    public static long getHRRootOrgId(){
        return getRootOrgIdByViewId(11l);
    }

    /**
     * The view id is passed through unchanged, so any other view's root can be read here.
     */
    public static long getRootOrgIdByViewId(long viewId) {
        return HROrgServiceUtil.getRootOrgIdByViewId(viewId);
    }

    public static long getAdminRootOrgId() {
        return HROrgServiceUtil.getAdminRootOrgId();
    }
}
