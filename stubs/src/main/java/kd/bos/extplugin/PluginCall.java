/* Stand-in for the host's plugin call: what to run on one plugin. */
package kd.bos.extplugin;

@FunctionalInterface
public interface PluginCall<P, R> {
    R call(P plugin);
}
