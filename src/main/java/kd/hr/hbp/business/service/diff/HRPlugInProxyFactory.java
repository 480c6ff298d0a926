/*
 * Builds an HRPluginProxy from a default plugin, plugin type, case name and filter by passing all
 * four to its constructor.
 */
package kd.hr.hbp.business.service.diff;

import kd.bos.extplugin.PluginFilter;
import kd.sdk.annotation.SdkPublic;

/**
 * 人力云插件代理工厂
 */
@SdkPublic
public class HRPlugInProxyFactory {

    /**
     * 创建一个插件代理
     * @param defaultPlugin 默认插件类实例
     * @param pluginCls 插件类型
     * @param caseName 个性化案例名
     * @param filter 其他插件条件过滤器
     * @param <P> 插件类型
     * @return 插件代理
     */
    public static <P> HRPluginProxy<P> create(P defaultPlugin, Class<P> pluginCls, String caseName, PluginFilter filter) {
        // Each call makes a new proxy, so nothing is shared or cached between callers.
        HRPluginProxy hrPluginProxy = new HRPluginProxy<P>(defaultPlugin,pluginCls,caseName,filter);
        return hrPluginProxy;
    }
}
