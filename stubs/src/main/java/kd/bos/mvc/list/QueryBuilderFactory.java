/*
 * Stand-in for the host's QueryBuilderFactory.
 */
package kd.bos.mvc.list;

/**
 * QueryBuilderFactory
 */
public class QueryBuilderFactory {
}
