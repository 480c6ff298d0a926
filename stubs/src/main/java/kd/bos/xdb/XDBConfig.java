/*
 * Stand-in for the host's XDBConfig.
 */
package kd.bos.xdb;

/**
 * XDBConfig
 */
public class XDBConfig {
}
