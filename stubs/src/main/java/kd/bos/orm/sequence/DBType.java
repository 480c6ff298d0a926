/*
 * Stand-in for the host's DBType.
 */
package kd.bos.orm.sequence;

/**
 * DBType
 */
public enum DBType {
    ;
}
