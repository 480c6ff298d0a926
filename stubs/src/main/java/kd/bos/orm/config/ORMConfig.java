/*
 * Stand-in for the host's ORMConfig.
 */
package kd.bos.orm.config;

/**
 * ORMConfig
 */
public class ORMConfig {
    public static final Object PRIVACY_ENABLE = null;
}
