/*
 * Stand-in for the host's ORMConfig.
 */
package kd.bos.orm.config;

/**
 * ORMConfig
 */
public class ORMConfig {
}
