/*
 * Stand-in for the host's database kinds.
 */
package kd.bos.orm.sequence;

public enum DBType {
    Postgres, H2
}
