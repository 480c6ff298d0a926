/*
 * Extension point invoked before a portal view scheme is matched; the default does nothing, and an
 * implementation can read the ids and set a result.
 */
package kd.sdk.hr.hbp.business.extpoint.hssc;

import kd.sdk.annotation.SdkPlugin;

@SdkPlugin(name = "HR自助服务中心门户视图方案查询扩展埋点")
public interface IPortalSchemeExtPlugin {

    /**事件：匹配门户视图方案前
     * 参数：{@link PortalSchemeEventArgs}
     * @param eventArgs 匹配门户视图方案时需要的基本参数。
     * 可能需要用到的参数：
     * <ul>
     *    <li>岗位任职id </li>
     *    <li>人员id</li>
     * </ul>
     */
    default void beforeMatchPortalSchemeId(PortalSchemeEventArgs eventArgs){
    }
}
