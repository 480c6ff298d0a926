/* Stand-in for the host's SDK module marker. */
package kd.sdk.module;

public interface Module {
}
