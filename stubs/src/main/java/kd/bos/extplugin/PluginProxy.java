/*
 * Stand-in for the host's extension-plugin proxy. The plugins of a type registered for a case are
 * listed, one class name a line, in the class-path resource extplugin/<caseName>/<plugin type>
 * (as an extending app ships them); each is created once per proxy and kept if the filter allows
 * it. callBefore runs them before the default plugin, callAfter after it; callReplace runs them
 * instead of the default plugin when there are any; callReplaceIfPresent runs only them.
 */
package kd.bos.extplugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDException;

public class PluginProxy<P> {
    private final P defaultPlugin;
    private final List<P> plugins = new ArrayList<>();

    private PluginProxy(P defaultPlugin, Class<P> pluginCls, String caseName, PluginFilter filter) {
        this.defaultPlugin = defaultPlugin;
        String resource = "extplugin/" + caseName + "/" + pluginCls.getName();
        try (InputStream in = PluginProxy.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                return;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                P plugin = pluginCls.cast(Class.forName(line.trim()).getDeclaredConstructor().newInstance());
                if (filter == null || filter.isEnabled(plugin)) {
                    plugins.add(plugin);
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new KDException(e, "cannot load plugins of " + resource);
        }
    }

    public static <P> PluginProxy<P> create(P defaultPlugin, Class<P> pluginCls, String caseName, PluginFilter filter) {
        return new PluginProxy<>(defaultPlugin, pluginCls, caseName, filter);
    }

    private <R> void run(List<P> targets, PluginCall<P, R> caller, List<R> results) {
        for (P plugin : targets) {
            results.add(caller.call(plugin));
        }
    }

    private List<P> defaults() {
        List<P> list = new ArrayList<>(1);
        if (defaultPlugin != null) {
            list.add(defaultPlugin);
        }
        return list;
    }

    public <R> List<R> callBefore(PluginCall<P, R> caller) {
        List<R> results = new ArrayList<>();
        run(plugins, caller, results);
        run(defaults(), caller, results);
        return results;
    }

    public <R> List<R> callAfter(PluginCall<P, R> caller) {
        List<R> results = new ArrayList<>();
        run(defaults(), caller, results);
        run(plugins, caller, results);
        return results;
    }

    public <R> List<R> callReplace(PluginCall<P, R> caller) {
        List<R> results = new ArrayList<>();
        run(plugins.isEmpty() ? defaults() : plugins, caller, results);
        return results;
    }

    public <R> List<R> callReplaceIfPresent(PluginCall<P, R> caller) {
        List<R> results = new ArrayList<>();
        run(plugins, caller, results);
        return results;
    }

    public List<P> getPlugins() {
        return new ArrayList<>(plugins);
    }
}
