/* Stand-in for the host's SDK module marker: a class that declares one SDK module. */
package kd.sdk.module;

public interface Module {
}
