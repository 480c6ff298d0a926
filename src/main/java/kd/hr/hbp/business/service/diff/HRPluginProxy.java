/*
 * Wraps a platform PluginProxy, created from a default plugin, plugin type, case name and filter,
 * and passes before, after and replace calls and plugin listing straight to it. The case name and
 * default plugin are kept from the constructor; the plugin-list property is set only through its
 * setter.
 */
package kd.hr.hbp.business.service.diff;

import java.util.List;

import kd.bos.extplugin.PluginCall;
import kd.bos.extplugin.PluginFilter;
import kd.bos.extplugin.PluginProxy;
import kd.sdk.annotation.SdkPublic;

/**
 * 人力云插件代理
 */
@SdkPublic
public class HRPluginProxy<P> {

    /**
     * Every call and getPlugins method delegates to this proxy, which the constructor creates.
     */
    private PluginProxy<P> pPluginProxy;

    private String caseName;

    private P defaultPlugin;

    private List<P> pluginList;

    /**
     * Stores the wrapped proxy, the case name and the default plugin; pluginList stays null until
     * its setter is called.
     */
    public HRPluginProxy(P defaultPlugin, Class<P> pluginCls, String caseName, PluginFilter filter) {
        PluginProxy pPluginProxy = PluginProxy.create(defaultPlugin, pluginCls, caseName, filter);
        this.pPluginProxy = pPluginProxy;
        this.caseName = caseName;
        this.defaultPlugin = defaultPlugin;
    }

    /**
     * 插件方法后置执行
     * @param caller 事件的执行函数
     */
    public <R> List<R> callAfter(PluginCall<P,R> caller) {
        return pPluginProxy.callAfter(caller);
    }

    /**
     * 插件方法前置执行
     * @param caller 事件的执行函数
     */
    public <R> List<R> callBefore(PluginCall<P,R> caller) {
        return pPluginProxy.callBefore(caller);
    }

    /**
     * 插件方法替换执行，有返回值
     * @param caller 事件的执行函数
     */
    public <R> List<R> callReplace(PluginCall<P,R> caller) {
        return pPluginProxy.callReplace(caller);
    }

    /**
     * 插件方法替换执行
     * @param caller 事件的执行函数
     */
    public <R> List<R> callReplaceIfPresent(PluginCall<P,R> caller) {
        return pPluginProxy.callReplaceIfPresent(caller);
    }

    /**
     * 返回插件列表
     */
    public List<P> getPlugins(){
        // Asks the wrapped proxy for its plugins, so the result does not depend on the pluginList
        // field.
        return pPluginProxy.getPlugins();
    }

    public String getCaseName() {
        return caseName;
    }

    public void setCaseName(String caseName) {
        this.caseName = caseName;
    }

    public P getDefaultPlugin() {
        return defaultPlugin;
    }

    public void setDefaultPlugin(P defaultPlugin) {
        this.defaultPlugin = defaultPlugin;
    }

    /**
     * Returns only the value given to setPluginList, which is null until then, not the plugins
     * from getPlugins.
     */
    public List<P> getPluginList() {
        return pluginList;
    }

    public void setPluginList(List<P> pluginList) {
        this.pluginList = pluginList;
    }
}
