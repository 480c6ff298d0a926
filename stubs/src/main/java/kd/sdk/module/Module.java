/*
 * Stand-in for the host's Module.
 */
package kd.sdk.module;

/**
 * Module
 */
public interface Module {
}
