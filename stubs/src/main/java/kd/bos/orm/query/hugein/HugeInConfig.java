/*
 * Stand-in for the host's HugeInConfig.
 */
package kd.bos.orm.query.hugein;

/**
 * HugeInConfig
 */
public class HugeInConfig {
}
