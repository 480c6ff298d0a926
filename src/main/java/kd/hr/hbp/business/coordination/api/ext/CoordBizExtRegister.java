/*
 * Registration plug-in for one business object's coordination hooks: registerHandler receives the
 * business context, and each factory method returns null unless an implementation overrides it, so
 * callers must handle a missing matcher, handler or generator.
 */
package kd.hr.hbp.business.coordination.api.ext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.coordination.model.CoordBizContext;
import kd.sdk.annotation.SdkPlugin;

/**
 * 业务扩展点注册器
 *
 */
@SdkPlugin(name = "业务扩展点注册器")
public interface CoordBizExtRegister {

    /**
     * 注册业务扩展点
     *
     * @param context 业务上下文
     */
    default void registerHandler(CoordBizContext context) {
    }

    /**
     * 新老旧对象匹配器
     *
     * @param verifBill 核对单
     */
    default CoordBizOldMatcher oldObjectMatcher(DynamicObject verifBill) {
        return null;
    }

    /**
     * 生成待办前扩展点
     */
    default CoordBizBeforeGenerateHandler beforeGenerateHandler() {
        return null;
    }

    /**
     * 字段过滤参数过滤器生成器
     */
    default CoordBizFieldFilterGenerator fieldFilterGenerator() {
        return null;
    }

}
