/*
 * Stand-in for the host's PKTempTables.
 */
package kd.bos.db.pktemptable;

/**
 * PKTempTables
 */
public class PKTempTables {
}
