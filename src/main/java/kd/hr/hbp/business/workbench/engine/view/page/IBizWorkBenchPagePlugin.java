/*
 * Declares the two calls a workbench page plugin provides: one resolves the page's global
 * parameters from a resolve context, the other resolves their defaults, and both return a
 * WbGlobalParamBo.
 */
package kd.hr.hbp.business.workbench.engine.view.page;

import kd.hr.hbp.common.workbench.engine.bo.WbGlobalParamBo;
import kd.hr.hbp.common.workbench.engine.view.page.ResolveGlobalParamDefaultsContext;
import kd.hr.hbp.common.workbench.engine.view.page.ResolveGlobalParamsContext;

/**
 * 工作台页面<br/>
 *
 */
public interface IBizWorkBenchPagePlugin {

    WbGlobalParamBo resolveGlobalParams(ResolveGlobalParamsContext resolveGlobalParamsContext);

    WbGlobalParamBo resolveGlobalParamDefaults(ResolveGlobalParamDefaultsContext resolveGlobalParamDefaultsContext);
    
}
