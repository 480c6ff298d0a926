/* Stand-in for the host's plugin filter: decides whether a registered plugin takes part. */
package kd.bos.extplugin;

@FunctionalInterface
public interface PluginFilter {
    boolean isEnabled(Object plugin);
}
