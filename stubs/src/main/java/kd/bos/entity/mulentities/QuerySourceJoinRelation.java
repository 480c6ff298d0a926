/*
 * Stand-in for the host's QuerySourceJoinRelation.
 */
package kd.bos.entity.mulentities;

/**
 * QuerySourceJoinRelation
 */
public class QuerySourceJoinRelation {
}
