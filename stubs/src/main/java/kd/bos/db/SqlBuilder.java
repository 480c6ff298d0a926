/*
 * Stand-in for the host's SqlBuilder.
 */
package kd.bos.db;

/**
 * SqlBuilder
 */
public class SqlBuilder {
}
