/*
 * Stand-in for the host's QueryBuilder.
 */
package kd.bos.entity.list;

/**
 * QueryBuilder
 */
public class QueryBuilder {
}
