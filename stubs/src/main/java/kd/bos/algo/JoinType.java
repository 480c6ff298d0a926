/*
 * Stand-in for the host's JoinType.
 */
package kd.bos.algo;

/**
 * JoinType
 */
public enum JoinType {
    INNER, LEFT, RIGHT;
}
