/*
 * Declares four hooks, each with its own argument type. The first three are abstract and must be
 * implemented, while afterExpandTreeNode does nothing by default.
 */
package kd.sdk.hr.hbp.business.extpoint.permission.role;

import kd.sdk.annotation.SdkPlugin;
import kd.sdk.annotation.SdkPublic;

@SdkPlugin(name = "角色维度范围自定义过滤埋点")
@SdkPublic(scriptName = "角色维度范围自定义过滤埋点")
public interface IRoleDimF7CustomFilterExtPlugin {


    /**
     * 展示BD类维度选择框埋点事件
     * @param eventArgs
     */
    void beforeShowBDDimF7(ShowBDDimF7EventArgs eventArgs);

    /**
     * 显示枚举类型维度列表埋点事件
     * @param eventArgs
     */
    void beforeShowEnumDimList(ShowEnumDimListEventArgs eventArgs);

    /**
     * The argument exposes originalValue and enable as separate writable flags, along with two
     * identifying strings.
     */
    void beforeShowUnlimitedCheckBox(ShowUnlimitedEventArgs eventArgs);

    /**
     * 展开BD类型树节点后埋点事件
     * @param eventArgs
     */
    default void afterExpandTreeNode(ExpandTreeNodeEventArgs eventArgs){

    }
}
