/*
 * Stand-in for the host's QueryProp.
 */
package kd.bos.ext.hr.metadata.prop;

/**
 * QueryProp
 */
public class QueryProp {
}
